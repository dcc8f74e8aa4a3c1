/*
 * Backs a RecyclerView of profile photos on the profile edit screen: tapping a photo opens the
 * gallery, and a delete icon opens a delete dialog. Deletion reports back through a callback. On
 * start the row is marked with a progress bar and a half-transparent image, on completion the
 * photo is removed, and on failure the mark is cleared. A new deletion can start only while no row
 * is marked. The constructor casts the fragment to EditMyProfileFragment, so any other fragment
 * type fails there.
 */
package ru.beltabex.adapter.photo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

import ru.beltabex.adapter.IAddData;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.callback.OnManagePhotoCallback;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.photoitem.Photo;
import ru.beltabex.ui.fragment.user.me.EditMyProfileFragment;

public class UserPhotoListAdapter extends RecyclerView.Adapter<UserPhotoListAdapter.ViewHolder> implements IAddData<Photo> {
    private static final String TAG = "UserPhotoListAdapter";
    /**
     * 150dp converted to pixels once, when the class loads, and used as each image's width and
     * height.
     */
    private static int avatarSize = ChocoApplication.getInstance().convertDPtoPX(150);

    private Context mContext;
    private EditMyProfileFragment parentFragment;
    private final LayoutInflater mInflater;
    private ArrayList<Photo> photos = new ArrayList<>();

    /**
     * Position of the photo whose deletion is in progress, or -1 when none is pending.
     */
    private int markToDeletePosition = -1;


    public UserPhotoListAdapter(Context context, ArrayList<Photo> photos, Fragment parentFragment) {
        super();

        this.mContext = context;
        this.parentFragment = (EditMyProfileFragment)parentFragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The given list is copied, so later changes to it do not reach the adapter.
        this.photos.addAll(photos);
    }


    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when an earlier photo is removed.
        return position;
    }


    public ArrayList<Photo> getItems() {
        return photos;
    }


    @Override
    public int getItemCount() {
        return photos.size();
    }


    public Photo getItem(int position) {
        // An empty list gives null, and binding then leaves the row's views untouched.
        if (getItemCount() == 0) {
            return null;
        }

        return photos.get(position);
    }


    @Override
    public UserPhotoListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.view_row_user_photo_list, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Photo photo = getItem(position);

        holder.img.getLayoutParams().width = avatarSize;
        holder.img.getLayoutParams().height = avatarSize;


        if (photo != null) {
            String imageUrl = photo.getImage("300sq");
            // The stub image is chosen from the account user's gender; any value other than "M"
            // gets the female stub.
            int nullResId = "M".equals(ChocoApplication.getInstance().getAccountService().getUser().gender) ? R.drawable.stub_default_user_male :R.drawable.stub_default_user_female;
            ImageLoaderHelper.getInstance().loadAndDisplayImage(imageUrl, holder.img, nullResId, true, 300, null, null, 5);

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {
                        // Opens the gallery at this row and closes the click gate so repeated taps
                        // do not open it twice.
                        parentFragment.openPhotoGallery(position);
                        parentFragment.setAllowItemClick(false);
                    }
                }
            });

            holder.deeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires that no other deletion is pending and that the click gate is open;
                    // this handler does not close the gate itself.
                    if (markToDeletePosition < 0 && parentFragment != null && parentFragment.isAllowItemClick()) {
                        OnManagePhotoCallback photoCallback = new OnManagePhotoCallback() {
                            @Override
                            public void onPhotoManageStart() {
                                markToDeletePosition = position;
                                notifyDataSetChanged();
                            }
                            @Override
                            public void onPhotoManageComplete() {
                                // Removes by the position captured at bind time;
                                // notifyDataSetChanged then rebinds every row so the captured
                                // positions match the shortened list again.
                                photos.remove(position);
                                markToDeletePosition = -1;
                                notifyDataSetChanged();
                            }
                            @Override
                            public void onPhotoManageFailed() {
                                markToDeletePosition = -1;
                                notifyDataSetChanged();
                            }
                        };
                        ChocoApplication.getInstance().showDeletePhotoDialog(photo, photoCallback);
                    }
                }
            });


            // Rows are recycled, so both branches must reset the progress bar and alpha.
            if (markToDeletePosition == position) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.img.setAlpha(0.5f);
            } else {
                holder.progress.setVisibility(View.GONE);
                holder.img.setAlpha(1.0f);
            }
        }

    }

    @Override
    public int addData(Collection<? extends Photo> items) {
        Log.v("TEST", "addData:" + items.size());

        // Replaces the list rather than appending, returns the number of new items, and does not
        // notify the view.
        photos.clear();
        photos.addAll(items);

        return items.size();
    }


    public void clearData() {
        // Does not notify the RecyclerView; the caller must refresh it.
        photos.clear();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        View contactContainerInner;
        ImageView deeleteIcon;
        ImageView img;
        ProgressBar progress;

        public ViewHolder(View countrySpinnerItemView) {
            super(countrySpinnerItemView);

            deeleteIcon = countrySpinnerItemView.findViewById(R.id.delete_photo);
            img = countrySpinnerItemView.findViewById(R.id.photo_item);
            progress = countrySpinnerItemView.findViewById(R.id.photo_delete_progress);
        }
    }

}
