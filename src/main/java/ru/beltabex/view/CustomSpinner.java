/*
 * Adds nothing to Spinner: its three constructors only pass their arguments on, so the view can be
 * built in code or inflated from XML, with or without a default style.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Location spinner of the profile editor.
 */
public class CustomSpinner extends Spinner {

	public CustomSpinner(Context context) {
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
