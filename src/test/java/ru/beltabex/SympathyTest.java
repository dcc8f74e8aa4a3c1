/*
 * Checks the Sympathy screen's two tabs, the other-user profile opened from it, a like sent from a
 * profile, and how SympathyManager stores and pages users. setUp creates a new Host and Ivan's
 * server account (me). Each test puts other accounts, votes and meetings on the server before
 * opening home as Ivan. Fragments are added through UserHomeActivity's static addFragment and read
 * back from its static fragment field. The tests wait on the adapters' is1stCall flags and on view
 * state rather than reading results at once.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import com.activeandroid.sebbia.query.Select;

import ru.beltabex.app.R;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.SympathyManager;
import ru.beltabex.ui.DatingsFragment;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.SympathyFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.view.LPViewPager;

@RunWith(RobolectricTestRunner.class)
public class SympathyTest {
	private Host host;
	/**
	 * Uid of the account every test signs in as; votes are cast to and from it.
	 */
	private long me;
	private UserHomeActivity home;

	@Before
	public void setUp() {
		host = new Host();
		me = host.server.createUser("ivan", "secret1", "Ivan", "M", 30, 180);
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	/** Signs in as a registered user (as StartTest does). */
	private void openHome() throws Exception {
		home = host.openHome(me);
	}

	/** Opens Sympathy as the drawer does and waits for the first tab's first load. */
	private SympathyFragment openSympathy() throws Exception {
		openHome();
		SympathyFragment sympathy = new SympathyFragment();
		UserHomeActivity.addFragment(sympathy, UserHomeActivity.SYMPATHY_FRAGMENT, false);
		// The fragment counts as ready once it is resumed and the I-liked adapter's is1stCall flag
		// has turned false, which marks the end of that tab's first load.
		Host.await(() -> sympathy.isResumed() && !sympathy.iLikedAdapter.is1stCall.get(), 10000);
		return sympathy;
	}

	/**
	 * Collects the uids a tab's adapter holds into a set, so tests compare members without relying
	 * on order.
	 */
	private static Set<Long> uids(SympathyFragment.SympathyListEndlessAdapter list) {
		Set<Long> s = new HashSet<Long>();
		for (AbstractUser u : list.getSympathyAdapter().getItems()) s.add(u.uid);
		return s;
	}

	private static Set<Long> set(long... uids) {
		Set<Long> s = new HashSet<Long>();
		for (long u : uids) s.add(u);
		return s;
	}

	private OtherUserProfileFragment awaitProfile() {
		// Ready means the profile fragment is current, its name is filled in, and the meeting
		// container holds more than its header. The header alone makes one child, hence more than
		// 1.
		Host.await(() -> UserHomeActivity.fragment instanceof OtherUserProfileFragment
				&& ((TextView) home.findViewById(R.id.drag_profile_name)).getText().length() > 0
				&& ((ViewGroup) home.findViewById(R.id.meeting_container)).getChildCount() > 1, 10000);
		return (OtherUserProfileFragment) UserHomeActivity.fragment;
	}

	@Test
	public void tabsListLikesAndCellOpensProfile() throws Exception {
		long anna = host.server.createUser("anna", "p", "Anna", "F", 25, 168);
		long olga = host.server.createUser("olga", "p", "Olga", "F", 28, 170);
		long vera = host.server.createUser("vera", "p", "Vera", "F", 33, 165);
		// Ivan likes Anna and Olga; Anna and Vera like Ivan. So I-liked lists Anna and Olga, and
		// the mutual tab lists only Anna, whose like is returned. Vera's one-way like appears in
		// neither of the checked tabs.
		host.server.vote(me, anna, true);
		host.server.vote(me, olga, true);
		host.server.vote(anna, me, true);
		host.server.vote(vera, me, true);
		host.server.addMeeting(anna, "M", 25, 40, 1, "Coffee in the park", 55.75, 37.61);
		SympathyFragment sympathy = openSympathy();
		Host.await(() -> sympathy.iLikedAdapter.getSympathyAdapter().getItems().size() == 2, 5000);
		assertEquals(set(anna, olga), uids(sympathy.iLikedAdapter));

		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		// Tab index 1 is the mutual tab. The test waits for that adapter's own is1stCall flag
		// before reading its users.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals(1, tabs.getCurrentTab());
		Host.await(() -> !sympathy.mutualAdapter.is1stCall.get(), 10000);
		assertEquals(set(anna), uids(sympathy.mutualAdapter));
		assertEquals(View.GONE, home.findViewById(R.id.overlay_sympathy_is_absent).getVisibility());

		// J17: the cell opens Anna's profile
		ListView list = (ListView) home.findViewById(R.id.sympathy_list_mutual);
		// The cell's photo group is found by the tag idPhoto_0, and its first child is clicked,
		// like a tap on the first photo of the first row.
		Host.await(() -> list.getChildCount() > 0, 5000);
		((ViewGroup) list.getChildAt(0).findViewWithTag("idPhoto_0")).getChildAt(0).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof OtherUserProfileFragment, 5000);
		awaitProfile();
		// Anna's profile must show her name, one photo page and her single meeting. Ivan already
		// likes her, so the like button must not be visible.
		assertEquals("Anna", ((TextView) home.findViewById(R.id.drag_profile_name)).getText().toString());
		assertEquals(1, ((LPViewPager) home.findViewById(R.id.otheruser_photoalbum_view_pager)).getAdapter().getCount());
		assertEquals("Coffee in the park", ((TextView) home.findViewById(R.id.meeting_description)).getText().toString());
		// already liked: no like button
		assertTrue(home.findViewById(R.id.do_like_button).getVisibility() != View.VISIBLE);
	}

	@Test
	public void emptyTabShowsOverlayWhosePlayButtonOpensDatings() throws Exception {
		openSympathy();
		// With no votes at all the I-liked tab is empty, so the absent overlay shows, and its play
		// button must switch to DatingsFragment.
		assertEquals(View.VISIBLE, home.findViewById(R.id.overlay_sympathy_is_absent).getVisibility());
		home.findViewById(R.id.play_game_btn).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof DatingsFragment, 5000);
	}

	@Test
	public void profileLikeIsStored() throws Exception {
		long olga = host.server.createUser("olga", "p", "Olga", "F", 28, 170);
		// Olga has two meetings, so the container must hold the header plus two items, in the
		// order they were added.
		host.server.addMeeting(olga, "M", 25, 40, 1, "Dinner", 55.75, 37.61);
		host.server.addMeeting(olga, "M", 30, 45, 1, "Cinema", 55.75, 37.61);
		openHome();
		OtherUser other = new OtherUser();
		other.uid = olga;
		OtherUserProfileFragment profile = new OtherUserProfileFragment();
		profile.setOtherUser(other);
		UserHomeActivity.addFragment(profile, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
		awaitProfile();
		// both meetings are listed under the header, each in its own item
		ViewGroup meetings = (ViewGroup) home.findViewById(R.id.meeting_container);
		assertEquals(3, meetings.getChildCount());
		assertEquals("Dinner", ((TextView) meetings.getChildAt(1).findViewById(R.id.meeting_description)).getText().toString());
		assertEquals("Cinema", ((TextView) meetings.getChildAt(2).findViewById(R.id.meeting_description)).getText().toString());
		// The like button appears only once the profile has loaded. After the tap the server must
		// record Ivan's like of Olga, and the button must then hide.
		Host.await(() -> home.findViewById(R.id.do_like_button).getVisibility() == View.VISIBLE, 5000);
		home.findViewById(R.id.do_like_button).performClick();
		Host.await(() -> Boolean.TRUE.equals(host.server.votes(me).get(olga)), 5000);
		Host.await(() -> home.findViewById(R.id.do_like_button).getVisibility() != View.VISIBLE, 5000);
	}

	// A later load stores the user's fresh data over the row saved by the first one.
	@Test
	public void reloadStoresFreshUserData() throws Exception {
		long anna = host.server.createUser("anna", "p", "Anna", "F", 25, 168);
		host.server.vote(me, anna, true);
		openSympathy();
		// Anna's location changes on the server after the first load has saved her row. The direct
		// loadUsers call must overwrite that row, so the stored latitude becomes 55.75.
		host.server.setLocation(anna, 55.75, 37.61);
		new SympathyManager(SympathyManager.TYPE_I_LIKED).loadUsers(null);
		// The row is read back through ActiveAndroid, and initORMData is called before
		// locationLatitude is compared within 1e-9.
		OtherUser row = new Select().from(OtherUser.class).where("uid = ?", anna).executeSingle();
		row.initORMData();
		assertEquals(55.75, row.locationLatitude, 1e-9);
	}

	// An error (here: no session) ends the paging, so the list does not ask again without end.
	@Test
	public void errorStopsPaging() {
		// No openHome here, so the request runs without a session and fails. isNext must then be
		// false, so the list stops asking for more pages.
		SympathyManager manager = new SympathyManager(SympathyManager.TYPE_I_LIKED);
		manager.loadUsers(null);
		assertFalse(manager.isNext());
	}
}
