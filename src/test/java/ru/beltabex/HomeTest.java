/*
 * Robolectric tests of the home screen reached through Host's splash chain. They cover the
 * drawer's six rows and message badge, switching sections from the drawer, back from the search
 * settings, logout, and reloading on return to the foreground. Each test signs in as anna, with
 * bob as the other user, and reads state from views and from UserHomeActivity's static fields
 * fragment, newmess and drawerAdapter. openHome, drawerList and clickRow are package-visible
 * statics, and assertSection holds the checks shared by every section switch.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.beltabex.adapter.DrawerLayoutAdapter;
import ru.beltabex.app.R;
import ru.beltabex.ui.BaseFragment;
import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.ui.DatingsFragment;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.MeetingsSearchSettingsFragment;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.SympathyFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private Host host;
	/**
	 * uid is the signed-in anna and bob sends her messages; both are created fresh for each test
	 * after Host resets the server.
	 */
	private long uid, bob;

	@Before
	public void setUp() {
		host = new Host();
		uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		bob = host.server.createUser("bob", "secret2", "Bob", "M", 30, 182);
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	/** A registered account through Splash to the home screen, past the click protection after resume. */
	static UserHomeActivity openHome(Host host, long uid) throws Exception {
		UserHomeActivity home = host.openHome(uid);
		Host.settle(1100); // the drawer ignores clicks for a second after resume (real clock)
		return home;
	}

	static ListView drawerList(UserHomeActivity home) {
		return (ListView) home.findViewById(R.id.left_drawer);
	}

	static void clickRow(UserHomeActivity home, int position) {
		ListView list = drawerList(home);
		// A fresh row view is built for the position, and the position doubles as the item id;
		// idling the main looper afterwards runs the work the click queued.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeShowsDrawerWithSixRowsAndMessageBadge() throws Exception {
		// Two unread messages sent before sign-in should produce a badge of 2.
		host.server.sendMessage(bob, uid, "hi");
		host.server.sendMessage(bob, uid, "are you there?");
		UserHomeActivity home = openHome(host, uid);

		// Meetings is the section opened first after sign-in.
		assertTrue(UserHomeActivity.fragment instanceof MeetingsFragment);
		ListView list = drawerList(home);
		assertEquals(6, list.getAdapter().getCount());
		String[] names = {"Profile", "Get VIP", "Meetings", "Datings", "Sympathy", "Messages"};
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.drawer_item_name)).getText().toString());
		}
		// newmess is the static unread-message counter; the likes badge stays invisible because no
		// sympathy exists.
		assertEquals(2, UserHomeActivity.newmess);
		DrawerLayoutAdapter adapter = UserHomeActivity.drawerAdapter;
		assertEquals(View.VISIBLE, adapter.msgBadge.getVisibility());
		assertEquals("2", adapter.msgBadge.getText().toString());
		assertEquals(View.INVISIBLE, adapter.likesBadge.getVisibility());
	}

	@Test
	public void drawerRowsOpenTheirSections() throws Exception {
		UserHomeActivity home = openHome(host, uid);
		ListView list = drawerList(home);

		// Row 0, the profile header, is opened through a click on its profile_container view
		// rather than an item click; row 1 is not checked here.
		list.getAdapter().getView(0, null, list).findViewById(R.id.profile_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSection(home, MyProfileFragment.class, UserHomeActivity.MY_PROFILE_TAG, 0);

		// Each entry holds the drawer position, the expected fragment class and its fragment
		// manager tag.
		Object[][] rows = {
				{2, MeetingsFragment.class, UserHomeActivity.MEETINGS_TAG},
				{3, DatingsFragment.class, UserHomeActivity.DATINGS_TAG},
				{4, SympathyFragment.class, UserHomeActivity.SYMPATHY_FRAGMENT},
				{5, ContactsFragment.class, UserHomeActivity.CONTACTS_TAG}};
		for (Object[] row : rows) {
			clickRow(home, (Integer) row[0]);
			assertSection(home, (Class<?>) row[1], (String) row[2], (Integer) row[0]);
		}
	}

	private static void assertSection(UserHomeActivity home, Class<?> cls, String tag, int row) {
		// Polls the static current fragment until it is an instance of cls and resumed.
		Host.await(() -> cls.isInstance(UserHomeActivity.fragment) && UserHomeActivity.fragment.isResumed(), 5000);
		// The same instance must be registered under the tag, so the switch went through the
		// tagged transaction.
		assertSame(UserHomeActivity.fragment, home.getSupportFragmentManager().findFragmentByTag(tag));
		// The drawer must leave the clicked row checked.
		assertEquals(row, drawerList(home).getCheckedItemPosition());
		// Drawer switches add nothing to the back stack, unlike the search menu item in the back
		// test.
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
		String title = UserHomeActivity.fragment.getActionBarTitle();
		// A section with a null title skips the action bar check.
		if (title != null) {
			assertEquals(title, home.getSupportActionBar().getTitle().toString());
		}
	}

	@Test
	public void backReturnsToPreviousFragmentWithBackEvent() throws Exception {
		UserHomeActivity home = openHome(host, uid);
		BaseFragment meetings = UserHomeActivity.fragment;

		shadowOf(home).clickMenuItem(MeetingsFragment.MENU_ID_SEARCH);
		Host.await(() -> UserHomeActivity.fragment instanceof MeetingsSearchSettingsFragment, 5000);
		// The search item pushes MeetingsSearchSettingsFragment onto the back stack, hence one
		// entry.
		assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());

		home.onBackPressed();
		// Back must restore the same Meetings instance, not a new one.
		Host.await(() -> UserHomeActivity.fragment == meetings && meetings.isResumed(), 5000);
		// previousFragmentTAG records the fragment Meetings came back from.
		assertEquals(UserHomeActivity.MEETINGS_SEARCH_SETTINGS_TAG, meetings.previousFragmentTAG);
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
		assertFalse(home.isFinishing());
	}

	@Test
	public void logoutEndsAtPlainSplashWithCookiesCleared() throws Exception {
		UserHomeActivity home = openHome(host, uid);
		// Signing in through Splash has already set a session cookie.
		assertTrue(CookieManager.getInstance().getCookie(CookieManager.SESSION_PARAM_NAME) != null);

		// Starts the logout task on its thread pool; the await then idles the looper until the app
		// starts an activity.
		home.logoutTask.executeInThreadPool();
		Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		// Splash is started without INIT_NEXT, and home must be finishing.
		assertFalse(next.getBooleanExtra(SplashActivity.INIT_NEXT, false));
		assertTrue(home.isFinishing());
		// The session cookie and the deep-link pair that signInOnStart stored must all be cleared.
		assertNull(CookieManager.getInstance().getCookie(CookieManager.SESSION_PARAM_NAME));
		assertNull(Settings.getDeepLinkUserId());
		assertNull(Settings.getDeepLinkSecret());
	}

	@Test
	public void comingBackToForegroundReloadsUser() throws Exception {
		UserHomeActivity home = openHome(host, uid);
		clickRow(home, 5);
		assertSection(home, ContactsFragment.class, UserHomeActivity.CONTACTS_TAG, 5);
		// No message exists yet, so the counter is 0 before the app goes to the background.
		assertEquals(0, UserHomeActivity.newmess);
		ActivityController<?> controller = host.controllerOf(home);
		// The controller Host kept for home drives it to stopped, as if the app went to the
		// background.
		controller.pause().stop();

		// A message arrives while home is stopped; the restart chain brings it back, which must
		// reload the user and raise newmess to 1.
		host.server.sendMessage(bob, uid, "hello again");
		controller.restart().start().resume();
		Host.await(() -> UserHomeActivity.newmess == 1, 10000);
		// the open section is reloaded and the badge shows the reloaded counter
		ListView contacts = UserHomeActivity.fragment.getView().findViewById(R.id.contact_list);
		// The open Contacts list must also reload and show bob's row; the child and name view can
		// be missing at first, hence the null check.
		Host.await(() -> contacts.getChildCount() > 0 && contacts.getChildAt(0).findViewById(R.id.contact_name) != null
				&& "Bob".contentEquals(((TextView) contacts.getChildAt(0).findViewById(R.id.contact_name)).getText()), 10000);
		// The drawer badge must catch up with the reloaded counter.
		Host.await(() -> "1".contentEquals(UserHomeActivity.drawerAdapter.msgBadge.getText()), 10000);
	}
}
