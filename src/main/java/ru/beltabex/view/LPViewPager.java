/*
 * Behaves exactly like ViewPager; its two constructors pass on the context and XML attributes, so
 * it can be built in code or inflated from a layout.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's photo pager.
 */
public class LPViewPager extends ViewPager {

	public LPViewPager(Context context) {
		super(context);
	}

	public LPViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
