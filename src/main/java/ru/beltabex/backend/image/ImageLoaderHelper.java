/*
 * Glide front end for the app's pictures: plain loads, mask-cropped images and round avatars with
 * an optional border and overlay. The public methods check for a view or listener, fall back to a
 * stub for empty URLs, build RequestOptions through options() and start the request on Glide with
 * the application context. A listener is adapted by wrap(), which posts the result to the main
 * thread and returns false so Glide still fills the target. Shape work lives in two
 * BitmapTransformation classes whose equality and cache keys follow their parameters;
 * CircleTransformation draws through makeCircleBitmap on the shared instance.
 */
package ru.beltabex.backend.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;


import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.User;

/**
 * Loads images through Glide. Listener callbacks are posted to the main thread, so a listener
 * may start a new load from them (e.g. a retry).
 */
public class ImageLoaderHelper {
	private static final String TAG = ImageLoaderHelper.class.getSimpleName();

	private static ImageLoaderHelper instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ImageLoaderHelper() {
	}

	public static synchronized ImageLoaderHelper getInstance() {
		if (instance == null)
			instance = new ImageLoaderHelper();
		return instance;
	}

	/**
	 * @param cache    use the memory and disk caches
	 * @param fadeMs   cross-fade duration, 0 for none
	 * @param priority thread-priority style (5 = Thread.NORM_PRIORITY)
	 */
	public void loadAndDisplayImage(String url, ImageView view, int stubResId, boolean cache, int fadeMs,
			Transformation<Bitmap> transformation, ImageLoadingListener listener, int priority) {
		// With neither a view nor a listener the result would go nowhere. onLoadingStarted is
		// called at once on the caller's thread, unlike the posted callbacks.
		if (view == null && listener == null)
			return;
		if (listener != null)
			listener.onLoadingStarted(url, view);
		if (isEmpty(url)) {
			// An empty or blank url never reaches Glide.
			showStub(view, stubResId, url, listener);
			return;
		}
		RequestOptions options = options(stubResId, cache, priority);
		if (transformation != null)
			options = options.transform(transformation);
		RequestBuilder<Drawable> request = glide().load(url).apply(options);
		if (fadeMs > 0)
			request = request.transition(DrawableTransitionOptions.withCrossFade(fadeMs));
		if (listener != null)
			request = request.listener(this.<Drawable>wrap(url, view, listener));
		if (view != null) {
			request.into(view);
		} else {
			// No view: the listener gets the drawable.
			request.into(new CustomTarget<Drawable>() {
				@Override
				public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
				}

				@Override
				public void onLoadCleared(Drawable placeholder) {
				}
			});
		}
	}

	/**
	 * Crops the image to the mask's size and keeps only the mask's opaque area; a hidden image is
	 * blurred. Without a stub the mask itself is the placeholder.
	 */
	public void loadCustomMaskedImage(String url, ImageView view, int stubResId, boolean cache, int width, int height,
			Bitmap mask, int fadeMs, ImageLoadingListener listener, boolean hidden) {
		if (view == null)
			return;
		if (listener != null)
			listener.onLoadingStarted(url, view);
		if (isEmpty(url)) {
			showStub(view, stubResId, url, listener);
			return;
		}
		List<Transformation<Bitmap>> transformations = new ArrayList<Transformation<Bitmap>>();
		// Order matters: with a mask, MaskTransformation crops to the mask's size itself, so
		// CenterCrop is added only when there is no mask, and the blur runs before the mask is
		// applied.
		if (mask == null)
			transformations.add(new CenterCrop());
		if (hidden)
			transformations.add(new BlurTransformation(25));
		if (mask != null)
			transformations.add(new MaskTransformation(mask));
		RequestOptions options = options(stubResId, cache, Thread.NORM_PRIORITY)
				.transform(new MultiTransformation<Bitmap>(transformations));
		if (stubResId == 0 && mask != null)
			options = options.placeholder(new BitmapDrawable(view.getResources(), mask));
		// The size override needs both dimensions; a zero or negative one leaves sizing to the
		// view.
		if (width > 0 && height > 0)
			options = options.override(width, height);
		loadBitmap(url, view, options, fadeMs, listener);
	}

	/**
	 * Round avatar of the user (or of url when given), sized width x height, with a border ring
	 * (white unless borderColor is given) when withBorder is set and an optional overlay on top.
	 */
	public void setCircleAvatar(AbstractUser user, ImageView view, boolean withBorder, int width, int height,
			Integer borderColor, boolean cache, int fadeMs, String url, Bitmap overlay) {
		if (view == null)
			return;
		if (url == null)
			url = user != null ? user.getAvatar() : null;
		// The ring is 2 dp wide, for example 6 px at density 3.
		int border = withBorder ? Math.round(2 * view.getResources().getDisplayMetrics().density) : 0;
		// A null colour makes makeCircleBitmap draw no ring.
		Integer color = withBorder ? (borderColor != null ? borderColor : Integer.valueOf(0xFFFFFFFF)) : null;
		// getDefaultResId always returns a resource, so the placeholder and error image are always
		// set here.
		int stubResId = getDefaultResId(user);
		RequestOptions options = options(stubResId, cache, Thread.NORM_PRIORITY)
				.transform(new CircleTransformation(border, color, width, height, overlay));
		if (width > 0 && height > 0)
			options = options.override(width, height);
		if (isEmpty(url)) {
			// the stub goes through the same circle crop
			glide().asBitmap().load(stubResId).apply(options).into(view);
			return;
		}
		loadBitmap(url, view, options, fadeMs, null);
	}

	public void setNormalAvatar(AbstractUser user, ImageView view, int fadeMs, boolean cache, ImageLoadingListener listener) {
		loadAndDisplayImage(user != null ? user.getAvatar() : null, view, getDefaultResId(user), cache, fadeMs, null,
				listener, Thread.NORM_PRIORITY);
	}

	/**
	 * Circle crop (centre-cropped to width x height, or the source size when 0) with the overlay
	 * drawn over the photo and a border ring of borderWidth in borderColor (both needed). Null
	 * for a null bitmap.
	 */
	public Bitmap makeCircleBitmap(Bitmap bitmap, int borderWidth, Integer borderColor, int width, int height,
			Bitmap overlay, BitmapPool pool) {
		if (bitmap == null) {
			Log.e(TAG, "makeCircleBitmap: bitmap is null");
			return null;
		}
		// The output is width x height only when both are positive; otherwise it takes the
		// source's own size.
		int w = width > 0 && height > 0 ? width : bitmap.getWidth();
		int h = width > 0 && height > 0 ? height : bitmap.getHeight();

		Bitmap source = bitmap;
		if (overlay != null) {
			// the overlay is scaled to the photo's width and drawn from its top-left corner
			source = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(source);
			canvas.drawBitmap(bitmap, 0, 0, null);
			// A 200 px wide photo with a 100 px wide overlay scales the overlay by 2.
			float scale = (float) bitmap.getWidth() / overlay.getWidth();
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			canvas.drawBitmap(overlay, matrix, null);
		}

		Bitmap circled = pool != null ? pool.get(w, h, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		circled.setHasAlpha(true);
		Canvas c = new Canvas(circled);
		float cx = w / 2f;
		float cy = h / 2f;
		float radius = Math.min(w, h) / 2f;

		// The ring is a full disc in the border colour; the smaller photo disc drawn over it
		// leaves only its edge. At 100x100 with a 6 px border the radii are 50 and 44.
		if (borderWidth > 0 && borderColor != null) {
			Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setColor(borderColor);
			c.drawCircle(cx, cy, radius, borderPaint);
		}

		// centre crop of the source into w x h
		float scale = Math.max((float) w / source.getWidth(), (float) h / source.getHeight());
		Matrix shaderMatrix = new Matrix();
		shaderMatrix.setScale(scale, scale);
		// A 200x100 source into 100x100 gives scale max(0.5, 1) = 1 and an x shift of (100 - 200)
		// / 2 = -50, so the middle square is shown.
		shaderMatrix.postTranslate((w - source.getWidth() * scale) / 2f, (h - source.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		c.drawCircle(cx, cy, radius - Math.max(borderWidth, 0), paint);
		// Detaches the canvas from the output bitmap.
		c.setBitmap(null);

		// Only the copy made for the overlay is recycled; the caller's bitmap is left alone.
		if (source != bitmap)
			source.recycle();
		return circled;
	}

	// Null when the resource can't be drawn.
	public Bitmap getDefaultResBitmap(int resId) {
		Drawable drawable = ChocoApplication.getInstance().getResources().getDrawable(resId, null);
		// The drawable's own bitmap is returned, not a copy.
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		// A drawable with no intrinsic size can't be rendered here.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public Drawable getDefaultResDrawable(User user) {
		return ChocoApplication.getInstance().getResources().getDrawable(getDefaultResId(user), null);
	}

	// Gender stub: male for "M", female otherwise.
	private int getDefaultResId(AbstractUser user) {
		return user != null && "M".equals(user.gender) ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female;
	}

	private RequestManager glide() {
		// The application context ties requests to the app rather than to an activity's lifecycle.
		return Glide.with(ChocoApplication.getInstance());
	}

	private static boolean isEmpty(String url) {
		// A string of only spaces counts as empty.
		return url == null || url.trim().length() == 0;
	}

	private RequestOptions options(int stubResId, boolean cache, int priority) {
		// The thread-style priority maps around 5: 10 gives HIGH, 1 gives LOW. Without cache, both
		// the memory and the disk cache are skipped.
		RequestOptions options = new RequestOptions()
				.priority(priority > Thread.NORM_PRIORITY ? Priority.HIGH : priority < Thread.NORM_PRIORITY ? Priority.LOW : Priority.NORMAL)
				.skipMemoryCache(!cache)
				.diskCacheStrategy(cache ? DiskCacheStrategy.AUTOMATIC : DiskCacheStrategy.NONE);
		if (stubResId != 0)
			options = options.placeholder(stubResId).error(stubResId);
		return options;
	}

	private void loadBitmap(String url, ImageView view, RequestOptions options, int fadeMs, ImageLoadingListener listener) {
		RequestBuilder<Bitmap> request = glide().asBitmap().load(url).apply(options);
		if (fadeMs > 0)
			request = request.transition(BitmapTransitionOptions.withCrossFade(fadeMs));
		if (listener != null)
			request = request.listener(this.<Bitmap>wrap(url, view, listener));
		request.into(view);
	}

	// Empty url: the view shows the stub and the load fails at once.
	private void showStub(ImageView view, int stubResId, String url, ImageLoadingListener listener) {
		if (view != null) {
			// Cancels any earlier load into this view, so a late result can't replace the stub.
			glide().clear(view);
			if (stubResId != 0)
				view.setImageResource(stubResId);
		}
		if (listener != null)
			listener.onLoadingFailed(url, view);
	}

	private <T> RequestListener<T> wrap(final String url, final View view, final ImageLoadingListener listener) {
		return new RequestListener<T>() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<T> target, boolean isFirstResource) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoadingFailed(url, view);
					}
				});
				// Returning false leaves Glide to show the error image in the target as usual.
				return false;
			}

			@Override
			public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
				// Bitmap requests from loadBitmap are wrapped, so the listener always gets a
				// Drawable.
				final Drawable drawable = resource instanceof Drawable ? (Drawable) resource
						: new BitmapDrawable(ChocoApplication.getInstance().getResources(), (Bitmap) resource);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoadingComplete(url, view, drawable);
					}
				});
				// Returning false lets Glide set the resource on the target itself.
				return false;
			}
		};
	}

	// Keeps the image only where the mask is opaque, cropped to the mask's size.
	private static class MaskTransformation extends BitmapTransformation {
		private static final String ID = "ru.beltabex.backend.image.MaskTransformation";
		private final Bitmap mask;

		MaskTransformation(Bitmap mask) {
			this.mask = mask;
		}

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			int w = mask.getWidth();
			int h = mask.getHeight();
			// The crop ignores outWidth and outHeight and follows the mask's size.
			Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, w, h);
			Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
			result.setHasAlpha(true);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(cropped, 0, 0, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// DST_IN keeps the photo's pixels only where the mask has alpha.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(mask, 0, 0, paint);
			canvas.setBitmap(null);
			if (cropped != toTransform)
				pool.put(cropped);
			return result;
		}

		@Override
		public boolean equals(Object o) {
			// Equality is by mask object identity, matching hashCode and the disk key; two masks
			// with equal pixels but separate objects are cached apart.
			return o instanceof MaskTransformation && ((MaskTransformation) o).mask == mask;
		}

		@Override
		public int hashCode() {
			return ID.hashCode() + System.identityHashCode(mask);
		}

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			messageDigest.update((ID + System.identityHashCode(mask)).getBytes(CHARSET));
		}
	}

	// Glide side of makeCircleBitmap.
	private static class CircleTransformation extends BitmapTransformation {
		private static final String ID = "ru.beltabex.backend.image.CircleTransformation";
		private final int border;
		private final Integer color;
		private final int width;
		private final int height;
		private final Bitmap overlay;

		CircleTransformation(int border, Integer color, int width, int height, Bitmap overlay) {
			this.border = border;
			this.color = color;
			this.width = width;
			this.height = height;
			this.overlay = overlay;
		}

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			return ImageLoaderHelper.getInstance().makeCircleBitmap(toTransform, border, color, width, height, overlay, pool);
		}

		private String key() {
			// Every parameter goes into the key: a white border given as 0xFFFFFFFF prints as -1,
			// and a missing colour prints as null.
			return ID + border + "," + color + "," + width + "," + height + "," + System.identityHashCode(overlay);
		}

		@Override
		public boolean equals(Object o) {
			// Key equality covers border, colour, size and the overlay's identity hash; the direct
			// overlay check rules out collisions between identity hashes.
			return o instanceof CircleTransformation && ((CircleTransformation) o).key().equals(key())
					&& ((CircleTransformation) o).overlay == overlay;
		}

		@Override
		public int hashCode() {
			return key().hashCode();
		}

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			messageDigest.update(key().getBytes(CHARSET));
		}
	}
}
