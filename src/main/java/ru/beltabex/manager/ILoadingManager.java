package ru.beltabex.manager;

/**
 * Paged loader: isNext tells whether another page exists, nextPage loads it.
 */
public interface ILoadingManager {
	/**
	 * False once the last page has been loaded or loading failed.
	 */
	boolean isNext();

	void nextPage(IManagerUsersCallback callback);
}
