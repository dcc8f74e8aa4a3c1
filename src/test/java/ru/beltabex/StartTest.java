package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.AccountService;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.ui.CreateUserMasterStep3;
import ru.beltabex.ui.LoginUserActivity;
import ru.beltabex.ui.NoConnectionActivity;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.Settings;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.WorksOnServerStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
	public void registeredAccountOpensHome() throws Exception {
		long uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		UserHomeActivity home = host.openHome(uid);
		assertEquals(uid, ChocoApplication.getInstance().getAccountService().getUser().uid);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MEETINGS_TAG) != null);
		// init's gift dictionary: each package takes its own price
		Host.await(() -> ChocoApplication.giftPackageMap.containsKey("1"), 10000);
		assertEquals(50, ChocoApplication.giftPackageMap.get("1").price);
	}

	@Test
	public void freshInstallOpensRegistration() throws Exception {
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.followTo(CreateUserMasterStep3.class, 20000);
		// The splash made a new account bound to this device.
		long uid = host.server.uidByAndroidId(Host.DEVICE_ID);
		assertTrue(uid > 0);
		// Until step 3 is answered, the account's gender is "U".
		assertEquals("U", host.server.user(uid).getString("gender"));
	}

	// J1: get-user answers 15 / 11 to the stored session → the splash shows the deleted / banned toast and closes.
	@Test
	public void deletedOrBannedAccountGetsItsToast() throws Exception {
		long uid = signInByDevice();
		// Deleted is cleared before the ban, so the second toast can only come from the ban.
		host.server.setDeleted(uid, true);
		assertEquals(str(R.string.err_account_is_deleted), splashToast());
		host.server.setDeleted(uid, false);
		host.server.setBanned(uid, true);
		assertEquals(str(R.string.err_account_is_banned), splashToast());
	}

	// J1: no network → err_no_internet and no request.
	@Test
	public void offlineStartShowsNoInternet() {
		// Offline before the launch, so the splash has no chance to reach the server.
		setOnline(false);
		Settings.setFirstLaunch(false);
		SplashActivity splash = host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(str(R.string.err_no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		// 0: no authorization reached the server.
		assertEquals(0, host.server.lastAuthorizedUid());
	}

	// J3: login and password → home as that account.
	@Test
	public void loginWithPasswordOpensHome() throws Exception {
		long uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		LoginUserActivity login = openLogin();
		((EditText) login.findViewById(R.id.user_login)).setText("anna");
		((EditText) login.findViewById(R.id.user_password)).setText("secret1");
		login.findViewById(R.id.login_auth_btn_ok).performClick();
		host.followTo(UserHomeActivity.class, 20000);
		assertEquals(uid, host.server.lastAuthorizedUid());
		assertFalse(Settings.isFirstLaunch());
		// home starts with the signed-in user loaded and the app initialized
		assertEquals("Anna", ChocoApplication.getInstance().getAccountService().getUser().name);
		assertEquals(2, ChocoApplication.getInstance().getApplicationStatus());
		// the login screen shows the login again, but not the password
		LoginUserActivity again = host.launch(LoginUserActivity.class, new Intent());
		assertEquals("anna", text(again, R.id.user_login));
		assertEquals("", text(again, R.id.user_password));
	}

	// J3: an empty field is refused without a request; a wrong password (7) shows err_bad_login.
	@Test
	public void loginRefusesEmptyFieldAndBadPassword() throws Exception {
		host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		LoginUserActivity login = openLogin();
		// openLogin already authorized the device account; an empty login must leave this uid
		// unchanged.
		long deviceUid = host.server.lastAuthorizedUid();
		((EditText) login.findViewById(R.id.user_login)).setText("");
		((EditText) login.findViewById(R.id.user_password)).setText("x");
		login.findViewById(R.id.login_auth_btn_ok).performClick();
		Host.settle(300);
		assertEquals(View.VISIBLE, login.findViewById(R.id.error_login_container).getVisibility());
		assertEquals(str(R.string.err_username_null), text(login, R.id.error_login_string));
		assertEquals(deviceUid, host.server.lastAuthorizedUid());

		((EditText) login.findViewById(R.id.user_login)).setText("anna");
		((EditText) login.findViewById(R.id.user_password)).setText("wrong");
		login.findViewById(R.id.login_auth_btn_ok).performClick();
		// The error text is set only after the server answers, so it is waited for.
		Host.await(() -> str(R.string.err_bad_login).equals(text(login, R.id.error_pass_string)), 10000);
		assertEquals(View.VISIBLE, login.findViewById(R.id.error_pass_container).getVisibility());
		// After the refused password the button works again for another try.
		assertTrue(login.findViewById(R.id.login_auth_btn_ok).isEnabled());
	}

	// J4: a VIEW link with user_id and secret logs into that account, at start or while home runs.
	@Test
	public void deepLinkLogsIntoThatAccount() throws Exception {
		long uid = host.server.createUser("boris", "pw", "Boris", "M", 30, 180);
		host.server.setDeepLinkSecret(uid, "link9");
		Settings.setFirstLaunch(false);
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("beltabex://login?user_id=" + uid + "&secret=link9")));
		UserHomeActivity home = host.followTo(UserHomeActivity.class, 20000);
		assertEquals(uid, ChocoApplication.getInstance().getAccountService().getUser().uid);
		assertEquals(uid, host.server.lastAuthorizedUid());

		long vera = host.server.createUser("vera", "pw", "Vera", "F", 27, 165);
		host.server.setDeepLinkSecret(vera, "link7");
		// Home is stopped but still alive, as when a link arrives while the app runs.
		host.controllerOf(home).pause().stop();
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("beltabex://login?user_id=" + vera + "&secret=link7")));
		host.followTo(UserHomeActivity.class, 20000);
		assertEquals(vera, ChocoApplication.getInstance().getAccountService().getUser().uid);
	}

	// J23: a 7 while logged in re-authorizes with the stored pair; the next call succeeds.
	@Test
	public void accessDeniedReauthorizesSilently() {
		long uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		host.server.setDeepLinkSecret(uid, "link1");
		Settings.setDeepLinkUserId(String.valueOf(uid));
		Settings.setDeepLinkSecret("link1");
		// Status 2 marks the app as signed in; only then is a 7 answered by re-authorizing.
		ChocoApplication.getInstance().setApplicationStatus(2);
		AccountService service = ChocoApplication.getInstance().getAccountService();
		// The first call still returns 7; the stored pair is used to authorize the account
		// straight away.
		assertEquals(ChocoResponse.ERR_CODE_ACCESS_DENIED, service.initUser(false).errno);
		assertEquals(uid, host.server.lastAuthorizedUid());
		assertTrue(service.initUser(false).ok);
		assertEquals(uid, service.getUser().uid);
	}

	// HttpUtil: 15 (or 11) on a call from home runs the home screen's logout task.
	@Test
	public void deletedAccountIsLoggedOutFromHome() throws Exception {
		long uid = openHome();
		host.server.setDeleted(uid, true);
		assertEquals(ChocoResponse.ERR_CODE_DELETED, ChocoApplication.getInstance().getAccountService().initUser(false).errno);
		// Checked as the splash is asked for, before its start authorizes the device again.
		Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		// The logout has removed the deep-link id and the session cookie.
		assertNull(Settings.getDeepLinkUserId());
		assertNull(CookieManager.getInstance().getCookie(CookieManager.SESSION_PARAM_NAME));
	}

	// J24: 1000 opens the maintenance screen; Retry keeps it, signed in, until the server is back, then opens home.
	@Test
	public void maintenanceScreenAndBack() throws Exception {
		long uid = signInByDevice();
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.followTo(UserHomeActivity.class, 20000);
		// the start has ended: signed in and running
		Host.await(() -> ChocoApplication.getInstance().getApplicationStatus() == 2, 10000);
		host.server.setMaintenance(true);
		// Any request would do; this one meets the maintenance answer.
		ChocoResponse response = ChocoApplication.getInstance().getAccountService().getConstantDictionary();
		assertEquals(ChocoResponse.WORKS_ON_SERVER, response.errno);
		WorksOnServerStub stub = host.followTo(WorksOnServerStub.class, 5000);
		// While the stub is shown the application status is -1.
		assertEquals(-1, ChocoApplication.getInstance().getApplicationStatus());

		// Retry during maintenance only opens the stub again.
		clickButton(stub);
		stub = host.followTo(WorksOnServerStub.class, 10000);
		Host.settle(500);
		// Nothing else was started, and the session survived the retry.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertTrue(CookieManager.getInstance().getCookie(CookieManager.SESSION_PARAM_NAME) != null);

		host.server.setMaintenance(false);
		clickButton(stub);
		host.followTo(UserHomeActivity.class, 20000);
		assertEquals(uid, ChocoApplication.getInstance().getAccountService().getUser().uid);
	}

	// J25: no network while logged in → the no-connection screen; its button goes back to the splash.
	@Test
	public void noConnectionScreen() throws Exception {
		// Status 2: signed in, so a lost connection opens the no-connection screen.
		ChocoApplication.getInstance().setApplicationStatus(2);
		setOnline(false);
		assertEquals(ChocoResponse.CONNECTION_GONE, ChocoApplication.getInstance().getAccountService().initUser(false).errno);
		NoConnectionActivity screen = host.followTo(NoConnectionActivity.class, 5000);
		// Back online before the button, so the splash it opens can proceed.
		setOnline(true);
		clickButton(screen);
		host.followTo(SplashActivity.class, 5000);
	}

	// HttpUtil: a reply that isn't JSON uses up an attempt; the retry gets the real answer.
	@Test
	public void nonJsonReplyIsRetried() {
		// Only the first reply is not JSON; the retry gets the real dictionary.
		host.server.setNonJsonReplies(1);
		ChocoResponse response = ChocoApplication.getInstance().getAccountService().getConstantDictionary();
		assertTrue(response.ok);
		// This key is only in a real dictionary reply.
		assertTrue(response.jsResponse.has("photo_write_server"));
	}

	// CookieManager: after a restart the stored session comes back with its own max-age, also when
	// another stored cookie has an empty value.
	@Test
	public void storedCookiesComeBackAfterRestart() throws Exception {
		// A stored cookie with an empty value goes in first, so the restore has to get past it.
		CookieManager.getInstance().put(new URI(ChocoApplication.BASE_SERVER_API_URL),
				Collections.singletonMap("Set-Cookie", Collections.singletonList("ext_session=")));
		long uid = signInByDevice();
		// a new process starts with an empty store; its first request restores the stored cookies
		CookieManager.getInstance().getCookieStore().removeAll();
		assertTrue(ChocoApplication.getInstance().getAccountService().initUser(false).ok);
		assertEquals(uid, ChocoApplication.getInstance().getAccountService().getUser().uid);
		// -1 is the session's own max-age; the restore must not replace it.
		assertEquals(-1, CookieManager.getInstance().getCookie(CookieManager.SESSION_PARAM_NAME).getMaxAge());
	}

	/** A fresh install reaches registration (the app's first requests), then the login screen. */
	private LoginUserActivity openLogin() throws Exception {
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.followTo(CreateUserMasterStep3.class, 20000);
		return host.launch(LoginUserActivity.class, new Intent());
	}

	private long openHome() throws Exception {
		long uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		host.openHome(uid);
		return uid;
	}

	/** An account registered on this device, with its session stored (no deep-link pair). */
	private long signInByDevice() {
		long uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		host.server.bindDevice(Host.DEVICE_ID, uid);
		Settings.setFirstLaunch(false);
		// With no login or password authUser goes by the bound device; that path answers 19 here.
		assertEquals(19, ChocoApplication.getInstance().getAccountService().authUser(null, null).errno);
		return uid;
	}

	private CharSequence splashToast() {
		// Clears earlier toasts, so the wait below sees only this launch's toast.
		ShadowToast.reset();
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		return ShadowToast.getTextOfLatestToast();
	}

	private static android.net.NetworkInfo network;

	private static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) {
			// The live network is saved only when going offline; setOnline(true) puts it back, and
			// before any setOnline(false) it would set no network.
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	/** The screen's one button (android:onClick="recreateHome"). */
	private static void clickButton(Activity activity) {
		ArrayList<View> found = new ArrayList<View>();
		// The button is found by its Retry text; get(0) throws when the screen has no such view.
		activity.findViewById(android.R.id.content).findViewsWithText(found, str(R.string.str_retry), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}
}
