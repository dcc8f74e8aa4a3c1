/*
 * Keeps the app's small persistent values in one private preferences file named by PREFS_NAME: the
 * first-launch flag, the last login, a pending deep link, the last location, cached dictionaries,
 * the last subscription purchase and UI measurements. Every accessor looks the file up again
 * through prefs(), so the application instance must exist before any call. Writes go through
 * apply(), which updates the in-memory values at once and saves to disk in the background, so a
 * read right after a write already sees the new value.
 */
package ru.beltabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import ru.beltabex.app.ChocoApplication;

/**
 * Static facade over the app's SharedPreferences.
 */
public class Settings {
	private static final String PREFS_NAME = "settings";

	/**
	 * Keys of the stored values; renaming one loses what existing installs already saved under the
	 * old key.
	 */
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String LAST_USER_LOGIN = "last_user_login";
	private static final String LAST_USER_PASSWORD = "last_user_login2";
	private static final String DEEP_LINK_USER_ID = "deep_link_user_id";
	private static final String DEEP_LINK_SECRET = "deep_link_secret";
	private static final String LAST_LOCATION_LAT = "last_location_lat";
	private static final String LAST_LOCATION_LNG = "last_location_lng";
	private static final String LAST_LOCATION_TIME = "last_location_time";
	private static final String LAST_LOCATION_PROVIDER = "last_location_provider";
	private static final String SEND_USER_LOCATION = "send_user_location";
	private static final String CONST_DICTIONARY = "const_dictionary";
	private static final String PROFILE_DICTIONARY = "profile_dictionary";
	private static final String GREETINGS_TEXT_DICTIONARY = "greetings_text_dictionary";
	private static final String GIFT_DICTIONARY = "gift_dictionary";
	private static final String LAST_SUBS_PURCHASE_JSON = "last_subs_purchase_json";
	private static final String RATE_APP_IS_SHOW = "rate_app_is_show";
	private static final String SOFT_KEY_HEIGHT = "soft_key_height";
	private static final String TRIAL_IS_ENABLED = "trial_is_enabled";
	private static final String PUSH_STACK_MESSAGES_COUNT = "push_stack_messages_count";
	private static final String PUSH_STACK_SYMPATHY_COUNT = "push_stack_sympathy_count";

	private static SharedPreferences prefs() {
		// MODE_PRIVATE limits the file to this app; the framework caches preferences per name, so
		// calling this on each access does not reread the file.
		return ChocoApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	private static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	/**
	 * Defaults to true, so a fresh install reports a first launch until setFirstLaunch(false) has
	 * been stored.
	 */
	public static boolean isFirstLaunch() {
		return prefs().getBoolean(FIRST_LAUNCH, true);
	}

	public static void setFirstLaunch(boolean firstLaunch) {
		prefs().edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
	}

	/**
	 * An empty string rather than null when nothing is stored, so the result can be used without a
	 * null check.
	 */
	public static String getLastUserLogin() {
		return getString(LAST_USER_LOGIN, "");
	}

	public static void setLastUserLogin(String login) {
		putString(LAST_USER_LOGIN, login);
	}

	public static String getLastUserPassword() {
		return getString(LAST_USER_PASSWORD, "");
	}

	public static void setLastUserPassword(String password) {
		putString(LAST_USER_PASSWORD, password);
	}

	// null when no deep link is pending
	public static String getDeepLinkUserId() {
		return getString(DEEP_LINK_USER_ID, null);
	}

	public static void setDeepLinkUserId(String userId) {
		putString(DEEP_LINK_USER_ID, userId);
	}

	public static String getDeepLinkSecret() {
		return getString(DEEP_LINK_SECRET, null);
	}

	public static void setDeepLinkSecret(String secret) {
		putString(DEEP_LINK_SECRET, secret);
	}

	/**
	 * Never null: with no stored fix the location has latitude and longitude 0, which callers treat
	 * as "no location".
	 */
	public static Location getLastLocation() {
		SharedPreferences p = prefs();
		// The provider defaults to an empty string when no fix was ever saved, and the time then
		// reads 0.
		Location location = new Location(p.getString(LAST_LOCATION_PROVIDER, ""));
		// SharedPreferences has no double type, so latitude and longitude are kept as the long bit
		// pattern of the double, which restores the exact value: 55.7558 goes through
		// doubleToLongBits and comes back as 55.7558, with no float rounding.
		location.setLatitude(Double.longBitsToDouble(p.getLong(LAST_LOCATION_LAT, Double.doubleToLongBits(0))));
		location.setLongitude(Double.longBitsToDouble(p.getLong(LAST_LOCATION_LNG, Double.doubleToLongBits(0))));
		location.setTime(p.getLong(LAST_LOCATION_TIME, 0));
		return location;
	}

	// A null location (no last known fix) keeps the stored one.
	public static void setLastLocation(Location location) {
		if (location == null)
			return;
		// All four fields go in one edit, so a reader never sees a new latitude paired with an old
		// longitude.
		prefs().edit()
				.putLong(LAST_LOCATION_LAT, Double.doubleToLongBits(location.getLatitude()))
				.putLong(LAST_LOCATION_LNG, Double.doubleToLongBits(location.getLongitude()))
				.putLong(LAST_LOCATION_TIME, location.getTime())
				.putString(LAST_LOCATION_PROVIDER, location.getProvider())
				.apply();
	}

	/**
	 * Defaults to true: sending the location counts as allowed until false is stored under this
	 * key.
	 */
	public static boolean getSendUserLocationPermissionIsEnabled() {
		return prefs().getBoolean(SEND_USER_LOCATION, true);
	}

	/**
	 * Each dictionary is kept as one string and reads back as null when none was saved, which
	 * tells "never fetched" apart from a stored empty string.
	 */
	public static String getConstDictionary() {
		return getString(CONST_DICTIONARY, null);
	}

	public static void putConstDictionary(String dictionary) {
		putString(CONST_DICTIONARY, dictionary);
	}

	public static String getProfileDictionary() {
		return getString(PROFILE_DICTIONARY, null);
	}

	public static void putProfileDictionary(String dictionary) {
		putString(PROFILE_DICTIONARY, dictionary);
	}

	public static String getGreetingsTextDictionary() {
		return getString(GREETINGS_TEXT_DICTIONARY, null);
	}

	public static void putGreetingsTextDictionary(String dictionary) {
		putString(GREETINGS_TEXT_DICTIONARY, dictionary);
	}

	public static String getGiftDictionary() {
		return getString(GIFT_DICTIONARY, null);
	}

	public static void putGiftDictionary(String dictionary) {
		putString(GIFT_DICTIONARY, dictionary);
	}

	// Original JSON of the last subscription purchase, null when none was made
	public static String getLastSubsPurchaseJson() {
		return getString(LAST_SUBS_PURCHASE_JSON, null);
	}

	public static void setLastSubsPurchaseJson(String json) {
		putString(LAST_SUBS_PURCHASE_JSON, json);
	}

	// 0 never shown, 1 or negative never again, otherwise the time it was last shown
	public static long getRateAppIsShow() {
		return prefs().getLong(RATE_APP_IS_SHOW, 0);
	}

	/**
	 * 0 until a height has been saved.
	 */
	public static int getSoftKeyHeight() {
		return prefs().getInt(SOFT_KEY_HEIGHT, 0);
	}

	public static void setSoftKeyHeight(int height) {
		prefs().edit().putInt(SOFT_KEY_HEIGHT, height).apply();
	}

	/**
	 * False when never set.
	 */
	public static boolean getTrialIsEnabled() {
		return prefs().getBoolean(TRIAL_IS_ENABLED, false);
	}

	/**
	 * Both counters are written in one edit, so they always change together.
	 */
	public static void setPushStackDataCount(int messagesCount, int sympathyCount) {
		prefs().edit()
				.putInt(PUSH_STACK_MESSAGES_COUNT, messagesCount)
				.putInt(PUSH_STACK_SYMPATHY_COUNT, sympathyCount)
				.apply();
	}
}
