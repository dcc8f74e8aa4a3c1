/*
 * Supplies ViewPager pages that each show one photo in a zoomable touch image view, loading the
 * photo's 640x480 image through the shared image loader. Callers fill the list with setPhotos or
 * addPhotos, then instantiateItem inflates a page, sets its zoom limits and overlay views, and
 * starts the load with a listener that shows a spinner and stub image until the load ends.
 * getItemPosition returns POSITION_NONE, so the pager rebuilds every page on notifyDataSetChanged
 * and list changes appear after that call.
 */
package ru.beltabex.adapter.photo;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.backend.image.ImageLoadingListener;
import ru.beltabex.data.photoitem.Photo;
import ru.beltabex.view.LPImageViewTouch;
import ru.beltabex.view.LPViewPager;
import ru.beltabex.view.imagewviewzoomtouch.imagezoom.ImageViewTouchBase;

public class PhotoViewPagerAdapter extends PagerAdapter {
    private final LayoutInflater mInflater;

    private List<Photo> mPhotos = new ArrayList<>();
    private View root;
    private Activity mContext;
    private WeakReference<LPViewPager> parentPager;
    private WeakReference<Fragment> parentFragment;

    /**
     * Drawable shown in the loading stub; it is read when each load starts, so setPhotoStubResId
     * must run before pages load or the stub gets resource id 0.
     */
    private int photoStubResId;
    private boolean isViewAlbumMode = false;

    private int unhideStatus = 0;
    private float tapX = 0;
    private float tapY = 0;


    public PhotoViewPagerAdapter(Activity context, View root, Fragment parentFragment, LPViewPager parentPager, int pos) {
        super();

        mInflater = context.getLayoutInflater();
        mContext = context;
        this.root = root;

        this.parentFragment = new WeakReference<>(parentFragment);
        this.parentPager = new WeakReference<>(parentPager);
    }


    @Override
    public int getCount() {
        return mPhotos != null ? mPhotos.size() : 0;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object handed back by instantiateItem is the page view itself, so identity
        // comparison is enough.
        return view == object;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }


    /**
     * Copies the given photos into the adapter's own list and does not notify the pager; the
     * caller must call notifyDataSetChanged.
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


    public Photo getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return position >= getCount() ? null : mPhotos.get(position);
    }


    /**
     * The spinner is always hidden, but on failure the stub image is left visible so the page
     * keeps a placeholder where the photo would be.
     */
    private void turnOffLoadingMessage(View container, boolean isFailed) {
        if (container == null) return;

        View animView = container.findViewById(R.id.image_loader_progress);

        if (animView != null) {
            animView.setVisibility(View.GONE);
        }


        if (!isFailed) {
            animView = container.findViewById(R.id.loading_stub);

            if (animView != null) {
                animView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        if (mPhotos != null && position < mPhotos.size()) {
            final Photo photo = mPhotos.get(position);
            // Inflated without a parent; the page is attached to the container only at the end of
            // this method.
            final View view = mInflater.inflate(R.layout.view_user_photo, null);

            final LPImageViewTouch icon = view.findViewById(R.id.view_user_photo_img_view_touch_photo);
            // Zoom is limited to 1x to 12x, and double tap stays off until onLoadingComplete turns
            // it on for the loaded image.
            icon.setMinScale(1f);
            icon.setMaxScale(12f);
            icon.setDoubleTapEnabled(false);

            // Kept at NONE while loading and switched to FIT_TO_SCREEN once the image arrives.
            icon.setDisplayType(ImageViewTouchBase.DisplayType.NONE);

            if (root != null) {
                // In album mode the image view gets no overlay views; otherwise the root's button
                // wrapper, top mask bar and bottom panel are handed to it.
                if (isViewAlbumMode) {
                    icon.setViews();
                } else {
                    icon.setViews(root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper),
                            root.findViewById(R.id.top_mask_bar),
                            root.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel));
                }
            }


            // The page view (not the loader's target view) holds the progress and stub views
            ImageLoadingListener listener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View loadedView) {
                    icon.setDoubleTapEnabled(false);
                    view.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
                    ImageView stubView = view.findViewById(R.id.loading_stub);
                    stubView.setVisibility(View.VISIBLE);
                    stubView.setImageResource(photoStubResId);
                }
                @Override
                public void onLoadingFailed(String imageUri, View loadedView) {
                    turnOffLoadingMessage(view, true);
                }
                @Override
                public void onLoadingComplete(String imageUri, View loadedView, Drawable resource) {
                    turnOffLoadingMessage(view, false);
                    icon.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    icon.setDoubleTapEnabled(true);
                }
            };

            // Hidden photos use their hidden image URL only while unhideStatus is positive; with
            // the default 0 every photo uses its normal 640x480 image.
            String url = photo.isHidden && unhideStatus > 0 ? photo.getHiddenImage640x480() : photo.getImage640x480();

            ImageLoaderHelper.getInstance().loadAndDisplayImage(url, icon, 0, true, 300, null, listener, 5);


            container.addView(view);
            return view;
        }
        // Out-of-range positions add no page and return null.
        return null;

    }


    public void setPhotoStubResId(int r) {
        photoStubResId = r;
    }



    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
