package ru.beltabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.AccountService;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.Settings;
import ru.beltabex.util.CookieManager;
import server.StubServer;

/**
 * The host's part of running the app under Robolectric: the device id, the main looper, and
 * starting each activity the app asks for. Used by the start command and the tests.
 */
public class Host {
	/**
	 * The server knows the device by this id; tests look accounts up with it through
	 * uidByAndroidId.
	 */
	public static final String DEVICE_ID = "robolectric-device-1";
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	/**
	 * Each Host starts its own stub server, and the constructor resets its state, so no account or
	 * setting carries over between tests.
	 */
	public final StubServer server = StubServer.start();

	/**
	 * A fresh device and a fresh server state; the app itself was just created by Robolectric.
	 */
	public Host() {
		server.reset();
		ChocoApplication.android_id = DEVICE_ID;
		// The hashed id is derived from DEVICE_ID here, so it always matches the plain id set on
		// the line above.
		ChocoApplication.android_id_md5 = ChocoApplication.md5(DEVICE_ID + "ANDROID_ID_SALT_PLACEHOLDER");
		CookieManager.getInstance().clearCookiesFromClientsAndPref();
		AccountService.noInternetStubAlreadyShown = false;
		// As in a new process, the app's static state starts empty.
		ChocoApplication.clearDBandMaps();
		// Await conditions test UserHomeActivity.fragment, so a fragment left over from an earlier
		// test would satisfy them at once.
		UserHomeActivity.fragment = null;
		UserHomeActivity.newmess = 0;
		UserHomeActivity.newsymp = 0;
	}

	/** Lets the next start sign in as the account through its deep-link pair, as a registered device does. */
	public void signInOnStart(long uid) {
		server.setDeepLinkSecret(uid, "link1");
		Settings.setFirstLaunch(false);
		Settings.setDeepLinkUserId(String.valueOf(uid));
		Settings.setDeepLinkSecret("link1");
	}

	/** Starts the app signed in as the account and waits for home's first section. */
	public UserHomeActivity openHome(long uid) throws Exception {
		signInOnStart(uid);
		launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		UserHomeActivity home = followTo(UserHomeActivity.class, 20000);
		// followTo returns as soon as home is created. Its first section attaches and resumes
		// later.
		await(() -> UserHomeActivity.fragment != null && UserHomeActivity.fragment.isResumed(), 10000);
		return home;
	}

	/** Runs the main looper, moving its clock on, until the condition holds. */
	public static void await(BooleanSupplier condition, long timeoutMs) {
		// The timeout is measured in wall time. Each round advances the looper 50 ms and sleeps 20
		// ms, so looper time runs ahead. A 10000 ms timeout allows at most about 500 rounds, or up
		// to 25 s of looper time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + timeoutMs + " ms");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// The real sleep lets background threads, such as server answers, progress between
				// rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs whatever is already due, so callers see settled state without the clock moving
		// further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets ms of wall time pass while the looper keeps running.
	 */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The extra 5000 ms keeps await from timing out before the condition can become true.
		await(() -> System.currentTimeMillis() > end, ms + 5000);
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() takes the activity to resumed. Its controller is kept for controllerOf and
		// finishAll.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Waits for the app to start an activity, and starts it. */
	@SuppressWarnings("unchecked")
	public Activity follow(long timeoutMs) throws Exception {
		// Peeks first so the wait does not consume the intent. The next line removes it, so each
		// started intent is followed only once.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, timeoutMs);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The class named by the intent must be an Activity, or launch fails.
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Follows started activities until one of the given class is shown. */
	public <T extends Activity> T followTo(Class<T> cls, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Keeps the budget at 1 ms or more so follow still checks once. When time is up, await
			// throws and ends the loop.
			Activity activity = follow(Math.max(1, end - System.currentTimeMillis()));
			if (cls.isInstance(activity)) {
				return cls.cast(activity);
			}
		}
	}

	/** The controller of an activity this host started, to drive its lifecycle. */
	public ActivityController<?> controllerOf(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		// Returns null for an activity this host did not start.
		return null;
	}

	public void finishAll() {
		for (ActivityController<?> controller : controllers) {
			try {
				// A test may already have destroyed an activity through controllerOf. Failures are
				// ignored so the remaining controllers are still torn down.
				controller.pause().stop().destroy();
			} catch (Exception ignored) {
			}
		}
		controllers.clear();
	}

	public static void screenshot(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero size, which a view that is not laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The file needs a parent directory, or getParentFile returns null.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
