/*
 * Supplies the pages of a ViewPager, one zoomable photo per entry of an internal photo list.
 * Callers fill the list through setPhotos, addPhotos or clearPhotos and must then call
 * notifyDataSetChanged themselves; because getItemPosition reports every page as gone, the pager
 * then destroys and rebuilds all its pages. instantiateItem inflates a page, sets zoom limits and
 * starts an asynchronous load of the photo's 640x480 image. A per-page listener shows a stub image
 * and progress, retries failed loads, and turns on fit-to-screen and double tap once the image
 * arrives.
 */
package ru.beltabex.adapter;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.graphics.drawable.Drawable;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.backend.image.ImageLoadingListener;
import ru.beltabex.data.Photo;
import ru.beltabex.ui.LPImageViewTouch;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.view.LPViewPager;

public class PhotoViewPagerAdapter extends PagerAdapter {

    private final LayoutInflater mInflater;
    private Activity mContext;
    /**
     * Created once and never replaced; only its contents change, so the adapter keeps its own list
     * apart from the one a caller passes in.
     */
    private List<Photo> mPhotos = new ArrayList<Photo>();
    private View root;
    private WeakReference<LPViewPager> parentPager;
    private WeakReference<Fragment> parentFragment;
    private boolean isViewAlbumMode = false;   // true в случае режима открытия в "альбоме" (без кнопок галереи по бокам фото)
    /**
     * Drawable shown in the loading stub; it is read each time a load starts, so a change affects
     * only loads that start afterwards.
     */
    private int photoStubResId;

    public PhotoViewPagerAdapter(Activity activity, View root, Fragment fragment, LPViewPager parentPager, int photoStubResId) {
        mInflater = activity.getLayoutInflater();
        this.mContext = activity;
        this.root = root;
        this.parentFragment = new WeakReference<Fragment>(fragment);
        this.parentPager = new WeakReference<LPViewPager>(parentPager);
        this.photoStubResId = photoStubResId;
    }

    @Override
    public int getCount() {
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own root view, because instantiateItem returns the view itself
        // as the page object.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Replaces the contents rather than the list reference, so later changes to the caller's list
     * do not reach the adapter; a null argument throws from addAll.
     */
    public void setPhotos(List<Photo> photos) {
        mPhotos.clear();
        mPhotos.addAll(photos);
    }

    public void clearPhotos() {
        if (mPhotos != null) {
            mPhotos.clear();
        }
    }

    public void addPhotos(List<Photo> photos) {
        mPhotos.addAll(photos);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged discard every current page and call
        // instantiateItem again, so replaced or reordered photos are always redrawn, at the cost
        // of reloading the visible images.
        return POSITION_NONE;
    }

    public Photo getItem(int pos) {
        // Positions at or beyond the count give null instead of an exception.
        return pos >= getCount() ? null : mPhotos.get(pos);
    }

    /**
     * Hides the progress view; with stayGravatar true the stub image stays visible, which keeps
     * the placeholder on screen after a failed load while a retry runs.
     */
    private void turnOffLoadingMessage(View v, boolean stayGravatar) {
        if (v == null) return;
        View progress = v.findViewById(R.id.image_loader_progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (!stayGravatar) {
            View gravatar = v.findViewById(R.id.loading_stub);
            if (gravatar != null) {
                gravatar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // Stays null when the position is past the end of the list, and that null is returned to
        // the pager.
        View vi = null;
        if (mPhotos != null && position < mPhotos.size()) {
            final Photo photo = mPhotos.get(position);
            // Inflated without a parent; addView below attaches it to the pager, which applies its
            // own layout parameters.
            vi = mInflater.inflate(R.layout.view_user_photo, null);
            final LPImageViewTouch icon = (LPImageViewTouch) vi.findViewById(R.id.view_user_photo_img_view_touch_photo);
            // Zoom is limited to 1x to 12x, and double tap stays off with no display scaling until
            // onLoadingComplete switches to fit-to-screen.
            icon.setMinScale(1f);
            icon.setMaxScale(12f);
            icon.setDoubleTapEnabled(false);
            icon.setDisplayType(ImageViewTouchBase.DisplayType.NONE);

            // In album mode only the drawer list is handed to the image view (null on phones);
            // otherwise the album buttons wrapper found in root is added as a second entry.
            // Nothing is set when root is null.
            if (root != null) {
                if (isViewAlbumMode) {
                    icon.setViews(new View[]{ChocoApplication.isTablet ? UserHomeActivity.getInstance().drawerAdapter.drawerList : null});
                } else {
                    icon.setViews(new View[]{ChocoApplication.isTablet ? UserHomeActivity.getInstance().drawerAdapter.drawerList : null, root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper)});
                }
            }
            final View finalView = vi;
            ImageLoadingListener listener = new ImageLoadingListener() {
                // Retry budget for this page: the post-decrement allows a retry while it is 3, 2
                // and 1, so a photo gets one initial load plus three retries; the fourth failure
                // leaves it at -1 and the stub stays visible.
                int tryCount = 3;

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    icon.setDoubleTapEnabled(false);
                    View v = finalView;
                    // Uses finalView, the page root, because the progress view and loading stub
                    // live in the page layout.
                    v.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
                    ImageView gravatar = (ImageView) v.findViewById(R.id.loading_stub);
                    gravatar.setVisibility(View.VISIBLE);
                    gravatar.setImageResource(photoStubResId);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    turnOffLoadingMessage(finalView, true);
                    if (tryCount-- > 0) {
                        // Passes this same listener, so the remaining tryCount carries over
                        // between attempts.
                        ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(), icon, 0, true, 300, null, this, 5);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Drawable bitmap) {
                    turnOffLoadingMessage(finalView, false);
                    // Only a loaded image is fitted to the screen and given double tap, so the
                    // empty stub cannot be zoomed.
                    icon.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    icon.setDoubleTapEnabled(true);
                }
            };
            ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(), icon, 0, true, 300, null, listener, 5);

            // Added only for valid positions; an out-of-range page adds nothing to the container.
            container.addView(vi);
        }

        return vi;
    }

    /**
     * Takes effect on the next onLoadingStarted; pages already showing a stub keep their old
     * image.
     */
    public void setPhotoStubResId(int photoStubResId) {
        this.photoStubResId = photoStubResId;
    }
}
