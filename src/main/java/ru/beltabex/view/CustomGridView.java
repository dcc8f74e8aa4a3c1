/*
 * A GridView whose touch handling can be switched off and which tracks whether its first child
 * sits at the top. With scrolling disabled it refuses ACTION_DOWN, so it never starts a gesture.
 * When it overscrolls while at the top, it calls setScrollingEnabled(true) on the linked
 * CustomScrollView.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class CustomGridView extends GridView {
    private boolean mScrollable = true;
    private boolean mHitsTop = true;
    private CustomScrollView globalScroll;

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean value) {
        mScrollable = value;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    public boolean isHitsTop() {
        return mHitsTop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Returning false on ACTION_DOWN means the grid receives no further events of that
            // gesture. All other actions still go to GridView.
            return mScrollable && super.onTouchEvent(ev);
        default:
            return super.onTouchEvent(ev);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mScrollable) {
            View view = getChildAt(0);
            int diff = 0;
            if (view != null) {
                // diff equals getHeight() only when the first child's top plus scrollY is 0.
                // Example: child top 0 and scrollY 0 count as the top, while child top -40 does
                // not. An empty grid also counts as the top.
                diff = view.getTop() + getHeight() + getScrollY();
                if (diff == getHeight()) {
                    mHitsTop = true;
                } else {
                    mHitsTop = false;
                }
            } else {
                mHitsTop = true;
            }
            // When scrolling is disabled, the change is not passed to GridView and mHitsTop keeps
            // its last value.
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public void setGlobalScroll(CustomScrollView globalScroll) {
        this.globalScroll = globalScroll;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
            boolean clampedY) {
        if (mHitsTop && globalScroll != null) {
            globalScroll.setScrollingEnabled(true);
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
