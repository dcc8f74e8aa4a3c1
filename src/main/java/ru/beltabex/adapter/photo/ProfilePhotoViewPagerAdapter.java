/*
 * Builds the pages of a profile photo ViewPager, with a layout set by a mode. In meeting mode,
 * which is the default, there are two extra pages: page 0 shows the avatar with the meeting
 * description and the last page offers a gift, with the photos between them shifted by one. Other
 * modes show only photos. instantiateItem reads the user's gender on every page, and the meeting
 * in meeting mode, so setUser, setMeeting, setMode and setPhotos must run before pages are built.
 * Taps open other fragments through UserHomeActivity, gated by the parent fragment's
 * allow-item-click flag.
 */
package ru.beltabex.adapter.photo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.meeting.Meeting;
import ru.beltabex.data.photoitem.Photo;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.activity.UserHomeActivity;
import ru.beltabex.ui.fragment.BaseFragment;
import ru.beltabex.ui.fragment.chat.CurrentChatFragment;
import ru.beltabex.ui.fragment.user.me.UserViewPhotosFragment;
import ru.beltabex.ui.fragment.user.other.OtherUserProfileFragment;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.beltabex.view.LPViewPager;

public class ProfilePhotoViewPagerAdapter extends PagerAdapter {
    /**
     * Values for setMode; VIEW_MY_PROFILE opens the photo viewer in its mode 0 and the other
     * non-normal, non-meeting modes open it in mode 1.
     */
    public static int SHOW_MODE_NORMAL = 0;
    public static int SHOW_MODE_WITH_MEETING_DESC = 1;
    public static int SHOW_MODE_VIEW_PROFILE = 2;
    public static int SHOW_MODE_VIEW_MY_PROFILE = 3;

    private AbstractUser user;
    private Meeting meeting;

    private final LayoutInflater mInflater;

    private List<Photo> mPhotos = new ArrayList<>();
    private WeakReference<BaseFragment> parentFragment;
    public WeakReference<LPViewPager> parentPager;

    private int mode = SHOW_MODE_WITH_MEETING_DESC;
    /**
     * Screen width in pixels, passed as both the width and height arguments when loading avatar
     * and photo images.
     */
    private int mapSize;


    public ProfilePhotoViewPagerAdapter(BaseFragment fragment, LPViewPager pager) {
        super();

        mapSize = ChocoApplication.getInstance().displayMetrics.widthPixels;

        mInflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.parentFragment = new WeakReference<>(fragment);
        this.parentPager = new WeakReference<>(pager);
    }


    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        if (mPhotos != null && position < getCount()) {
            View root;

            // Any gender other than "M" gets the female stub; user must already be set, because it
            // is dereferenced here.
            int defaultPhotoResId = "M".equals(user.gender) ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female;

            View.OnClickListener photoClickListener = v -> {
                // The click gate is closed before navigating so rapid taps open only one fragment;
                // the fragment is expected to reopen it. Normal mode opens nothing, so it leaves the gate.
                if (mode != SHOW_MODE_NORMAL && parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                    parentFragment.get().setAllowItemClick(false);

                    if (mode == SHOW_MODE_WITH_MEETING_DESC) {
                        // Opens the shown user's profile and sends a "profile" analytics event.
                        if (position < getCount() - 1) {
                            OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                            fragment.setUser(user);
                            UserHomeActivity.addFragment(fragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
                            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.ENCOUNTERS_MEETINGS_ACTION, "profile");
                        }
                    } else if (mode != SHOW_MODE_NORMAL) {
                        UserViewPhotosFragment fragment = new UserViewPhotosFragment();
                        fragment.setUser(user);
                        // Maps the adapter mode onto the photo viewer's mode and starts the viewer
                        // at the tapped page index.
                        fragment.setMode(mode == SHOW_MODE_VIEW_MY_PROFILE ? 0 : 1);
                        fragment.setStartPos(position);
                        UserHomeActivity.addFragment(fragment, UserHomeActivity.VIEW_USER_PHOTOS_TAG, false);
                    }

                }
            };

            // Example: with 3 photos in meeting mode getCount is 5, so page 0 is the avatar, pages
            // 1 to 3 show photos 0 to 2, and page 4 is the gift page.
            if (mode == SHOW_MODE_WITH_MEETING_DESC && position == 0) {
                root = mInflater.inflate(R.layout.view_profile_user_photo_with_meeting_descr, null);



                String avaurl = "";
                if (user != null && !TextUtils.isEmpty(user.avatarURL)) {
                    // Replaces every "@" with "300sq", the same string photo pages pass to
                    // getImage; the URL stays empty when the user has no avatar URL.
                    avaurl = user.avatarURL.replace("@", "300sq");
                }

                ((TextView) root.findViewById(R.id.meeting_description)).setText(meeting.getLookForString());
                ImageLoaderHelper.getInstance().loadAndDisplayImage(avaurl, (ImageView) root.findViewById(R.id.view_profile_user_photo), defaultPhotoResId, false, 300, null, null, 5, mapSize, mapSize);

                root.setOnClickListener(photoClickListener);



            } else if (mode == SHOW_MODE_WITH_MEETING_DESC && position == getCount() - 1) {
                root = mInflater.inflate(R.layout.view_profile_user_photo_with_gift, null);

                ((TextView) root.findViewById(R.id.gift_promo_desc)).setText("M".equals(user.gender) ? R.string.str_gift_promo_desc_2_him : R.string.str_gift_promo_desc_2_her);

                // Opens a chat with the meeting's parent user and then the gift popup for the
                // shown user. Both casts require OtherUser instances, and the same click gate
                // applies.
                root.findViewById(R.id.send_promo_gift_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentFragment.get() != null && parentFragment.get().isAllowItemClick()) {
                            parentFragment.get().setAllowItemClick(false);

                            CurrentChatFragment fragment = new CurrentChatFragment();
                            fragment.setOtherUser((OtherUser)meeting.parentUser);
                            UserHomeActivity.addFragment(fragment, UserHomeActivity.CHAT_TAG, false);
                            fragment.openSendGiftPopup((OtherUser)user);

                            AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.ENCOUNTERS_MEETINGS_ACTION, "gift");
                        }
                    }
                });

            } else {
                root = mInflater.inflate(R.layout.view_profile_user_photo, null);

                // Subtracts the avatar page in meeting mode so page 1 maps to photo 0.
                Photo photo = mPhotos.get(position - (mode == SHOW_MODE_WITH_MEETING_DESC ? 1 : 0));

                ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage("300sq"), (ImageView) root.findViewById(R.id.view_profile_user_photo), defaultPhotoResId, false, 300, null, null, 5, mapSize, mapSize);

                root.setOnClickListener(photoClickListener);
            }



            container.addView(root);
            return root;
        }
        return null;
    }


    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    @Override
    public int getCount() {
        // Meeting mode adds the avatar and gift pages to the photo count, so changing the mode
        // changes the page count.
        return (mPhotos != null ? mPhotos.size() : 0) + (mode == SHOW_MODE_WITH_MEETING_DESC ? 2 : 0);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }


    public void setPhotos(List<Photo> photos) {
        mPhotos.clear();

        mPhotos.addAll(photos);
    }


    public Photo getItem(int position) {
        // In meeting mode the page index is shifted by one for the avatar page; the avatar and
        // gift pages hold no photo.
        int index = position - (mode == SHOW_MODE_WITH_MEETING_DESC ? 1 : 0);
        return index < 0 || index >= mPhotos.size() ? null : mPhotos.get(index);
    }


    public List<Photo> getItems() {
        // Returns the adapter's live list, so changes made through it change what the pages show.
        return mPhotos;
    }


    public void setUser(AbstractUser user) {
        this.user = user;
    }


    public void setMode(int mode) {
        // Changes the page count and layout of every page; notifyDataSetChanged must follow for
        // the pager to rebuild.
        this.mode = mode;
    }


    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

}
