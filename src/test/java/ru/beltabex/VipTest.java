/*
 * Checks the VIP offer reached from row 1 of the home screen, a purchase that ends without
 * payment, and the toast a VIP account gets instead of the offer. setUp creates Anna's account,
 * and each test opens home through HomeTest's helpers. The offer counts as shown once
 * UserHomeActivity's static fragment field holds a resumed SubscriptionsVIPFragment.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import ru.beltabex.adapter.IBuyPremiumCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.ui.MeetingsFragment;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.beltabex.ui.UserHomeActivity;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
	private Host host;
	private long uid;

	@Before
	public void setUp() {
		host = new Host();
		uid = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	@Test
	public void vipRowOpensTheOffer() throws Exception {
		UserHomeActivity home = HomeTest.openHome(host, uid);
		HomeTest.clickRow(home, 1);
		Host.await(() -> UserHomeActivity.fragment instanceof SubscriptionsVIPFragment && UserHomeActivity.fragment.isResumed(), 5000);
		assertEquals("VIP subscription for one month", ((TextView) home.findViewById(R.id.vip_offer_text)).getText().toString());
		assertEquals("4.99 USD", ((TextView) home.findViewById(R.id.vip_offer_price)).getText().toString());
		assertEquals(home.getString(R.string.str_buy_premium_screen_title), home.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void buyEndsUnpaid() throws Exception {
		UserHomeActivity home = HomeTest.openHome(host, uid);
		// The counters can be changed inside the anonymous callback and read from the await
		// lambda. requestBuyVip, called as the chat's button calls it, must open the offer; the
		// buy tap must then end in onFailed, with onSuccess never called.
		AtomicInteger failed = new AtomicInteger(), paid = new AtomicInteger();
		// as the chat's buy_premium_button does
		ChocoApplication.getInstance().getAccountService().requestBuyVip(new IBuyPremiumCallback() {
			@Override
			public void onSuccess() {
				paid.incrementAndGet();
			}

			@Override
			public void onFailed() {
				failed.incrementAndGet();
			}
		}, R.string.str_buy_premium_screen_title, false);
		Host.await(() -> UserHomeActivity.fragment instanceof SubscriptionsVIPFragment && UserHomeActivity.fragment.isResumed(), 5000);

		home.findViewById(R.id.vip_buy_button).performClick();
		// settle leaves time for a late onSuccess before paid is checked. Afterwards neither the
		// server's record nor the local user may be VIP.
		Host.await(() -> failed.get() > 0, 5000);
		Host.settle(300);
		assertEquals(0, paid.get());
		assertFalse(host.server.user(uid).getBoolean("vip"));
		assertFalse(ChocoApplication.getInstance().getAccountService().getUser().checkIsVip());
	}

	@Test
	public void vipAccountGetsTheTillToast() throws Exception {
		// A VIP account tapping row 1 must get a toast starting with "VIP until " and stay on
		// MeetingsFragment instead of opening the offer.
		host.server.setVip(uid, true);
		UserHomeActivity home = HomeTest.openHome(host, uid);
		HomeTest.clickRow(home, 1);
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VIP until "));
		assertTrue(UserHomeActivity.fragment instanceof MeetingsFragment);
		// Runs the main looper's queued tasks before tearDown finishes the activities.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
