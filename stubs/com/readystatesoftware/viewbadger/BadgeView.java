// Stand-in for com.readystatesoftware.viewbadger.BadgeView (the app's modified copy of Jeff Gilfelt's
// android-viewbadger), which can't be had here. A bold white-on-colour TextView whose background is a
// rounded ShapeDrawable in the badge colour; like the published class without a target, it shows itself
// on construction.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int DEFAULT_LR_PADDING_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    private int badgeColor;
    private ShapeDrawable badgeBg;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        badgeColor = DEFAULT_BADGE_COLOR;
        setTypeface(Typeface.DEFAULT_BOLD);
        int padding = dipToPixels(DEFAULT_LR_PADDING_DIP);
        setPadding(padding, 0, padding, 0);
        setTextColor(DEFAULT_TEXT_COLOR);
        setGravity(Gravity.CENTER);
        updateBackGroundColor();
        setVisibility(VISIBLE);
    }

    /** Stores the colour; like the published class it reaches the background on the next updateBackGroundColor(). */
    public void setBadgeBackgroundColor(int badgeColor) {
        this.badgeColor = badgeColor;
        badgeBg = null;
    }


    /** The modified copy's addition: (re)applies a rounded background in the current badge colour. */
    public void updateBackGroundColor() {
        if (badgeBg == null) {
            badgeBg = getDefaultBackground();
        }
        setBackground(badgeBg);
    }

    private ShapeDrawable getDefaultBackground() {
        float r = dipToPixels(DEFAULT_CORNER_RADIUS_DIP);
        float[] outerRadii = new float[] {r, r, r, r, r, r, r, r};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        drawable.getPaint().setColor(badgeColor);
        return drawable;
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
