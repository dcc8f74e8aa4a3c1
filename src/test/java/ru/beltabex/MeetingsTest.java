/*
 * Exercises the meetings section of the home screen through its views. It covers the near-me list
 * and its map stripe, the search-settings form, and creating, editing and deleting the user's own
 * meeting, including refused input and a paid spotlight that cannot be bought. Each test seeds
 * users and meetings on the host's server and opens home as the user made in setUp. It then clicks
 * rows, tabs and buttons and waits on adapter flags and server state. The helpers read the current
 * screen from the static UserHomeActivity.fragment, so each wait checks its type and resumed state
 * before any cast.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.R;
import ru.beltabex.data.Meeting;
import ru.beltabex.ui.CreateMeetingFragment;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.MeetingsMapFragment;
import ru.beltabex.ui.MeetingsSearchSettingsFragment;
import ru.beltabex.ui.OtherUserProfileFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.billing.BillingHelper;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
	private Host host;
	/**
	 * Uid of the female user, aged 25, that every test signs in as; per the near-me test's
	 * comment, her sex decides the default search filter.
	 */
	private long anna;
	/**
	 * Set by openHome; needed to build option menus and dispatch their items.
	 */
	private UserHomeActivity home;

	@Before
	public void setUp() {
		host = new Host();
		anna = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	private void openHome() throws Exception {
		home = host.openHome(anna);
		awaitMeetings();
		// The first near-me load is over once is1stCall reads false; without this wait the list
		// could still be empty when assertions run.
		Host.await(() -> !meetings().searchNearMeAdapter.is1stCall.get(), 10000);
	}

	private static void awaitMeetings() {
		// Both type and resumed state are required before meetings() casts the field and the
		// callers read its views.
		Host.await(() -> UserHomeActivity.fragment instanceof MeetingsFragment && UserHomeActivity.fragment.isResumed(), 10000);
	}

	private static MeetingsFragment meetings() {
		return (MeetingsFragment) UserHomeActivity.fragment;
	}

	private static List<String> texts(List<Meeting> list) {
		List<String> out = new ArrayList<String>();
		// Meetings are compared by description, keeping the list order of the adapter.
		for (Meeting m : list) out.add(m.description);
		return out;
	}

	private static List<String> serverTexts(List<JSONObject> list) {
		List<String> out = new ArrayList<String>();
		// party_about holds the description on the server side, so these lists compare directly
		// with texts() results.
		for (JSONObject m : list) out.add(m.optString("party_about"));
		return out;
	}

	/** The stripe map's GoogleMap once it holds n markers. */
	private static GoogleMap stripeMap(int n) {
		// A one-element array lets the lambda store its match, since captured locals must be
		// effectively final.
		GoogleMap[] found = new GoogleMap[1];
		Host.await(() -> {
			for (Fragment f : meetings().getChildFragmentManager().getFragments()) {
				// Every child fragment is cast, so this relies on the meetings fragment holding
				// only map fragments; a candidate counts only once it has a view, a map view and a
				// GoogleMap.
				MeetingsMapFragment map = (MeetingsMapFragment) f;
				if (map.getView() != null && map.getMapView() != null && map.getMapView().getGoogleMap() != null
						&& map.getMapView().getGoogleMap().getMarkers().size() == n) {
					found[0] = map.getMapView().getGoogleMap();
				}
			}
			// If several maps match, the last one found is kept; a map that reaches n markers
			// later is caught on a later poll.
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	/** Switches to "my meetings" by its tab and waits for the list (create row + n meetings). */
	private ListView openMyMeetings(int n) {
		// Tab 1 is "my meetings"; clicking its tab view goes through the same path as a user tap.
		TabHost tabs = (TabHost) meetings().getRoot().findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		ListView list = (ListView) meetings().getRoot().findViewById(R.id.meetings_list_my_meetings);
		// Needs loading finished, n meetings in the adapter, n + 1 rows on screen because row 0 is
		// the create row, and item clicks allowed; for n = 1 that means two child views.
		Host.await(() -> !meetings().myMeetingsAdapter.keepOnAppending.get()
				&& meetings().myMeetingsAdapter.getMeetingsAdapter().getItems().size() == n && list.getChildCount() == n + 1
				&& meetings().isAllowItemClick(), 10000);
		return list;
	}

	private static CreateMeetingFragment awaitForm() {
		Host.await(() -> UserHomeActivity.fragment instanceof CreateMeetingFragment && UserHomeActivity.fragment.isResumed(), 5000);
		return (CreateMeetingFragment) UserHomeActivity.fragment;
	}

	/** Picks the first purpose (group 2), types the description and presses the form's button. */
	private static void fillAndSubmit(CreateMeetingFragment form, boolean choosePurpose, String description) {
		// Rows are addressed by position: 4 is the purpose group, 5 its expanded radio group, 6
		// the description and 8 the submit button, so reordering the form breaks these lookups.
		ViewGroup rows = (ViewGroup) form.getRoot().findViewById(R.id.create_meeting_list);
		if (choosePurpose) {
			// Clicking the group row expands it, which is what puts the radio group into row 5.
			rows.getChildAt(4).performClick();
			RadioGroup purposes = (RadioGroup) rows.getChildAt(5).findViewById(R.id.radiogrp_single_choice);
			purposes.getChildAt(0).performClick();
		}
		((EditText) rows.getChildAt(6).findViewById(R.id.group_string)).setText(description);
		rows.getChildAt(8).findViewById(R.id.group_button).performClick();
	}

	private void selectMenuItem(int id) {
		MenuBuilder menu = new MenuBuilder(home);
		// The current fragment fills a fresh menu, then the activity must report the chosen item
		// as handled.
		UserHomeActivity.fragment.onCreateOptionsMenu(menu);
		assertTrue(home.onOptionsItemSelected(menu.findItem(id)));
	}

	@Test
	public void nearMeListsOthersMeetingsWithinFilterOnTheMap() throws Exception {
		long bob = host.server.createUser("bob", "pw", "Bob", "M", 30, 180);
		long dana = host.server.createUser("dana", "pw", "Dana", "F", 28, 170);
		host.server.addMeeting(bob, "F", 20, 40, 1, "Coffee downtown", 55.75, 37.61);
		host.server.addMeeting(dana, "M", 20, 40, 1, "Walk in the park", 55.76, 37.62);
		// One of the three meetings is the user's own, so the result shows both the filter and
		// that own meetings are left out.
		host.server.addMeeting(anna, "M", 20, 40, 1, "My own meeting", 55.74, 37.60);
		openHome();

		// Anna (F) looks for men by default: only Bob's meeting, not Dana's nor her own.
		assertEquals(List.of("Coffee downtown"), texts(meetings().searchNearMeAdapter.getMeetingsAdapter().getItems()));
		ListView list = (ListView) meetings().getRoot().findViewById(R.id.meetings_list_search_near_me);
		// The adapter can hold items before the ListView has laid out any row, so the first row is
		// awaited before its name is read.
		Host.await(() -> list.getChildCount() > 0, 5000);
		assertEquals("Coffee downtown", ((TextView) list.getChildAt(0).findViewById(R.id.view_row_chat_users_list_tv_name)).getText().toString());

		// J12: one marker per listed meeting; a tap on the stripe opens the full-screen map, a marker there the profile.
		GoogleMap stripe = stripeMap(1);
		assertEquals(new LatLng(55.75, 37.61), stripe.getMarkers().get(0).getPosition());
		// A click on the stripe, here at the marker's position, switches to the full-screen map
		// fragment.
		stripe.performMapClick(new LatLng(55.75, 37.61));
		Host.await(() -> UserHomeActivity.fragment instanceof MeetingsMapFragment && UserHomeActivity.fragment.isResumed(), 5000);
		MeetingsMapFragment full = (MeetingsMapFragment) UserHomeActivity.fragment;
		assertEquals(MeetingsMapFragment.MAP_MODE_FULL_SCREEN, full.mapMode);
		GoogleMap fullMap = full.getMapView().getGoogleMap();
		Host.await(() -> fullMap.getMarkers().size() == 1, 5000);
		// The full map's camera is centred on the only listed meeting.
		assertEquals(new LatLng(55.75, 37.61), fullMap.getCameraPosition().target);
		fullMap.performMarkerClick(fullMap.getMarkers().get(0));
		Host.await(() -> UserHomeActivity.fragment instanceof OtherUserProfileFragment && UserHomeActivity.fragment.isResumed(), 5000);
		TextView name = (TextView) UserHomeActivity.fragment.getView().findViewById(R.id.drag_profile_name);
		Host.await(() -> "Bob".equals(name.getText().toString()), 5000);

		// J8: back from another section the cached list (longer than the screen) is shown and reloaded
		long carl = host.server.createUser("carl", "pw", "Carl", "M", 33, 185);
		// Twelve more matching meetings plus the earlier one give the 13 items awaited after
		// coming back.
		for (int i = 0; i < 12; i++) {
			host.server.addMeeting(carl, "F", 20, 40, 1, "Meeting " + i, 55.75, 37.61);
		}
		// Drawer row 2 opens meetings and row 5 another section; the meeting added while away must
		// show after returning, proving the cached list is reloaded.
		HomeTest.clickRow(home, 2);
		awaitMeetings();
		Host.await(() -> meetings().searchNearMeAdapter.getMeetingsAdapter().getItems().size() == 13, 10000);
		HomeTest.clickRow(home, 5);
		host.server.addMeeting(carl, "F", 20, 40, 1, "Cinema tonight", 55.77, 37.63);
		HomeTest.clickRow(home, 2);
		awaitMeetings();
		Host.await(() -> texts(meetings().searchNearMeAdapter.getMeetingsAdapter().getItems()).contains("Cinema tonight"), 10000);
	}

	@Test
	public void searchSettingsChangeIsSentAndReloads() throws Exception {
		long dana = host.server.createUser("dana", "pw", "Dana", "F", 28, 170);
		host.server.addMeeting(dana, "M", 20, 40, 1, "Walk in the park", 55.76, 37.62);
		openHome();
		// The only seeded meeting fails the default filter, so the list is empty and the
		// empty-state overlay is expected.
		assertTrue(meetings().searchNearMeAdapter.getMeetingsAdapter().getItems().isEmpty());
		View absent = meetings().getRoot().findViewById(R.id.overlay_meetings_is_absent);
		Host.await(() -> absent.getVisibility() == View.VISIBLE, 5000);

		// the empty state's reset sends the default filter (men of 18..45 for her)
		absent.findViewById(R.id.reset_settings_btn).performClick();
		// age_to reaching 45 is the sign the reset arrived; age_from and sex_type are then read
		// from the same stored settings.
		Host.await(() -> host.server.searchSettings(anna).optInt("age_to") == 45, 5000);
		assertEquals(18, host.server.searchSettings(anna).optInt("age_from"));
		assertEquals("M", host.server.searchSettings(anna).optString("sex_type"));
		// Waits for the reload after the reset to finish and the overlay to be shown again before
		// its next button is used.
		Host.await(() -> meetings().isAllowItemClick() && !meetings().searchNearMeAdapter.keepOnAppending.get() && absent.getVisibility() == View.VISIBLE, 5000);

		absent.findViewById(R.id.go_settigngs_btn).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof MeetingsSearchSettingsFragment && UserHomeActivity.fragment.isResumed(), 5000);
		ExpandableListView settings = (ExpandableListView) UserHomeActivity.fragment.getView().findViewById(R.id.meeting_search_settings_list);
		// Group 1 holds the sex choice; it is expanded to create the radio buttons, then collapsed
		// so the list settles at 7 children with the save button in the last.
		settings.expandGroup(1);
		Host.await(() -> settings.findViewById(R.id.radio_sex_female) != null, 5000);
		settings.findViewById(R.id.radio_sex_female).performClick();
		settings.collapseGroup(1);
		Host.await(() -> settings.getChildCount() == 7, 5000);
		settings.getChildAt(6).findViewById(R.id.group_button).performClick();

		awaitMeetings();
		Host.await(() -> "F".equals(host.server.searchSettings(anna).optString("sex_type")), 5000);
		// With women now sought, the meeting that was filtered out is listed alone.
		Host.await(() -> texts(meetings().searchNearMeAdapter.getMeetingsAdapter().getItems()).equals(List.of("Walk in the park")), 10000);
	}

	@Test
	public void createEditAndDeleteOwnMeeting() throws Exception {
		openHome();
		// Zero meetings, so the list shows only the create row.
		ListView list = openMyMeetings(0);

		// create (first row of "my meetings")
		list.getChildAt(0).performClick();
		fillAndSubmit(awaitForm(), true, "Dinner at eight");
		awaitMeetings();
		assertEquals(List.of("Dinner at eight"), serverTexts(host.server.meetings(anna)));
		list = openMyMeetings(1);
		assertEquals(List.of("Dinner at eight"), texts(meetings().myMeetingsAdapter.getMeetingsAdapter().getItems()));
		// Kept to show that editing changes the same meeting instead of creating another.
		String id = host.server.meetings(anna).get(0).getString("id");

		// edit (own meeting row)
		list.getChildAt(1).performClick();
		// false leaves the purpose chosen at creation; only the description changes.
		fillAndSubmit(awaitForm(), false, "Dinner at nine");
		awaitMeetings();
		assertEquals(List.of("Dinner at nine"), serverTexts(host.server.meetings(anna)));
		assertEquals(id, host.server.meetings(anna).get(0).getString("id"));
		list = openMyMeetings(1);
		assertEquals(List.of("Dinner at nine"), texts(meetings().myMeetingsAdapter.getMeetingsAdapter().getItems()));

		// delete (menu of the edit form)
		list.getChildAt(1).performClick();
		awaitForm();
		// On the edit form this item deletes the meeting; the test then expects the meetings
		// section back.
		selectMenuItem(CreateMeetingFragment.MENU_ID_DELETE_PHOTO);
		awaitMeetings();
		assertTrue(host.server.meetings(anna).isEmpty());
		openMyMeetings(0);
	}

	@Test
	public void formRefusesMissingPurposeAndShortDescription() throws Exception {
		openHome();
		openMyMeetings(0).getChildAt(0).performClick();
		CreateMeetingFragment form = awaitForm();
		// No purpose and a three-letter description must both be refused.
		fillAndSubmit(form, false, "abc");
		// Gives any submission time to reach the server, so the empty server list below is
		// meaningful.
		Host.settle(500);

		ViewGroup rows = (ViewGroup) form.getRoot().findViewById(R.id.create_meeting_list);
		assertEquals(View.VISIBLE, rows.getChildAt(4).findViewById(R.id.error_string_container).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(6).findViewById(R.id.error_string_container).getVisibility());
		// Identity check: the same form instance is still the current fragment.
		assertTrue(UserHomeActivity.fragment == form);
		assertTrue(host.server.meetings(anna).isEmpty());
	}

	@Test
	public void spotlightPaymentRequiredEndsUnpaidWithNoMeeting() throws Exception {
		host.server.setSpotlightPaymentRequired(true);
		// This static callback is cleared so nothing left from another test answers the purchase.
		BillingHelper.buyPremiumCallback = null;
		openHome();
		openMyMeetings(0).getChildAt(0).performClick();
		fillAndSubmit(awaitForm(), true, "Dinner at eight");

		// the purchase fails (no Play Store here) and the form closes; nothing was created
		awaitMeetings();
		assertTrue(host.server.meetings(anna).isEmpty());
		// Reopening with zero meetings shows the app's own list also stayed empty.
		openMyMeetings(0);
	}
}
