package ru.beltabex.view.customsnackbar;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.beltabex.app.R;

/**
 * Material snackbar whose content is replaced by a custom layout holding an icon
 * (R.id.snackbar_icon) and a message (R.id.snackbar_message).
 */
public class Snackbar {
	private final com.google.android.material.snackbar.Snackbar snackbar;

	private Snackbar(com.google.android.material.snackbar.Snackbar snackbar) {
		this.snackbar = snackbar;
	}

	// duration is a material Snackbar duration (LENGTH_SHORT, LENGTH_LONG, ...)
	public static Snackbar make(AppCompatActivity activity, View anchor, int layoutRes, int iconRes, CharSequence text, int duration) {
		// Without an anchor the snackbar attaches to the activity's content view.
		View parent = anchor != null ? anchor : activity.findViewById(android.R.id.content);
		com.google.android.material.snackbar.Snackbar snackbar = com.google.android.material.snackbar.Snackbar.make(parent, text, duration);
		ViewGroup layout = (ViewGroup) snackbar.getView();
		// Background and padding are cleared so only the custom layout's own look shows.
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setPadding(0, 0, 0, 0);
		// the stock text and action are hidden, the custom layout is shown in their place
		for (int i = 0; i < layout.getChildCount(); i++)
			layout.getChildAt(i).setVisibility(View.GONE);
		// The snackbar view is passed as parent only for layout params; attachToRoot is false
		// because it is added below at a chosen index.
		View custom = LayoutInflater.from(activity).inflate(layoutRes, layout, false);
		ImageView icon = (ImageView) custom.findViewById(R.id.snackbar_icon);
		// Both views are optional in the given layout; an iconRes of 0 hides the icon.
		if (icon != null) {
			if (iconRes != 0)
				icon.setImageResource(iconRes);
			else
				icon.setVisibility(View.GONE);
		}
		TextView message = (TextView) custom.findViewById(R.id.snackbar_message);
		if (message != null)
			message.setText(text);
		// Index 0 places it before the hidden stock children.
		layout.addView(custom, 0);
		return new Snackbar(snackbar);
	}

	public void show() {
		snackbar.show();
	}
}
