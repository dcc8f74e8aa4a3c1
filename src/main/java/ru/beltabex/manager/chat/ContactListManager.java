/*
 * Each loadUsers call asks the account service for 20 contacts at the current offset and turns
 * each entry into an OtherUser. It then advances the offset and keeps the server's has_more flag
 * for isNext. The request is made on the caller's thread, and the outcome goes to exactly one of
 * the callback's methods.
 */
package ru.beltabex.manager.chat;

import org.json.JSONArray;

import java.util.ArrayList;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;

/**
 * Pages through the user's contacts, newest conversation first.
 */
public class ContactListManager {
	private static final int LIMIT_CONTACTS_PER_PAGE = 20;

	public Integer offset = 0;
	private boolean hasMore = true;

	public boolean isNext() {
		return hasMore;
	}

	public void loadUsers(IManagerUsersCallback callback) {
		ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadContacts(offset, LIMIT_CONTACTS_PER_PAGE, null);
		if (!response.ok) {
			// Any failure stops paging: isNext stays false for this manager.
			hasMore = false;
			callback.onException(response);
			return;
		}
		try {
			ArrayList<OtherUser> users = new ArrayList<OtherUser>();
			JSONArray jsUsers = response.jsResponse.optJSONArray("users");
			for (int i = 0; jsUsers != null && i < jsUsers.length(); i++) {
				OtherUser otherUser = new OtherUser();
				// Entries without a uid are dropped silently, so a page can hold fewer than 20
				// users.
				if (otherUser.updateUserData(jsUsers.getJSONObject(i)).ok) {
					users.add(otherUser);
				}
			}
			// Advances by the page size, not by the number kept: 18 users kept out of 20 still
			// moves the offset from 0 to 20.
			offset += LIMIT_CONTACTS_PER_PAGE;
			// A reply without has_more ends paging.
			hasMore = response.jsResponse.optBoolean("has_more", false);
			callback.onFinish(users);
		} catch (Exception e) {
			e.printStackTrace();
			hasMore = false;
			callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
		}
	}
}
