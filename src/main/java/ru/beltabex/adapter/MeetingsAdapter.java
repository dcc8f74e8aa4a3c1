/*
 * Feeds a list of meetings in one of two layouts chosen by type. In the search list, the first row
 * is padded down by the parent fragment's current map height. In the user's own list, a
 * create-meeting row comes before the meetings. getCount and getItem translate between list
 * positions and meetingsList indexes to allow for that extra row, and getView fills a recycled row
 * through a Holder, switching views between the create row and meeting rows. Clicks open
 * CreateMeetingFragment or OtherUserProfileFragment through UserHomeActivity and then turn off
 * item clicks on the parent fragment.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.CreateMeetingFragment;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.UserHomeActivity;

public class MeetingsAdapter extends BaseAdapter implements IAddData<Meeting>{

    /**
     * Values for type; getCount adds the extra create row for every type except the search one.
     */
    final static public int MEETINGS_LIST_TYPE_SEARCH_NEAR_ME = 0;
    final static public int MEETINGS_LIST_TYPE_MY = 1;

    private static final String TAG = "SympathyNewAdapter";
    private final LayoutInflater mInflater;
    private Context mContext;
    private int type;
    private MeetingsFragment parentFragment;
    private int avatarSize;

    /**
     * Hands back the adapter's own list rather than a copy, so changes a caller makes show up in
     * the rows.
     */
    public ArrayList < Meeting > getItems() {
        return meetingsList;
    } ;

    /**
     * Held by reference from the constructor and grown by addData.
     */
    private ArrayList < Meeting > meetingsList;

    public MeetingsAdapter(Context context, int type, ArrayList < Meeting > meetingsList, MeetingsFragment parentFragment) {
        mContext = context;
        this.type = type;
        this.meetingsList = meetingsList;
        this.parentFragment = parentFragment;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Avatar edge in pixels, used as both width and height of the circle image.
        avatarSize = ChocoApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    @Override
    public int getCount() {
        int counter = meetingsList.size();
        // The "my meetings" list has an extra first row with the create button
        if (type == MEETINGS_LIST_TYPE_SEARCH_NEAR_ME) {
            return counter;
        } else {
            return counter + 1;
        }

    }

    @Override
    public Meeting getItem(int position) {
        // With the own list holding three meetings, getCount is 4: position 0 is the create row
        // and returns null, and position 2 maps to meetingsList index 1. Positions at or past
        // getCount also return null.
        if (getCount() == 0 || position >= getCount() || type == MEETINGS_LIST_TYPE_MY && position == 0) return null;
        return meetingsList.get(type == MEETINGS_LIST_TYPE_SEARCH_NEAR_ME? position: position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stored in the row's tag, so a recycled row reuses its child views without looking them up
     * again.
     */
    private class Holder {
        TextView meetingText;
        ImageView online;
        ImageView img;
        TextView heightText;
        TextView hasPlace;
        TextView hasCar;
        View newMeetingButton;
        View aboutContainer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        final Meeting meeting = getItem(position);
        // In the own list, the create row is always position 0.
        boolean isCreateButtonRow = type == MEETINGS_LIST_TYPE_MY && position == 0;

        if (convertView == null) {
                convertView = mInflater
                        .inflate(R.layout.view_row_meetings_list, parent,
                                false);
                holder = new Holder();
                holder.meetingText = (TextView) convertView
                        .findViewById(R.id.view_row_chat_users_list_tv_name);
                holder.online = (ImageView) convertView.findViewById(R.id.online);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.view_row_chat_users_list_iv_avatar);
                holder.newMeetingButton = convertView.findViewById(R.id.add_meeting);
                holder.heightText = (TextView) convertView
                        .findViewById(R.id.user_height);
                holder.hasPlace = (TextView) convertView
                        .findViewById(R.id.user_has_place);
                holder.hasCar = (TextView) convertView
                        .findViewById(R.id.user_has_car);
                holder.aboutContainer = convertView
                        .findViewById(R.id.about_container);
                convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The first row of the search list leaves room for the map above it
        if (type == MEETINGS_LIST_TYPE_SEARCH_NEAR_ME && position == 0) {
            convertView.setPadding(0, parentFragment.currentMapHeight, 0, 0);
        } else {
            // The padding is reset on other rows because a recycled first row would otherwise keep
            // the map gap.
            convertView.setPadding(0, 0, 0, 0);
        }

        // Meeting fields are filled only on meeting rows; for the create row the text is set
        // further down.
        if (meeting != null && ! isCreateButtonRow) {
            holder.meetingText.setText(meeting.description);
            holder.online.setBackgroundResource(meeting.parentUser.online ? R.drawable.round_online_icon_background : R.drawable.round_offline_icon_background);
            ImageLoaderHelper.getInstance().setCircleAvatar(meeting.parentUser, holder.img, true, avatarSize, avatarSize, null, true, 300, null, null);
            holder.heightText.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), meeting.parentUser.height));
            // hasPlaceForMeet is compared with 2 and hasCar with 3 to choose between the has and
            // hasn't strings.
            holder.hasPlace.setText(meeting.parentUser.hasPlaceForMeet == 2? R.string.str_has: R.string.str_hasnt);
            holder.hasCar.setText(meeting.parentUser.hasCar == 3? R.string.str_has: R.string.str_hasnt);
        }

        // Each visibility is set on every call, since a recycled view may last have shown the
        // other kind of row.
        holder.online.setVisibility(isCreateButtonRow ? View.GONE : View.VISIBLE);
        holder.img.setVisibility(isCreateButtonRow? View.GONE: View.VISIBLE);

        holder.newMeetingButton.setVisibility(isCreateButtonRow? View.VISIBLE: View.GONE);
        // The about block shows only on meeting rows of the search list.
        holder.aboutContainer.setVisibility(isCreateButtonRow? View.GONE: type == MEETINGS_LIST_TYPE_MY? View.GONE: View.VISIBLE);

        if (isCreateButtonRow) {
            holder.meetingText.setText(R.string.str_meetins_create_meeting);
            holder.meetingText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // A new listener replaces the recycled row's old one, so each click acts on the
            // meeting bound in this call.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {
                        CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
                        UserHomeActivity.addFragment(createMeetingFragment, UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG, false);
                        // Turning item clicks off right after adding the fragment stops a second
                        // tap from adding another; this adapter never turns them back on.
                        parentFragment.setAllowItemClick(false);
                    }
                }
            });
        } else {

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Own meetings open for editing, other users' meetings open their profile
                    if (meeting.parentUser instanceof User) {
                        if (parentFragment != null && parentFragment.isAllowItemClick() && meeting != null) {
                            CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
                            // set before adding: addFragment builds the form's view at once
                            createMeetingFragment.setMode(CreateMeetingAdapter.MODE_EDIT_MEETING);
                            createMeetingFragment.setMeetingToEdit(meeting);
                            UserHomeActivity.addFragment(createMeetingFragment, UserHomeActivity.CREATE_MEETING_FRAGMENT_TAG, false);
                            parentFragment.setAllowItemClick(false);
                        }
                    } else {
                        if (parentFragment != null && parentFragment.isAllowItemClick() && meeting != null) {
                            OtherUserProfileFragment viewUserFragment = new OtherUserProfileFragment();
                            // Any parentUser that is not a User is cast to OtherUser here.
                            viewUserFragment.setOtherUser((OtherUser) meeting.parentUser);
                            UserHomeActivity.addFragment(viewUserFragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
                            parentFragment.setAllowItemClick(false);
                        }
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public int addData(Collection<? extends Meeting> data) {
        // Appends in order, duplicates included, and returns the new meeting total, which does not
        // count the create row.
        meetingsList.addAll(data);
        return meetingsList.size();
    }
}
