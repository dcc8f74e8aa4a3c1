/*
 * loadMessages asks for up to 20 messages, skipping the ones already loaded. It marks and saves
 * each one and passes the list to the callback. It then updates the "more" flag that isNext reads.
 * The offset is the running count of messages received, so pages follow each other without gaps.
 * markAllMessagesAsReaded is fire-and-forget on its own thread.
 */
package ru.beltabex.manager.chat;

import org.json.JSONArray;

import java.util.ArrayList;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;

/**
 * Pages through a conversation from the newest message back, and stores each loaded message in
 * the database for the next opening of the chat.
 */
public class MessagesManager {
	private static final int LIMIT_MESSAGES_PER_PAGE = 20;

	public int currentMessagesNumber = 0;
	public int currentDBOffset = -1;
	/**
	 * 1 while another page may exist, 0 when none. setMore lets a caller change it directly.
	 */
	private int more = 1;
	private final OtherUser otherUser;

	public MessagesManager(OtherUser otherUser, Object unused) {
		this.otherUser = otherUser;
	}

	public boolean isNext() {
		return more == 1;
	}

	public void setMore(int more) {
		this.more = more;
	}

	public void loadMessages(IManagerUsersCallback callback) {
		ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadMessages(otherUser.uid, currentMessagesNumber, LIMIT_MESSAGES_PER_PAGE);
		if (!response.ok) {
			// Unlike the other paged managers, a failure leaves "more" and the count unchanged.
			// isNext stays true, and a retry asks for the same page.
			callback.onException(response);
			return;
		}
		try {
			ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
			JSONArray jsMessages = response.jsResponse.optJSONArray("messages");
			for (int i = 0; jsMessages != null && i < jsMessages.length(); i++) {
				ChatMessage message = new ChatMessage();
				message.initMessage(jsMessages.getJSONObject(i));
				message.otherUser = otherUser;
				// Loaded messages count as delivered. sendPendingMessages in UserHomeActivity
				// resends only messages whose sent is false, so these are never resent.
				message.sent = true;
				// Saved one at a time. If a later item throws, the earlier ones are already
				// stored, yet the callback gets only the error.
				message.save();
				messages.add(message);
			}
			more = response.jsResponse.optBoolean("has_more", false) ? 1 : 0;
			// Counts what actually arrived: pages of 20 and 13 make the next offset 33.
			currentMessagesNumber += messages.size();
			callback.onFinish(messages);
		} catch (Exception e) {
			e.printStackTrace();
			callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
		}
	}

	/**
	 * Tells the server that every message of the conversation has been read.
	 */
	public void markAllMessagesAsReaded(Object unused) {
		// Runs off the caller's thread. Its result is not reported to anyone.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ChocoApplication.getInstance().getAccountService().markAllMessagesAsReaded(otherUser.uid);
			}
		}).start();
	}
}
