// Stand-in for com.commit451.modalbottomsheetdialogfragment.OptionRequest (Commit451's
// ModalBottomSheetDialogFragment), which can't be had here: an option to add, with an optional drawable resource.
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

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The drawable resource id, or null for no icon. */
    public Integer getIcon() {
        return icon;
    }
}
