/*
 * Lays out a flat list of users as a grid by treating every list row as a slice of columnsCount
 * users, each shown as a photo cell with an online marker. Row count, slicing and cell sizes are
 * all derived from columnsCount and the screen width computed once in the constructor. Each row
 * and its cells are inflated fresh in getView and then bound cell by cell in initItemView, with
 * Holder keeping per-cell views and state for that pass. Taps on a photo open that user's profile
 * only while the fragment allows item clicks, and the adapter clears that permission after opening
 * one. Callers grow the list through addData and empty it through clearData.
 */
package ru.beltabex.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.SympathyFragment;
import ru.beltabex.ui.UserHomeActivity;

public class SympathyAdapter extends BaseAdapter implements IAddData<AbstractUser> {

    private static final String TAG = SympathyAdapter.class.getSimpleName();
    private ArrayList<AbstractUser> users;
    private LayoutInflater layoutInflater;
    private int containerWidth;
    /**
     * Shared by every cell this adapter builds, so only one cell at a time is dimmed by a press.
     */
    private boolean alreadyTouchedDown = false;
    private SympathyFragment parentFragment;
    public boolean hideTitles;
    public int columnsCount;
    /**
     * Static and reassigned by each constructor, so all instances share the latest value.
     */
    public static int sidePadding = 1;
    public int photoWidth;

    public SympathyAdapter(SympathyFragment sympathyFragment) {
        parentFragment = sympathyFragment;
        layoutInflater = (LayoutInflater) sympathyFragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Landscape adds one column on tablets and three on phones; portrait uses the base count
        // as is.
        columnsCount = ChocoApplication.SEARCH_COLUMNS_COUNT + ((ChocoApplication.currentOrientation == Configuration.ORIENTATION_LANDSCAPE) ? (ChocoApplication.isTablet ? 1 : 3) : 0);
        sidePadding = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.profile_photo_padding);
        // Photos fill the width minus one padding gap between each pair of columns: 1080 px wide,
        // 2 px padding and 3 columns give (1080 - 4) / 3 = 358.
        photoWidth = (ChocoApplication.getInstance().displayMetrics.widthPixels - sidePadding * (columnsCount - 1)) / columnsCount;
        // Containers split the full width without gaps, so with the same numbers each is 360,
        // slightly wider than the photo.
        containerWidth = ChocoApplication.getInstance().displayMetrics.widthPixels / columnsCount;
        users = new ArrayList<AbstractUser>();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        List<AbstractUser> items = getItem(position);
        View view = layoutInflater.inflate(R.layout.view_row_sympathy_grid_section, parent, false);
        ViewGroup otherUserCell = (ViewGroup) view.findViewById(R.id.search_grid_section_row_root);
        ArrayList<Holder> cells = new ArrayList<Holder>();
        for (int i = 0; i < columnsCount; ++i) {
            // Cells carry their column index in their tags, so lookups by tag stay inside the cell
            // being built.
            final View cell = layoutInflater.inflate(R.layout.view_sympathy_item, null, false);
            cell.findViewById(R.id.view_sympathy_photo).setTag("idPhoto_" + i);
            cell.findViewById(R.id.view_sympathy_online).setTag("idOnline_" + i);
            final Holder holder = new Holder();
            // The photo ImageView is the first child of the tagged photo container.
            holder.viewPhoto = (ImageView) ((ViewGroup) cell.findViewWithTag("idPhoto_" + i)).getChildAt(0);
            holder.viewOnline = (ImageView) cell.findViewWithTag("idOnline_" + i);
            holder.isVisible = true;
            holder.viewPhoto.setImageDrawable(ImageLoaderHelper.getInstance().getDefaultResDrawable(ChocoApplication.getInstance().getAccountService().getUser()));
            setLayoutParams(holder.viewPhoto);
            otherUserCell.addView(cell);
            cells.add(holder);

            holder.viewPhoto.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // While item clicks are blocked, a press dims the photo to half opacity until
                    // the finger lifts or the gesture is cancelled.
                    if (!parentFragment.isAllowItemClick()) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (!alreadyTouchedDown) {
                                    view.setAlpha(0.5f);
                                    alreadyTouchedDown = true;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                view.setAlpha(1.0f);
                                alreadyTouchedDown = false;
                                break;
                        }
                    }
                    // Returning false leaves the event to the normal click handling, so the
                    // photo's click listener still fires.
                    return false;
                }
            });
        }
        // Claiming ACTION_DOWN makes this row take touches that no cell consumed.
        view.findViewById(R.id.search_grid_section_row).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean handled = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        for (int i = 0; i < columnsCount; ++i)
            initItemView(i, items != null && items.size() > i ? items.get(i) : null, cells);
        return view;
    }


    private void initItemView(int i, final AbstractUser item, ArrayList<Holder> cells) {
        if (item != null && cells.get(i).uid == item.uid) {
        }

        ImageView viewPhoto = cells.get(i).viewPhoto;
        ImageView viewOnline = cells.get(i).viewOnline;

        // A blank cell loses its online marker, padding and click handler, gets a white background
        // and the default picture, and records uid 0. isVisible prevents repeating the hide step
        // for a cell already hidden.
        if (item == null) {
            if (cells.get(i).isVisible) {
                setVisibility(View.INVISIBLE, viewOnline);
                cells.get(i).isVisible = false;
                viewPhoto.setPadding(0, 0, 0, 0);
                viewPhoto.setBackgroundResource(R.color.white);
                viewPhoto.setOnClickListener(null);
            }
            cells.get(i).viewPhoto.setImageDrawable(ImageLoaderHelper.getInstance().getDefaultResDrawable(ChocoApplication.getInstance().getAccountService().getUser()));
            cells.get(i).uid = 0L;
        } else {
            cells.get(i).uid = item.uid;

            if (!cells.get(i).isVisible) {
                setVisibility(View.VISIBLE, viewOnline);
                cells.get(i).isVisible = true;
            }
            // The online marker is hidden with GONE when the user is offline, while blank cells
            // use INVISIBLE above.
            viewOnline.setVisibility(item.online ? View.VISIBLE : View.GONE);

            viewPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening a profile clears the fragment's allow flag, so further taps are
                    // ignored until the fragment sets it again.
                    if (parentFragment.isAllowItemClick() && item != null) {
                        OtherUserProfileFragment viewUserFragment = new OtherUserProfileFragment();
                        viewUserFragment.setOtherUser((OtherUser) item);
                        UserHomeActivity.addFragment(viewUserFragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
                        parentFragment.setAllowItemClick(false);
                    }
                }
            });
            ImageLoaderHelper.getInstance()
                    .setNormalAvatar(item, cells.get(i).viewPhoto, 300, true, null);
            ((View)cells.get(i).viewPhoto.getParent().getParent()).setLayoutParams(new LinearLayout.LayoutParams(containerWidth, containerWidth));

            // Only the last column is treated as sided: with 3 columns, i = 2 gives (2 + 1) % 3 ==
            // 0, so that cell takes the full containerWidth and absorbs the gap left by the
            // others.
            boolean isSided = (i + 1) % columnsCount == 0;
            ViewGroup.LayoutParams photoImg = cells.get(i).viewPhoto.getLayoutParams();
            ViewGroup.LayoutParams addPhotoContainer = ((View) cells.get(i).viewPhoto.getParent()).getLayoutParams();

            photoImg.width = !isSided ? photoWidth : containerWidth;
            photoImg.height = photoWidth;
            addPhotoContainer.width = !isSided ? photoWidth : containerWidth;
            addPhotoContainer.height = photoWidth;
        }
    }

    @Override
    public int getCount() {
        // This is the ceiling of users divided by columns: 7 users in 3 columns give 2 + 1 = 3
        // rows, and an empty list gives 0.
        return users.size() / columnsCount + (users.size() % columnsCount > 0 ? 1 : 0);
    }

    public List<AbstractUser> getItems() {
        return users;
    }

    @Override
    public List<AbstractUser> getItem(int position) {
        // Returns null for an empty adapter; otherwise the row's slice of the user list.
        return getCount() == 0 ? null : getItem(position, users);
    }

    private List<AbstractUser> getItem(int position, List items) {
        // Row 2 with 3 columns starts at user 6; with 7 users only users.subList(6, 7) is left, so
        // the slice holds one user. The slice is a view onto users, not a copy.
        int currentItemIndex = position * columnsCount; // first item offset
        int topicsCount = columnsCount;
        return currentItemIndex >= items.size() ? null : (currentItemIndex + topicsCount > items.size() ? items.subList(currentItemIndex, items.size()) : items.subList(currentItemIndex, currentItemIndex + topicsCount));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void setLayoutParams(View view) {
        // Assumes the view already has layout parameters; it only changes their size to a square
        // of photoWidth.
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.height = photoWidth;
        p.width = photoWidth;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setAlpha(float alpha, TextView... vs) {
        for (TextView v : vs) {
            if (v != null) {
                v.setAlpha(alpha);
            }
        }
    }

    /**
     * Changes the drawable's alpha, 0 to 255, rather than the view's, and skips null views and
     * views with no drawable.
     */
    public static void setAlpha(int alpha, ImageView... vs) {
        for (ImageView v : vs) {
            if (v != null) {
                Drawable d = v.getDrawable();
                if (d != null) {
                    d.setAlpha(alpha);
                }
            }
        }
    }

    public static void setVisibility(int visibility, View... vs) {
        for (View v : vs) {
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    @Override
    public int addData(Collection<? extends AbstractUser> data) {
        users.addAll(data);
        return users.size();
    }

    public void clearData() {
        users.clear();
    }

    public void setUsers(ArrayList<AbstractUser> users) {
        // Replaces the list reference, so later addData and clearData calls change the caller's
        // list.
        this.users = users;
    }

    public class Holder {
        ImageView viewPhoto;
        ImageView viewOnline;
        /**
         * Set to the bound user's uid, or 0 when the cell is blank.
         */
        long uid;
        /**
         * Tracks whether the online marker is currently shown, so initItemView toggles it only
         * when the state changes.
         */
        boolean isVisible;
    }
}
