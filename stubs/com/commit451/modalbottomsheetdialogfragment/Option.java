// Stand-in for com.commit451.modalbottomsheetdialogfragment.Option (Commit451's ModalBottomSheetDialogFragment,
// a Kotlin data class), which can't be had here: an option as shown and as handed to the Listener.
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

    public CharSequence getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Option)) {
            return false;
        }
        Option other = (Option) o;
        return id == other.id
                && (title == null ? other.title == null : title.equals(other.title))
                && (icon == null ? other.icon == null : icon.equals(other.icon));
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Option(id=" + id + ", title=" + title + ", icon=" + icon + ")";
    }
}
