// Stand-in for com.readystatesoftware.viewbadger.BadgeView (the app's modified copy of android-viewbadger),
// which can't be had here. A TextView styled by its layout; updateBackGroundColor() paints the colour last set.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BadgeView extends TextView {

    private int badgeColor;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBadgeBackgroundColor(int badgeColor) {
        this.badgeColor = badgeColor;
    }

    /** The modified copy's addition: (re)applies the background in the current badge colour. */
    public void updateBackGroundColor() {
        setBackgroundColor(badgeColor);
    }
}
