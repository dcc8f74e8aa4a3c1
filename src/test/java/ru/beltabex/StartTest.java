package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.ui.CreateUserMasterStep3;
import ru.beltabex.util.Settings;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;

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
		host.server.setDeepLinkSecret(uid, "link1");
		Settings.setFirstLaunch(false);
		Settings.setDeepLinkUserId(String.valueOf(uid));
		Settings.setDeepLinkSecret("link1");
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		UserHomeActivity home = host.followTo(UserHomeActivity.class, 20000);
		Host.await(() -> UserHomeActivity.fragment != null && UserHomeActivity.fragment.isResumed(), 10000);
		assertEquals(uid, ChocoApplication.getInstance().getAccountService().getUser().uid);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MEETINGS_TAG) != null);
	}

	@Test
	public void freshInstallOpensRegistration() throws Exception {
		host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		host.followTo(CreateUserMasterStep3.class, 20000);
		long uid = host.server.uidByAndroidId(Host.DEVICE_ID);
		assertTrue(uid > 0);
		assertEquals("U", host.server.user(uid).getString("gender"));
	}
}
