// Stand-in for com.commit451.modalbottomsheetdialogfragment.Option, which is not served here: the option chosen in
// the sheet.
package com.commit451.modalbottomsheetdialogfragment;

import android.graphics.drawable.Drawable;

public final class Option {
    private final int id;
    private final CharSequence title;
    private final Drawable icon;

    public Option(int id, CharSequence title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }
}
