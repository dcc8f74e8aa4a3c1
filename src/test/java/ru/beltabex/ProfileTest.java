/*
 * Tests the user's own profile screens, reached through the home activity's drawer. It covers the
 * profile view and photo grid, gallery upload and cancelling it, and deleting a photo in the
 * viewer. It also covers the accordion editor for name, height, birthday, country and region, and
 * the settings list with push toggles, the support link and account deletion. setUp creates one
 * user on the host's server and opens home signed in as them. Helpers find views inside the static
 * UserHomeActivity.fragment, and waits combine screen state with server records that the
 * assertions read back.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import ru.beltabex.adapter.LocationByStepAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.ui.CreateUserMasterStep3;
import ru.beltabex.ui.EditUserProfileFragment;
import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.ProfileSettingsFragment;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.UserViewPhotosFragment;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private Host host;
	/**
	 * Server uid of the user created in setUp; every server lookup uses it.
	 */
	private long uid;
	private UserHomeActivity home;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		home = host.openHome(uid);
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	private View drawerRow0() {
		ListView list = (ListView) home.findViewById(R.id.left_drawer);
		// Row 0 is built straight from the drawer adapter, so the drawer does not have to be open
		// for its buttons to be clicked.
		return UserHomeActivity.drawerAdapter.getView(0, null, list);
	}

	private MyProfileFragment openMyProfile() {
		drawerRow0().findViewById(R.id.profile_container).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof MyProfileFragment && UserHomeActivity.fragment.isResumed()
				&& "Anna".contentEquals(text(R.id.my_profile_name)), 10000);
		return (MyProfileFragment) UserHomeActivity.fragment;
	}

	private CharSequence text(int id) {
		TextView v = (TextView) UserHomeActivity.fragment.getView().findViewById(id);
		// A missing view reads as an empty string, so await conditions can call this before the
		// layout is ready.
		return v == null ? "" : v.getText();
	}

	private GridView grid() {
		return (GridView) UserHomeActivity.fragment.getView().findViewById(R.id.gridview);
	}

	private int serverPhotos() {
		// The user starts with one photo, so counts of 2 and 0 below mean one added or one
		// removed.
		return host.server.user(uid).optJSONArray("photos").length();
	}

	@Test
	public void myProfileShowsServerData() {
		openMyProfile();
		assertEquals("168 cm", text(R.id.my_profile_height).toString());
		JSONObject u = host.server.user(uid);
		// City and country are rebuilt from the server record, so the test does not depend on
		// seeded values.
		assertEquals(u.optString("city_name") + ", " + u.optString("country_name"), text(R.id.my_profile_city).toString());
		String[] b = u.optString("birth").split("-");
		// birth is stored as year-month-day and shown as day.month.year without leading zeros; for
		// example 1999-03-05 becomes 5.3.1999.
		assertEquals(Integer.parseInt(b[2]) + "." + Integer.parseInt(b[1]) + "." + b[0], text(R.id.my_profile_birthday).toString());
		assertEquals(home.getString(R.string.str_hasnt), text(R.id.my_profile_has_car).toString());
		// the add cell and the seeded photo
		assertEquals(2, grid().getAdapter().getCount());
	}

	@Test
	public void galleryPhotoIsUploadedAndShown() throws Exception {
		openMyProfile();
		uploadFromGallery();
		// Both the server count and the grid, which also holds the add cell, must grow by one.
		Host.await(() -> serverPhotos() == 2 && grid().getAdapter().getCount() == 3, 20000);
	}

	@Test
	public void cancellingUploadKeepsButtonsWorking() throws Exception {
		openMyProfile();
		uploadFromGallery();
		// the add cell now cancels the upload; the edit button still opens the editor
		grid().performItemClick(grid().getChildAt(0), 0, 0);
		UserHomeActivity.fragment.getView().findViewById(R.id.edit_profile_button).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof EditUserProfileFragment, 10000);
	}

	/** Picks a picture from the gallery through the add cell's menu; the upload starts. */
	private void uploadFromGallery() throws Exception {
		GridView grid = grid();
		// a tap on the first cell on screen: the add cell
		Host.await(() -> grid.getChildCount() == 2, 5000);
		// A point a sixth of the width across and half a row down lies in the first column, which
		// must map to position 0.
		int at = grid.pointToPosition(grid.getWidth() / 6, grid.getChildAt(0).getHeight() / 2);
		assertEquals(0, at);
		grid.performItemClick(grid.getChildAt(at), at, at);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		ListView items = dialog.getListView();
		// Item 1 of the add cell's dialog starts a chooser for a result, which is then read back
		// from the shadow activity.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		Uri picture = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 640x480 JPEG is encoded so the app has a decodable picture behind the uri.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// The resolver serves these bytes for the uri, and the result then hands the uri to the
		// activity as the chooser's answer.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(picture, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
	}

	@Test
	public void deletingPhotoFromViewer() {
		openMyProfile();
		GridView grid = grid();
		// Position 1 is the seeded photo, since position 0 is the add cell.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Host.await(() -> UserHomeActivity.fragment instanceof UserViewPhotosFragment && UserHomeActivity.fragment.isResumed(), 10000);
		UserViewPhotosFragment viewer = (UserViewPhotosFragment) UserHomeActivity.fragment;
		// The viewer loads the photos itself; its one photo is awaited before the pages are read.
		Host.await(() -> viewer.getUserPhotos().size() == 1, 10000);
		// the page's loading stub got the viewer's placeholder image
		ViewGroup pager = (ViewGroup) viewer.getView().findViewById(R.id.user_photoalbum_pag_view_image);
		Host.await(() -> pager.getChildCount() > 0, 10000);
		assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.loading_stub)).getDrawable());

		// The PopupMenu only supplies an empty Menu for the activity to fill with the viewer's
		// items.
		android.view.Menu menu = new PopupMenu(home, viewer.getView()).getMenu();
		home.onCreateOptionsMenu(menu);
		// the item does nothing while the viewer reloads the user, so tap until it starts
		Host.await(() -> home.onOptionsItemSelected(menu.findItem(UserViewPhotosFragment.MENU_ID_DELETE_PHOTO)), 10000);
		Host.await(() -> serverPhotos() == 0, 10000);
		// with no photo left the viewer closes
		Host.await(() -> UserHomeActivity.fragment instanceof MyProfileFragment, 10000);
	}

	private EditUserProfileFragment openEditor() {
		openMyProfile();
		UserHomeActivity.fragment.getView().findViewById(R.id.edit_profile_button).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof EditUserProfileFragment && UserHomeActivity.fragment.isResumed(), 10000);
		return (EditUserProfileFragment) UserHomeActivity.fragment;
	}

	/** The group row of the editor's accordion (children follow their group). */
	private View editorGroup(int index) {
		LinearLayout list = (LinearLayout) UserHomeActivity.fragment.getView().findViewById(R.id.my_profile_data_list);
		// row 0 (name) has no child; every later group is followed by its child
		return list.getChildAt(index == 0 ? 0 : 2 * index - 1);
	}

	@Test
	public void editingNameHeightAndBirthdaySavesThem() {
		openEditor();
		((EditText) editorGroup(0).findViewById(R.id.group_string)).setText("Annie");

		editorGroup(2).performClick();
		LinearLayout list = (LinearLayout) UserHomeActivity.fragment.getView().findViewById(R.id.my_profile_data_list);
		NumberPicker height = (NumberPicker) list.getChildAt(4).findViewById(R.id.to_picker);
		int old = height.getValue();
		// NumberPicker.setValue does not notify the change listener, so the listener is invoked by
		// hand with the old and new values.
		height.setValue(181);
		shadowOf(height).getOnValueChangeListener().onValueChange(height, old, 181);

		editorGroup(1).performClick();
		DatePicker birthday = (DatePicker) list.getChildAt(2).findViewById(R.id.date_picker);
		// Months count from zero, so month 4 is May and the server must store 1990-05-07.
		birthday.updateDate(1990, 4, 7);
		// Lets the date change reach the editor before leaving it.
		Host.settle(600);

		// Leaving with back is what saves here; the server gets all three fields and the profile
		// screen then shows the new name and height.
		home.onBackPressed();
		Host.await(() -> "Annie".equals(host.server.user(uid).optString("name")), 10000);
		JSONObject u = host.server.user(uid);
		assertEquals(181, u.optInt("hheight"));
		assertEquals("1990-05-07", u.optString("birth"));
		Host.await(() -> "Annie".contentEquals(text(R.id.my_profile_name)), 10000);
		assertEquals("181 cm", text(R.id.my_profile_height).toString());
	}

	@Test
	public void regionOpenedBeforeItsListLoadsLeavesEditorWorking() {
		openMyProfile();
		Spinner region;
		// the server answers only once the group is open; the group must not wait for the list on
		// the main thread, which the list needs to finish loading
		synchronized (host.server) {
			UserHomeActivity.fragment.getView().findViewById(R.id.edit_profile_button).performClick();
			Host.await(() -> UserHomeActivity.fragment instanceof EditUserProfileFragment && UserHomeActivity.fragment.isResumed(), 10000);
			editorGroup(6).performClick();
			Host.settle(300);
			region = (Spinner) UserHomeActivity.fragment.getView().findViewWithTag("locationView_6");
			// Still false here, which shows the group opened before its list arrived.
			assertFalse(((LocationByStepAdapter) region.getAdapter()).isDataIsReady());
		}
		// The server lock was released at the closing brace, so the region list can now load.
		LocationByStepAdapter adapter = (LocationByStepAdapter) region.getAdapter();
		Host.await(() -> adapter.isDataIsReady() && adapter.getCount() > 0, 10000);
		Host.settle(300);
		// The editor must still be on screen once the list has loaded.
		assertTrue(UserHomeActivity.fragment instanceof EditUserProfileFragment);
	}

	@Test
	public void pickingCountryReloadsRegions() {
		openEditor();
		// Gives the editor's location data time to load before the country row is opened.
		Host.settle(1000);
		// the country row opens on the user's country; another one is picked
		editorGroup(5).performClick();
		Host.settle(500);
		LinearLayout list = (LinearLayout) UserHomeActivity.fragment.getView().findViewById(R.id.my_profile_data_list);
		Spinner country = (Spinner) list.getChildAt(10).findViewWithTag("locationView_5");
		// Picks whichever of positions 0 and 1 is not selected, so the country always changes.
		country.setSelection(country.getSelectedItemPosition() == 0 ? 1 : 0);
		Host.settle(1000);
		assertEquals(((ru.beltabex.data.location.Location) country.getSelectedItem()).getCountry().getName(), ((TextView) editorGroup(5).findViewById(R.id.group_value)).getText().toString());
		// A new country clears the region shown in group 6.
		assertEquals("", ((TextView) editorGroup(6).findViewById(R.id.group_value)).getText().toString());
	}

	@Test
	public void invalidNameIsRefused() {
		openEditor();
		View nameRow = editorGroup(0);
		((EditText) nameRow.findViewById(R.id.group_string)).setText("1x");
		assertEquals(View.VISIBLE, nameRow.findViewById(R.id.error_string_container).getVisibility());
		((EditText) nameRow.findViewById(R.id.group_string)).setText("");
		assertEquals(home.getString(R.string.str_start_dating_name_error_empty), ((TextView) nameRow.findViewById(R.id.group_error)).getText().toString());
		// Backing out after invalid input must not save: both the server and the profile screen
		// keep the original name.
		home.onBackPressed();
		Host.await(() -> UserHomeActivity.fragment instanceof MyProfileFragment, 10000);
		Host.settle(1000);
		assertEquals("Anna", host.server.user(uid).optString("name"));
		assertEquals("Anna", text(R.id.my_profile_name).toString());
	}

	private ExpandableListAdapter openSettings() {
		drawerRow0().findViewById(R.id.profile_settings).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof ProfileSettingsFragment && UserHomeActivity.fragment.isResumed(), 10000);
		ExpandableListView list = (ExpandableListView) UserHomeActivity.fragment.getView().findViewById(R.id.profile_settings_list);
		ru.beltabex.adapter.ProfileSettingsAdapter adapter = (ru.beltabex.adapter.ProfileSettingsAdapter) list.getExpandableListAdapter();
		// Toggles are used only after this flag reads false, once the notification settings are
		// in.
		Host.await(() -> !adapter.waitForGettingNotifySettings, 10000);
		return adapter;
	}

	private View settingsRow(ExpandableListAdapter adapter, int group) {
		ViewGroup list = (ViewGroup) UserHomeActivity.fragment.getView().findViewById(R.id.profile_settings_list);
		// Group views are built from the adapter rather than taken from the list's children, so
		// rows need not be laid out.
		return adapter.getGroupView(group, false, null, list);
	}

	private boolean serverPush(String key) {
		// Reads notifications, then mobile_push, then the given key from the user's settings on
		// the server.
		return host.server.settings(uid).optJSONObject("notifications").optJSONObject("mobile_push").optBoolean(key);
	}

	@Test
	public void settingsTogglesAreStoredAndSupportOpens() {
		ExpandableListAdapter adapter = openSettings();
		// off -> push -> push with sound -> off: from "push" two taps switch the messages push off
		View messagesToggle = settingsRow(adapter, 1).findViewById(R.id.push_status);
		messagesToggle.performClick();
		messagesToggle.performClick();
		Host.await(() -> !serverPush("messages"), 10000);
		// Switching messages off must leave the meet push on.
		assertTrue(serverPush("meet"));
		// A third tap turns the messages push back on.
		messagesToggle.performClick();
		Host.await(() -> serverPush("messages"), 10000);

		settingsRow(adapter, 4).findViewById(R.id.text_group_2).performClick();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The support row opens a VIEW intent whose data is the support_url from the application's
		// constant dictionary.
		assertEquals(ChocoApplication.constantDictionary.optString("support_url"), browser.getDataString());
	}

	@Test
	public void deletingAccountRemovesItAndStartsFresh() throws Exception {
		ExpandableListAdapter adapter = openSettings();
		settingsRow(adapter, 5).findViewById(R.id.button_exit).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server-side deletion and the activity finishing are awaited in one condition.
		Host.await(() -> host.server.isDeleted(uid) && home.isFinishing(), 10000);
		// The finishing activity is driven through the rest of its lifecycle so its teardown runs
		// before local state is checked.
		host.controllerOf(home).pause().stop().destroy();
		// After deletion the app is back at first launch, the device id maps to no user (0), and
		// no cookies remain.
		assertTrue(Settings.isFirstLaunch());
		assertEquals(0, host.server.uidByAndroidId(Host.DEVICE_ID));
		assertTrue(CookieManager.getInstance().getCookieStore().getCookies().isEmpty());

		// the next start, still holding the pair the account was reached with, starts fresh
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.followTo(CreateUserMasterStep3.class, 20000);
		long fresh = host.server.uidByAndroidId(Host.DEVICE_ID);
		// A positive uid different from the deleted one shows a new account was registered.
		assertTrue(fresh != uid && fresh > 0);
		assertFalse(host.server.isDeleted(fresh));
	}

	@Test
	public void failedAccountDeletionKeepsTheAccount() {
		ExpandableListAdapter adapter = openSettings();
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		settingsRow(adapter, 5).findViewById(R.id.button_exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for either outcome, so a finishing activity ends the wait instead of only a
		// timeout.
		Host.await(() -> home.isFinishing() || ShadowToast.showedToast(home.getString(R.string.err_no_internet)), 10000);
		assertFalse(home.isFinishing());
		assertFalse(Settings.isFirstLaunch());
		// Frame alpha back at 1 and the same signed-in uid show that the screen and account stayed
		// as before.
		assertEquals(1f, home.frame.getAlpha(), 0f);
		assertEquals(uid, ChocoApplication.getInstance().getAccountService().getUser().uid);
	}
}
