/*
 * Feeds a grid of square profile photo cells from a user's photo list. The constructor fixes the
 * column count from orientation and device type, and derives the cell and image sizes from the
 * screen width. getView then sizes every cell with those values. On the owner's own profile,
 * position 0 is an add-photo tile and each later position shows the photo one index earlier;
 * another user's grid maps positions straight to photos.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;

public class UserPhotoAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Copied into the Holder of every cell that getView builds.
     */
    public int startPos;
    private List<Photo> photos;
    private int imageWidth;
    private int containerWidth;

    public boolean inUploadingState = false;

    /**
     * Static, so the value that the latest constructor reads from resources is shared by all
     * instances.
     */
    public static int sidePadding = 1;

    public int currentNumbersInRow = ALBUM_PHOTOS_NUMBER_IN_ROW;

    public int getItemSize() {
        return containerWidth;
    }

    private boolean otherUserAlbums;

    public UserPhotoAdapter(AbstractUser u) {

        otherUserAlbums = u instanceof OtherUser;
        photos = u.photos;

        mInflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sidePadding = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.profile_photo_padding);

        // Three columns in portrait. Landscape adds one on tablets and three on phones, giving 4
        // or 6 columns.
        currentNumbersInRow = ALBUM_PHOTOS_NUMBER_IN_ROW + (ChocoApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? (ChocoApplication.isTablet? 1 : 3) : 0);

        // Image width leaves room for the gaps between columns: with a 1080 px screen, padding 2
        // and 3 columns, (1080 - 2*2) / 3 = 358 in integer math.
        imageWidth = (ChocoApplication.getInstance().displayMetrics.widthPixels - sidePadding * (currentNumbersInRow - 1)) / currentNumbersInRow;

        // Each cell gets an equal share of the screen, 1080 / 3 = 360 in the same example, so a 2
        // px gap remains beside each image that is not in the last column.
        containerWidth = ChocoApplication.getInstance().displayMetrics.widthPixels / currentNumbersInRow;
    }

    public static int ALBUM_PHOTOS_NUMBER_IN_ROW = 3;

    public void setPhotos(List<Photo> _photos) {
        photos = _photos;
    }

    @Override
    public int getCount() {
        // The owner's grid has one extra item for the add-photo tile. A null list still yields one
        // item: the owner sees it as that tile, and another user's grid shows it as a cell with no
        // image loaded.
        return otherUserAlbums ?
                ((photos == null) ? 1 : photos.size()) :
                ((photos == null) ? 1 : photos.size() + 1);
    }

    @Override
    public Photo getItem(int position) {
        // Returns null for positions past the end of the list or when no list is set; getView
        // treats null as nothing to load.
        return (photos != null && position < photos.size() ? photos.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A fresh cell is inflated on every call, and its Holder is attached as the tag.
        v = mInflater.inflate(R.layout.view_profile_photo, parent, false);

        Holder holder = new Holder();
        holder.photo = (ImageView) v.findViewById(R.id.view_photo);
        holder.addPhotoContainer = v.findViewById(R.id.add_photo);
        holder.startPos = this.startPos;
        v.setTag(holder);

        // set width/height of the container
        v.setLayoutParams(new AbsListView.LayoutParams(containerWidth, containerWidth));

        // True for the last column, e.g. positions 2, 5 and 8 with three per row. Those images
        // span the full cell width because no gap follows them.
        boolean isSided = ((position + 1) % currentNumbersInRow == 0);

        ViewGroup.LayoutParams picLp = holder.photo.getLayoutParams();
        ViewGroup.LayoutParams addPhotoContainer = holder.addPhotoContainer.getLayoutParams();
        picLp.width = (isSided ? containerWidth : imageWidth);
        picLp.height = imageWidth;
        addPhotoContainer.width = (isSided ? containerWidth : imageWidth);
        addPhotoContainer.height = imageWidth;

        if (position == 0 && !otherUserAlbums) {
            holder.addPhotoContainer.setVisibility(View.VISIBLE);
            holder.photo.setVisibility(View.GONE);
            if (inUploadingState) {
                v.findViewById(R.id.photo_loader_progress).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
            }
        } else {
            v.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
            holder.addPhotoContainer.setVisibility(View.GONE);
            holder.photo.setVisibility(View.VISIBLE);
            // Owner grids shift by one, so position 1 shows photos.get(0).
            Photo p = getItem(otherUserAlbums ? position : position - 1);
            if (p != null) {
                String picURL = p.getImage("300sq");
                ImageLoaderHelper.getInstance().loadAndDisplayImage(picURL, holder.photo, R.drawable.img_attach_photo_stub, true, 300, null, null, 5);
            }
        }
        return v;
    }

    public class Holder {
        ImageView photo;
        View addPhotoContainer;
        int startPos;
    }

}
