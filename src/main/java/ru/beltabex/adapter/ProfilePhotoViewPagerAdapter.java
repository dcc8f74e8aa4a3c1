/*
 * Supplies ViewPager pages that each show one profile photo in a plain ImageView, without zoom.
 * The photo list is filled through setPhotos, addPhotos or clearPhotos, after which callers must
 * call notifyDataSetChanged; getItemPosition reports every page as gone, so all pages are rebuilt.
 * instantiateItem inflates a page and starts an asynchronous load of the 640x480 image. A per-page
 * listener shows a stub with progress, retries failed loads and hides the stub when the image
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.backend.image.ImageLoadingListener;
import ru.beltabex.data.Photo;
import ru.beltabex.view.LPViewPager;

public class ProfilePhotoViewPagerAdapter extends PagerAdapter {

    private final LayoutInflater mInflater;
    private Activity mContext;
    /**
     * Created once and never replaced; its contents are what getItems exposes.
     */
    private List<Photo> mPhotos = new ArrayList<Photo>();
    private View root;
    private WeakReference<LPViewPager> parentPager;
    private WeakReference<Fragment> parentFragment;
    private boolean isViewAlbumMode = false;   // true в случае режима открытия в "альбоме" (без кнопок галереи по бокам фото)
    /**
     * Stub drawable, read at the start of each load.
     */
    private int photoStubResId;

    public ProfilePhotoViewPagerAdapter(Activity activity, View root, Fragment fragment, LPViewPager parentPager, int photoStubResId) {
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
        // The page object is its own root view, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Copies the elements into the existing list; a null argument throws from addAll.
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
        // Forces every page to be destroyed and instantiated again on notifyDataSetChanged, so
        // each visible image is loaded again.
        return POSITION_NONE;
    }

    public Photo getItem(int pos) {
        return pos >= getCount() ? null : mPhotos.get(pos);
    }

    /**
     * Returns the adapter's own list, not a copy: callers that modify it change the pages' data
     * and must call notifyDataSetChanged, just as after setPhotos.
     */
    public List<Photo> getItems() {
        return mPhotos;
    }

    /**
     * Hides the progress view; stayGravatar true keeps the stub visible, as after a failure while
     * a retry runs.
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
        View vi = null;
        // Past the end of the list no page is inflated or added, and null is returned.
        if (mPhotos != null && position < mPhotos.size()) {
            final Photo photo = mPhotos.get(position);
            vi = mInflater.inflate(R.layout.view_profile_user_photo, null);
            final ImageView icon = (ImageView) vi.findViewById(R.id.view_profile_user_photo);
            final View finalView = vi;
            ImageLoadingListener listener = new ImageLoadingListener() {
                // Allows four attempts in total: the post-decrement permits retries at 3, 2 and 1
                // and stops when the fourth failure finds 0.
                int tryCount = 3;

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    View v = finalView;
                    v.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
                    ImageView gravatar = (ImageView) v.findViewById(R.id.loading_stub);
                    gravatar.setVisibility(View.VISIBLE);
                    gravatar.setImageResource(photoStubResId);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view) {
                    turnOffLoadingMessage(finalView, true);
                    if (tryCount-- > 0) {
                        // Passing this listener keeps tryCount across retries.
                        ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(), icon, 0, true, 300, null, this, 5);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Drawable bitmap) {
                    // Unlike the zoomable adapter, completion only hides the loading views.
                    turnOffLoadingMessage(finalView, false);
                }
            };
            ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(), icon, 0, true, 300, null, listener, 5);
            container.addView(vi);
        }
        return vi;
    }

    /**
     * Affects only loads that start after the call.
     */
    public void setPhotoStubResId(int photoStubResId) {
        this.photoStubResId = photoStubResId;
    }
}
