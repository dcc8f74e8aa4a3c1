/*
 * Robolectric tests of the chat screens of UserHomeActivity, run against host.server, which holds
 * the users and messages. Each test seeds accounts and messages through startHome before the
 * activity opens, reaches the contacts list through the drawer, opens a chat with Bob, and then
 * drives it with clicks and synthetic touch events. Results are checked both in the views and
 * adapter items and in the messages the server stored, read through lastOut. Changes are waited
 * for with Host.await, which polls a condition up to a limit, and tearDown closes every activity
 * that host opened.
 */
package ru.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ru.beltabex.app.R;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.ui.ContactsFragment;
import ru.beltabex.ui.CurrentChatFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.UserViewPhotosFragment;
import ru.beltabex.view.FlingListItemView;
import ru.beltabex.view.FlingTouchInterceptView;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private Host host;
	private UserHomeActivity home;
	/**
	 * Account ids returned by host.server.createUser, set anew by startHome in each test.
	 */
	private long me, bob;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.finishAll();
	}

	/** Registered "anna" at home, with "bob" as a second account; seed runs before the app starts. */
	private void startHome(Runnable seed) throws Exception {
		me = host.server.createUser("anna", "secret1", "Anna", "F", 25, 168);
		bob = host.server.createUser("bob", "secret2", "Bob", "M", 28, 180);
		// Seeding before openHome means the first load already finds these messages.
		seed.run();
		home = host.openHome(me);
	}

	/** Drawer row "messages" (tag 5), clicked until the click protection after resume has passed. */
	private ContactsFragment openContacts() {
		ListView drawer = home.findViewById(R.id.left_drawer);
		Host.await(() -> {
			// Clicks only while contacts are not yet shown, so a click that got through is not
			// repeated.
			if (!(UserHomeActivity.fragment instanceof ContactsFragment)) {
				// 5 is both the adapter position and the id of the messages row.
				drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
			}
			return UserHomeActivity.fragment instanceof ContactsFragment;
		}, 10000);
		return (ContactsFragment) UserHomeActivity.fragment;
	}

	private ListView contactList() {
		// Valid only while the contacts fragment is current, since it reads whatever
		// UserHomeActivity.fragment shows.
		return UserHomeActivity.fragment.getView().findViewById(R.id.contact_list);
	}

	/** The shown row whose contact_name is the given name. */
	private View contactRow(String name) {
		ListView list = contactList();
		// Only attached children are searched, so a row scrolled out of view counts as absent.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(R.id.contact_name);
			if (tv != null && name.contentEquals(tv.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private CurrentChatFragment openChatWith(String name) {
		Host.await(() -> contactRow(name) != null, 10000);
		// The click goes to the row's flinge_container child, not to the row itself.
		contactRow(name).findViewById(R.id.flinge_container).performClick();
		// Waiting for isResumed makes sure the chat's view exists before callers query it.
		Host.await(() -> UserHomeActivity.fragment instanceof CurrentChatFragment && UserHomeActivity.fragment.isResumed(), 10000);
		return (CurrentChatFragment) UserHomeActivity.fragment;
	}

	@Test
	public void incomingMessageShowsInContactsAndChat() throws Exception {
		startHome(() -> {
			host.server.sendMessage(bob, me, "Hello Anna");
			long carl = host.server.createUser("carl", "secret3", "Carl", "M", 31, 178);
			host.server.sendMessage(carl, me, "__object:{\"obj_type\":\"photo\",\"photo_id\":1,\"is_hidden\":false}");
		});
		// Bob's and Carl's messages make the unread badge read 2.
		assertEquals("2", UserHomeActivity.drawerAdapter.msgBadge.getText().toString());
		openContacts();
		Host.await(() -> contactRow("Bob") != null && contactRow("Carl") != null, 10000);
		// a photo as last message shows without its "__object:" wrapper
		assertEquals("", ((TextView) contactRow("Carl").findViewById(R.id.contact_last_message)).getText().toString());
		View row = contactRow("Bob");
		assertEquals("Hello Anna", ((TextView) row.findViewById(R.id.contact_last_message)).getText().toString());
		TextView unread = row.findViewById(R.id.contact_unread_badge);
		assertEquals(View.VISIBLE, unread.getVisibility());
		assertEquals("1", unread.getText().toString());

		CurrentChatFragment chat = openChatWith("Bob");
		ListView chatList = chat.getView().findViewById(R.id.current_chat_list);
		Host.await(() -> rowWithText(chatList, "Hello Anna") >= 0, 10000);

		// long press → copy
		View msgRow = chatList.getChildAt(rowWithText(chatList, "Hello Anna") - chatList.getFirstVisiblePosition());
		// The touch points are the row centre in window coordinates; touch converts them into the
		// list's own coordinates.
		int[] at = new int[2];
		msgRow.getLocationInWindow(at);
		touch(chatList, MotionEvent.ACTION_DOWN, at[0] + msgRow.getWidth() / 2f, at[1] + msgRow.getHeight() / 2f);
		// Holding between down and up for longer than the long-press timeout turns the press into
		// a long press, which opens the message menu.
		Host.settle(800);
		touch(chatList, MotionEvent.ACTION_UP, at[0] + msgRow.getWidth() / 2f, at[1] + msgRow.getHeight() / 2f);
		Host.await(() -> ShadowPopupMenu.getLatestPopupMenu() != null, 5000);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.copy_message, 0);
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy action has put the message text on the clipboard.
		assertEquals("Hello Anna", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void sendingTextStoresItAndShowsItSent() throws Exception {
		CurrentChatFragment chat = chatWithBob();
		EditText box = chat.getView().findViewById(R.id.chat_send_te_message_send);
		View send = chat.getView().findViewById(R.id.chat_send_btn_send);
		// Baseline count, used to show that the blank message adds no row, not even locally.
		int shown = chat.getCurrentChatAdapter().getCount();

		// an empty message is not sent
		box.setText("   ");
		send.performClick();
		Host.settle(300);
		// Whitespace-only text counts as empty.
		assertEquals(shown, chat.getCurrentChatAdapter().getCount());

		box.setText("How are you? [smile]");
		send.performClick();
		// The server stores the message first; the local copy is updated afterwards.
		Host.await(() -> lastOut(me, bob) != null, 10000);
		JSONObject stored = lastOut(me, bob);
		assertEquals("How are you? [smile]", stored.getString("message"));
		Host.await(() -> {
			ChatMessage m = find(chat, "How are you? [smile]");
			return m != null && m.sent && !m.sendInProgress;
		}, 10000);
		// The local message has taken over the id the server assigned.
		assertEquals(stored.getLong("id"), find(chat, "How are you? [smile]").muid);
		assertEquals("", box.getText().toString());
	}

	@Test
	public void sendingPhotoUploadsAndSendsIt() throws Exception {
		CurrentChatFragment chat = chatWithBob();
		chat.getView().findViewById(R.id.btn_show_attach_menu).performClick();
		Host.await(() -> ShadowPopupMenu.getLatestPopupMenu() != null, 5000);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.attach_select_from_gallery, 0);
		// Picking from the gallery starts a chooser, whose result is faked below.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		File jpeg = new File(home.getCacheDir(), "pick.jpg");
		// A real JPEG in the cache directory gives the upload an image it can decode.
		Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Answers the chooser as if the user had picked that file.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

		// A longer limit, since the photo is uploaded before the message is sent.
		Host.await(() -> lastOut(me, bob) != null, 20000);
		assertTrue(lastOut(me, bob).getString("message").contains("\"obj_type\":\"photo\""));
		Host.await(() -> {
			for (int i = 0; i < chat.getCurrentChatAdapter().getCount(); i++) {
				ChatMessage m = chat.getCurrentChatAdapter().getItem(i);
				// A sent message of type 1 holding exactly one ImageAttach is the photo that was
				// sent.
				if (m.type == 1 && m.sent && m.attachList.size() == 1 && m.attachList.get(0) instanceof ImageAttach) {
					return true;
				}
			}
			return false;
		}, 10000);

		// a tap on the shown photo opens it full size
		ListView chatList = chat.getView().findViewById(R.id.current_chat_list);
		Host.await(() -> photoIn(chatList) != null, 5000);
		Host.settle(1600);
		photoIn(chatList).performClick();
		Host.await(() -> UserHomeActivity.fragment instanceof UserViewPhotosFragment && UserHomeActivity.fragment.isResumed(), 5000);
	}

	/** The image attach view of the last shown photo message, or null. */
	private static View photoIn(ListView chatList) {
		// Searched from the last child, so the newest photo on screen is returned; the image sits
		// as child 1 of the bubble.
		for (int i = chatList.getChildCount() - 1; i >= 0; i--) {
			ViewGroup bubble = chatList.getChildAt(i).findViewById(R.id.message_bubble_container);
			if (bubble != null && bubble.getChildCount() > 1 && bubble.getChildAt(1) instanceof ImageView) {
				return bubble.getChildAt(1);
			}
		}
		return null;
	}

	@Test
	public void olderMessagesLoadAtTopAndPullLoadsNew() throws Exception {
		startHome(() -> {
			for (int i = 1; i <= 25; i++) {
				// Odd i go from Bob to Anna and even i from Anna to Bob, so m1 is the oldest
				// message and m25 the newest.
				host.server.sendMessage(i % 2 == 0 ? me : bob, i % 2 == 0 ? bob : me, "m" + i);
			}
		});
		openContacts();
		CurrentChatFragment chat = openChatWith("Bob");
		ListView chatList = chat.getView().findViewById(R.id.current_chat_list);
		// The first page holds 20 of the 25 messages, so 5 older ones, m5 among them, are still to
		// load.
		Host.await(() -> chat.getCurrentChatAdapter().getCount() == 20, 10000);
		assertFalse(chatShows(chat, "m5"));

		// the user drags the list down to its top: the next page (older messages) comes in
		Host.await(() -> {
			// Drags only while the list is not at its top; each drag moves the finger from a
			// quarter of the height down to 10 pixels above the bottom, which scrolls the list up.
			if (chatList.getFirstVisiblePosition() > 0) {
				drag(chatList, chatList.getWidth() / 2f, chatList.getHeight() / 4f, chatList.getHeight() - 10);
			}
			return chat.getCurrentChatAdapter().getCount() == 25;
		}, 15000);
		assertTrue(chatShows(chat, "m1"));

		// a pull up at the bottom reloads the newest page
		host.server.sendMessage(bob, me, "fresh one");
		SwipeRefreshLayoutBottom pull = chat.getView().findViewById(R.id.chat_messages_container);
		// The bottom pull only starts once the list cannot scroll down any more, so the list is
		// first moved to its last row.
		chatList.setSelection(chatList.getCount() - 1);
		Host.await(() -> !chatList.canScrollVertically(1), 5000);
		// Moves the finger from 20 pixels above the bottom up to y 40.
		drag(pull, pull.getWidth() / 2f, pull.getHeight() - 20, 40);
		Host.await(() -> chatShows(chat, "fresh one"), 10000);
		// The refresh indicator is off again after the load.
		assertFalse(pull.isRefreshing());
	}

	@Test
	public void swipeDeleteRemovesContact() throws Exception {
		startHome(() -> host.server.sendMessage(bob, me, "Hello Anna"));
		ContactsFragment contacts = openContacts();
		Host.await(() -> contactRow("Bob") != null, 10000);
		View row = contactRow("Bob");
		FlingTouchInterceptView interceptor = contacts.getView().findViewById(R.id.touch_interceptor);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		float y = at[1] + row.getHeight() / 2f;
		// Starts 10 pixels inside the row's right edge; ten moves of 25 pixels take the finger 250
		// pixels to the left.
		float x0 = at[0] + row.getWidth() - 10;
		// swipe the row to the left: the delete button comes out
		touch(interceptor, MotionEvent.ACTION_DOWN, x0, y);
		for (int i = 1; i <= 10; i++) {
			touch(interceptor, MotionEvent.ACTION_MOVE, x0 - i * 25, y);
		}
		touch(interceptor, MotionEvent.ACTION_UP, x0 - 250, y);
		Host.settle(500);
		assertTrue(((FlingListItemView) row).deleteModeIsActive);

		View delete = row.findViewById(R.id.delete_user_button);
		delete.getLocationInWindow(at);
		float dx = at[0] + delete.getWidth() / 2f, dy = at[1] + delete.getHeight() / 2f;
		// The tap on the delete button also goes through the interceptor, as a down and an up at
		// the button's centre.
		touch(interceptor, MotionEvent.ACTION_DOWN, dx, dy);
		touch(interceptor, MotionEvent.ACTION_UP, dx, dy);
		View overlay = contacts.getView().findViewById(R.id.overlay_contact_is_absent);
		// Bob was the only contact, so once he is removed the empty-state overlay shows.
		Host.await(() -> overlay.getVisibility() == View.VISIBLE, 10000);
		assertEquals(null, contactRow("Bob"));
	}

	@Test
	public void blockedReceiverRemovesUnsentMessageWithToast() throws Exception {
		CurrentChatFragment chat = chatWithBob();
		// Banned only after the chat opened, so loading works and only the send is refused.
		host.server.setBanned(bob, true);
		EditText box = chat.getView().findViewById(R.id.chat_send_te_message_send);
		int shown = chat.getCurrentChatAdapter().getCount();
		box.setText("Are you there?");
		chat.getView().findViewById(R.id.chat_send_btn_send).performClick();
		Host.await(() -> home.getString(R.string.err_send_msg_user_banned).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The row added for the message disappears again, bringing the count back to the baseline.
		Host.await(() -> chat.getCurrentChatAdapter().getCount() == shown, 5000);
		assertEquals(null, find(chat, "Are you there?"));
		assertEquals(null, lastOut(me, bob));
	}

	@Test
	public void sendFailingOfflineKeepsMessageToSendAgain() throws Exception {
		CurrentChatFragment chat = chatWithBob();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored later.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		EditText box = chat.getView().findViewById(R.id.chat_send_te_message_send);
		box.setText("Still there?");
		chat.getView().findViewById(R.id.chat_send_btn_send).performClick();
		// Waits until the message sits in the list with its send no longer in progress, which
		// means it was kept unsent.
		Host.await(() -> find(chat, "Still there?") != null && !find(chat, "Still there?").sendInProgress, 10000);
		assertEquals(home.getString(R.string.err_no_internet), ShadowToast.getTextOfLatestToast());

		// back online, the kept message goes out
		shadowOf(cm).setActiveNetworkInfo(network);
		// Resends the kept messages now that the network is back.
		home.sendPendingMessages();
		Host.await(() -> lastOut(me, bob) != null, 10000);
		assertEquals("Still there?", lastOut(me, bob).getString("message"));
	}

	@Test
	public void chatNeedingVipShowsBuyPremium() throws Exception {
		startHome(() -> {
			host.server.sendMessage(bob, me, "Hello Anna");
			// Set before opening, so the restriction shows as soon as the chat loads.
			host.server.setChatNeedsVip(me, true);
		});
		openContacts();
		CurrentChatFragment chat = openChatWith("Bob");
		View premium = chat.getView().findViewById(R.id.buy_premium_section);
		Host.await(() -> premium.getVisibility() == View.VISIBLE, 10000);
		// The buy section takes the place of the input area.
		assertEquals(View.GONE, chat.getView().findViewById(R.id.input_section).getVisibility());
	}

	@Test
	public void vipRequiredOnSendKeepsMessageWithPremiumButton() throws Exception {
		CurrentChatFragment chat = chatWithBob();
		// Set after opening, so the restriction only appears in the answer to a send.
		host.server.setChatNeedsVip(me, true);
		EditText box = chat.getView().findViewById(R.id.chat_send_te_message_send);
		box.setText("Let's meet");
		chat.getView().findViewById(R.id.chat_send_btn_send).performClick();
		Host.await(() -> {
			ChatMessage m = find(chat, "Let's meet");
			return m != null && m.showRestrictions && !m.sendInProgress;
		}, 10000);
		ListView chatList = chat.getView().findViewById(R.id.current_chat_list);
		Host.await(() -> {
			int pos = rowWithText(chatList, "Let's meet");
			// The row of the kept message itself carries the get-premium button.
			return pos >= 0 && chatList.getChildAt(pos - chatList.getFirstVisiblePosition()).findViewById(R.id.str_chat_need_premium_get_btn) != null;
		}, 5000);
		assertEquals(null, lastOut(me, bob));

		// once VIP is bought (no store here: the server is told) the pending message is sent
		host.server.setVip(me, true);
		// Resends the kept message now that the server counts Anna as VIP.
		home.sendPendingMessages();
		Host.await(() -> lastOut(me, bob) != null, 10000);
		assertEquals("Let's meet", lastOut(me, bob).getString("message"));
		Host.await(() -> find(chat, "Let's meet") != null && find(chat, "Let's meet").sent, 10000);
	}

	// ------------------------------------------------------------------ helpers

	/** Home with a chat open with Bob, who wrote first. */
	private CurrentChatFragment chatWithBob() throws Exception {
		startHome(() -> host.server.sendMessage(bob, me, "Hello Anna"));
		openContacts();
		CurrentChatFragment chat = openChatWith("Bob");
		Host.await(() -> chatShows(chat, "Hello Anna"), 10000);
		return chat;
	}

	/** The newest message from a to b stored on the server, or null. */
	private JSONObject lastOut(long a, long b) {
		List<JSONObject> list = host.server.messages(a, b);
		for (int i = list.size() - 1; i >= 0; i--) {
			// Only entries of type out count, so other entries stored under the same pair are
			// skipped.
			if ("out".equals(list.get(i).optString("type"))) {
				return list.get(i);
			}
		}
		return null;
	}

	private static ChatMessage find(CurrentChatFragment chat, String text) {
		for (int i = 0; i < chat.getCurrentChatAdapter().getCount(); i++) {
			ChatMessage m = chat.getCurrentChatAdapter().getItem(i);
			// Exact text match; with duplicates, the first in adapter order is returned.
			if (text.equals(m.message)) {
				return m;
			}
		}
		return null;
	}

	private static boolean chatShows(CurrentChatFragment chat, String text) {
		return find(chat, text) != null;
	}

	/** Position of the shown chat row with that text, or -1. */
	private static int rowWithText(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only this text view is checked, so rows laid out without it are skipped.
			TextView tv = list.getChildAt(i).findViewById(R.id.view_row_chat_me_tv_message);
			if (tv != null && text.contentEquals(tv.getText())) {
				// Converted to an adapter position; callers subtract getFirstVisiblePosition again
				// to reach the child.
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	private static void touch(View target, int action, float windowX, float windowY) {
		int[] at = new int[2];
		target.getLocationInWindow(at);
		// Down time 0 and event time now; the coordinates are still window coordinates at this
		// point.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, windowX, windowY, 0);
		// Moves the point into the target's coordinates: with the target at window (0, 100), a
		// touch at (50, 300) arrives as (50, 200).
		e.offsetLocation(-at[0], -at[1]);
		target.dispatchTouchEvent(e);
		e.recycle();
		// Runs whatever the touch posted to the main thread before the next event is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A vertical finger drag inside the view, from y0 to y1 (view coordinates), then released. */
	private static void drag(View target, float x, float y0, float y1) {
		int[] at = new int[2];
		target.getLocationInWindow(at);
		touch(target, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y0);
		for (int i = 1; i <= 10; i++) {
			// Ten equal steps: from y0 100 to y1 600 the finger moves 50 pixels per step.
			touch(target, MotionEvent.ACTION_MOVE, at[0] + x, at[1] + y0 + (y1 - y0) * i / 10);
		}
		touch(target, MotionEvent.ACTION_UP, at[0] + x, at[1] + y1);
		// Leaves time for the scroll or refresh that the release started.
		Host.settle(200);
	}
}
