/*
 * List adapter over a caller-owned list of OtherUser. Each row binds name, last message, unread
 * badge, online mark and avatar, and hands row taps and delete-button touches to the
 * ContactsFragment. The list passed to the constructor is kept as the same object and returned by
 * getItems, so outside changes show after notifyDataSetChanged. Each row is also handed to the
 * FlingTouchInterceptView through addTouchListener.
 */
package ru.beltabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.view.FlingListItemView;
import ru.beltabex.view.FlingTouchInterceptView;

/**
 * Rows of the contact list: a tap opens the chat, a swipe to the left reveals the delete button.
 */
public class ContactListAdapter extends BaseAdapter implements IAddData<OtherUser> {

	/**
	 * Index of the row showing its delete button, -1 for none; removeItem resets it because the
	 * indices shift.
	 */
	public int activeDeleteModePosition = -1;
	private final ArrayList<OtherUser> users;
	private final LayoutInflater inflater;
	private final ContactsFragment fragment;
	private final FlingTouchInterceptView interceptView;

	public ContactListAdapter(Activity context, ArrayList<OtherUser> users, ContactsFragment fragment, FlingTouchInterceptView interceptView) {
		this.users = users;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		this.interceptView = interceptView;
	}

	public ArrayList<OtherUser> getItems() {
		return users;
	}

	@Override
	public int addData(Collection<? extends OtherUser> data) {
		users.addAll(data);
		notifyDataSetChanged();
		// Returns the list size after appending, not the size of the page.
		return users.size();
	}

	public void addNewContact(OtherUser user) {
		// Dropping any entry with the same uid first moves an existing contact to the top instead
		// of listing it twice.
		removeItem(user.uid);
		users.add(0, user);
		notifyDataSetChanged();
	}

	public void removeItem(long uid) {
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).uid == uid) {
				users.remove(i);
				break;
			}
		}
		activeDeleteModePosition = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public OtherUser getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the users' uids.
		return users.get(position).uid;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FlingListItemView row = (FlingListItemView) inflater.inflate(R.layout.view_row_contacts_list, parent, false);
		final OtherUser user = getItem(position);
		row.position = position;
		((TextView) row.findViewById(R.id.contact_name)).setText(user.name);
		((TextView) row.findViewById(R.id.contact_last_message)).setText(user.lastMessage);
		TextView unread = (TextView) row.findViewById(R.id.contact_unread_badge);
		unread.setText(String.valueOf(user.newmessage));
		// The badge is hidden for a zero count.
		unread.setVisibility(user.newmessage > 0 ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.contact_online).setVisibility(user.online ? View.VISIBLE : View.GONE);
		ImageLoaderHelper.getInstance().setNormalAvatar(user, (ImageView) row.findViewById(R.id.contact_avatar), 0, true, null);

		row.findViewById(R.id.flinge_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row that is swiped open ignores taps, so its delete button can be used.
				if (fragment.isAllowItemClick() && !row.isFlinged) {
					fragment.openChat(user);
				}
			}
		});
		row.addOnDeleteButtonTouchListener(position, new FlingListItemView.OnDeleteButtonTouch() {
			@Override
			public void onDeleteButtonTouch(int position) {
				// Uses the user captured when the row was bound, not the position passed in.
				fragment.removeUser(user);
			}
		});
		interceptView.addTouchListener(row);
		return row;
	}
}
