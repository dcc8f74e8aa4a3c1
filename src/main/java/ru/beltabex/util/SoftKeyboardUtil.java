package ru.beltabex.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the soft keyboard through the visible frame of the activity's content view.
 */
public class SoftKeyboardUtil {

	public interface OnSoftKeyBoardHideListener {
		void onSoftKeyBoardVisibilityChanged(boolean isVisible, int keyboardHeight);
	}

	/**
	 * Reports on every change of the visible frame height; the keyboard counts as shown when it
	 * covers more than a quarter of the root view.
	 */
	public static void observeSoftKeyBoard(Activity activity, final OnSoftKeyBoardHideListener listener) {
		final View decorView = activity.getWindow().getDecorView();
		final View content = activity.findViewById(android.R.id.content);
		// Falls back to the decor view when the activity has no content view.
		final View root = content != null ? content : decorView;
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts at -1 so the first layout always reports.
			private int previousHeight = -1;

			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				int visibleHeight = rect.height();
				if (visibleHeight == previousHeight)
					return;
				previousHeight = visibleHeight;
				// Example: root 2000 px, frame bottom 1200 px gives a keyboard of 800 px. That
				// exceeds 2000 / 4 = 500, so it counts as visible.
				int keyboardHeight = root.getRootView().getHeight() - rect.bottom;
				if (keyboardHeight < 0)
					keyboardHeight = 0;
				boolean isVisible = keyboardHeight > root.getRootView().getHeight() / 4;
				if (listener != null)
					listener.onSoftKeyBoardVisibilityChanged(isVisible, keyboardHeight);
			}
		});
	}
}
