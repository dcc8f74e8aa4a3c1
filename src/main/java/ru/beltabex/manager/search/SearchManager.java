package ru.beltabex.manager.search;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.IManagerUsersCallback;

/**
 * Finds people for the dating deck with the user's search settings. The server leaves out whom
 * the user has voted on, so each call asks from the start and passes on only people not yet
 * given out since the settings last changed.
 */
public class SearchManager {
	private static final int LIMIT_USERS_PER_PAGE = 20;

	public boolean isSearchSettingsUpdated = false;
	private final User user;
	private final Set<Long> givenOut = new HashSet<Long>();

	public SearchManager(User user) {
		this.user = user;
	}

	public void searchUsers(IManagerUsersCallback callback) {
		if (!isSearchSettingsUpdated) {
			// The settings changed, so it starts over and everyone may be given out again.
			givenOut.clear();
			isSearchSettingsUpdated = true;
		}
		// Asks for one page more than has been given out, e.g. 40 after 20 given out, so up to 20
		// new people remain after skipping.
		ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadSearchPeople(0, LIMIT_USERS_PER_PAGE + givenOut.size());
		if (!response.ok) {
			callback.onException(response);
			return;
		}
		try {
			ArrayList<OtherUser> users = new ArrayList<OtherUser>();
			JSONArray jsUsers = response.jsResponse.optJSONArray("users");
			for (int i = 0; jsUsers != null && i < jsUsers.length(); i++) {
				OtherUser otherUser = new OtherUser();
				// givenOut.add returns false for a uid given out before, and that user is skipped.
				if (otherUser.updateUserData(jsUsers.getJSONObject(i)).ok && givenOut.add(otherUser.uid)) {
					users.add(otherUser);
				}
			}
			callback.onFinish(users);
		} catch (Exception e) {
			e.printStackTrace();
			callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
		}
	}
}
