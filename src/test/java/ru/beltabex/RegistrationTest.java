/*
 * Drives the registration wizard from the splash screen through steps 3 to 9 under Robolectric,
 * then checks what the server stored; two more tests each check a single step, 8 and 6. Each test
 * gets a new Host in setUp, whose server answers the app's requests, and tearDown calls its
 * finishAll. followTo returns the next started activity of the given class. Helpers fill in
 * screens as a user would: a date dialog opened by touch, number pickers turned with listener
 * notification, location rows picked by their text, and a generated JPEG with an EXIF rotation
 * tag.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import ru.beltabex.app.R;
import ru.beltabex.ui.CreateUserMasterStep3;
import ru.beltabex.ui.CreateUserMasterStep4;
import ru.beltabex.ui.CreateUserMasterStep5;
import ru.beltabex.ui.CreateUserMasterStep6;
import ru.beltabex.ui.CreateUserMasterStep7;
import ru.beltabex.ui.CreateUserMasterStep8;
import ru.beltabex.ui.CreateUserMasterStep9;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;

/** J2: the registration wizard, steps 3 to 9. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	@Test
	public void wizardFromStep3ReachesHome() throws Exception {
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		CreateUserMasterStep3 step3 = host.followTo(CreateUserMasterStep3.class, 20000);
		// The splash has already created an account for this device before step 3 shows, so the
		// account is found by the device id. Its uid is kept to read the stored profile at the
		// end.
		long uid = host.server.uidByAndroidId(Host.DEVICE_ID);

		step3.findViewById(R.id.have_car_yes).performClick();
		CreateUserMasterStep4 step4 = host.followTo(CreateUserMasterStep4.class, 5000);
		step4.findViewById(R.id.have_place_yes).performClick();

		// Step 5's height picker is set with plain setValue, which notifies no listener, and 175
		// is expected back as hheight.
		CreateUserMasterStep5 step5 = host.followTo(CreateUserMasterStep5.class, 5000);
		((NumberPicker) step5.findViewById(R.id.set_user_height)).setValue(175);
		step5.findViewById(R.id.set_height).performClick();

		CreateUserMasterStep6 step6 = host.followTo(CreateUserMasterStep6.class, 5000);
		((EditText) step6.findViewById(R.id.userName)).setText("Ivan");
		// DatePicker months count from zero, so month 4 is May and the server must store
		// 1990-05-15.
		pickBirthday(step6, 1990, 4, 15);
		step6.findViewById(R.id.about_self_ok).performClick();

		CreateUserMasterStep7 step7 = host.followTo(CreateUserMasterStep7.class, 5000);
		// Step 7's age range goes through scroll rather than setValue, so the pickers' change
		// listeners see 25 and 40 as after a real swipe.
		scroll((NumberPicker) step7.findViewById(R.id.from_picker), 25);
		scroll((NumberPicker) step7.findViewById(R.id.to_picker), 40);
		step7.findViewById(R.id.partner_age_ok).performClick();

		// The gallery answers with a real JPEG file, taken turned by 90 degrees.
		CreateUserMasterStep8 step8 = host.followTo(CreateUserMasterStep8.class, 5000);
		step8.findViewById(R.id.select_from_phone).performClick();
		// Picking from the phone starts a chooser intent. The test takes it from the application's
		// started-activity queue and answers step 8 with RESULT_OK and a file Uri pointing to the
		// generated JPEG.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(step8).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));

		// No location fix here, so Step9 asks country, region and city.
		choose(host.followTo(CreateUserMasterStep9.class, 20000), "Belarus");
		// Each choice opens another step 9 screen for the next level, which followTo picks up. The
		// first of these waits is longer because step 9 only opens after the photo upload.
		choose(host.followTo(CreateUserMasterStep9.class, 5000), "Minsk Region");
		choose(host.followTo(CreateUserMasterStep9.class, 5000), "Minsk");
		host.followTo(UserHomeActivity.class, 20000);

		// The profile is read back by the uid noted at step 3, so every answer above must have
		// been sent and stored. For example, both yes answers must come back as car 3 and
		// place_for_meet 2, and the city picked last as city_id 211.
		JSONObject user = host.server.user(uid);
		assertEquals("M", user.getString("gender"));
		assertEquals(3, user.getInt("car"));
		assertEquals(2, user.getInt("place_for_meet"));
		assertEquals(175, user.getInt("hheight"));
		assertEquals("Ivan", user.getString("name"));
		assertEquals("1990-05-15", user.getString("birth"));
		assertEquals(25, user.getJSONObject("search").getInt("age_from"));
		assertEquals(40, user.getJSONObject("search").getInt("age_to"));
		assertEquals(211, user.getInt("city_id"));
		assertEquals(1, user.getJSONArray("photos").length());
		// The photo is fetched from the URL the server returned, and its EXIF orientation must
		// still be ROTATE_90 as jpeg() wrote it. If the upload dropped the tag, the default 0
		// would fail the check.
		try (InputStream photo = new URL(user.getJSONArray("photos").getJSONObject(0).getString("url")).openStream()) {
			assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photo).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		}
	}

	@Test
	public void step8OffersPhotoAgainAfterBackFromLocationPicker() throws Exception {
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.followTo(CreateUserMasterStep3.class, 20000);
		// Step 8 is launched directly with only a name extra, once reaching step 3 shows the
		// splash has set up the device account.
		CreateUserMasterStep8 step8 = host.launch(CreateUserMasterStep8.class, new Intent().putExtra("name", "Ivan"));
		step8.findViewById(R.id.select_from_phone).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(step8).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));

		// no location fix: the picker opens after the upload, and the user backs out of it
		Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
		// With no location fix, step 8 starts step 9 itself after the upload. The test waits for
		// that start, checks its target class, then answers it with RESULT_CANCELED as a back
		// press would.
		Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CreateUserMasterStep9.class.getName(), picker.getComponent().getClassName());
		shadowOf(step8).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// After backing out, the upload spinner must be hidden and both photo buttons enabled
		// again, so another photo can be chosen.
		assertEquals(View.GONE, step8.findViewById(R.id.photo_uploading_progress).getVisibility());
		assertTrue(step8.findViewById(R.id.select_from_phone).isEnabled());
		assertTrue(step8.findViewById(R.id.shot_selfie).isEnabled());
	}

	@Test
	public void step6RefusesEmptyOrInvalidName() {
		// Step 6 is launched alone with a sex extra. Pressing OK while the name is still empty
		// must show the empty-name toast.
		CreateUserMasterStep6 step6 = host.launch(CreateUserMasterStep6.class, new Intent().putExtra("sex", "F"));
		step6.findViewById(R.id.about_self_ok).performClick();
		// settle gives the click's work time to post the toast before it is read.
		Host.settle(100);
		assertEquals(str(R.string.str_start_dating_name_error_empty), ShadowToast.getTextOfLatestToast());

		((EditText) step6.findViewById(R.id.userName)).setText("1van");
		// A name that starts with a digit, here 1van, must get the wrong-name toast even with a
		// valid birthday, and no next activity may be started.
		pickBirthday(step6, 1990, 4, 15);
		step6.findViewById(R.id.about_self_ok).performClick();
		Host.settle(100);
		assertEquals(str(R.string.str_start_dating_name_error_wrong), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	/** Taps the birthday field, turns the dialog's spinners to the date and presses OK. */
	private static void pickBirthday(Activity step6, int year, int month, int day) {
		long now = SystemClock.uptimeMillis();
		// The birthday field opens its DatePickerDialog on a touch, not a click, so a bare
		// ACTION_DOWN at 0,0 is dispatched. The dialog is then fetched as the latest one shown.
		step6.findViewById(R.id.userBirthDay).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getDatePicker().updateDate(year, month, day);
		// The positive button passes the date to the dialog's OnDateSetListener; updateDate alone
		// only moves the spinners.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(100);
	}

	/** Turns the picker's wheel to the value, as a user's scroll ends (listeners are told). */
	private static void scroll(NumberPicker picker, int value) {
		// NumberPicker's private setValueInternal, with notify set to true, changes the value and
		// calls the OnValueChangeListener. The public setValue does not call that listener.
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
	}

	private static List<String> names(CreateUserMasterStep9 step9) {
		ListView list = step9.findViewById(R.id.location_listview);
		// Waits until the location list has at least one item, then returns each item's toString,
		// which is what choose matches names against.
		Host.await(() -> list.getAdapter().getCount() > 0, 10000);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(list.getAdapter().getItem(i).toString());
		}
		return out;
	}

	private static void choose(CreateUserMasterStep9 step9, String name) {
		ListView list = step9.findViewById(R.id.location_listview);
		// indexOf gives -1 for a missing name, and the assertion then fails with that name as its
		// message. The click passes a freshly built row view and the position as the id, then OK
		// confirms the choice.
		int position = names(step9).indexOf(name);
		assertTrue(name, position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		step9.findViewById(R.id.login_enter_location_btn_ok).performClick();
	}

	private static File jpeg() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		// Writes a black 64 by 48 JPEG to the cache dir, then rewrites it with EXIF orientation
		// ROTATE_90. Every call overwrites the same gallery.jpg.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return file;
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
