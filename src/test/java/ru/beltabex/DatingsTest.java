/*
 * Robolectric tests of the Datings section against the stub server that Host starts. Each test
 * creates users on the server, signs in as a man through Host.openHome and puts a DatingsFragment
 * into UserHomeActivity. It then polls the main looper until the deck, a dialog or a fragment
 * switch appears. The helpers read the fling view's adapter and compare uid sets, so card order
 * never matters. Host is rebuilt before each test and its activities are torn down after, so
 * server state and the app's static fields start empty.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.beltabex.adapter.DatingFlingViewAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.AccountService;
import ru.beltabex.ui.DatingsFragment;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.SearchSettingsFragment;
import ru.beltabex.ui.UserHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class DatingsTest {
	private Host host;
	/**
	 * Uid of the signed-in man, set by openDatings; votes and search settings are read back from
	 * the server under it.
	 */
	private long me;
	/**
	 * Activity reached through the splash chain; every view lookup in these tests goes through it.
	 */
	private UserHomeActivity home;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	/** Signs in as a registered man (as StartTest does) and opens Datings as the drawer does. */
	private void openDatings() throws Exception {
		// Created before openHome so that the deep-link sign-in finds this account.
		me = host.server.createUser("ivan", "secret1", "Ivan", "M", 30, 180);
		home = host.openHome(me);
		UserHomeActivity.addFragment(new DatingsFragment(), UserHomeActivity.DATINGS_TAG, false);
		// The wait polls the static UserHomeActivity.fragment, so it passes only once the new
		// DatingsFragment is both current and resumed.
		Host.await(() -> UserHomeActivity.fragment instanceof DatingsFragment && UserHomeActivity.fragment.isResumed(), 5000);
	}

	/** The buttons vote on the top card, which the fling view sets up when it lays out its cards. */
	private void awaitTopCard() {
		SwipeFlingAdapterView fling = home.findViewById(R.id.dating_fling_view_container);
		// Both checks are needed: a pending layout means the cards are not placed yet, even when
		// children exist.
		Host.await(() -> fling.getChildCount() > 0 && !fling.isLayoutRequested(), 5000);
	}

	private DatingFlingViewAdapter deck() {
		// Looked up on each call, so it always returns the adapter attached to the current fling
		// view.
		return (DatingFlingViewAdapter) ((SwipeFlingAdapterView) home.findViewById(R.id.dating_fling_view_container)).getAdapter();
	}

	private Set<Long> deckUids() {
		Set<Long> uids = new HashSet<Long>();
		// A set drops card order and duplicates, so the comparison checks only which users are
		// dealt.
		for (int i = 0; i < deck().getCount(); i++) uids.add(deck().getItem(i).uid);
		return uids;
	}

	private static Set<Long> set(long... uids) {
		Set<Long> s = new HashSet<Long>();
		for (long u : uids) s.add(u);
		return s;
	}

	@Test
	public void deckFollowsSettingsAndVotesAreStored() throws Exception {
		long anna = host.server.createUser("anna", "p", "Anna", "F", 25, 168);
		long olga = host.server.createUser("olga", "p", "Olga", "F", 28, 170);
		long vera = host.server.createUser("vera", "p", "Vera", "F", 33, 165);
		long petr = host.server.createUser("petr", "p", "Petr", "M", 31, 182);
		long oleg = host.server.createUser("oleg", "p", "Oleg", "M", 27, 178);
		openDatings();
		// Five users exist besides the voter, but only the three women are dealt before any
		// settings change; petr and oleg stay out.
		Host.await(() -> deck().getCount() == 3, 10000);
		assertEquals(set(anna, olga, vera), deckUids());

		// like the top card, then dislike the next one
		long first = deck().getItem(0).uid;
		// The uid is read before the click because the voted card then leaves position 0.
		awaitTopCard();
		home.findViewById(R.id.dating_game_yes).performClick();
		// Waits on the votes stored by the server, not on the UI, so the vote has reached the
		// backend.
		Host.await(() -> host.server.votes(me).size() == 1, 5000);
		// Lets the swipe-away finish, so getItem(0) below is the next card rather than the one
		// just voted on.
		Host.settle(300);
		long second = deck().getItem(0).uid;
		awaitTopCard();
		home.findViewById(R.id.dating_game_no).performClick();
		Host.await(() -> host.server.votes(me).size() == 2, 5000);
		Map<Long, Boolean> votes = host.server.votes(me);
		// A like is stored as TRUE and a dislike as FALSE, keyed by the card's uid.
		assertEquals(Boolean.TRUE, votes.get(first));
		assertEquals(Boolean.FALSE, votes.get(second));

		// J7: the search item opens the settings; choose men and search
		Host.settle(300);
		shadowOf(home).clickMenuItem(DatingsFragment.MENU_ID_SEARCH);
		Host.await(() -> UserHomeActivity.fragment instanceof SearchSettingsFragment && UserHomeActivity.fragment.isResumed(), 5000);
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.my_profile_personal_list);
		// The first group is expanded so its sex radio buttons exist as views that can be clicked.
		list.expandGroup(0);
		Host.settle(100);
		home.findViewById(R.id.radio_sex_male).performClick();
		// Choosing male updates the cached user's searchForGender at once, before any search runs.
		assertEquals("M", ChocoApplication.getInstance().getAccountService().getUser().searchForGender);
		// Clicks group_button in each row whose button_type view is visible; rows lacking that
		// view are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i).findViewById(R.id.button_type);
			if (row != null && row.getVisibility() == View.VISIBLE) row.findViewById(R.id.group_button).performClick();
		}
		// The search returns to Datings, and the deck is rebuilt with only the two men.
		Host.await(() -> UserHomeActivity.fragment instanceof DatingsFragment && deck().getCount() == 2, 10000);
		assertEquals(set(petr, oleg), deckUids());
		// The server holds the choice under sex_type as well.
		assertEquals("M", host.server.searchSettings(me).getString("sex_type"));
	}

	@Test
	public void emptyDeckOffersToChangeSettings() throws Exception {
		host.server.createUser("petr", "p", "Petr", "M", 31, 182);
		openDatings();
		// Only a man exists, whom the first test shows is not dealt by default, so the empty deck
		// shows a dialog; polling the latest dialog catches it once it is showing.
		Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.str_dating_no_data), ((TextView) dialog.findViewById(R.id.no_more_data_text)).getText().toString());
		// The positive button must lead to the search settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof SearchSettingsFragment, 5000);
	}

	@Test
	public void voteWithoutPhotoOpensMyProfile() throws Exception {
		host.server.createUser("anna", "p", "Anna", "F", 25, 168);
		openDatings();
		Host.await(() -> deck().getCount() == 1, 10000);
		// the voter removes their only photo
		AccountService service = ChocoApplication.getInstance().getAccountService();
		// The test expects the voter to have exactly one photo, which it deletes through the
		// account service.
		assertTrue(service.deletePhoto(service.getUser().photos.get(0)).ok);
		awaitTopCard();
		home.findViewById(R.id.dating_game_yes).performClick();
		// A vote without a photo must redirect to MyProfileFragment, and the empty votes map shows
		// nothing was stored.
		Host.await(() -> UserHomeActivity.fragment instanceof MyProfileFragment, 5000);
		assertTrue(host.server.votes(me).isEmpty());
	}
}
