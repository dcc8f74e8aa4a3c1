package ru.beltabex.backend.callback;

/**
 * Progress of a photo action (delete, set as main) started from the photo menu.
 */
public interface OnManagePhotoCallback {
	void onPhotoManageStart();

	void onPhotoManageComplete();

	void onPhotoManageFailed();
}
