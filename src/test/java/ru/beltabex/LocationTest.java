/*
 * Drives the app under Robolectric against the host's server to check two paths. In the first, a
 * locale-change broadcast sent while the registration wizard is on screen reaches the server as
 * the profile language. In the second, a simulated GPS location is stored in Settings, sent to the
 * server and passed to registered listeners. Each test gets a new Host in setUp, and tearDown
 * finishes what it launched, so tests share no screens.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.backend.listener.OnLocationUpdateListener;
import ru.beltabex.ui.CreateUserMasterStep3;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.GeoLocationService;
import ru.beltabex.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * Created anew for every test; it holds the server whose records the assertions read and the
	 * activities the test launches.
	 */
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	/**
	 * A locale broadcast while the registration wizard runs (the app is not "running" at status 2,
	 * so the receiver sends the profile update without restarting the process).
	 */
	private long localeBroadcastInWizard(String qualifiers) throws Exception {
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.followTo(CreateUserMasterStep3.class, 20000);
		// The uid is read only after reaching step 3, because the splash flow has tied the device
		// id to a server user by then; the language is later looked up under this uid.
		long uid = host.server.uidByAndroidId(Host.DEVICE_ID);
		// The qualifiers change the locale before the broadcast, so the receiver sees the new
		// language when it handles it.
		RuntimeEnvironment.setQualifiers(qualifiers);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		return uid;
	}

	@Test
	public void localeChangeSendsNewLanguage() throws Exception {
		long uid = localeBroadcastInWizard("ru");
		Host.await(() -> "ru".equals(host.server.lastLanguage(uid)), 10000);
	}

	@Test
	public void unsupportedLocaleFallsBackToEnglish() throws Exception {
		// A language the app does not offer, here de, must be reported as en.
		long uid = localeBroadcastInWizard("de");
		Host.await(() -> "en".equals(host.server.lastLanguage(uid)), 10000);
	}

	@Test
	public void locationFixIsStoredSentAndDelivered() throws Exception {
		long uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		// Signing in on start makes the splash flow end at UserHomeActivity instead of the wizard.
		host.signInOnStart(uid);
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.followTo(UserHomeActivity.class, 20000);

		List<Location> delivered = new ArrayList<Location>();
		// Collects every delivered location; the state-change callback is not checked here.
		OnLocationUpdateListener listener = new OnLocationUpdateListener() {
			@Override
			public void onLocationUpdate(Location l) {
				delivered.add(l);
			}

			@Override
			public void onLocationStateChanged(boolean isLocationEnabled) {
			}
		};
		// Registered through a static method before any location is simulated, and removed in
		// finally so it cannot receive updates in later tests.
		GeoLocationService.addLocationUpdateListener(listener);
		try {
			LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			ShadowLocationManager shadow = shadowOf(lm);
			// Simulating a location before the app has requested updates would reach no listener,
			// so the request is awaited first.
			Host.await(() -> !shadow.getLocationUpdateListeners().isEmpty(), 10000);

			// the emulated device has only GPS enabled, so the app listens to it
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(59.93);
			fix.setLongitude(30.31);
			fix.setTime(System.currentTimeMillis());
			shadow.simulateLocation(fix);

			// Delivery to listeners and the server update are awaited in one condition, since
			// neither is bound to finish before the other; lat is compared exactly, while lng and
			// the Settings copy are then checked within 1e-9.
			Host.await(() -> !delivered.isEmpty() && host.server.user(uid).optDouble("lat") == 59.93, 10000);
			JSONObject u = host.server.user(uid);
			assertEquals(30.31, u.optDouble("lng"), 1e-9);
			assertEquals(59.93, Settings.getLastLocation().getLatitude(), 1e-9);
			assertEquals(30.31, Settings.getLastLocation().getLongitude(), 1e-9);
			assertEquals(59.93, delivered.get(0).getLatitude(), 1e-9);
		} finally {
			GeoLocationService.removeLocationUpdateListener(listener);
		}
	}
}
