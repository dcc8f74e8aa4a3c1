package ru.beltabex.backend.callback;

import com.commit451.modalbottomsheetdialogfragment.Option;

import ru.beltabex.data.user.OtherUser;

/**
 * Result of an action from the user menu (block, favorites, abuse); the option may be null.
 */
public interface OnUserManageCallback {
	void onUserManageSucess(OtherUser otherUser, Option option);

	/**
	 * Gets the same user and option as the success call, so a handler can tell which action
	 * failed.
	 */
	void onUserManageFailed(OtherUser otherUser, Option option);
}
