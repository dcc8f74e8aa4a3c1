/*
 * Hosts the drawer and the content frame that holds the section fragments. A static instance lets
 * addFragment and getInstance work from anywhere. tags mirrors the fragment back stack, so back
 * can restore the drawer selection and title. StateHandler queues work while the activity is
 * paused. onCreate builds a logout task that others can run. onResume hands the application a task
 * that refreshes the drawer counters once the app's resume work is done.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;

import ru.beltabex.adapter.DrawerLayoutAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;

/**
 * Home screen: the drawer with the sections, and the section fragments with their back stack.
 */
public class UserHomeActivity extends BaseActivity {

	/**
	 * Full class names, used as fragment tags, as back stack names and to select the matching
	 * drawer item.
	 */
	public static final String MY_PROFILE_TAG = "ru.beltabex.ui.MyProfileFragment";
	public static final String MEETINGS_TAG = "ru.beltabex.ui.MeetingsFragment";
	public static final String DATINGS_TAG = "ru.beltabex.ui.DatingsFragment";
	public static final String CONTACTS_TAG = "ru.beltabex.ui.ContactsFragment";
	public static final String CHAT_TAG = "ru.beltabex.ui.CurrentChatFragment";
	public static final String SYMPATHY_FRAGMENT = "ru.beltabex.ui.SympathyFragment";
	public static final String VIEW_OTHER_USER_PROFILE_TAG = "ru.beltabex.ui.OtherUserProfileFragment";
	public static final String VIEW_USER_PHOTOS_TAG = "ru.beltabex.ui.UserViewPhotosFragment";
	public static final String EDIT_USER_PROFILE_TAG = "ru.beltabex.ui.EditUserProfileFragment";
	public static final String CREATE_MEETING_FRAGMENT_TAG = "ru.beltabex.ui.CreateMeetingFragment";
	public static final String MEETINGS_SEARCH_SETTINGS_TAG = "ru.beltabex.ui.MeetingsSearchSettingsFragment";
	public static final String MEETINGS_MAP_TAG = "ru.beltabex.ui.MeetingsMapFragment";
	public static final String SEARCH_SETTINGS_TAG = "ru.beltabex.ui.SearchSettingsFragment";
	public static final String RATING_TAG = "ru.beltabex.ui.RateAppFragment";
	public static final String BUY_CREDITS_TAG = "ru.beltabex.ui.BuyCreditsFragment";
	public static final String BUY_TRIAL_VIP_TAG = "ru.beltabex.ui.TrialVIPFragment";
	public static final String BUY_SUBSCRIPTION_VIP_TAG = "ru.beltabex.ui.SubscriptionsVIPFragment";

	/**
	 * Set in onCreate and cleared in onDestroy. addFragment does nothing while it is null.
	 */
	private static UserHomeActivity instance;
	/**
	 * The fragment on top. Set by addFragment and onBackPressed, and read for the menu, the title
	 * and pending chat messages.
	 */
	public static BaseFragment fragment;
	public static View currentInflatedRoot;
	public static DrawerLayoutAdapter drawerAdapter;
	public static int newmess;
	public static int newsymp;
	public static final Object sendMessageLock = new Object();

	public LPAsyncTask<Void, Void, ChocoResponse> logoutTask;
	public FrameLayout frame;
	public View appRoot;
	public final StateHandler stateHandler = new StateHandler();
	public long onResumeClickProtectionTimer;
	private LPDrawer drawer;
	private ListView drawerList;
	/**
	 * One tag per fragment shown: the root first, then each pushed one, the last being on top.
	 * After any addFragment, it holds one more entry than the back stack.
	 */
	private final ArrayList<String> tags = new ArrayList<String>();

	/**
	 * Runs a task at once while the activity is in the foreground, otherwise when it comes back.
	 */
	public class StateHandler extends Handler {
		private final ArrayList<Runnable> pending = new ArrayList<Runnable>();
		/**
		 * Starts paused, so tasks given before the first onResume wait for it.
		 */
		private boolean paused = true;

		StateHandler() {
			super(Looper.getMainLooper());
		}

		/**
		 * Posted to the main looper, so a task never runs inline, even when not paused.
		 */
		public void run(Runnable task) {
			if (paused) {
				pending.add(task);
			} else {
				post(task);
			}
		}

		void setPaused(boolean paused) {
			this.paused = paused;
			if (!paused) {
				// Queued tasks are posted in the order they were given.
				for (Runnable task : pending) {
					post(task);
				}
				pending.clear();
			}
		}
	}

	public static UserHomeActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null ignores saved state, so the system restores no fragments. The section is
		// always chosen below.
		super.onCreate(null);
		instance = this;
		// Registers this activity with the application. onDestroy removes it again.
		ChocoApplication.getInstance().setUserHomeActivity(this);
		setContentView(R.layout.activity_user_home);
		appRoot = findViewById(R.id.drawer_layout);
		drawer = (LPDrawer) appRoot;
		frame = (FrameLayout) findViewById(R.id.content_frame);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawer.setActivity(this);
		drawer.setFrame(frame);
		drawer.setDrawer(drawerList);
		drawerAdapter = new DrawerLayoutAdapter(this, drawer);
		drawerAdapter.drawerList = drawerList;
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(drawerAdapter);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		drawerAdapter.updateMenuEventsIndicators();

		// The pair this session signed in with; a deep link opened later stores another one.
		final String signedInUserId = Settings.getDeepLinkUserId(), signedInSecret = Settings.getDeepLinkSecret();
		logoutTask = new LPAsyncTask<Void, Void, ChocoResponse>(this) {
			@Override
			protected ChocoResponse doInBackground(Void... params) {
				// Read when the task runs, before clearing and logout, so a pair stored since
				// onCreate can be written back afterwards.
				String linkUserId = Settings.getDeepLinkUserId(), linkSecret = Settings.getDeepLinkSecret();
				ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_CREATE_USER_MASTER);
				ChocoApplication.clearDBandMaps();
				ChocoResponse response = ChocoApplication.getInstance().getAccountService().logoutUser();
				// A link's pair (SplashActivity stored it) is kept, so the splash signs in as its account.
				if (linkUserId != null && !(linkUserId.equals(signedInUserId) && linkSecret.equals(signedInSecret))) {
					// Reached only when a pair exists and differs from the one captured in
					// onCreate. If the pair equals the signed-in one, nothing is written back.
					Settings.setDeepLinkUserId(linkUserId);
					Settings.setDeepLinkSecret(linkSecret);
				}
				return response;
			}

			@Override
			protected void onPostExecute(ChocoResponse result) {
				super.onPostExecute(result);
				// A plain start: the splash intent's init extra would go straight back home.
				startActivity(new Intent(UserHomeActivity.this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				// Finished after the splash starts, so nothing of the old session stays on screen.
				finish();
			}
		};

		// A notification opens the section it is about; otherwise the first section of the drawer.
		int type = getIntent().getIntExtra("type", ChocoApplication.PUSH_TYPE_NONE);
		// The "type" extra defaults to PUSH_TYPE_NONE. Messages open contacts, likes and matches
		// open sympathy, and any other value opens meetings.
		if (type == ChocoApplication.PUSH_TYPE_MESSAGE) {
			addFragment(new ContactsFragment(), CONTACTS_TAG, true);
		} else if (type == ChocoApplication.PUSH_TYPE_LIKES || type == ChocoApplication.PUSH_TYPE_MATCH) {
			addFragment(new SympathyFragment(), SYMPATHY_FRAGMENT, true);
		} else {
			addFragment(new MeetingsFragment(), MEETINGS_TAG, true);
		}
	}

	/**
	 * A root fragment (a drawer section) replaces the whole back stack; any other is pushed on it.
	 */
	public static void addFragment(BaseFragment newFragment, String tag, boolean addAsMain) {
		// Does nothing before onCreate, after onDestroy or while finishing.
		final UserHomeActivity activity = instance;
		if (activity == null || activity.isFinishing()) {
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		// Either flag makes the fragment a root.
		if (newFragment.isRootFragment || addAsMain) {
			if (fm.getBackStackEntryCount() > 0) {
				// Popping inclusively to the first entry empties the stack: 3 entries become 0.
				fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			activity.tags.clear();
			// Committed at once, so the fragment is attached before onPostResume and showFragment.
			// State loss is allowed, so it also works after the state was saved.
			fm.beginTransaction().replace(R.id.content_frame, newFragment, tag).commitNowAllowingStateLoss();
			// A section opened after the app's resume gets that first call now (see ChocoApplication.resume).
			if (!activity.stateHandler.paused) {
				// Reads the handler's flag: not paused means the activity is resumed.
				newFragment.onPostResume();
			}
		} else {
			// The fragment below stays, hidden, with its views and state until back shows it again.
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment current = fm.findFragmentById(R.id.content_frame);
			if (current != null) {
				transaction.hide(current);
			}
			// Named by its tag, so each push is one back stack entry matched by one tags entry.
			transaction.add(R.id.content_frame, newFragment, tag).addToBackStack(tag).commitAllowingStateLoss();
			// Runs the commit now, so the new fragment is in place before onInitEvent.
			fm.executePendingTransactions();
		}
		activity.tags.add(tag);
		// Made current before showFragment, which reads its title.
		fragment = newFragment;
		activity.showFragment(tag);
		// Called last, once the fragment is shown and titled.
		newFragment.onInitEvent();
	}

	private void showFragment(String tag) {
		if (drawerAdapter != null) {
			drawerAdapter.setItemCheckedByFragmentTag(tag);
		}
		// A null title keeps the previous one.
		String title = fragment.getActionBarTitle();
		if (getSupportActionBar() != null && title != null) {
			getSupportActionBar().setTitle(title);
		}
		// Rebuilds the menu through onCreateOptionsMenu for the new fragment.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first. The fragments stay as they are.
		if (isDrawerIsOpened()) {
			drawerAdapter.closeDrawer();
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		// An empty back stack means only the root is shown, so back leaves the activity.
		if (fm.getBackStackEntryCount() == 0) {
			finish();
			return;
		}
		// With tags [MEETINGS, VIEW_OTHER_USER_PROFILE], back pops the profile. Meetings becomes
		// current with previousFragmentTAG set to the profile tag, and the drawer item for
		// meetings is selected.
		String poppedTag = tags.remove(tags.size() - 1);
		fm.popBackStackImmediate();
		Fragment top = fm.findFragmentById(R.id.content_frame);
		// If the uncovered fragment is not a BaseFragment, fragment stays as it was.
		if (top instanceof BaseFragment) {
			fragment = (BaseFragment) top;
			fragment.previousFragmentTAG = poppedTag;
			showFragment(tags.get(tags.size() - 1));
			fragment.onBackEvent();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared each time, so the previous fragment's items never remain.
		menu.clear();
		if (fragment != null) {
			fragment.onCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer instead of going up.
		if (item.getItemId() == android.R.id.home) {
			drawerAdapter.toggleDrawer();
			return true;
		}
		// The fragment gets the item first, then the default handling.
		return fragment != null && fragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeClickProtectionTimer = System.currentTimeMillis();
		// Runs the tasks queued while paused.
		stateHandler.setPaused(false);
		// Refreshed now with the counts already known, and again when the task below finishes.
		drawerAdapter.updateMenuEventsIndicators();
		// The app's resume reloads the user and its counters, then runs this task.
		ChocoApplication.getInstance().setAsyncTask(new LPAsyncTask<Void, Void, Void>(null) {
			// Does nothing in the background. Only onPostExecute refreshes the counters.
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				drawerAdapter.updateMenuEventsIndicators();
			}
		});
	}

	@Override
	protected void onPause() {
		// Set before super.onPause, so tasks given from now on wait for the next onResume.
		stateHandler.setPaused(true);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only when still the current instance, so a newer activity's registration is not undone.
		if (instance == this) {
			instance = null;
			ChocoApplication.getInstance().setUserHomeActivity(null);
		}
		super.onDestroy();
	}

	public boolean isDrawerIsOpened() {
		return drawer.isDrawerOpen(drawerList);
	}

	public void setFragmentIsLoading(boolean loading) {
		// Shows or hides the loading view over the content.
		findViewById(R.id.home_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sends again what a chat could not send before, after its restriction is lifted: the messages
	 * the server refused with 12, oldest first, through the chat's own send path.
	 */
	public void sendPendingMessages() {
		if (fragment instanceof CurrentChatFragment) {
			CurrentChatFragment chat = (CurrentChatFragment) fragment;
			ArrayList<ChatMessage> messages = chat.getCurrentChatAdapter().getData();
			// Sorts the adapter's data by muid in place, so the adapter's own list is reordered
			// too.
			Collections.sort(messages, (a, b) -> Long.compare(a.muid, b.muid));
			for (ChatMessage message : messages) {
				// Skips messages already delivered and those still being sent.
				if (!message.sent && !message.sendInProgress) {
					// The old copy leaves the adapter and the database before sendMessage runs.
					chat.getCurrentChatAdapter().removeItem(message.muid);
					message.delete();
					// A photo message resends its attach data. A text message resends its text.
					chat.sendMessage(chat.getOtherUser().uid, message.photoIdToUpload > 0 ? message.attachData : message.message,
							message.photoIdToUpload, message.attachList);
				}
			}
			// Redraws the chat once after all resends have started.
			chat.refresh();
		}
	}

	/**
	 * Drops the state kept for the signed-in user, on logout or account deletion.
	 */
	public void cleanUp() {
		// Static state outlives the activity, so it is reset here and the next user starts with no
		// fragment, view or counters.
		fragment = null;
		currentInflatedRoot = null;
		newmess = 0;
		newsymp = 0;
		tags.clear();
	}
}
