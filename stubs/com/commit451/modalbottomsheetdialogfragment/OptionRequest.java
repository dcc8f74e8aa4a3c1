// Stand-in for com.commit451.modalbottomsheetdialogfragment.OptionRequest, which is not served here: an option to
// show, with its id, title and icon resource.
package com.commit451.modalbottomsheetdialogfragment;

public class OptionRequest {
    private final int id;
    private final String title;
    private final Integer icon;

    public OptionRequest(int id, String title, Integer icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
