/*
 * Client-side gateway to the app's HTTP API. Each public method turns its arguments or the cached
 * User into name/value pairs, with nested values sent as JSON strings, and posts them to one
 * endpoint built from ChocoApplication.BASE_SERVER_API_URL; it then returns the ChocoResponse.
 * Most requests go through getHttpUtil(), which lazily builds one shared HttpUtil whose listener
 * handles maintenance mode, lost connectivity, forced logout and re-authentication. The cached
 * User in mUser is shared state: getUser() loads or creates it, authUser and logoutUser replace or
 * drop it, and initUser fills and saves it. Dictionary fetches store server configuration in
 * ChocoApplication statics and Settings, and their Async forms retry every five seconds while
 * online. Purchase methods open the VIP or credits screens, launch the Google Play billing flow,
 * or ask the server to create and approve purchases.
 */
package ru.beltabex.backend;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.sebbia.query.Select;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.adapter.IBuyPremiumCallback;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.attach.AbstractAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.attach.VideoAttach;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.SympathyManager;
import ru.beltabex.ui.NoConnectionActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.WorksOnServerStub;
import ru.beltabex.ui.SubscriptionsVIPFragment;
import ru.beltabex.ui.SubscriptionsVIPFragmentOld;
import ru.beltabex.ui.BuyCreditsFragment;
import ru.beltabex.ui.TrialVIPFragment;
import ru.beltabex.util.Settings;
import ru.beltabex.util.billing.BillingHelper;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.HttpUtil;
import ru.beltabex.util.InternetStatus;
import ru.beltabex.util.LPAsyncTask;

public class AccountService {

	private static final String TAG = "AccountService";

	/**
	 * Each endpoint is the API base plus a path segment. Several constants share a path:
	 * URL_UPDATE_PROFILE, URL_MAP_POS and URL_UPDATE_PHOTO all point at update-profile. Location
	 * changes, main-photo choice and photo deletion are therefore all profile updates, told apart
	 * only by the parameters each method sends.
	 */
	private static final String URL_AUTH_USER = ChocoApplication.BASE_SERVER_API_URL + "authorize";
	private static final String URL_AUTH_USER_TEST = ChocoApplication.BASE_SERVER_API_URL + "authorize-test";
	private static final String URL_LOGOUT = ChocoApplication.BASE_SERVER_API_URL + "logout";
	private static final String URL_INIT_USER = ChocoApplication.BASE_SERVER_API_URL + "get-user";

	private static final String URL_SEND_EVENT_TO_SERVER = ChocoApplication.BASE_SERVER_API_URL + "client-event";
	private static final String URL_UPDATE_PROFILE = ChocoApplication.BASE_SERVER_API_URL + "update-profile";
	private static final String URL_UPDATE_SEARCH_SETTINGS = ChocoApplication.BASE_SERVER_API_URL + "search-apply";
	private static final String URL_GET_MEETINGS = ChocoApplication.BASE_SERVER_API_URL + "get-spot-light";
	private static final String URL_GET_MY_MEETINGS = ChocoApplication.BASE_SERVER_API_URL + "get-my-spot-light";
	private static final String URL_GET_OTHER_USER_MEETINGS = ChocoApplication.BASE_SERVER_API_URL + "get-user-spot-light";
	private static final String URL_MAP_POS = ChocoApplication.BASE_SERVER_API_URL + "update-profile";
	private static final String URL_UPDATE_PHOTO = ChocoApplication.BASE_SERVER_API_URL + "update-profile";
	private static final String URL_REGISTER_GCM_TOKEN = ChocoApplication.BASE_SERVER_API_URL + "add-web-push";
	private static final String URL_CREATE_MEETING = ChocoApplication.BASE_SERVER_API_URL + "add-spot-light";
	private static final String URL_UPDATE_MEETING = ChocoApplication.BASE_SERVER_API_URL + "update-spot-light";
	private static final String URL_DELETE_MEETING = ChocoApplication.BASE_SERVER_API_URL + "delete-spot-light";
	private static final String URL_GET_SYMPATHY_I_LIKE_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-my-likes";
	private static final String URL_GET_SYMPATHY_I_LIKED_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-my-votes";
	private static final String URL_GET_SYMPATHY_MUTUAL_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-my-mutual-likes";
	private static final String URL_CONTACT_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-contacts";
	private static final String URL_CREATE_CONTACT = ChocoApplication.BASE_SERVER_API_URL + "create-contact";
	private static final String URL_DELETE_CONTACT = ChocoApplication.BASE_SERVER_API_URL + "delete-contact";
	private static final String URL_BLOCK_CONTACT = ChocoApplication.BASE_SERVER_API_URL + "block-contact";
	private static final String URL_UNBLOCK_CONTACT = ChocoApplication.BASE_SERVER_API_URL + "unblock-contact";
	private static final String URL_MANAGE_FAVORITE_CONTACT = ChocoApplication.BASE_SERVER_API_URL + "favorite-contact";
	private static final String URL_GREETINGS_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-suggested-contacts";
	private static final String URL_GET_MESSAGES = ChocoApplication.BASE_SERVER_API_URL + "get-messages";
	private static final String URL_SEND_MESSAGE = ChocoApplication.BASE_SERVER_API_URL + "send-message";
	private static final String URL_SEND_PHOTO_MESSAGE = ChocoApplication.BASE_SERVER_API_URL + "send-photo";
	private static final String URL_SEND_VIDEO_MESSAGE = ChocoApplication.BASE_SERVER_API_URL + "send-video";
	private static final String URL_GET_COUNTRIES_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-geo-countries";
	private static final String URL_GET_REGIONS_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-geo-regions";
	private static final String URL_GET_CITIES_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-geo-cities";
	private static final String URL_GET_LOCATION_LIST = ChocoApplication.BASE_SERVER_API_URL + "find-geo";
	private static final String URL_MARK_AS_READED = ChocoApplication.BASE_SERVER_API_URL + "update-last-activity-contact";
	private static final String URL_MARK_ALL_GREETINGS_AS_READED = ChocoApplication.BASE_SERVER_API_URL + "mark-all-read";
	private static final String URL_APPROVE_PAYMENT = ChocoApplication.BASE_SERVER_API_URL + "approve-android-purchase";
	private static final String URL_GET_SUBSCRIPTION_STATUS = ChocoApplication.BASE_SERVER_API_URL + "bill-get-info";
	private static final String URL_DELETE_ACCOUNT = ChocoApplication.BASE_SERVER_API_URL + "delete-profile";
	private static final String URL_ABUSE_USER = ChocoApplication.BASE_SERVER_API_URL + "report-spam";
	private static final String URL_CONVERT_PHOTO_TO_HIDDEN = ChocoApplication.BASE_SERVER_API_URL + "convert-photo-to-hidden";
	private static final String URL_CONVERT_PHOTO_TO_PUBLIC = ChocoApplication.BASE_SERVER_API_URL + "convert-photo-to-public";
	private static final String URL_GET_DATING_PEOPLE = ChocoApplication.BASE_SERVER_API_URL + "get-next";
	private static final String URL_GET_SEARCH_PEOPLE = ChocoApplication.BASE_SERVER_API_URL + "search";
	private static final String URL_DATING_VOTE = ChocoApplication.BASE_SERVER_API_URL + "vote";
	private static final String URL_DATING_HIDE_VOTE = ChocoApplication.BASE_SERVER_API_URL + "hide-vote";
	private static final String URL_DATING_SEND_WINK = ChocoApplication.BASE_SERVER_API_URL + "send-wink";
	private static final String URL_GET_GREETING_TEXT_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-smile-texts";
	private static final String URL_HIDDEN_PHOTO_REQUEST = ChocoApplication.BASE_SERVER_API_URL + "request-hidden-photo";
	private static final String URL_PROCESS_HIDDEN_PHOTO_REQUEST = ChocoApplication.BASE_SERVER_API_URL + "change-hidden-photo-request";
	private static final String URL_REQUEST_BUY_SPOTLIGHT_PHONE_PAYMENT = ChocoApplication.BASE_SERVER_API_URL + "bill-purchase-spotlight";
	private static final String URL_REQUEST_VIP_PHONE_PAYMENT = ChocoApplication.BASE_SERVER_API_URL + "bill-purchase-vip";
	private static final String URL_REQUEST_CREATE_PURCHASE = ChocoApplication.BASE_SERVER_API_URL + "bill-create-purchase";
	public static final String URL_VIDEO_CALL = ChocoApplication.BASE_SERVER_API_URL + "send-video-call";
	public static final String URL_VIDEO_CAll_STATUS_UPDATE = ChocoApplication.BASE_SERVER_API_URL + "update-channel-params";
	public static final String URL_GET_DAILY_GIFT_REWARD = ChocoApplication.BASE_SERVER_API_URL + "apply-credits-reward";
	public static final String URL_GET_PAID_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-user-paid-lists";
	public static final String URL_PROFILE_CONFIG = ChocoApplication.BASE_SERVER_API_URL + "get-profile-config";
	private static final String URL_CONST_DICTIONARY = ChocoApplication.BASE_SERVER_API_URL + "get-app-config";
	public static final String URL_GET_GIFT_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-gifts";
	public static final String URL_GET_ACHIEVEMENT_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-achievements-config";
	public static final String URL_GET_USER_ACHIEVEMENT_LIST = ChocoApplication.BASE_SERVER_API_URL + "get-achievements";
	public static final String URL_EARN_USER_ACHIEVEMENT = ChocoApplication.BASE_SERVER_API_URL + "earn-achievement";
	private static final String URL_GET_SETTINGS = ChocoApplication.BASE_SERVER_API_URL + "get-settings";
	private static final String URL_UPDATE_SETTINGS = ChocoApplication.BASE_SERVER_API_URL + "update-settings";
	private static final String URL_UPDATE_GREETINGS_SETTINGS = ChocoApplication.BASE_SERVER_API_URL + "update-greeting-settings";
	private static final String URL_GET_PASSWORD = ChocoApplication.BASE_SERVER_API_URL + "get-bind-password";
	private static final String URL_ADD_PHOTO = ChocoApplication.BASE_SERVER_API_URL + "write_photo_url?";

	public static final String URL_CONST_DICTIONARY_ID = "conf_id";
	public static final String URL_CONST_DICTIONARY_VALUE = "android_choco";

	/**
	 * Request and response keys. Several constants share one wire name. JSON_TO_USER_ID and
	 * JSON_VOTE_TO_USER_ID are both to_id, JSON_USER_ID and JSON_DEEP_LINK_USER_ID are both
	 * user_id, and JSON_CITY and JSON_CITY_ID are both city_id. Changing one of these values
	 * changes every request that uses its alias as well.
	 */
	public static final String JSON_AUTH_EMAIL = "email";
	public static final String JSON_AUTH_PASSWORD = "password";
	public static final String JSON_AUTH_SIGNATURE = "sig";
	public static final String JSON_ERROR_MESSSAGE = "msg";
	public static final String JSON_ERROR_MESSSAGES = "errors";
	public static final String JSON_USER_ID = "user_id";
	public static final String JSON_DEEP_LINK_USER_ID = "user_id";
	public static final String JSON_DEEP_LINK_SECRET = "secret";
	public static final String JSON_DEVICE_ID = "android_id";
	public static final String JSON_ERR_CODE = "err_code";
	public static final String JSON_SEARCH_SETTINGS_AGE_INTERVAL = "age";
	public static final String JSON_SEARCH_SETTINGS_HEIGHT_FROM = "hheight_from";
	public static final String JSON_SEARCH_SETTINGS_HEIGHT_TO = "hheight_to";
	public static final String JSON_SEARCH_SETTINGS_ONLINE = "online";
	public static final String JSON_SEARCH_SETTINGS_PLACE_FOR_MEET = "place_for_meet";
	public static final String JSON_SEARCH_SETTINGS_CAR = "car";
	public static final String JSON_SEARCH_SETTINGS_SEX_TYPE = "sex_type";
	public static final String JSON_SEARCH_SETTINGS_WANTS = "party_about_list";
	public static final String JSON_SEARCH_SETTINGS_MAX_DISTANCE = "max_distance";
	public static final String JSON_GET_MEETINGS_LAT = "lat";
	public static final String JSON_GET_MEETINGS_LNG = "lng";
	public static final String JSON_SORT_BY_DISTANCE = "distance";
	public static final String JSON_GET_WITHOUT_FILTRATION = "all";
	public static final String JSON_GET_MEETINGS_WITH_VIDEO_CALL = "with_video";
	public static final String JSON_SEND_PHOTO_ID = "photo_id";
	public static final String JSON_SEND_VIDEO_ID = "video_id";
	public static final String JSON_MSG = "message";
	public static final String JSON_LIMIT = "limit";
	public static final String JSON_OFFSET = "offset";
	public static final String JSON_WITH_COUNTERS = "with_counters";
	public static final String JSON_WITH_SPOTLIGHT = "with_spotlight";
	public static final String JSON_TO_USER_ID = "to_id";
	/**
	 * user_id_to is the recipient key for messages, contacts, winks, hidden-photo requests and
	 * video calls. Votes use to_id instead, and gift and paid-item purchases put to_user_id inside
	 * their extra JSON.
	 */
	private static final String JSON_USER_ID_TO = "user_id_to";
	public static final String JSON_TO_USER_ID_FULL = "to_user_id";
	public static final String JSON_LIKES = "vote";
	public static final String JSON_VOTE_TO_USER_ID = "to_id";
	public static final String JSON_REMOVE = "remove";
	public static final String JSON_DELETE_PHOTO = "photo_delete";
	public static final String JSON_BIRTHDAY = "birth";
	public static final String JSON_LOCATION = "location";
	public static final String JSON_ABOUT = "about";
	public static final String JSON_HEIGHT = "hheight";
	public static final String JSON_WEIGHT = "hweight";
	public static final String JSON_CONSTITUTION = "constitution";
	public static final String JSON_HAIR = "hair";
	public static final String JSON_SPOKEN_LANGUAGE = "spoken_language";
	public static final String JSON_EYES = "eyes";
	public static final String JSON_MARITAL = "marital";
	public static final String JSON_ORIENTATION = "orientation";
	public static final String JSON_SEARCH_TYPE = "search_type";
	public static final String JSON_MATERIAL_CHILDREN = "children";
	public static final String JSON_MATERIAL_DRINK = "drink";
	public static final String JSON_MATERIAL_CIRCUMSTANCE = "circumstance";
	public static final String JSON_MATERIAL_HOME = "home";
	public static final String JSON_MATERIAL_CAR = "car";
	public static final String JSON_MATERIAL_PLACE_FOR_MEET = "place_for_meet";
	public static final String JSON_INTERESTS = "new_interests";
	public static final String JSON_YEAR = "year";
	public static final String JSON_MONTH = "month";
	public static final String JSON_DAY = "day";
	public static final String JSON_REGION = "region_id";
	public static final String JSON_CITY = "city_id";
	public static final String JSON_COUNTRY = "country_id";
	public static final String JSON_NAME = "name";
	public static final String JSON_SEX = "gender";
	public static final String JSON_TOKEN = "push_id";
	public static final String JSON_PHONE_NUMBER = "msisdn";
	public static final String JSON_SET_LANGUAGE = "system_language";
	public static final String JSON_UPDATE_GEO_POSITION = "geo";
	public static final String JSON_UPDATE_GEO_POSITION_LAT = "lat";
	public static final String JSON_UPDATE_GEO_POSITION_LNG = "lng";
	public static final String JSON_UPDATE_GEO_CODING_CITY = "city_name";
	public static final String JSON_UPDATE_GEO_CODING_COUNTRY = "country_name";
	public static final String JSON_PROFILE_PHOTO = "photo_main";
	public static final String JSON_CREATE_MEETING_WANTS = "party_about_list";
	public static final String JSON_CREATE_MEETING_GENDER = "look_for";
	public static final String JSON_CREATE_MEETING_DESCRIPTION = "party_about";
	public static final String JSON_CREATE_MEETING_AGE_FROM = "age_from";
	public static final String JSON_CREATE_MEETING_AGE_TO = "age_to";
	public static final String JSON_CREATE_MEETING_LAT = "lat";
	public static final String JSON_CREATE_MEETING_LNG = "lng";
	public static final String JSON_MEETING_TO_UPDATE_ID = "id";
	public static final String JSON_REQUEST_ANSWER_STATUS = "status";
	public static final String JSON_REQUEST_PAYMENT_PRICE = "price";
	public static final String JSON_REQUEST_MEETING_DATA = "spotlight_info";
	public static final String JSON_DELETE_REASON_CODE = "reason";
	public static final String JSON_DELETE_REASON_DESCRIPTION = "text";
	public static final String JSON_BUY_ITEM_ID = "purchase_item_id";
	public static final String JSON_BUY_CATEGORY = "category";
	public static final String JSON_BUY_ORDER_ID = "order_id";
	public static final String JSON_BUY_AGGREGATOR_ID = "aggregator_id";
	/**
	 * buyPaidItem sends inapp as its aggregator id. buyContact and buyGift send the credits
	 * category string in that same slot.
	 */
	public static final String JSON_BUY_AGGREGATOR_INAPP = "inapp";
	public static final String JSON_BUY_EXTRA = "extra";
	public static final String JSON_BUY_PAY = "pay";
	public static final String JSON_BUY_GIFT_ID = "gift_id";
	public static final String JSON_GOOGLE_SKU_ID = "sku";
	public static final String JSON_GOOGLE_PURCHASE_TOKEN = "token";
	public static final String JSON_CITY_ID = "city_id";
	public static final String JSON_UPDATE_NOTIFY_SETTINGS = "settings";
	public static final String JSON_UPDATE_NOTIFY_NOTIFICATION = "notifications";
	public static final String JSON_UPDATE_NOTIFY_MESSAGES_TYPE = "messages";
	public static final String JSON_UPDATE_NOTIFY_SYMPATHY_TYPE = "meet";
	public static final String JSON_UPDATE_NOTIFY_MOBILE_PUSH = "mobile_push";
	public static final String JSON_UPDATE_NOTIFY_EMAIL = "email";
	public static final String JSON_UPDATE_GREETINGS_SETTINGS = "greeting";
	public static final String JSON_GREETINGS_RECEIVE_TYPE = "received";
	public static final String JSON_GREETINGS_SENDING_TYPE = "send";
	public static final String JSON_ACHIEVEMENT_ID = "achievement_id";
	public static final String JSON_LOGIN = "login";
	public static final String JSON_UPDATE_VIDEO_CALL_ENABLED = "use_videocalls";
	/**
	 * The contact and gift categories are sent as the category key of bill-create-purchase. The
	 * deblur and compatibility values are also the array names read from the lists object in
	 * getPaidUserListAsync.
	 */
	public static final String JSON_BUY_CATEGORY_CONTACT = "contact";
	public static final String JSON_BUY_CATEGORY_CHECKS = "compatibility";
	public static final String JSON_VIDEO_CALL_UPDATE_OBJECT_NAME = "update";
	public static final String JSON_VIDEO_CALL_UPDATE_CHANNEL_ID = "channel";
	public static final String JSON_VIDEO_CALL_UPDATE_DELTA_DURATION = "duration_delta";
	public static final String JSON_VIDEO_CALL_UPDATE_TOTAL_DURATION = "duration";
	public static final String JSON_VIDEO_CALL_UPDATE_CANCEL_CALL_ACTION = "canceled";
	public static final String JSON_PUSH_TOKEN_PLATFORM_ID = "id";
	public static final String JSON_BUY_CATEGORY_GIFT = "gift";
	public static final String JSON_BUY_CATEGORY_UNBLURS = "deblur";
	public static final String JSON_BUY_CATEGORY_CREDITS = "credits";
	public static final String JSON_ANALYTICS_EVENT_NAME = "name";
	/**
	 * These filter names double as request keys. In loadContacts, a filterType of "new" sends
	 * new=1, and likewise for favorites and blocked.
	 */
	public static final String JSON_MESSAGE_FILTER_NEW = "new";
	public static final String JSON_MESSAGE_FILTER_FAVORITES = "favorites";
	public static final String JSON_MESSAGE_FILTER_BLOCKED = "blocked";
	/**
	 * PUSH_TOKEN_ANDROID_ID is the platform value sent under the key id next to the push token in
	 * registerPushTokenOnServer.
	 */
	public static final String PUSH_TOKEN_ANDROID_ID = "android";


	/**
	 * LOCATION_FILTER_TYPE and LOCATION_SUGGESTION are the two keys of the find-geo request in
	 * loadLocation: the kind of place and the typed name.
	 */
	public static final String LOCATION_FILTER_TYPE = "type";
	public static final String LOCATION_SUGGESTION = "name";

	/**
	 * Bits of User.pushNotifyFlags and User.emailNotifyFlags: 1 is messages and 2 is sympathy. A
	 * value of 3 means both are enabled, and 2 means only sympathy.
	 */
	public static final int NOTICE_MESSAGES_MASK = 1;
	public static final int NOTICE_SYMPATHY_MASK = 2;
	/**
	 * Bits of User.greetingSettingsFlags, kept distinct (1, 2, 4) so that one int holds all three.
	 * For example, 6 means received and sending are on and auto is off. getSettings and
	 * updateGreetingsSettings only read or write bits 2 and 4, so bit 1 passes through them
	 * unchanged.
	 */
	public static final int GREETINGS_AUTO_MASK = 1;
	public static final int GREETINGS_RECEIVED_MASK = 2;
	public static final int GREETINGS_SENDING_MASK = 4;

	/**
	 * Construction immediately runs getUser(). It may read the local database and, when no user is
	 * stored and the application status is above zero, start a background initUser(true).
	 */
	public AccountService() {
		getUser();
	}

	/**
	 * Synchronized so that concurrent first calls from worker threads build only one HttpUtil. The
	 * InternetStatus is created in the same branch, so mInternetStatus is non-null whenever mHttp
	 * is.
	 */
	public synchronized HttpUtil getHttpUtil() {
		if (mHttp == null) {
			mHttp = new HttpUtil(new HttpUtil.HttpStateListener() {
				// Called when the server reports maintenance. It moves the whole app to the
				// WorksOnServerStub screen.
				public void worksOnServerStub() {
					Log.d(TAG, "about to call worksOnServerStub()");

					// Outstanding calls are cancelled first, so no further responses reach screens
					// that are about to be replaced.
					cancelAllHttpRequests();

					// The stub screen opens unless the app is already in stub status and has no
					// home activity; while a home activity exists it is reopened even in stub
					// status. Setting APP_STATUS_STUB here also ends the Async dictionary retry
					// loops, which stop once they see that status.
					if (ChocoApplication.getInstance().getApplicationStatus() != ChocoApplication.APP_STATUS_STUB || ChocoApplication.getInstance().getUserHomeActivity() != null) {
						ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_STUB);

						// The launch is posted to the main looper so it runs on the UI thread,
						// whichever thread reports the stub. NEW_TASK is required to start from
						// the application context, and CLEAR_TASK drops the existing back stack.
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent(ChocoApplication.getInstance(), WorksOnServerStub.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								ChocoApplication.getInstance().startActivity(intent);
							}
						});
					}
				}

				// Synchronized together with the static flag so that a burst of failing requests
				// opens the no-connection screen only once. Nothing in this listener ever clears
				// noInternetStubAlreadyShown again.
				public synchronized void connectionGone() {

					Log.d(TAG, "about to call connectionGone()");
					if (noInternetStubAlreadyShown)
						return;
					noInternetStubAlreadyShown = true;
					// getRunningTasks(1) returns the front task, and its top activity is compared
					// with NoConnectionActivity by canonical class name. If that activity is
					// already on top, nothing is started. Any failure in this check is swallowed
					// and the screen is launched anyway.
					try {
						ActivityManager am = (ActivityManager) ChocoApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
						Log.d("topActivity", "CURRENT Activity ::" + taskInfo.get(0).topActivity.getClassName() + " NoConnectionActivity.class.getSimpleName():" + NoConnectionActivity.class.getCanonicalName());
						if (NoConnectionActivity.class.getCanonicalName().equals(taskInfo.get(0).topActivity.getClassName())) {
							return;
						}
					} catch (Exception e) {
					}
					// Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
					// set.
					Intent intent = new Intent(ChocoApplication.getInstance(), NoConnectionActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ChocoApplication.getInstance().startActivity(intent);
				}

				// Called when the server forces a logout. It cancels outstanding calls and then
				// starts the home activity's logoutTask, but only when that task exists and is
				// neither running nor finished. Repeated signals therefore start it at most once.
				public synchronized void doLogout() {

					Log.d(TAG, "about to call doLogout()");

					cancelAllHttpRequests();

					if (ChocoApplication.getInstance().getUserHomeActivity() != null && UserHomeActivity.getInstance().logoutTask != null
							&& UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING
							&& UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
						// logoutTask is started from the main thread through a posted Runnable,
						// since this callback can arrive on a request thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								ChocoApplication.getInstance().getUserHomeActivity().logoutTask.executeInThreadPool();
							}
						});
					}
				}

				// Server actions attached to a response are only logged here; no action is carried
				// out.
				@Override public void processActions(JSONObject actions) {
					Log.v("TEST", "actions:" + actions);
				}

				// Passing nulls makes authUser fall back to the deep-link pair stored in Settings.
				// Without a stored pair it signs with the plain device hash.
				public ChocoResponse reAuth() {
					Log.d(TAG, "about to call reAuth()");
					return ChocoApplication.getInstance().getAccountService().authUser(null, null);
				}
			});
			mInternetStatus = new InternetStatus(ChocoApplication.getInstance());
		}
		return mHttp;
	}

	/**
	 * Shared HTTP client, created once in getHttpUtil(). addPhoto and addVideo read this field
	 * directly, so an earlier call must already have created it.
	 */
	private HttpUtil mHttp;
	/**
	 * Network-status helper created alongside mHttp. The Async tasks read it in onPostExecute,
	 * after their doInBackground has gone through getHttpUtil().
	 */
	private InternetStatus mInternetStatus;
	/**
	 * Static and public, so every AccountService instance shares it. It is set once the
	 * no-connection screen has been launched.
	 */
	public static boolean noInternetStubAlreadyShown = false;

	/**
	 * Authorizes this device with the server and returns a ChocoResponse rebuilt from errno, error
	 * text and raw server text. An explicit userId and secret pair takes priority; otherwise a
	 * pair saved by an earlier call is reused. When neither exists, only the device signature is
	 * sent.
	 */
	public ChocoResponse authUser(String userId, String secret) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();

		// The default signature is the precomputed ChocoApplication.android_id_md5. It is used
		// when no deep-link pair is known.
		String url = AccountService.URL_AUTH_USER, sig = ChocoApplication.android_id_md5;

		// Both values must be non-null to count as an explicit pair. The pair is signed as md5 of
		// android_id, userId, secret and a fixed suffix concatenated in that order; with userId 42
		// and secret abc, the hash input is the device id, then 42abc, then the suffix. The pair
		// is persisted before the request so that a later reAuth can resend it.
		if (userId != null && secret != null) {
			args.add(new BasicNameValuePair(JSON_DEEP_LINK_USER_ID, userId));
			args.add(new BasicNameValuePair(JSON_DEEP_LINK_SECRET, secret));
			sig = ChocoApplication.md5(ChocoApplication.android_id + userId + secret + "SIGNATURE_SALT_PLACEHOLDER");
			Settings.setDeepLinkUserId(userId);
			Settings.setDeepLinkSecret(secret);
		} else {
			// Fallback for reAuth and plain logins: the stored pair is used only when both halves
			// are present. Otherwise no deep-link arguments are added and the default signature
			// stays.
			String deepLinkId = Settings.getDeepLinkUserId();
			String deepLinkSecret = Settings.getDeepLinkSecret();
			if (deepLinkId != null && deepLinkSecret != null) {
				sig = ChocoApplication.md5(ChocoApplication.android_id + deepLinkId + deepLinkSecret + "SIGNATURE_SALT_PLACEHOLDER");
				args.add(new BasicNameValuePair(JSON_DEEP_LINK_USER_ID, deepLinkId));
				args.add(new BasicNameValuePair(JSON_DEEP_LINK_SECRET, deepLinkSecret));
			}
		}

		// The signature and raw device id are always appended after any deep-link pair. The server
		// receives both, presumably to recompute the hash.
		args.add(new BasicNameValuePair(JSON_AUTH_SIGNATURE, sig));
		args.add(new BasicNameValuePair(JSON_DEVICE_ID, ChocoApplication.android_id));
		// err_internet_failed is passed as the message for connection errors.
		ChocoResponse response = httpRequestWrapper(url, args, R.string.err_internet_failed, true);

		// connection gone: report it with the dedicated message
		if (response.errno == ChocoResponse.CONNECTION_GONE) {
			return new ChocoResponse(response.errno, ChocoApplication.getInstance().getString(R.string.err_connection_gone), response.strServerResponse);
		}

		// On success the cached user is replaced by a fresh empty User, which initUser fills
		// later; on any other failure but maintenance the stored deep-link pair is cleared so the
		// next re-auth does not retry the same credentials.
		if (response.ok) {
			mUser = new User();
		} else if (response.errno != ChocoResponse.WORKS_ON_SERVER) {
			Settings.setDeepLinkUserId(null);
			Settings.setDeepLinkSecret(null);
		}

		return new ChocoResponse(response.errno, response.strErr, response.strServerResponse);
	}

	/**
	 * Posts caller-built arguments to update-profile unchanged. editMainBlock builds its full
	 * argument set and sends it through here.
	 */
	public ChocoResponse updateUserProfile(ArrayList<NameValuePair> args) {
		return httpRequestWrapper(URL_UPDATE_PROFILE, args, R.string.err_internet_failed, true);
	}

	public ChocoResponse updateSearchSettings(ArrayList<NameValuePair> args) {
		return httpRequestWrapper(URL_UPDATE_SEARCH_SETTINGS, args, R.string.err_internet_failed, true);
	}

	/**
	 * Sends the search settings held by the cached user.
	 */
	public ChocoResponse updateSearchSettings() {
		// Reads the age range, gender, height range, wants, car and place fields from the cached
		// user. getUser() must return a user here. Two ages, for example 18 and 30, travel as one
		// value: age={"from":18,"to":30}.
		User user = getUser();
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		JSONObject age = new JSONObject();
		try {
			age.put("from", user.meetingsSearchForAgeFrom);
			age.put("to", user.meetingsSearchForAgeTo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_AGE_INTERVAL, age.toString()));
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_SEX_TYPE, user.searchForGender));
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_HEIGHT_FROM, String.valueOf(user.searchForHeightFrom)));
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_HEIGHT_TO, String.valueOf(user.searchForHeightTo)));
		// Numeric and other non-string fields are sent as their String.valueOf text.
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_WANTS, String.valueOf(user.meetingsSearchWants)));
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_CAR, String.valueOf(user.searchForHasCar)));
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_PLACE_FOR_MEET, String.valueOf(user.searchForHasPlace)));
		return updateSearchSettings(args);
	}

	/**
	 * Registers the push token with platform id android. err_remind is passed as the
	 * connection-error message instead of the usual err_internet_failed.
	 */
	public ChocoResponse registerPushTokenOnServer(String token) {

		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();

		args.add(new BasicNameValuePair(JSON_TOKEN, token));
		args.add(new BasicNameValuePair(JSON_PUSH_TOKEN_PLATFORM_ID, PUSH_TOKEN_ANDROID_ID));

		return httpRequestWrapper(URL_REGISTER_GCM_TOKEN, args, R.string.err_remind, true);
	}

	/**
	 * Loads one page of meetings. In trigger mode it asks only for entries that have video calls.
	 * Otherwise it asks for the unfiltered list, sorted by distance when a last location is known.
	 */
	public ChocoResponse loadMeetings(int offset, int limit, boolean isTrigger) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_OFFSET, String.valueOf(offset)));
		args.add(new BasicNameValuePair(JSON_LIMIT, String.valueOf(limit)));
		if (!isTrigger) {
			Location loc = Settings.getLastLocation();
			// A coordinate of exactly 0 is treated as "no location", so the distance sort is left
			// out. Settings.getLastLocation() must not return null here.
			if (loc.getLatitude() != 0 && loc.getLongitude() != 0) {
				args.add(new BasicNameValuePair(JSON_GET_MEETINGS_LAT, String.valueOf(loc.getLatitude())));
				args.add(new BasicNameValuePair(JSON_GET_MEETINGS_LNG, String.valueOf(loc.getLongitude())));
				args.add(new BasicNameValuePair(JSON_SORT_BY_DISTANCE, String.valueOf(Boolean.TRUE)));
			}
			// all=1 is sent on every non-trigger request, with or without coordinates.
			args.add(new BasicNameValuePair(JSON_GET_WITHOUT_FILTRATION, String.valueOf(1)));
		} else {
			// Trigger mode sends only offset, limit and with_video=true: no location and no all
			// flag.
			args.add(new BasicNameValuePair(JSON_GET_MEETINGS_WITH_VIDEO_CALL, String.valueOf(Boolean.TRUE)));
		}
		return httpRequestWrapper(URL_GET_MEETINGS, args, false);
	}

	/**
	 * Dropping mUser first means a later getUser() reloads the newest stored user from the
	 * database, or creates one when the application status allows.
	 */
	public ChocoResponse logoutUser() {
		mUser = null;

		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();

		// Cookies and the stored deep-link pair are cleared whatever the logout response says. A
		// failed logout therefore still leaves no session state on the device, and the response is
		// simply returned.
		ChocoResponse response = httpRequestWrapper(URL_LOGOUT, args, false);

		// Clearing previously stored cookies
		CookieManager.getInstance().clearCookiesFromClientsAndPref();
		Settings.setDeepLinkUserId(null);
		Settings.setDeepLinkSecret(null);
		return response;
	}

	/**
	 * Stores a new position on the cached user and sends it as the geo field of update-profile.
	 */
	public ChocoResponse updateLocation(double locationLatitude, double locationLongitude) {

		Log.d(TAG, "about to update location on server to latitude " + locationLatitude + ", longitude " + locationLongitude);
		JSONObject geo = new JSONObject();
		// With no cached user nothing is sent, and UNKNOWN_ERROR with empty texts is returned.
		if (mUser == null) {
			return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, "", "");
		}
		// The cached coordinates change before the request and are not rolled back if it fails.
		mUser.locationLatitude = locationLatitude;
		mUser.locationLongitude = locationLongitude;

		try {
			geo.put(JSON_UPDATE_GEO_POSITION_LAT, locationLatitude);
			geo.put(JSON_UPDATE_GEO_POSITION_LNG, locationLongitude);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		// For example, latitude 55.75 and longitude 37.62 go out as geo={"lat":55.75,"lng":37.62}.
		args.add(new BasicNameValuePair(JSON_UPDATE_GEO_POSITION, geo.toString()));
		return httpRequestWrapper(URL_MAP_POS, args, true);
	}

	/**
	 * Creates a meeting, or edits one when meetingToUpdate is non-null; both cases send the same
	 * fields. Numbers are sent as decimal text.
	 */
	public ChocoResponse createMeeting(String gender, int ageFrom, int ageTo, int wants, String description, double latitude, double longitude, Meeting meetingToUpdate) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_LAT, String.valueOf(latitude)));
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_LNG, String.valueOf(longitude)));
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_GENDER, gender));
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_WANTS, String.valueOf(wants)));
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_DESCRIPTION, description));
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_AGE_FROM, String.valueOf(ageFrom)));
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_AGE_TO, String.valueOf(ageTo)));
		// Only an edit adds the meeting id, and the same null test then selects update-spot-light
		// instead of add-spot-light.
		if (meetingToUpdate != null) {
			args.add(new BasicNameValuePair(JSON_MEETING_TO_UPDATE_ID, String.valueOf(meetingToUpdate.id)));
		}

		return httpRequestWrapper(meetingToUpdate == null ? URL_CREATE_MEETING : URL_UPDATE_MEETING, args, true);
	}

	/**
	 * meetingToDelete must be non-null; only its id is sent.
	 */
	public ChocoResponse deleteMeeting(Meeting meetingToDelete) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_MEETING_TO_UPDATE_ID, String.valueOf(meetingToDelete.id)));
		return httpRequestWrapper(URL_DELETE_MEETING, args, true);
	}

	/**
	 * Fetches the signed-in user's profile into mUser and saves it, then refreshes the settings
	 * bits. Returns the response produced by User.updateUserData, or an error.
	 */
	public ChocoResponse initUser(boolean withCounters) {
		// Ensures there is an object to fill, for example after logoutUser cleared it.
		if (mUser == null) {
			mUser = new User();
		}
		// Local profile edits are pushed before the fetch, so the get-user response already
		// reflects them. The flag is cleared without checking editMainBlock's response.
		if (ChocoApplication.getInstance().isProfileChanged()) {
			AccountService.this.editMainBlock();
			ChocoApplication.getInstance().setProfileIsChanged(false);
		}
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		// Counters are requested only on demand; without with_counters the counters block below
		// finds nothing and the message count is left alone.
		if (withCounters) {
			args.add(new BasicNameValuePair(JSON_WITH_COUNTERS, String.valueOf(1)));
		}
		ChocoResponse response = httpRequestWrapper(URL_INIT_USER, args, false);

		if (response.ok) {
			try {
				// new_message_counter replaces UserHomeActivity.newmess; a missing key keeps the
				// current value.
				if (response != null && response.jsResponse != null && response.jsResponse.has("counters")) {
					JSONObject countersJS = response.jsResponse.optJSONObject("counters");
					if (countersJS != null) {
						UserHomeActivity.newmess = countersJS.optInt("new_message_counter", UserHomeActivity.newmess);
					}
				}
				// After parsing, the user is saved and getSettings() runs synchronously on this
				// same thread as a second request. The user id is then set on analytics and crash
				// reporting. Its result does not change the returned response.
				response = mUser.updateUserData(response.jsResponse);
				mUser.saveUser();
				getSettings();

				FirebaseAnalytics.getInstance(ChocoApplication.getInstance()).setUserId(String.valueOf(mUser.uid));
				FirebaseCrashlytics.getInstance().setUserId(String.valueOf(mUser.uid));
			} catch (Exception e) {
				Log.e(TAG, "", e);
				response = new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_unknown), response.strServerResponse);
			}
		}

		return response;
	}

	/**
	 * Loads another user's profile through the same get-user endpoint by passing their uid, and
	 * optionally their spotlight. Parsed data is written into the given object and saved.
	 */
	public ChocoResponse initOtherUser(OtherUser otherUser, boolean withSpotlight) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID, String.valueOf(otherUser.uid)));
		if (withSpotlight) {
			args.add(new BasicNameValuePair(JSON_WITH_SPOTLIGHT, String.valueOf(1)));
		}
		ChocoResponse response = httpRequestWrapper(URL_INIT_USER, args, false);
		if (response.ok) {
			// Failures while parsing or saving are only logged. The returned response is then the
			// original one if updateUserData threw, or its result if saveUser threw.
			try {
				response = otherUser.updateUserData(response.jsResponse);
				otherUser.saveUser();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	/**
	 * Chooses the endpoint from the message content: send-photo or send-video with the uploaded id
	 * when the message carries such an attachment, otherwise send-message with the text.
	 */
	public ChocoResponse sendMessage(long userTo, ChatMessage chatMessage) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();

		String url = URL_SEND_MESSAGE;
		// Only the first image or video attachment counts; the loop breaks on it. Attachments of
		// any other type are skipped.
		if (chatMessage.attachList != null && chatMessage.attachList.size() > 0) {
			for (AbstractAttach attach : chatMessage.attachList) {
				if (attach instanceof ImageAttach) {
					args.add(new BasicNameValuePair(JSON_SEND_PHOTO_ID, String.valueOf(((ImageAttach) attach).getUploadedPhotoId())));
					url = URL_SEND_PHOTO_MESSAGE;
					break;
				} else if (attach instanceof VideoAttach) {
					args.add(new BasicNameValuePair(JSON_SEND_VIDEO_ID, String.valueOf(((VideoAttach) attach).getUploadedVideoId())));
					url = URL_SEND_VIDEO_MESSAGE;
					break;
				}
			}
		}
		// Text is sent only when no media id was added. Square brackets are swapped for marker
		// strings, so "a[b]" becomes "a§LSB§b§RSB§". chatMessage.message must be non-null on this
		// path.
		if (args.size() == 0) {
			args.add(new BasicNameValuePair(JSON_MSG, chatMessage.message.replace("[", "§LSB§").replace("]", "§RSB§")));
		}
		// The recipient is appended last, on all three endpoints.
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(userTo)));
		return httpRequestWrapper(url, args, true);
	}

	/**
	 * Marks one conversation as read by updating the contact's last activity for that user.
	 */
	public ChocoResponse markAllMessagesAsReaded(long userId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(userId)));
		return httpRequestWrapper(AccountService.URL_MARK_AS_READED, args, true);
	}

	/**
	 * Sends no arguments; mark-all-read applies to the whole account.
	 */
	public ChocoResponse markAllMessagesAsReaded() {
		return httpRequestWrapper(URL_MARK_ALL_GREETINGS_AS_READED, null, true);
	}

	/**
	 * Pages through one conversation: offset counts entries to skip and limit caps the page size.
	 */
	public ChocoResponse loadMessages(long userTo, int offset, int limit) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(userTo)));
		args.add(new BasicNameValuePair(JSON_OFFSET, String.valueOf(offset)));
		args.add(new BasicNameValuePair(JSON_LIMIT, String.valueOf(limit)));

		return httpRequestWrapper(URL_GET_MESSAGES, args, true);
	}

	/**
	 * Creates a contact record with the given user. The block and favorite methods call it first
	 * when no contact exists yet.
	 */
	public ChocoResponse createContact(long userTo) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(userTo)));
		return httpRequestWrapper(URL_CREATE_CONTACT, args, true);
	}

	/**
	 * Shared by loadContacts and loadGreetings so that each row comes with its last message.
	 */
	public static final String JSON_WITH_LAST_MESSAGE = "with_last_message";

	/**
	 * Loads one page of contacts, optionally filtered by one of three filter names.
	 */
	public ChocoResponse loadContacts(int offset, int limit, String filterType) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_OFFSET, String.valueOf(offset)));
		args.add(new BasicNameValuePair(JSON_LIMIT, String.valueOf(limit)));

		// Equality is tested on the constant, so a null filterType simply falls through. At most
		// one filter flag is sent, and any other value returns the unfiltered list.
		if (JSON_MESSAGE_FILTER_NEW.equals(filterType)) {
			args.add(new BasicNameValuePair(JSON_MESSAGE_FILTER_NEW, String.valueOf(1)));
		} else if (JSON_MESSAGE_FILTER_FAVORITES.equals(filterType)) {
			args.add(new BasicNameValuePair(JSON_MESSAGE_FILTER_FAVORITES, String.valueOf(1)));
		} else if (JSON_MESSAGE_FILTER_BLOCKED.equals(filterType)) {
			args.add(new BasicNameValuePair(JSON_MESSAGE_FILTER_BLOCKED, String.valueOf(1)));
		}
		args.add(new BasicNameValuePair(JSON_WITH_LAST_MESSAGE, String.valueOf(1)));
		return httpRequestWrapper(URL_CONTACT_LIST, args, false);
	}

	/**
	 * Blocks or unblocks another user, creating the contact first when none exists.
	 */
	public ChocoResponse manageBlockContact(OtherUser otherUser, int block) {
		long userTo = otherUser.uid;
		// If creating the contact fails, that failure is returned unchanged and no block request
		// is sent. The call goes through the application's AccountService rather than this
		// instance.
		if (!otherUser.hasContactEstabilished) {
			ChocoResponse response = ChocoApplication.getInstance().getAccountService().createContact(otherUser.uid);
			if (!response.ok) {
				return response;
			}
		}

		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(userTo)));
		// Exactly 1 blocks; any other value unblocks.
		return httpRequestWrapper(block == 1 ? URL_BLOCK_CONTACT : URL_UNBLOCK_CONTACT, args, true);
	}

	/**
	 * Adds or removes another user from favorites, creating the contact first on the same terms as
	 * manageBlockContact.
	 */
	public ChocoResponse manageFavoriteContact(OtherUser otherUser, int favorite) {
		long userTo = otherUser.uid;
		if (!otherUser.hasContactEstabilished) {
			ChocoResponse response = ChocoApplication.getInstance().getAccountService().createContact(otherUser.uid);
			if (!response.ok) {
				return response;
			}
		}
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(userTo)));

		// favorite 0 adds remove=1; any other value asks for the contact to be added.
		if (favorite == 0) {
			args.add(new BasicNameValuePair(JSON_REMOVE, String.valueOf(1)));
		}
		return httpRequestWrapper(URL_MANAGE_FAVORITE_CONTACT, args, true);
	}

	/**
	 * Removes the contact and its conversation from the user's contact list.
	 */
	public ChocoResponse deleteContacts(Long userTo) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(userTo)));
		return httpRequestWrapper(URL_DELETE_CONTACT, args, true);
	}

	/**
	 * Type 0 selects the user's votes, 1 the mutual list (SympathyManager.TYPE_MUTUAL), and any
	 * other value the user's likes.
	 */
	public ChocoResponse loadSympathy(int sympathyType, int offset, int limit) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_LIMIT, String.valueOf(limit)));
		args.add(new BasicNameValuePair(JSON_OFFSET, String.valueOf(offset)));
		// Each branch below overwrites this initial value.
		String url = URL_GET_SYMPATHY_I_LIKED_LIST;
		// Only the exact TYPE_I_LIKED and TYPE_MUTUAL values select those lists. Every other int
		// falls through to get-my-likes.
		if (sympathyType == SympathyManager.TYPE_I_LIKED) {
			url = URL_GET_SYMPATHY_I_LIKED_LIST;
		} else if (sympathyType == SympathyManager.TYPE_MUTUAL) {
			url = URL_GET_SYMPATHY_MUTUAL_LIST;
		} else {
			url = URL_GET_SYMPATHY_I_LIKE_LIST;
		}
		return httpRequestWrapper(url, args, false);
	}

	/**
	 * Pages through suggested contacts, each returned with its last message.
	 */
	public ChocoResponse loadGreetings(int offset, int limit) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();

		args.add(new BasicNameValuePair(AccountService.JSON_OFFSET, String.valueOf(offset)));
		args.add(new BasicNameValuePair(AccountService.JSON_LIMIT, String.valueOf(limit)));
		args.add(new BasicNameValuePair(JSON_WITH_LAST_MESSAGE, String.valueOf(1)));
		return httpRequestWrapper(AccountService.URL_GREETINGS_LIST, args, false);
	}

	/**
	 * Place search on find-geo: type selects the kind of place, and name carries the typed text to
	 * match.
	 */
	public ChocoResponse loadLocation(String type, String name) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(LOCATION_FILTER_TYPE, String.valueOf(type)));
		args.add(new BasicNameValuePair(LOCATION_SUGGESTION, name));
		return httpRequestWrapper(URL_GET_LOCATION_LIST, args, false);
	}

	/**
	 * Walks the country, region and city lists one level at a time. For "city" with country 1 and
	 * region 5, it posts country_id=1 and region_id=5 to get-geo-cities. An unknown step falls
	 * back to the country list with no arguments.
	 */
	public ChocoResponse loadLocationByStep(String step, int countryID, int regionID) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		String url = URL_GET_COUNTRIES_LIST;

		if ("country".equals(step)) {
			url = URL_GET_COUNTRIES_LIST;
		} else if ("region".equals(step)) {
			url = URL_GET_REGIONS_LIST;
			args.add(new BasicNameValuePair(JSON_COUNTRY, String.valueOf(countryID)));
		} else if ("city".equals(step)) {
			url = URL_GET_CITIES_LIST;
			args.add(new BasicNameValuePair(JSON_COUNTRY, String.valueOf(countryID)));
			args.add(new BasicNameValuePair(JSON_REGION, String.valueOf(regionID)));
		}

		return httpRequestWrapper(url, args, false);
	}

	/**
	 * Deletes the account of the cached user. The reason code and free text go with the uid.
	 */
	public ChocoResponse deleteAccount(int code, String info) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID, String.valueOf(getUser().uid)));
		args.add(new BasicNameValuePair(JSON_DELETE_REASON_CODE, String.valueOf(code)));
		args.add(new BasicNameValuePair(JSON_DELETE_REASON_DESCRIPTION, info));
		return httpRequestWrapper(URL_DELETE_ACCOUNT, args, true);
	}

	/**
	 * Cached profile of the signed-in user. It is public and read directly by some methods, which
	 * check it for null, while others go through getUser().
	 */
	public User mUser;

	/**
	 * Returns the cached user, loading it on first use. Synchronized so that only one caller loads
	 * or creates it. It can still return null when nothing is stored and the application status is
	 * 0 or below.
	 */
	public synchronized User getUser() {
		if (mUser == null) {
			// The row with the highest _id, that is the most recently inserted user, is taken.
			User userPersistedInDB = new Select().from(User.class).orderBy("_id DESC").executeSingle();
			Log.v("TEST", "getUser:" + (mUser != null ? mUser.getId() : (userPersistedInDB != null ? " from DB:" + userPersistedInDB.getId() : " not in DB")));
			if (userPersistedInDB != null) {
				mUser = userPersistedInDB;
				// The loaded row is prepared with initORMData before callers use it.
				userPersistedInDB.initORMData();
			} else if (ChocoApplication.getInstance().getApplicationStatus() > 0) {
				// An empty user is assigned before the background fetch, so callers get a non-null
				// object at once. Its fields fill in when initUser(true) finishes on the thread
				// pool.
				mUser = new User();
				new LPAsyncTask<Void, Void, ChocoResponse>(ChocoApplication.getInstance()) {
					@Override
					protected void onPreExecute() {
						// showDialog is cleared before super.onPreExecute() so the base task shows
						// no progress dialog for this silent fetch.
						showDialog = false;
						super.onPreExecute();
					}

					@Override
					protected ChocoResponse doInBackground(Void... params) {
						return AccountService.this.initUser(true);
					}
				}.executeInThreadPool();
			}
			Log.v("TEST", "mUser:" + mUser);
		}
		return mUser;
	}

	/**
	 * Sends the whole main profile block of the cached user in one update-profile call: name,
	 * birth date, city, body, marital and material fields, and interests. Calls getUser()
	 * repeatedly, which returns the same cached object once it exists.
	 */
	public ChocoResponse editMainBlock() {

		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_NAME, getUser().name));

		try {
			// The birth date travels as one JSON value, for example
			// birth={"year":1990,"month":4,"day":12}.
			JSONObject birthDate = new JSONObject();
			birthDate.put(AccountService.JSON_YEAR, getUser().birthYear);
			birthDate.put(AccountService.JSON_MONTH, getUser().birthMonth);
			birthDate.put(AccountService.JSON_DAY, getUser().birthDay);
			args.add(new BasicNameValuePair(AccountService.JSON_BIRTHDAY, birthDate.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject location = new JSONObject();
		try {
			// The city id is sent as a string inside location, for example
			// location={"city_id":"7"}.
			location.put(AccountService.JSON_CITY_ID, String.valueOf(getUser().cityId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		args.add(new BasicNameValuePair(AccountService.JSON_LOCATION, location.toString()));

		args.add(new BasicNameValuePair(AccountService.JSON_HEIGHT, String.valueOf(getUser().height)));
		args.add(new BasicNameValuePair(AccountService.JSON_WEIGHT, String.valueOf(getUser().weight)));
		args.add(new BasicNameValuePair(AccountService.JSON_CONSTITUTION, String.valueOf(getUser().constitution)));
		args.add(new BasicNameValuePair(AccountService.JSON_HAIR, String.valueOf(getUser().hair)));
		args.add(new BasicNameValuePair(AccountService.JSON_EYES, String.valueOf(getUser().eyes)));
		args.add(new BasicNameValuePair(AccountService.JSON_MARITAL, String.valueOf(getUser().marital)));
		args.add(new BasicNameValuePair(AccountService.JSON_ORIENTATION, String.valueOf(getUser().orientation)));
		args.add(new BasicNameValuePair(AccountService.JSON_SEARCH_TYPE, String.valueOf(getUser().searchType)));
		args.add(new BasicNameValuePair(AccountService.JSON_MATERIAL_CHILDREN, String.valueOf(getUser().children)));
		args.add(new BasicNameValuePair(AccountService.JSON_MATERIAL_DRINK, String.valueOf(getUser().drink)));
		args.add(new BasicNameValuePair(AccountService.JSON_MATERIAL_CIRCUMSTANCE, String.valueOf(getUser().circumstance)));
		args.add(new BasicNameValuePair(AccountService.JSON_MATERIAL_HOME, String.valueOf(getUser().home)));
		args.add(new BasicNameValuePair(AccountService.JSON_MATERIAL_CAR, String.valueOf(getUser().hasCar)));
		args.add(new BasicNameValuePair(AccountService.JSON_MATERIAL_PLACE_FOR_MEET, String.valueOf(getUser().hasPlaceForMeet)));

		// Interest ids are unboxed into a JSON array, for example new_interests=[3,5]. An
		// exception while copying is only logged, and the array is sent as built so far.
		JSONArray newInterests = new JSONArray();
		try {
			for (Integer interestTypeId : getUser().interestsList) {
				newInterests.put((int) interestTypeId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		args.add(new BasicNameValuePair(AccountService.JSON_INTERESTS, newInterests.toString()));
		// Goes through the application's AccountService instance rather than this one.
		return ChocoApplication.getInstance().getAccountService().updateUserProfile(args);
	}

	/**
	 * Uploads a photo file as multipart to the photo write server named in the constant
	 * dictionary. It returns the upload response, or a prebuilt UNKNOWN_ERROR with
	 * err_internet_failed when no server is configured or the upload throws.
	 */
	public ChocoResponse addPhoto(File file, int albumId, boolean hidden) {
		String writeUrl = "";
		ChocoResponse response = new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), "");
		try {
			Log.v("TEST", "ChocoApplication.constantDictionary:" + ChocoApplication.constantDictionary);
			// The write server comes from ChocoApplication.constantDictionary, which
			// getConstantDictionary fills. Before that dictionary exists, uploads are not
			// attempted.
			if (ChocoApplication.constantDictionary != null && ChocoApplication.constantDictionary.has("photo_write_server")) {
				writeUrl = ChocoApplication.constantDictionary.optString("photo_write_server");
			}
			// An empty address sends nothing and returns the prebuilt error.
			if (!writeUrl.isEmpty()) {
				// Options are appended with '&'. With album 7 and hidden set, the address gains
				// "&album_id=7&hidden=1"; an album id of 0 or less adds nothing.
				if (albumId > 0) {
					writeUrl += "&album_id=" + albumId;
				}
				if (hidden) {
					writeUrl += "&hidden=1";
				}
				response = mHttp.sendMultiPart("https://" + writeUrl, new Object[] { "file", file }, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Same upload path as addPhoto, but reads video_write_server and has no hidden option.
	 */
	public ChocoResponse addVideo(File file, int albumId) {
		String writeUrl = "";
		ChocoResponse response = new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), "");
		try {
			Log.v("TEST", "ChocoApplication.constantDictionary:" + ChocoApplication.constantDictionary);
			if (ChocoApplication.constantDictionary != null && ChocoApplication.constantDictionary.has("video_write_server")) {
				writeUrl = ChocoApplication.constantDictionary.optString("video_write_server");
			}
			if (!writeUrl.isEmpty()) {
				if (albumId > 0) {
					writeUrl += "&album_id=" + albumId;
				}
				response = mHttp.sendMultiPart("https://" + writeUrl, new Object[] { "file", file }, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Toggles visibility: a hidden photo goes to convert-photo-to-public, and a public one to
	 * convert-photo-to-hidden.
	 */
	public ChocoResponse convertPhoto(Photo photo) {
		boolean doHide = !photo.isHidden;
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_SEND_PHOTO_ID, String.valueOf(photo.id)));
		return httpRequestWrapper(doHide ? AccountService.URL_CONVERT_PHOTO_TO_HIDDEN : AccountService.URL_CONVERT_PHOTO_TO_PUBLIC, args, true);
	}

	/**
	 * Makes the photo the main profile photo via update-profile with photo_main set to its id.
	 */
	public ChocoResponse setProfilePhoto(Photo photo) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_PROFILE_PHOTO, String.valueOf(photo.id)));
		return httpRequestWrapper(AccountService.URL_UPDATE_PHOTO, args, true);
	}

	/**
	 * Deletion also goes through update-profile: photo_delete carries a one-element JSON array,
	 * for example [42].
	 */
	public ChocoResponse deletePhoto(Photo photo) {
		JSONArray deletePhotoJS = new JSONArray();
		try {
			deletePhotoJS.put(photo.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_DELETE_PHOTO, deletePhotoJS.toString()));
		return httpRequestWrapper(AccountService.URL_UPDATE_PHOTO, args, true);
	}

	/**
	 * Fetches the greeting texts on the thread pool without a dialog. After each failure it
	 * schedules another attempt five seconds later, with no limit on the number of attempts.
	 */
	public void getGreetingTextDictionaryAsync() {
		Log.v("TEST", "getGreetingTextDictionaryAsync()");
		new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected ChocoResponse doInBackground(Object... params) {
				return AccountService.this.getGreetingTextDictionary();
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				// Retries only while the device is online and the app is not in stub status. A
				// failure while offline ends the loop.
				if (mInternetStatus.isOnline() && ChocoApplication.getInstance().getApplicationStatus() != ChocoApplication.APP_STATUS_STUB) {
					if (!response.ok) {
						// new Handler() binds to the looper of the thread running onPostExecute,
						// and the retry is posted there after 5000 ms.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getGreetingTextDictionaryAsync();
							}
						}, 5000);
					}
				}
			}
		}.executeInThreadPool(null);
	}

	/**
	 * On success, the data array from the response becomes ChocoApplication.greetingTextDictionary
	 * and is also persisted to Settings as JSON text.
	 */
	public ChocoResponse getGreetingTextDictionary() {
		Log.v("TEST", "getGreetingTextDictionary()");
		// Calls the five-argument HttpUtil overload with -1, an empty string and the tag
		// "un_cancelable_tag", as the other dictionary and settings fetches do.
		ChocoResponse response = getHttpUtil().httpRequestWrapper(URL_GET_GREETING_TEXT_LIST, null, -1, "", "un_cancelable_tag", false);
		Log.v("TEST", "getGreetingTextDictionary:" + response.ok);
		if (response.ok) {
			ChocoApplication.greetingTextDictionary = response.jsResponse.optJSONArray("data");
			Settings.putGreetingsTextDictionary(ChocoApplication.greetingTextDictionary.toString());
			Log.v("TEST", "Updating greeting text dictionary from server is completed" + ChocoApplication.greetingTextDictionary);
		}
		return response;
	}

	/**
	 * Stores the whole response object as ChocoApplication.constantDictionary and persists it.
	 * addPhoto and addVideo read their write servers from this object.
	 */
	public ChocoResponse getConstantDictionary() {
		Log.v("TEST", "getConstantDictionary()");
		ChocoResponse response = getHttpUtil().httpRequestWrapper(URL_CONST_DICTIONARY, null, -1, "", "un_cancelable_tag", false);
		Log.v("TEST", "getConstantDictionary:" + response.ok);
		if (response.ok) {
			ChocoApplication.constantDictionary = response.jsResponse;
			Settings.putConstDictionary(ChocoApplication.constantDictionary.toString());
			Log.v("TEST", "Updating constant dictionary from server is completed" + ChocoApplication.constantDictionary);
		}
		return response;
	}

	/**
	 * Stores the whole response as ChocoApplication.profileDictionary and persists it to Settings.
	 */
	public ChocoResponse getProfileDictionary() {
		Log.v("TEST", "getProfileDictionary()");
		ChocoResponse response = getHttpUtil().httpRequestWrapper(URL_PROFILE_CONFIG, null, -1, "", "un_cancelable_tag", false);
		Log.v("TEST", "getProfileDictionary:" + response.ok);
		if (response.ok) {
			ChocoApplication.profileDictionary = response.jsResponse;
			Settings.putProfileDictionary(ChocoApplication.profileDictionary.toString());
			Log.v("TEST", "Updating profile dictionary from server is completed" + ":" + ChocoApplication.profileDictionary);
		}
		return response;
	}

	/**
	 * Stores the whole response as ChocoApplication.giftsDictionary and persists it.
	 * getGiftsDictionaryAsync then calls getGiftData on success.
	 */
	public ChocoResponse getGiftsDictionary() {
		Log.v("TEST", "getGiftsDictionary()");
		ChocoResponse response = getHttpUtil().httpRequestWrapper(URL_GET_GIFT_LIST, null, -1, "", "un_cancelable_tag", false);
		Log.v("TEST", "getGiftsDictionary:" + response.ok);
		if (response.ok) {
			ChocoApplication.giftsDictionary = response.jsResponse;
			Settings.putGiftDictionary(ChocoApplication.giftsDictionary.toString());
			Log.v("TEST", "Updating GIFT dictionary from server is completed" + ":" + ChocoApplication.giftsDictionary);
		}
		return response;
	}

	/**
	 * The achievement dictionary is kept in memory only, not persisted. On success the user's own
	 * list is fetched right away on the same thread. The returned response reflects only the
	 * dictionary request.
	 */
	public ChocoResponse getAchievementDictionary() {
		Log.v("TEST", "getAchievementDictionary()");
		ChocoResponse response = getHttpUtil().httpRequestWrapper(URL_GET_ACHIEVEMENT_LIST, null, -1, "", "un_cancelable_tag", false);
		Log.v("TEST", "getAchievementDictionary:" + response.ok);
		if (response.ok) {
			ChocoApplication.achievementDictionary = response.jsResponse;
			Log.v("TEST", "Updating ACHIEVEMENTS dictionary from server is completed" + ":" + ChocoApplication.achievementDictionary);
			getUserAchievementsList();
		}
		return response;
	}

	/**
	 * Returns nothing, so a failure here is silent. On success the list is stored and
	 * ChocoApplication.getAchievementData() runs, after the dictionary has already been set by
	 * getAchievementDictionary.
	 */
	public void getUserAchievementsList() {
		ChocoResponse response = getHttpUtil().httpRequestWrapper(AccountService.URL_GET_USER_ACHIEVEMENT_LIST, null, -1, "", "un_cancelable_tag", false);
		Log.v("TEST", "getAchievementListUser:" + response.ok);
		if (response.ok) {
			ChocoApplication.achievementListUser = response.jsResponse;
			Log.v("TEST", "Updating ACHIEVEMENTS LIST USER dictionary from server is completed" + ":" + ChocoApplication.achievementListUser);
			ChocoApplication.getInstance().getAchievementData();
		}
	}

	/**
	 * Reports one earned achievement by its id.
	 */
	public ChocoResponse earnUserAchievement(int id) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_ACHIEVEMENT_ID, String.valueOf(id)));
		return httpRequestWrapper(AccountService.URL_EARN_USER_ACHIEVEMENT, args, true);
	}

	/**
	 * Same silent fetch and five-second retry loop as getGreetingTextDictionaryAsync, applied to
	 * the constant dictionary that uploads depend on.
	 */
	public void getConstantDictionaryAsync() {
		Log.v("TEST", "getConstantDictionaryAsync()");
		new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected ChocoResponse doInBackground(Object... params) {
				return AccountService.this.getConstantDictionary();
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				if (mInternetStatus.isOnline() && ChocoApplication.getInstance().getApplicationStatus() != ChocoApplication.APP_STATUS_STUB) {
					if (!response.ok) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getConstantDictionaryAsync();
							}
						}, 5000);
					}
				}
			}
		}.executeInThreadPool(null);
	}

	/**
	 * Same silent fetch and retry loop as the other Async fetchers, for the profile dictionary.
	 */
	public void getProfileDictionaryAsync() {
		Log.v("TEST", "getProfileDictionaryAsync()");
		new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected ChocoResponse doInBackground(Object... params) {
				return AccountService.this.getProfileDictionary();
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				if (mInternetStatus.isOnline() && ChocoApplication.getInstance().getApplicationStatus() != ChocoApplication.APP_STATUS_STUB) {
					if (!response.ok) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getProfileDictionaryAsync();
							}
						}, 5000);
					}
				}
			}
		}.executeInThreadPool(null);
	}

	/**
	 * Same loop for the gift dictionary, with one difference: success also builds the gift data
	 * through ChocoApplication.getGiftData().
	 */
	public void getGiftsDictionaryAsync() {
		Log.v("TEST", "getGiftsDictionaryAsync()");
		new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected ChocoResponse doInBackground(Object... params) {
				return AccountService.this.getGiftsDictionary();
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				if (response.ok) {
					ChocoApplication.getInstance().getGiftData();
				} else {
					if (mInternetStatus.isOnline() && ChocoApplication.getInstance().getApplicationStatus() != ChocoApplication.APP_STATUS_STUB) {
						if (!response.ok) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									getGiftsDictionaryAsync();
								}
							}, 5000);
						}
					}
				}
			}
		}.executeInThreadPool(null);
	}

	/**
	 * Same loop for achievements. Only the dictionary response decides the retry, so a failed
	 * user-achievement list does not trigger another attempt.
	 */
	public void getAchievementsDictionaryAsync() {
		Log.v("TEST", "getAchievementsDictionaryAsync()");
		new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected ChocoResponse doInBackground(Object... params) {
				return AccountService.this.getAchievementDictionary();
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				if (mInternetStatus.isOnline() && ChocoApplication.getInstance().getApplicationStatus() != ChocoApplication.APP_STATUS_STUB) {
					if (!response.ok) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getAchievementsDictionaryAsync();
							}
						}, 5000);
					}
				}
			}
		}.executeInThreadPool(null);
	}

	/**
	 * Same loop for the notification and greeting settings, for callers that do not need the
	 * result.
	 */
	public void getSettingsAsync() {
		Log.v("TEST", "getSettingsAsync()");
		new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected ChocoResponse doInBackground(Object... params) {
				return AccountService.this.getSettings();
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				if (mInternetStatus.isOnline() && ChocoApplication.getInstance().getApplicationStatus() != ChocoApplication.APP_STATUS_STUB) {
					if (!response.ok) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getSettingsAsync();
							}
						}, 5000);
					}
				}
			}
		}.executeInThreadPool(null);
	}

	/**
	 * Copies the server settings into bits on the cached user. Each bit is set or cleared
	 * individually, so other bits in the same field keep their values.
	 */
	public ChocoResponse getSettings() {
		ChocoResponse response = getHttpUtil().httpRequestWrapper(URL_GET_SETTINGS, null, -1, "", "un_cancelable_tag", false);
		Log.v("TEST", "getSettings:" + response.ok);
		if (response.ok) {

			// The response must contain notifications.mobile_push, notifications.email and
			// greeting objects; a missing object throws a NullPointerException. A missing boolean
			// inside them defaults to true.
			JSONObject responseNotificationsMobilePush = response.jsResponse.optJSONObject(AccountService.JSON_UPDATE_NOTIFY_NOTIFICATION).optJSONObject(AccountService.JSON_UPDATE_NOTIFY_MOBILE_PUSH);
			boolean messagesNotificationEnabled = responseNotificationsMobilePush.optBoolean(AccountService.JSON_UPDATE_NOTIFY_MESSAGES_TYPE, true);
			boolean sympathyNotificationEnabled = responseNotificationsMobilePush.optBoolean(AccountService.JSON_UPDATE_NOTIFY_SYMPATHY_TYPE, true);
			// Example: pushNotifyFlags 3 with messages false becomes 3 & ~1 = 2. Sympathy true
			// then keeps it at 2 | 2 = 2.
			getUser().pushNotifyFlags = messagesNotificationEnabled ? getUser().pushNotifyFlags | NOTICE_MESSAGES_MASK : getUser().pushNotifyFlags & ~NOTICE_MESSAGES_MASK;
			getUser().pushNotifyFlags = sympathyNotificationEnabled ? getUser().pushNotifyFlags | NOTICE_SYMPATHY_MASK : getUser().pushNotifyFlags & ~NOTICE_SYMPATHY_MASK;

			JSONObject responseNotificationsEmail = response.jsResponse.optJSONObject(AccountService.JSON_UPDATE_NOTIFY_NOTIFICATION).optJSONObject(AccountService.JSON_UPDATE_NOTIFY_EMAIL);
			boolean messagesEmailNotificationEnabled = responseNotificationsEmail.optBoolean(AccountService.JSON_UPDATE_NOTIFY_MESSAGES_TYPE, true);
			boolean sympathyEmailNotificationEnabled = responseNotificationsEmail.optBoolean(AccountService.JSON_UPDATE_NOTIFY_SYMPATHY_TYPE, true);
			getUser().emailNotifyFlags = messagesEmailNotificationEnabled ? getUser().emailNotifyFlags | NOTICE_MESSAGES_MASK : getUser().emailNotifyFlags & ~NOTICE_MESSAGES_MASK;
			getUser().emailNotifyFlags = sympathyEmailNotificationEnabled ? getUser().emailNotifyFlags | NOTICE_SYMPATHY_MASK : getUser().emailNotifyFlags & ~NOTICE_SYMPATHY_MASK;

			JSONObject responseGreetings = response.jsResponse.optJSONObject(AccountService.JSON_UPDATE_GREETINGS_SETTINGS);
			boolean receiveGreetingsEnabled = responseGreetings.optBoolean(AccountService.JSON_GREETINGS_RECEIVE_TYPE, true);
			boolean sendingGreetingsEnabled = responseGreetings.optBoolean(AccountService.JSON_GREETINGS_SENDING_TYPE, true);
			// Example: greetingSettingsFlags 5 (auto and sending) with received true gives 5 | 2 =
			// 7. Sending true leaves it at 7.
			getUser().greetingSettingsFlags = receiveGreetingsEnabled ? getUser().greetingSettingsFlags | GREETINGS_RECEIVED_MASK : getUser().greetingSettingsFlags
					& ~GREETINGS_RECEIVED_MASK;
			getUser().greetingSettingsFlags = sendingGreetingsEnabled ? getUser().greetingSettingsFlags | GREETINGS_SENDING_MASK : getUser().greetingSettingsFlags
					& ~GREETINGS_SENDING_MASK;
			// Unlike the fields above, the video-call flag defaults to false when absent.
			getUser().isVideoCallEnabledFlag = response.jsResponse.optBoolean(JSON_UPDATE_VIDEO_CALL_ENABLED, false);

			Log.v("TEST", "getNotificationSettings messagesEmailNotificationEnabled:" + messagesEmailNotificationEnabled + " sympathyEmailNotificationEnabled:"
					+ sympathyEmailNotificationEnabled);
			Log.v("TEST", "getNotificationSettings messagesNotificationEnabled:" + messagesNotificationEnabled + " sympathyNotificationEnabled:"
					+ sympathyNotificationEnabled);
			Log.v("TEST", "getGreetingsSettings receiveGreetingsEnabled:" + receiveGreetingsEnabled + " sendingGreetingsEnabled:" + sendingGreetingsEnabled);
			Log.v("TEST", "isVideoCallEnabledFlag:" + (getUser().isVideoCallEnabledFlag));
		}
		return response;
	}

	/**
	 * Sends the cached notification bits and the video-call flag as one settings JSON, for example
	 * {"use_videocalls":true,"notifications":{"mobile_push":{"messages":false,"meet":true},"email":{...}}}.
	 * Without a cached user nothing is sent.
	 */
	public ChocoResponse updateNotificationSettings() {
		if (mUser == null) {
			return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, "", "");
		}
		JSONObject requestData = new JSONObject();
		JSONObject notificationSettings = new JSONObject();
		try {
			JSONObject mobilePushSettings = new JSONObject();
			// Each bit becomes a boolean. pushNotifyFlags 2 gives messages false and meet true.
			mobilePushSettings.put(AccountService.JSON_UPDATE_NOTIFY_MESSAGES_TYPE, (mUser.pushNotifyFlags & NOTICE_MESSAGES_MASK) == NOTICE_MESSAGES_MASK);
			mobilePushSettings.put(AccountService.JSON_UPDATE_NOTIFY_SYMPATHY_TYPE, (mUser.pushNotifyFlags & NOTICE_SYMPATHY_MASK) == NOTICE_SYMPATHY_MASK);
			notificationSettings.put(AccountService.JSON_UPDATE_NOTIFY_MOBILE_PUSH, mobilePushSettings);

			JSONObject emailPushSettings = new JSONObject();
			emailPushSettings.put(AccountService.JSON_UPDATE_NOTIFY_MESSAGES_TYPE, (mUser.emailNotifyFlags & NOTICE_MESSAGES_MASK) == NOTICE_MESSAGES_MASK);
			emailPushSettings.put(AccountService.JSON_UPDATE_NOTIFY_SYMPATHY_TYPE, (mUser.emailNotifyFlags & NOTICE_SYMPATHY_MASK) == NOTICE_SYMPATHY_MASK);
			notificationSettings.put(AccountService.JSON_UPDATE_NOTIFY_EMAIL, emailPushSettings);
			// getUser() returns the same object as mUser here, since mUser was checked to be
			// non-null above.
			requestData.put(AccountService.JSON_UPDATE_VIDEO_CALL_ENABLED, getUser().isVideoCallEnabledFlag);
			requestData.put(AccountService.JSON_UPDATE_NOTIFY_NOTIFICATION, notificationSettings);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_UPDATE_NOTIFY_SETTINGS, requestData.toString()));
		return httpRequestWrapper(AccountService.URL_UPDATE_SETTINGS, args, true);
	}

	/**
	 * Sends the received and sending bits as greeting={"received":..,"send":..}. Bit 1, auto, is
	 * not sent.
	 */
	public ChocoResponse updateGreetingsSettings() {
		if (mUser == null) {
			return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, "", "");
		}
		JSONObject greetingsSettings = new JSONObject();
		try {
			greetingsSettings.put(AccountService.JSON_GREETINGS_RECEIVE_TYPE, (mUser.greetingSettingsFlags & GREETINGS_RECEIVED_MASK) == GREETINGS_RECEIVED_MASK);
			greetingsSettings.put(AccountService.JSON_GREETINGS_SENDING_TYPE, (mUser.greetingSettingsFlags & GREETINGS_SENDING_MASK) == GREETINGS_SENDING_MASK);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_UPDATE_GREETINGS_SETTINGS, greetingsSettings.toString()));
		return httpRequestWrapper(AccountService.URL_UPDATE_GREETINGS_SETTINGS, args, true);
	}

	/**
	 * Requests the bind password for the signed-in account; no arguments are sent.
	 */
	public ChocoResponse getPassword() {
		return httpRequestWrapper(URL_GET_PASSWORD, null, true);
	}

	/**
	 * Reports whether the network is online; with toast set, an offline answer also shows the no-connection toast.
	 */
	public boolean isOnline(boolean toast) {
		// The network status exists once the HTTP client does.
		getHttpUtil();
		// The null check covers the case where HttpUtil creation failed before InternetStatus was
		// built.
		if (mInternetStatus != null && mInternetStatus.isOnline()) {
			return true;
		}
		if (toast) {
			ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().getString(R.string.err_connection_gone), Toast.LENGTH_SHORT);
		}
		return false;
	}

	/**
	 * Opens the credits purchase screen in UserHomeActivity under BUY_CREDITS_TAG. The callback
	 * receives the outcome from the fragment.
	 */
	public void requestBuyCredits(AppCompatActivity activity, IBuyPremiumCallback callback) {
		BuyCreditsFragment creditsFragment = new BuyCreditsFragment();
		creditsFragment.setBuyCreditsCallback(callback);
		UserHomeActivity.addFragment(creditsFragment, UserHomeActivity.BUY_CREDITS_TAG, false);
	}

	/**
	 * Starts the Google Play billing flow for one product. Only one flow may be pending at a time,
	 * tracked by BillingHelper.purchaseRequestInProgress.
	 */
	public void runBuyPlayGoogleSKUSequence(ProductDetails skuDetails, IBuyPremiumCallback buyPremiumCallback) {
		// While an earlier purchase is pending, a wait toast is shown and no callback is called.
		if (BillingHelper.purchaseRequestInProgress) {
			ChocoApplication.getInstance().showToast(R.string.str_wallet_wait_async_operation);
			return;
		}
		// When billing is not connected or the product details are unknown, setup is started. The
		// callback already stored in BillingHelper is failed, not the one passed in, and the buyer
		// can try again once setup completes.
		if (BillingHelper.billingClient == null || skuDetails == null) {
			BillingHelper.setupGoogleVending(ChocoApplication.getInstance());
			if (BillingHelper.buyPremiumCallback != null) {
				BillingHelper.buyPremiumCallback.onFailed();
			}
			return;
		}
		BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
				BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails);
		// Subscriptions need an offer token from BillingHelper.getOfferToken. One-time products
		// are launched with their product details alone.
		boolean isSubscription = BillingHelper.checkSKUisSubscription(skuDetails.getProductId());
		if (isSubscription) {
			productDetailsParamsBuilder.setOfferToken(BillingHelper.getOfferToken(skuDetails)).build();
		}

		List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections
				.singletonList(productDetailsParamsBuilder.build());

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList)
				.build();
		// The flow is launched from UserHomeActivity's instance, which must exist. Only the launch
		// result is checked here; the purchase itself completes asynchronously.
		BillingResult buyResult = BillingHelper.billingClient.launchBillingFlow(UserHomeActivity.getInstance(), billingFlowParams);
		if (buyResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// A successful launch stores the callback for the asynchronous purchase result and
			// marks a purchase as pending.
			BillingHelper.buyPremiumCallback = buyPremiumCallback;
			BillingHelper.purchaseRequestInProgress = true;
		} else {
			// A failed launch clears the pending state and fails the passed callback directly.
			BillingHelper.purchaseRequestInProgress = false;
			BillingHelper.buyPremiumCallback = null;
			if (buyPremiumCallback != null) {
				buyPremiumCallback.onFailed();
			}
		}
	}

	/**
	 * Asks the server to bill a VIP purchase to a phone number; msisdn and the item id are sent.
	 */
	public ChocoResponse requestBuyVipWithPhoneNumber(String phoneNumber, String skuId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_PHONE_NUMBER, phoneNumber));
		args.add(new BasicNameValuePair(JSON_BUY_ITEM_ID, skuId));
		return httpRequestWrapper(URL_REQUEST_VIP_PHONE_PAYMENT, args, true);
	}

	/**
	 * Asks the server to create a credits purchase with the given payment provider as aggregator.
	 */
	public ChocoResponse requestBuyCredits(String provider) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_BUY_CATEGORY, AccountService.JSON_BUY_CATEGORY_CREDITS));
		args.add(new BasicNameValuePair(JSON_BUY_AGGREGATOR_ID, provider));
		return httpRequestWrapper(URL_REQUEST_CREATE_PURCHASE, args, true);
	}

	/**
	 * Credits purchase billed to a phone: the phone number travels inside extra as
	 * {"msisdn":"..."}, and aggregatorParamToTextLocation is sent as order_id.
	 */
	public ChocoResponse requestBuyCreditsWithPhoneNumber(String phoneNumber, String skuId, String provider, String aggregatorParamToTextLocation) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_BUY_ITEM_ID, skuId));
		args.add(new BasicNameValuePair(JSON_BUY_CATEGORY, AccountService.JSON_BUY_CATEGORY_CREDITS));
		args.add(new BasicNameValuePair(JSON_BUY_AGGREGATOR_ID, provider));
		args.add(new BasicNameValuePair(JSON_BUY_ORDER_ID, aggregatorParamToTextLocation));
		JSONObject extra = null;
		try {
			extra = new JSONObject();
			extra.put(AccountService.JSON_PHONE_NUMBER, phoneNumber);
			args.add(new BasicNameValuePair(AccountService.JSON_BUY_EXTRA, extra.toString()));
		} catch (Exception e) {
		}
		return httpRequestWrapper(URL_REQUEST_CREATE_PURCHASE, args, true);
	}

	/**
	 * First step of buying a contact: it only creates the purchase, with extra={"to_id":"123"}
	 * holding the user id as a string.
	 */
	public ChocoResponse requestBuyContact(long uid) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_BUY_CATEGORY, AccountService.JSON_BUY_CATEGORY_CONTACT));
		JSONObject extra = null;
		try {
			extra = new JSONObject();
			extra.put(JSON_TO_USER_ID, String.valueOf(uid));
			args.add(new BasicNameValuePair(AccountService.JSON_BUY_EXTRA, extra.toString()));
		} catch (Exception e) {
		}
		return httpRequestWrapper(URL_REQUEST_CREATE_PURCHASE, args, true);
	}

	/**
	 * Pays for a contact: the aggregator is the credits string, the item id is contact, and
	 * order_id carries the given value. extra holds to_id as a number and pay as the string
	 * "true".
	 */
	public ChocoResponse buyContact(long uid, String contactAggregatorParamToTextLocation) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_BUY_CATEGORY, AccountService.JSON_BUY_CATEGORY_CONTACT));
		args.add(new BasicNameValuePair(JSON_BUY_AGGREGATOR_ID, AccountService.JSON_BUY_CATEGORY_CREDITS));
		args.add(new BasicNameValuePair(JSON_BUY_ORDER_ID, contactAggregatorParamToTextLocation));
		args.add(new BasicNameValuePair(JSON_BUY_ITEM_ID, JSON_BUY_CATEGORY_CONTACT));
		JSONObject extra = null;
		try {
			extra = new JSONObject();
			extra.put(JSON_TO_USER_ID, uid);
			extra.put(JSON_BUY_PAY, String.valueOf(true));
			args.add(new BasicNameValuePair(AccountService.JSON_BUY_EXTRA, extra.toString()));
		} catch (Exception e) {
		}
		return httpRequestWrapper(URL_REQUEST_CREATE_PURCHASE, args, true);
	}

	/**
	 * First step of buying a gift: extra holds to_user_id and gift_id, both as strings.
	 */
	public ChocoResponse requestBuyGift(long uid, String giftId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_BUY_CATEGORY, AccountService.JSON_BUY_CATEGORY_GIFT));
		JSONObject extra = null;
		try {
			extra = new JSONObject();
			extra.put(JSON_TO_USER_ID_FULL, String.valueOf(uid));
			extra.put(JSON_BUY_GIFT_ID, String.valueOf(giftId));
			args.add(new BasicNameValuePair(AccountService.JSON_BUY_EXTRA, extra.toString()));
		} catch (Exception e) {
		}
		return httpRequestWrapper(URL_REQUEST_CREATE_PURCHASE, args, true);
	}

	/**
	 * Creates a purchase of any category for another user, with to_user_id in extra as a string.
	 */
	public ChocoResponse requestBuyPaidItem(long uid, String category) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_BUY_CATEGORY, category));
		JSONObject extra = null;
		try {
			extra = new JSONObject();
			extra.put(JSON_TO_USER_ID_FULL, String.valueOf(uid));
			args.add(new BasicNameValuePair(AccountService.JSON_BUY_EXTRA, extra.toString()));
		} catch (Exception e) {
		}
		return httpRequestWrapper(URL_REQUEST_CREATE_PURCHASE, args, true);
	}

	/**
	 * Pays for an item of the given category through the inapp aggregator. The category doubles as
	 * the item id, and extra is {"pay":"true"}.
	 */
	public ChocoResponse buyPaidItem(long uid, String itemOrderId, String category) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_BUY_CATEGORY, category));
		args.add(new BasicNameValuePair(JSON_BUY_AGGREGATOR_ID, JSON_BUY_AGGREGATOR_INAPP));
		args.add(new BasicNameValuePair(JSON_BUY_ORDER_ID, itemOrderId));
		args.add(new BasicNameValuePair(JSON_BUY_ITEM_ID, category));
		JSONObject extra = null;
		try {
			extra = new JSONObject();
			extra.put(JSON_BUY_PAY, String.valueOf(true));
			args.add(new BasicNameValuePair(AccountService.JSON_BUY_EXTRA, extra.toString()));
		} catch (Exception e) {
		}
		return httpRequestWrapper(URL_REQUEST_CREATE_PURCHASE, args, true);
	}

	/**
	 * Pays for a gift with credits. It mirrors buyContact, but extra carries to_user_id, pay and
	 * the gift id.
	 */
	public ChocoResponse buyGift(long uid, String giftAggregatorParamToTextLocation, String giftId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_BUY_CATEGORY, AccountService.JSON_BUY_CATEGORY_GIFT));
		args.add(new BasicNameValuePair(JSON_BUY_AGGREGATOR_ID, AccountService.JSON_BUY_CATEGORY_CREDITS));
		args.add(new BasicNameValuePair(JSON_BUY_ORDER_ID, giftAggregatorParamToTextLocation));
		args.add(new BasicNameValuePair(JSON_BUY_ITEM_ID, JSON_BUY_CATEGORY_GIFT));
		JSONObject extra = null;
		try {
			extra = new JSONObject();
			extra.put(JSON_TO_USER_ID_FULL, uid);
			extra.put(JSON_BUY_PAY, String.valueOf(true));
			extra.put(JSON_BUY_GIFT_ID, giftId);
			args.add(new BasicNameValuePair(AccountService.JSON_BUY_EXTRA, extra.toString()));
		} catch (Exception e) {
		}
		return httpRequestWrapper(URL_REQUEST_CREATE_PURCHASE, args, true);
	}

	/**
	 * Delegates with showSpotlight and fromTransactionLog both false, so outside the trial the
	 * older subscriptions screen opens.
	 */
	public void requestBuyVip(final IBuyPremiumCallback callback, int titleResId, boolean fromPremiumActivity) {
		requestBuyVip(callback, false, fromPremiumActivity, false);
	}

	/**
	 * Returns the purchase of the given spotlight product through Google Play, to be run when the
	 * user chooses it; an open popup is closed first.
	 */
	public Runnable setBuySpotlightListener(final PopupWindow popup, final int index, final String sku, final IBuyPremiumCallback callback, final JSONObject meetingData) {
		return new Runnable() {
			@Override
			public void run() {
				if (popup != null) {
					popup.dismiss();
				}
				// Without Google Play services the helper's toasts explain why and the callback
				// fails at once. callback must be non-null on this path.
				if (!checkGooglePlayServicesShowMessages()) {
					callback.onFailed();
					return;
				}
				// The callback is stored before launching. runBuyPlayGoogleSKUSequence fails this
				// stored callback if billing is not ready.
				BillingHelper.buyPremiumCallback = callback;
				// The product is looked up by sku in BillingHelper.skuDetailsList. An unknown sku
				// yields null, which takes the setup-and-fail path.
				runBuyPlayGoogleSKUSequence(BillingHelper.skuDetailsList.get(sku), callback);
			}
		};
	}

	/**
	 * Runs the purchase immediately, with no popup. skuIndex must be a valid index into
	 * BillingHelper.GOOGLE_SKU_LIST.
	 */
	public void showBuyGoogleItemPopup(int skuIndex, IBuyPremiumCallback callback) {
		setBuySpotlightListener(null, skuIndex, BillingHelper.GOOGLE_SKU_LIST[skuIndex], callback, null).run();
	}

	/**
	 * Delegates with fromPremiumActivity false.
	 */
	public void requestBuyVip(final IBuyPremiumCallback callback, boolean showSpotlight, boolean fromTransactionLog) {
		requestBuyVip(callback, showSpotlight, false, fromTransactionLog);
	}

	/**
	 * The choice of screen: while the trial is enabled, the trial fragment opens and the other
	 * flags are ignored. Otherwise fromTransactionLog picks the newer or the older subscriptions
	 * fragment. In both subscription screens, isRootFragment comes from fromPremiumActivity and
	 * modalMode from showSpotlight.
	 */
	public void requestBuyVip(final IBuyPremiumCallback callback, boolean showSpotlight, boolean fromPremiumActivity, boolean fromTransactionLog) {
		if (Settings.getTrialIsEnabled()) {
			TrialVIPFragment trialVIPFragment = new TrialVIPFragment();
			trialVIPFragment.modalMode = false;
			trialVIPFragment.isRootFragment = false;
			trialVIPFragment.setBuyPremiumCallback(callback);
			UserHomeActivity.addFragment(trialVIPFragment, UserHomeActivity.BUY_TRIAL_VIP_TAG, false);
		} else {
			if (fromTransactionLog) {
				SubscriptionsVIPFragment subscriptionsVIPFragment = new SubscriptionsVIPFragment();
				subscriptionsVIPFragment.isRootFragment = fromPremiumActivity;
				subscriptionsVIPFragment.modalMode = showSpotlight;
				subscriptionsVIPFragment.setBuyPremiumCallback(callback);
				UserHomeActivity.addFragment(subscriptionsVIPFragment, UserHomeActivity.BUY_SUBSCRIPTION_VIP_TAG, false);

			} else {
				SubscriptionsVIPFragmentOld subscriptionsVIPFragmentOld = new SubscriptionsVIPFragmentOld();
				subscriptionsVIPFragmentOld.isRootFragment = fromPremiumActivity;
				subscriptionsVIPFragmentOld.modalMode = showSpotlight;
				subscriptionsVIPFragmentOld.setBuyPremiumCallback(callback);
				UserHomeActivity.addFragment(subscriptionsVIPFragmentOld, UserHomeActivity.BUY_SUBSCRIPTION_VIP_TAG, false);
			}

		}
	}

	/**
	 * Confirms a Google Play purchase with the server, one background request per product id, all
	 * sharing the purchase token. A failed confirmation is retried after 60,000 ms with tryCount
	 * lowered by one, unless the error code is 24.
	 */
	public void makePaymentConfirmation(Purchase purchase, int tryCount, IBuyPremiumCallback buyPremiumCallback) {
		List<String> productIds = purchase.getProducts();
		for (String sku : productIds) {
			new LPAsyncTask<String, Void, ChocoResponse>(null) {

				@Override
				protected ChocoResponse doInBackground(String... params) {
					return approveService(sku, purchase.getPurchaseToken());
				}

				@Override
				protected void onPostExecute(ChocoResponse response) {
					super.onPostExecute(response);
					Log.v("TEST", "SKU:" + sku + " makePaymentConfirmation answer:" + response.strServerResponse);
					if (response.ok) {
						if (purchase != null) {
							// BillingHelper.handlePurchase runs only after the server has approved
							// the product.
							BillingHelper.handlePurchase(purchase);
							// For either of the two premium product ids (string resources), the
							// cached user is marked as a star right away and saved, without
							// waiting for a profile reload.
							if (ChocoApplication.getInstance().getString(R.string.premium_payment_1).equals(sku)
									|| ChocoApplication.getInstance().getString(R.string.premium_payment_2).equals(sku)) {
								User user = getUser();
								user.isStar = true;
								// The expiry is the current UTC timestamp plus 24*60*60*1000 =
								// 86,400,000, one day in milliseconds.
								user.eliteExpireTime = ChocoApplication.getUTCdatetimeAsTimeStamp() + 24 * 60 * 60 * 1000;
								user.saveUser();
							}
						}
						if (buyPremiumCallback != null) {
							buyPremiumCallback.onSuccess();
						}
					} else {
						// Error code 24 shows the market-token toast and fails the callback with
						// no further attempts.
						if (response.errno == 24) {
							ChocoApplication.getInstance().showToast(R.string.err_market_token_error, Toast.LENGTH_LONG);
							if (buyPremiumCallback != null) {
								buyPremiumCallback.onFailed();
							}
							return;
						}
						// Server error text may contain HTML, so Html.fromHtml is used to strip it
						// before the toast. An empty text falls back to the market-token message.
						String err = response.strErr.toString();
						if (err.length() > 0) {
							ChocoApplication.getInstance().showToast(Html.fromHtml(err).toString(), Toast.LENGTH_LONG);
						} else {
							ChocoApplication.getInstance().showToast(R.string.err_market_token_error, Toast.LENGTH_LONG);
						}

						// Retries until the count runs out. Starting at 3, failures lead to
						// attempts with 2 and then 1, and at 1 no further attempt is scheduled:
						// three attempts in all. Each retry resubmits every product in the
						// purchase.
						if (tryCount - 1 > 0 && response.errno != 24) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Log.v("TEST", "try to RECONFIRM purchase - tryCount:" + tryCount);
									makePaymentConfirmation(purchase, tryCount - 1, buyPremiumCallback);
								}
							}, 60000);
						}
					}
				}
			}.executeInThreadPool();
		}
	}

	/**
	 * Sends the product id and, when present, the purchase token to approve-android-purchase.
	 */
	public ChocoResponse approveService(String SKUName, String purchaseToken) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_GOOGLE_SKU_ID, SKUName));
		if (purchaseToken != null) {
			args.add(new BasicNameValuePair(JSON_GOOGLE_PURCHASE_TOKEN, purchaseToken));
		}
		Log.v("TEST", "PURCHASE params:" + args);
		ChocoResponse response = httpRequestWrapper(URL_APPROVE_PAYMENT, args, true);
		Log.v("TEST", "PURCHASE response:" + response.strServerResponse);
		return response;
	}

	/**
	 * Requests the account's billing information; no arguments are sent.
	 */
	public ChocoResponse reqestSubscriptionStatus() {
		return httpRequestWrapper(URL_GET_SUBSCRIPTION_STATUS, null, true);
	}

	/**
	 * Asks another user for access to their hidden photos.
	 */
	public ChocoResponse reqestHiddenPhotos(long userId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_USER_ID_TO, String.valueOf(userId)));
		return httpRequestWrapper(URL_HIDDEN_PHOTO_REQUEST, args, true);
	}

	/**
	 * Answers a hidden-photo request from another user; status is passed through as given.
	 */
	public ChocoResponse processHiddenPhotosRequest(long userId, int status) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_USER_ID_TO, String.valueOf(userId)));
		args.add(new BasicNameValuePair(AccountService.JSON_REQUEST_ANSWER_STATUS, String.valueOf(status)));
		return httpRequestWrapper(URL_PROCESS_HIDDEN_PHOTO_REQUEST, args, true);
	}

	/**
	 * Cancels every queued and running call on the shared HTTP client's dispatcher, not just this
	 * service's. Used when the app switches to the stub screen or logs out.
	 */
	public void cancelAllHttpRequests() {
		ChocoApplication.getHttpClient().dispatcher().cancelAll();
	}

	/**
	 * Every request helper goes through getHttpUtil(), so the first request also creates the
	 * client and network status.
	 */
	public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> nameValuePairs, boolean requestUserPrivateInfo) {
		return getHttpUtil().httpRequestWrapper(url, nameValuePairs, requestUserPrivateInfo);
	}

	/**
	 * Same as the overload above, plus the string resource id used as the connection-error
	 * message.
	 */
	public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> nameValuePairs, int messageToConnectionError, boolean requestUserPrivateInfo) {
		return getHttpUtil().httpRequestWrapper(url, nameValuePairs, messageToConnectionError, requestUserPrivateInfo);
	}

	/**
	 * Reports the given user as spam.
	 */
	public ChocoResponse abuseUser(long userId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID, String.valueOf(userId)));
		return httpRequestWrapper(AccountService.URL_ABUSE_USER, args, true);
	}

	/**
	 * Fetches the next people to rate; no arguments are sent.
	 */
	public ChocoResponse loadDatingPeople() {
		return httpRequestWrapper(AccountService.URL_GET_DATING_PEOPLE, null, false);
	}

	/**
	 * Searches with the cached user's age range and gender, paged by offset and limit. online is
	 * always 0 here.
	 */
	public ChocoResponse loadSearchPeople(int offset, int limit) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_AGE_FROM, String.valueOf(getUser().meetingsSearchForAgeFrom)));
		args.add(new BasicNameValuePair(JSON_CREATE_MEETING_AGE_TO, String.valueOf(getUser().meetingsSearchForAgeTo)));
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_SEX_TYPE, String.valueOf(getUser().searchForGender)));
		args.add(new BasicNameValuePair(JSON_OFFSET, String.valueOf(offset)));
		args.add(new BasicNameValuePair(JSON_LIMIT, String.valueOf(limit)));
		args.add(new BasicNameValuePair(JSON_SEARCH_SETTINGS_ONLINE, String.valueOf(0)));
		return httpRequestWrapper(AccountService.URL_GET_SEARCH_PEOPLE, args, false);
	}

	/**
	 * Votes on another user under to_id; like is passed through as given.
	 */
	public ChocoResponse setLike(long userId, int like) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_TO_USER_ID, String.valueOf(userId)));
		args.add(new BasicNameValuePair(JSON_LIKES, String.valueOf(like)));
		return httpRequestWrapper(URL_DATING_VOTE, args, true);
	}

	/**
	 * Hides the vote on another user, also keyed by to_id.
	 */
	public ChocoResponse hideLike(long userId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_TO_USER_ID, String.valueOf(userId)));
		return httpRequestWrapper(URL_DATING_HIDE_VOTE, args, true);
	}

	/**
	 * Sends a wink, keyed by user_id_to unlike the vote methods.
	 */
	public ChocoResponse sendWink(long userId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(userId)));
		return httpRequestWrapper(URL_DATING_SEND_WINK, args, true);
	}

	/**
	 * Same endpoint as getGreetingTextDictionary, but the response is only returned, not cached or
	 * persisted.
	 */
	public ChocoResponse getGreetingTextList() {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		return httpRequestWrapper(URL_GET_GREETING_TEXT_LIST, args, false);
	}

	/**
	 * Loads the meetings of another user by their id.
	 */
	public ChocoResponse loadOtherUserMeetings(long userId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID, String.valueOf(userId)));
		return httpRequestWrapper(URL_GET_OTHER_USER_MEETINGS, args, false);
	}

	/**
	 * Claims the daily credits reward; no arguments are sent.
	 */
	public ChocoResponse getDailyGiftReward() {
		return httpRequestWrapper(AccountService.URL_GET_DAILY_GIFT_REWARD, null, true);
	}

	/**
	 * Logs a named event on the server through the six-argument HttpUtil overload, passing 0,
	 * err_unknown and "get".
	 */
	public ChocoResponse sendAnalitycsEventToServer(String eventName) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(AccountService.JSON_ANALYTICS_EVENT_NAME, eventName));
		return getHttpUtil().httpRequestWrapper(URL_SEND_EVENT_TO_SERVER, args, 0, R.string.err_unknown, "get", true);
	}

	/**
	 * Returns whether Google Play services were found at startup. When they were not, a general
	 * toast is shown, plus a specific one for a missing service or one that needs an update; other
	 * result codes get only the general toast.
	 */
	public boolean checkGooglePlayServicesShowMessages() {
		if (!ChocoApplication.isGooglePlayServicesAvailable) {
			ChocoApplication.getInstance().showToast(R.string.err_any_payment_method_is_absent);
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ChocoApplication.getInstance());
			switch (resultCode) {
				case ConnectionResult.SERVICE_MISSING:
					ChocoApplication.getInstance().showToast(R.string.err_play_google_payment_is_absent);
					break;
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					ChocoApplication.getInstance().showToast(R.string.err_play_google_payment_need_update);
					break;
			}
			return false;
		}
		return true;
	}

	/**
	 * Asks the server to start a video call with the other user.
	 */
	public ChocoResponse requestVideoCall(long otherUserId) {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(otherUserId)));
		return httpRequestWrapper(URL_VIDEO_CALL, args, true);
	}

	/**
	 * Reports video-call progress on a channel. An empty channel sends nothing and returns a
	 * default ChocoResponse.
	 */
	public ChocoResponse updateVideoStreamingStatus(String channel, long otherUserId, int durationDeltaSeconds, int totalDurationSeconds, boolean cancelCall) {
		if (channel.isEmpty())
			return new ChocoResponse();
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair(JSON_VIDEO_CALL_UPDATE_CHANNEL_ID, channel));
		args.add(new BasicNameValuePair(JSON_USER_ID_TO, String.valueOf(otherUserId)));
		// duration_delta is always sent, duration only when positive, and canceled only when true.
		// For example, delta 10, total 70 and no cancel give {"duration_delta":10,"duration":70}.
		JSONObject update = new JSONObject();
		try {
			update.put(JSON_VIDEO_CALL_UPDATE_DELTA_DURATION, durationDeltaSeconds);
			Log.v("TEST", "totalDuration:" + totalDurationSeconds + " deltaDuration:" + durationDeltaSeconds);
			if (totalDurationSeconds > 0) {
				update.put(JSON_VIDEO_CALL_UPDATE_TOTAL_DURATION, totalDurationSeconds);
			}
			if (cancelCall) {
				update.put(JSON_VIDEO_CALL_UPDATE_CANCEL_CALL_ACTION, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		args.add(new BasicNameValuePair(JSON_VIDEO_CALL_UPDATE_OBJECT_NAME, update.toString()));

		return httpRequestWrapper(URL_VIDEO_CAll_STATUS_UPDATE, args, true);
	}

	/**
	 * Loads the ids of users already paid for, with the same five-second retry loop as the
	 * dictionary fetches.
	 */
	public void getPaidUserListAsync() {
		Log.v("TEST", "getPaidUserListAsync()");
		new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected ChocoResponse doInBackground(Object... params) {
				return AccountService.this.getPaidUserList();
			}

			@Override
			protected void onPostExecute(ChocoResponse response) {
				super.onPostExecute(response);
				if (mInternetStatus.isOnline() && ChocoApplication.getInstance().getApplicationStatus() != ChocoApplication.APP_STATUS_STUB) {
					if (!response.ok) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getPaidUserListAsync();
							}
						}, 5000);
					}
				}
				// The lists are parsed even after a failed request, and any exception is
				// swallowed. Ids are added to the ChocoApplication lists, and a value that cannot
				// be read as a long is added as 0.
				try {
					JSONObject list = response.jsResponse.optJSONObject("lists");
					if (list != null) {
						JSONArray unblurs = list.optJSONArray(AccountService.JSON_BUY_CATEGORY_UNBLURS);
						for (int i = 0; i < unblurs.length(); i++) {
							ChocoApplication.unBluredUserList.add((Long) unblurs.optLong(i, 0));
						}
						JSONArray checks = list.optJSONArray(AccountService.JSON_BUY_CATEGORY_CHECKS);
						for (int i = 0; i < checks.length(); i++) {
							ChocoApplication.hasCompatibilityUserList.add((Long) checks.optLong(i, 0));
						}
					}
				} catch (Exception e) {
				}
			}
		}.executeInThreadPool(null);
	}

	/**
	 * Synchronous form used by getPaidUserListAsync; it sends an empty argument list.
	 */
	public ChocoResponse getPaidUserList() {
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		return httpRequestWrapper(AccountService.URL_GET_PAID_LIST, args, false);
	}
}
