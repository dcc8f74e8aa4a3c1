/*
 * Adds a tap-to-toggle full-screen mode to the zoomable image view: a confirmed single tap fades
 * out and disables a caller-supplied set of overlay views, and the next tap brings them back.
 * setViews must be called first, because it builds the fade animation that hide starts. Until then
 * views is null, so a tap leaves isFullScreenMode false and only repeats the status bar call with
 * false. isFullScreenMode is shared by hide, restore and the tap handler, which passes it on so
 * the status bar follows the same state.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;

import ru.beltabex.app.ChocoApplication;

public class LPImageViewTouch extends ImageViewTouch {

	public static final String TAG = "LPImageViewTouch";
	private static final int FADE_ANIMATION_DURATION = 250;
	private boolean isFullScreenMode = false;
	private ArrayList<View> views;
	private AlphaAnimation fadeOutAnimation;

	public LPImageViewTouch(Context context) {
		super(context);
	}

	public LPImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LPImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Copies the array into a new list and resets to the shown state. A single animation instance
	 * serves all views, and its end listener hides every view in the list, including any that were
	 * already invisible and were not animated.
	 */
	public void setViews(View... views) {
		this.views = new ArrayList<View>(Arrays.asList(views));
		isFullScreenMode = false;
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(FADE_ANIMATION_DURATION);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The listener reads the field rather than the arguments, so a later setViews call
				// changes which views it hides.
				try {
					if (LPImageViewTouch.this.views != null) {
						for(View view : LPImageViewTouch.this.views) {
							if (view != null) {
								// Alpha and visibility are set by hand because an AlphaAnimation
								// without fillAfter snaps the view back to full opacity when it
								// ends.
								view.setAlpha(0.0f);
								view.setVisibility(GONE);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		});
	}

	public ArrayList<View> getViews() {
		return views;
	}
	
	private void hide() {
		if (views != null) {
			isFullScreenMode = true;
			for(View view : views) {
				// Views are disabled as the fade starts, so they take no clicks while fading out.
				if (view != null && view.getVisibility() == VISIBLE) {
					view.setEnabled(false);
					view.startAnimation(fadeOutAnimation);
				}
			}
		}
	}

	private void restore() {
		if (views != null) {
			isFullScreenMode = false;
			for(View view : views) {
				if (view != null) {
					view.setEnabled(true);
					// Clearing the animation stops a fade that is still running, so a quick second
					// tap restores at once. Alpha and visibility are reset because the animation
					// end leaves them at 0 and GONE.
					view.clearAnimation();
					view.setAlpha(1.0f);
					view.setVisibility(VISIBLE);
				}
			}
		}
	}

	/**
	 * Returns true even when toggling throws, so the tap always counts as handled; errors are only
	 * logged.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		try {
			if (isFullScreenMode) restore();
			else {
				hide();
			}
			ChocoApplication.getInstance().switchStatusBarVisibility(UserHomeActivity.getInstance(), 
					isFullScreenMode);
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		}

		return true;
		
	}

	
	// The zoom limits are set from the photo pager, outside this package.
	@Override
	public void setMinScale(float value) {
		super.setMinScale(value);
	}

	@Override
	public void setMaxScale(float value) {
		super.setMaxScale(value);
	}
}
