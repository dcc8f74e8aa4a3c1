package ru.beltabex.backend.image;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Progress of an image load started through ImageLoaderHelper; view is null for loads without a
 * target view. Called on the main thread.
 */
public interface ImageLoadingListener {
	/**
	 * ImageLoaderHelper calls this on the caller's thread, before any failure or completion.
	 */
	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view);

	void onLoadingComplete(String imageUri, View view, Drawable drawable);
}
