/*
 * Shows the user's chat contacts in a list that loads page by page and refreshes on pull, and
 * opens a chat or other screens from it. The list shown is the shared array stored under key 0 in
 * ChocoApplication.chatUsersListMap. ContactListAdapter wraps that array, and the inner
 * MessagesAdapter wraps ContactListAdapter and fetches pages through a ContactListManager whose
 * offset it advances. Pull-to-refresh, resume and back navigation reload through resetData, and
 * appendCachedData replaces the rows when a fetched page starts at offset 0. Incoming long-poll
 * messages update last messages and unread counts in place through refreshAll. The contact to
 * reopen and the mode survive recreation through the saved state.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.adapter.ContactListAdapter;
import ru.beltabex.adapter.IAddData;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.chat.ContactListManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.view.FlingTouchInterceptView;

public class ContactsFragment extends BaseFragment {

	private static final String TAG = "MessagesFragment";

	public static final int MODE_NORMAL = 0;
	/**
	 * In MODE_OPEN_CHAT, onCreateView opens the chat with otherUser right after building the list,
	 * provided a user is set.
	 */
	public static final int MODE_OPEN_CHAT = 1;

	private MessagesAdapter contactListEndlessWrapperAdapter;
	private ContactListAdapter contactListAdapter;
	private ArrayList<OtherUser> contactsArray;
	private View sympathyAbsentScreen;
	private Activity mContext;

	public int mode = MODE_NORMAL;

	/**
	 * Contact whose chat is opened in MODE_OPEN_CHAT; its database id is saved in
	 * onSaveInstanceState and loaded back through the ORM in onCreateView.
	 */
	private OtherUser otherUser = null;
	
	

	public ContactsFragment() {
		isRootFragment = true;
	}
	
	FlingTouchInterceptView interceptTouchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(R.layout.fragment_contacts, null);

		mContext = getActivity();

		UserHomeActivity.currentInflatedRoot = root;
		
		interceptTouchView = (FlingTouchInterceptView) root.findViewById(R.id.touch_interceptor);

		final ContactListManager contactListManager = new ContactListManager();
		// The list under key 0 is shared application-wide and outlives this view; it is created
		// here when absent, so later lookups of key 0 in openChat and removeUser find a list.
		ArrayList<OtherUser> array = ChocoApplication.chatUsersListMap
				.get(0);
		if (array == null) {
			array = new ArrayList<OtherUser>();
			ChocoApplication.chatUsersListMap.put(
					0, array);
		}

		final ListView listView = (ListView) root
				.findViewById(R.id.contact_list);
		contactListAdapter = new ContactListAdapter(mContext, array, this, interceptTouchView);
		contactListEndlessWrapperAdapter = new MessagesAdapter(getActivity(),
				contactListAdapter, contactListManager, listView);

		listView.setAdapter(contactListEndlessWrapperAdapter);
		// When the shared list already holds contacts, they stay on screen and a silent refresh
		// starts. fromPull hides the loading row (see getPendingView), and clearing is1stCall
		// makes cacheInBackground fetch from offset 0 instead of only skipping past the cached
		// rows.
		if (contactListEndlessWrapperAdapter.getAdapter().getCount() > 0) {
			contactListEndlessWrapperAdapter.fromPull.set(true);
			contactListEndlessWrapperAdapter.is1stCall.set(false);
			resetData(contactListEndlessWrapperAdapter);
		}

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) root
				.findViewById(R.id.contact_list_container);
		swipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						Log.e(TAG, "about to pull to refresh");
						MessagesAdapter messagesAdapter = (MessagesAdapter) listView
								.getAdapter();
						ContactListAdapter contactListAdapter = messagesAdapter
								.getWrappedUserListAdapter();
						// Sets activeDeleteModePosition to -1 before the reload, so the position
						// cannot point at a row of the old list.
						contactListAdapter.activeDeleteModePosition = -1;
						messagesAdapter.fromPull.set(true);
						resetData(messagesAdapter);
					}
				});

		// refreshAll edits and sorts this list in place and then notifies the wrapper adapter.
		contactsArray = contactListAdapter.getItems();
		
		if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id")) {
			// The key is known to be present here, so the default of 0 is not what gets loaded. A
			// null result, when the row is no longer in the database, leaves otherUser unset, so
			// no chat is opened below.
			OtherUser storedUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
			if (storedUser!=null) {
				storedUser.initORMData();
				otherUser = storedUser;
			}
			mode = savedInstanceState.getInt("mode");
		}
		// Requests the row at position 0 without a parent. With an empty wrapped list, that
		// position is the endless adapter's pending row, and requesting it starts loading.
		contactListEndlessWrapperAdapter.getView(0, null, null);

		if (mode == MODE_OPEN_CHAT && otherUser != null) {
			openChat(otherUser);
		}

		// Must be looked up before setUpContactBlock runs at the end of this method, since
		// showContactBlock sets its visibility.
		sympathyAbsentScreen = root.findViewById(R.id.overlay_contact_is_absent);
		
		// Show "Play game" and "Find meeting" overlays
		
		root.findViewById(R.id.play_game_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isAllowItemClick stops a second tap from stacking a second screen;
				// setAllowItemClick(false) after adding the fragment blocks further taps from
				// here.
				if (isAllowItemClick()) {
					DatingsFragment datingFragment = new DatingsFragment();
					UserHomeActivity.addFragment(datingFragment, UserHomeActivity.DATINGS_TAG, false);
					setAllowItemClick(false);
				}
			}
		});
		
		root.findViewById(R.id.find_meeting_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isAllowItemClick()) {
					MeetingsFragment meetingFragment = new MeetingsFragment();
					UserHomeActivity.addFragment(meetingFragment, UserHomeActivity.MEETINGS_TAG, false);
					setAllowItemClick(false);
				}
			}
		});

		setUpContactBlock();
		
		ChocoApplication.sendGoogleAnalyticsScreenView("Contacts list");
		
		return root;
	}

	/**
	 * Shows the "no contacts" block once the first load has finished
	 * and the list turned out empty.
	 */

	private void setUpContactBlock() {
		List<OtherUser> tabListData = contactListEndlessWrapperAdapter
				.getWrappedUserListAdapter().getItems();
		// hide the block when empty list BUT during loading
		boolean showContactsAbsentScreen = !contactListEndlessWrapperAdapter.is1stCall
				.get();
		// is1stCall stays true until appendCachedData handles the first page, so the empty-list
		// overlay is left untouched while that first load is still running.
		if (showContactsAbsentScreen)
			showContactBlock(tabListData);
	}

	private void showContactBlock(Collection<? extends OtherUser> data) {
		boolean showListView = true;
		// Any non-empty collection hides the overlay; an empty one shows it over the list.
		if (data.size() == 0) {
			showListView = false;
		}
		sympathyAbsentScreen.setVisibility(showListView ? View.GONE
				: View.VISIBLE);
	}

	/**
	 * Opens the chat screen for user and clears its unread state. The notification tagged with the
	 * user's uid and id 1 is cancelled, the user's newmessage count is taken off the global
	 * UserHomeActivity.newmess, and the copy in the shared list is set to 0. Example: newmess 5
	 * and user.newmessage 2 leave newmess at 3.
	 */
	public void openChat(OtherUser user) {
		CurrentChatFragment chat = new CurrentChatFragment();
		chat.setOtherUser(user);
		chat.setFromContactList(true);
		UserHomeActivity.addFragment(chat, UserHomeActivity.CHAT_TAG, false);
		setAllowItemClick(false);
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(String.valueOf(user.uid), 1);
		UserHomeActivity.newmess -= user.newmessage;
		ArrayList<OtherUser> array = ChocoApplication.chatUsersListMap
				.get(0);

		// Matching by uid also clears copies that are separate objects, such as the user loaded
		// from the database in onCreateView.
		for (OtherUser otheruser : array) {
			if (otheruser.uid == user.uid)
				otheruser.newmessage = 0;
		}
	}

	/**
	 * Starts a reload from the first page. offset 0 makes the next cacheInBackground set
	 * is1stPage, so appendCachedData replaces the list rather than extending it. prepareAppendTask
	 * sets fromTop so getPendingView hides the loading row, and keepOnAppending is set false
	 * before restartAppending resumes appending.
	 */
	private void resetData(MessagesAdapter messagesAdapter) {
		Log.e(TAG, "about to update (reset) data");
		ContactListManager manager = messagesAdapter.getManager();
		// reset the offset
		manager.offset = 0;
		messagesAdapter.keepOnAppending.set(false);
		messagesAdapter.prepareAppendTask();
		messagesAdapter.restartAppending();
	}

	public void addNewContact(OtherUser newContact) {

		// The contact is added through the inner adapter, but the wrapper is notified, because the
		// ListView observes the wrapper.
		contactListEndlessWrapperAdapter.getWrappedUserListAdapter().addNewContact(newContact);
		
		contactListEndlessWrapperAdapter.notifyDataSetChanged();

	}

	/**
	 * Applies each long-poll message to the shown list, then sorts it in reverse of OtherUser's
	 * natural order and redraws it. uid is the contact whose chat is open, whose unread count is
	 * not raised. A null list still re-sorts and redraws.
	 */
	public void refreshAll(ArrayList<ChatMessage> longPolMess, long uid) {
		if (longPolMess!=null) {
			for (ChatMessage msg : longPolMess) {
				refreshArray(contactsArray, msg, uid);
			}
		}
		Collections.sort(contactsArray, Collections.reverseOrder());
		contactListEndlessWrapperAdapter.notifyDataSetChanged();

	}

	/**
	 * Updates every contact matching the message's sender and returns
	 * the number of contacts that did not match.
	 */
	private int refreshArray(ArrayList<OtherUser> array, ChatMessage msg,
			long currentChatUid) {
		// Example: in a list of three contacts where one matches the sender, that contact gets the
		// new lastMessage and one more newmessage unless the sender is currentChatUid, and 2 is
		// returned. refreshAll ignores the return value.
		int count = 0;
		for (int k = 0; k < array.size(); k++) {
			if (array.get(k).uid == msg.otherUser.uid) {
				array.get(k).lastMessage = msg.message;
				if (msg.otherUser.uid != currentChatUid)
					array.get(k).newmessage++;
			} else {
				count++;
			}
		}
		return count;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// When the flag is false, it is only set, so the next resume reloads; once set, each
		// resume reloads through onBackEvent unless the fragment is hidden.
		if (needUpdateAfterResume) {
			if (!this.isHidden()) {
				onBackEvent();
			}
		} else {
			needUpdateAfterResume = true;
		}
	}

	@Override
	public void onBackEvent() {
		// The null check covers calls made before onCreateView has built the adapter; the rest
		// matches the silent refresh in onCreateView.
		if (contactListEndlessWrapperAdapter != null) {
			contactListEndlessWrapperAdapter.fromPull.set(true);
			contactListEndlessWrapperAdapter.is1stCall.set(false);
			resetData(contactListEndlessWrapperAdapter);
			contactListEndlessWrapperAdapter.getView(0, null, null);
		}
	}

	/**
	 * Removes the contact from the adapter and from the shared list at once, while the server
	 * delete runs in the background. When that call returns, whatever the response, the list
	 * reloads from offset 0.
	 */
	public void removeUser(final OtherUser user) {
        new LPAsyncTask<Long, Void, ChocoResponse> (null) {
        	@Override
        	protected ChocoResponse doInBackground(Long...params) {
        		ChocoResponse response = ChocoApplication.getInstance().getAccountService().deleteContacts(params[0]);
        		if (!response.ok) {
        			ChocoApplication.getInstance().showToast(R.string.err_during_user_delete);
        		}
        		return response;
        	}
        	
        	@Override
        	protected void onPostExecute(ChocoResponse result) {
        		if (contactListEndlessWrapperAdapter!=null) {
        			contactListEndlessWrapperAdapter.getManager().offset = 0;
        			contactListEndlessWrapperAdapter.restartAppending();
        			contactListEndlessWrapperAdapter.getView(contactListEndlessWrapperAdapter.getCount()+1, null, null);
        		}
        	}
        }.execute(user.uid);
        contactListAdapter.removeItem(user.uid);
        removeItemFromMap(ChocoApplication.chatUsersListMap.get(0),
                user.uid);
	}

	/**
	 * Removes only the first entry with that uid; with no match the list is unchanged.
	 */
	public void removeItemFromMap(ArrayList<OtherUser> mUsers, long uid) {
		int index = -1;
		for (int i = 0; i < mUsers.size(); i++) {
			if (mUsers.get(i).uid == uid) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			mUsers.remove(index);
		}
	}

	/**
	 * Keeps the stored row with the same uid when one exists, so the kept user has the database id
	 * that onSaveInstanceState writes; otherwise the given user is passed to saveUser. Either way,
	 * the possibly replaced parameter ends up in this.otherUser.
	 */
	public void setOtherUser(OtherUser otherUser) {
		OtherUser storedUser = new Select().from(OtherUser.class).where("uid = ?",otherUser.uid).executeSingle();
		if (storedUser!=null) {
			storedUser.initORMData();
			otherUser = storedUser;
		} else {
			otherUser.saveUser();
		}
		this.otherUser = otherUser;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void cleanUp() {
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id is written only when there is one, so onCreateView's containsKey check decides
		// whether a user is reloaded; mode is always written.
		if (otherUser!=null && otherUser.getId()!=null) {
			outState.putLong("other_user_id", otherUser.getId());
		}
		outState.putInt("mode", mode);
	}

	@Override
	public String getActionBarTitle() {
		String ret = null;
		if (getActivity()!=null) {
			ret = getString(R.string.str_messages);
		}
		return ret;
	}
	
	/**
	 * Endless wrapper: cacheInBackground fetches a page off the UI thread into data, and
	 * appendCachedData merges it into the wrapped adapter on the UI thread. is1stPage carries,
	 * between those two calls, whether the fetch started at offset 0.
	 */
	public class MessagesAdapter extends LPEndlessAdapter {

		private List<OtherUser> data = new ArrayList<OtherUser>();
		private AtomicBoolean is1stPage = new AtomicBoolean(true);
		private ContactListManager manager;
		private ListView view;

		public MessagesAdapter(Context context, ListAdapter wrapped,
				ContactListManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		public ContactListManager getManager() {
			return manager;
		}

		public ListView getView() {
			return view;
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View res = super.getPendingView(parent);
			if (res != null) {
				View v = res.findViewById(R.id.loading_round);
				// During a pull or a reset (fromTop), the whole loading row is hidden; on a load
				// at the end of the list the row stays but its loading_round view is hidden.
				if (fromPull.get() || getFromTop()) {
					res.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.GONE);
				}
			}
			return res;
		}

		@Override
		public void prepareAppendTask() {
			setFromTop(true);
		}

		@Override
		protected void cleanUpAppendTask() {
			setFromTop(false);
			if (is1stCall.get()) {
			}
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			boolean ret = true;
			// it's the first access -> skip the updating part
			int count = getWrappedAdapter().getCount();
			// On the first call with contacts already cached, nothing is fetched: offset moves to
			// the cached count, for example 20 cached contacts make the next fetch start at 20,
			// and true keeps the endless row active. Otherwise loadUsers fills data through
			// onFinish, and isNext decides whether more pages follow.
			if (is1stCall.get() && count > 0) {
				manager.offset = count;
			} else {
				// Recorded before the fetch, so appendCachedData knows this page starts the list
				// and must drop the old rows.
				is1stPage.set(manager.offset == 0);
				manager.loadUsers(new IManagerUsersCallback() {
					@Override
					public int onFinish(List users) {
						if (users != null) {
							data = users;
						}
						Log.e(TAG, "loadContacts: " + data.size() + " persons");
						return data.size();
					}

					@Override
					public void onException(ChocoResponse lpResponse) {
						Log.e("TEST", "loadContacts error: "
								+ lpResponse.strErr);
						// The shown list is kept: nothing came to replace it.
						is1stPage.set(false);
					}
				});
				ret = manager.isNext();
			}
			return ret;
		}

		@Override
		protected void appendCachedData() {
			// Clearing is1stCall once the first page lands lets setUpContactBlock show the
			// empty-list overlay from then on.
			if (is1stCall.get()) {
				is1stCall.set(false);
			}

			if (is1stPage.get()) {
				ContactListAdapter adapter = (ContactListAdapter) getWrappedAdapter();
				adapter.getItems().clear();
			}

			if (data.size() > 0) {
				((IAddData) getWrappedAdapter()).addData(data);
				// data is emptied after it is added, so the cached first call, which fetches
				// nothing, adds no rows twice.
				data.clear();
			}

			// Assumes the list's parent is the SwipeRefreshLayout. Ending the refresh also clears
			// fromPull, so later end-of-list loads show their loading row.
			if (((SwipeRefreshLayout) view.getParent()).isRefreshing()) {
				fromPull.set(false);
				((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
			}

			// Skipped once the fragment has no activity.
			if (getActivity() != null) {
				setUpContactBlock();
			}

		}

		public ContactListAdapter getWrappedUserListAdapter() {
			return ((ContactListAdapter) getWrappedAdapter());
		}

	}

}
