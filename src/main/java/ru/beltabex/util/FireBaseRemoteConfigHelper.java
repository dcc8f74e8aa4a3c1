package ru.beltabex.util;

/**
 * Holder of the remote config; the app only creates it at start-up.
 */
public class FireBaseRemoteConfigHelper {
	private static FireBaseRemoteConfigHelper instance;

	private FireBaseRemoteConfigHelper() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized FireBaseRemoteConfigHelper getInstance() {
		if (instance == null)
			instance = new FireBaseRemoteConfigHelper();
		return instance;
	}
}
