/*
 * Serves as the process-wide Application object: onCreate sets up Firebase, analytics, billing,
 * display metrics and a hashed device id, then reloads cached JSON dictionaries from stored
 * settings. A later call to init() starts the asynchronous dictionary fetches and sets the
 * application status to 1 (create-user master) or 2 (authenticated) depending on whether a stored
 * user exists. The status lives in an atomic integer shared with setResumed and resume: pausing
 * moves any authenticated status to 4, and resuming re-initializes the user in the background,
 * notifies BaseFragments and sets the status back to 2. Static maps and JSON objects act as
 * in-memory caches that getGiftData, getAchievementData and clearDBandMaps rebuild or empty. The
 * remaining methods are UI helpers, user and photo management flows that call AccountService
 * inside LPAsyncTask, and date and string utilities.
 */
package ru.beltabex.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.sebbia.app.Application;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.commit451.modalbottomsheetdialogfragment.ModalBottomSheetDialogFragment;
import com.commit451.modalbottomsheetdialogfragment.Option;
import com.commit451.modalbottomsheetdialogfragment.OptionRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.agora.openlive.model.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.adapter.ProfileSettingsAdapter;
import ru.beltabex.backend.AccountService;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.backend.LongPollingObservable;
import ru.beltabex.backend.callback.OnManagePhotoCallback;
import ru.beltabex.backend.callback.OnUserManageCallback;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.Achievement;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.gift.Gift;
import ru.beltabex.data.gift.GiftPackage;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.CreateUserMasterStep3;
import ru.beltabex.ui.BaseFragment;
import ru.beltabex.ui.RateAppFragment;
import ru.beltabex.util.DateParser;
import ru.beltabex.util.FireBaseRemoteConfigHelper;
import ru.beltabex.util.GeoLocationService;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.billing.BillingHelper;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.view.KarmaRoundView;
import ru.beltabex.util.LPPopupWindow;

public class ChocoApplication extends Application {
    /**
     * Status codes are compared as numbers, not only for equality. setResumed and resume treat any
     * status of 2 or more as authenticated, so the paused value 4 and the 100-103 values also pass
     * that test.
     */
    public static final int APP_STATUS_CREATE_USER_MASTER = 1;
    public static final int APP_STATUS_PAUSED = 4;
    public static final int APP_STATUS_STUB = -1;
    public static final int APP_STATUS_UNKNOWN = 0;
    public static final int APP_STATUS_USER_AUTH = 2;
    public static final int APP_STATUS_USER_IS_ALIVE = 103;
    public static final int APP_STATUS_USER_IS_BANNED = 101;
    public static final int APP_STATUS_USER_IS_DELETED = 100;
    public static final int APP_STATUS_USER_IS_OFFLINE = 102;
    public static final int CHILD_ACTIVITY = 8888;
    /**
     * Pattern used by getCalendarFromString, for example "2024-01-31 18:05:00"; ISO8601DATEFORMAT
     * below adds a literal T and a numeric zone offset such as +0300 and is used by
     * getCalendarFromISO.
     */
    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Passed to GoogleAnalytics.setLocalDispatchPeriod, which takes seconds, so queued hits go out
     * every five minutes; the dry-run flag and log level below are applied in initGoogleAnalytics.
     */
    private static final int GA_DISPATCH_PERIOD = 300;
    private static final boolean GA_IS_DRY_RUN = false;
    private static final int GA_LOG_VERBOSITY = 0;
    /**
     * Fallback status bar heights in pixels, used by getStatusBarHeight only when the system
     * dimension cannot be read; low and high density get their own value and every other density
     * gets the medium one.
     */
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    static final String ISO8601DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    public static final int MENU_MANAGE_USER_ID_ADD_TO_FAVORITES = 1;
    public static final int MENU_MANAGE_USER_ID_BLOCK_USER = 4;
    public static final int MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES = 2;
    public static final int MENU_MANAGE_USER_ID_SEND_ABUSE = 3;
    public static final int MENU_MANAGE_USER_ID_UN_BLOCK_USER = 5;
    public static final int NEW_ACTIVITY = 9999;
    /**
     * The keyboard name is the SharedPreferences file, and the two height keys store one height
     * per orientation, read and written by getCurrentKeyboardHeight and setCurrentKeyboardHeight.
     */
    private static final String PREF_KEYBOARD_LANDSCAPE_HEIGHT = "keyboardHeightLandscape";
    private static final String PREF_KEYBOARD_NAME = "keyboard";
    private static final String PREF_KEYBOARD_PORTRAIT_HEIGHT = "keyboardHeightPortrait";
    /**
     * isNotificationSoundEnabled and setNotificationSound use this same string as both the
     * preferences file name and the key that holds the bitmask.
     */
    private static final String PREF_NOTIFICATION_SOUND = "notificationSound";
    private static final String PREF_NOTIFICATION_SOUND_NAME = "notificationSoundPref";
    /**
     * Push type codes are not contiguous: 12, 14 and 16 have no constant here, so a switch over
     * these values needs an explicit default.
     */
    public static final int PUSH_TYPE_CHAT_ONLINE = 9;
    public static final int PUSH_TYPE_CUSTOM = 6;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_CHAT = 4;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_MESSAGE = 5;
    public static final int PUSH_TYPE_INCOMING_VIDEO_CALL = 17;
    public static final int PUSH_TYPE_LIKES = 2;
    public static final int PUSH_TYPE_MATCH = 8;
    public static final int PUSH_TYPE_MATCH_ONLINE = 10;
    public static final int PUSH_TYPE_MESSAGE = 1;
    public static final int PUSH_TYPE_NONE = 0;
    public static final int PUSH_TYPE_PHOTO_REJECTED = 15;
    public static final int PUSH_TYPE_SPOTLIGHT = 7;
    public static final int PUSH_TYPE_SPOTLIGHT_COORDS = 13;
    public static final int PUSH_TYPE_SPOTLIGHT_NEAR = 11;
    public static final int PUSH_TYPE_VIEWS = 3;
    /**
     * One day in milliseconds; showRateApp waits this long after a stored timestamp before
     * offering the rating screen again.
     */
    public static final long SHOW_VOTE_TIME_INTERVAL = 86400000;
    private static final String TAG = "ChocoApplication";
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    /**
     * Empty until onCreate reads it from the string resource, so code that builds request URLs
     * must not run before the Application is created.
     */
    public static String BASE_SERVER_API_URL = "";
    private static GoogleAnalytics googleAnalytics;
    private static Tracker googleAnalyticsTracker;
    private static boolean hiddenStatusBar;
    /**
     * Assigned in the constructor, so getInstance returns this object as soon as the platform has
     * constructed the Application, even before onCreate has finished.
     */
    private static ChocoApplication instance;
    /**
     * Built lazily by getHttpClient and then reused for every ordinary request; upload requests
     * get a fresh client each time instead.
     */
    private static OkHttpClient okHttpClient;
    /**
     * One-shot listener for the user management flows: set by the three-argument
     * getManageUserMenu, then called and cleared after manageUserMenu or the abuse dialog
     * finishes. A newer call overwrites an older pending one.
     */
    public static OnUserManageCallback onUserManageCallback;
    public static Configuration currentConfig = null;
    public static Object eventLock = new Object();
    /**
     * The queue has no capacity limit, so ThreadPoolExecutor queues tasks once its core threads
     * are busy and does not start threads beyond the core count; the larger maximum size has no
     * effect with this queue.
     */
    private static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue();
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    public static ThreadPoolExecutor executorService = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors() * 2, 20, TimeUnit.SECONDS, workQueue);
    public static boolean isGooglePlayServicesAvailable = false;
    /**
     * Both values are filled in onCreate: the raw secure ANDROID_ID and the MD5 hex of that id
     * followed by a fixed suffix.
     */
    public static String android_id = null;
    public static String android_id_md5 = null;
    public static Locale currentLocale = null;
    public static String[] languages = {"ru"};
    public static boolean justRegistered = false;
    public static final int SEARCH_COLUMNS_COUNT = 3;
    public static String[] GOOGLE_SKU_LIST = BillingHelper.GOOGLE_SKU_LIST;
    /**
     * Shared popup state: showPopup and showFullScreenPopup set both fields, and the back button
     * listener or the default dismiss listener clears them again.
     */
    public static boolean popupWindowInProgress = false;
    public static LPPopupWindow currentPopupWindow = null;
    private static String GA_PROPERTY_ID = "";
    /**
     * Integer-keyed list caches for chats, greetings, meetings and sympathy data, plus page
     * counters; clearDBandMaps empties all six.
     */
    public static Map<Integer, ArrayList<OtherUser>> chatUsersListMap = new HashMap();
    public static Map<Integer, ArrayList<OtherUser>> greetingsUsersListMap = new HashMap();
    public static Map<Integer, ArrayList<Meeting>> meetingsDataMap = new HashMap();
    public static Map<Integer, Integer> meeteingPageDataMap = new HashMap();
    public static Map<Integer, ArrayList<AbstractUser>> sympathyDataMap = new HashMap();
    public static Map<Integer, Integer> sympathyPageDataMap = new HashMap();
    /**
     * LinkedHashMap keeps insertion order, so packages and gifts come out in the same order as the
     * gifts dictionary; getGiftData clears and refills all three maps together.
     */
    public static Map<String, GiftPackage> giftPackageMap = new LinkedHashMap();
    public static Map<String, Gift> giftMap = new LinkedHashMap();
    public static Map<String, ArrayList<Gift>> giftListByPackageMap = new LinkedHashMap();
    /**
     * Replaced by a new map each time getAchievementData succeeds rather than updated in place.
     */
    public static Map<Integer, Achievement> achievementsMap = new LinkedHashMap();
    public static HashSet<Long> unBluredUserList = new HashSet<>();
    public static HashSet<Long> hasCompatibilityUserList = new HashSet<>();
    /**
     * Each dictionary starts empty so lookups such as optJSONObject return null instead of
     * throwing; onCreate replaces it when a stored copy exists and parses.
     */
    public static JSONObject constantDictionary = new JSONObject();
    public static JSONObject profileDictionary = new JSONObject();
    public static JSONArray greetingTextDictionary = new JSONArray();
    public static JSONObject giftsDictionary = new JSONObject();
    public static JSONObject achievementDictionary = new JSONObject();
    public static JSONObject achievementListUser = new JSONObject();
    /**
     * Set to true by setCurrentKeyboardHeight once a keyboard height has been stored for that
     * orientation.
     */
    public static boolean isKeyboardAppearPortrait = false;
    public static boolean isKeyboardAppearLandscape = false;
    /**
     * Starts at 1, which equals Configuration.ORIENTATION_PORTRAIT; onCreate overwrites it with
     * the real orientation.
     */
    public static int currentOrientation = 1;
    public static boolean isStatusBarInHiddenState = false;
    public static int currentRequestedOrientation = 1;
    public static boolean isTablet = false;
    /**
     * Null until detectTabletDevice runs in onCreate; convertDPtoPX, isPortrait,
     * getSearchPhotoWidth and getActionBarHeight all read it and so depend on onCreate having run.
     */
    public static DisplayMetrics displayMetrics = null;
    public static double deviceDiagonalInInch = 0.0d;
    /**
     * Cleared by the constructor and set at the end of init(), so the body of init runs once per
     * process.
     */
    public static boolean isInitialized = false;
    /**
     * softButtonsBarHeight caches the last measured height; getSoftButtonsBarSizePort returns it
     * when it is given no activity, and returns 0 while the visible flag is false unless forced.
     */
    public static boolean softButtonsBarIsVisible = false;
    public static int softButtonsBarHeight = 0;
    /**
     * Maps the last digit 0 to 5 onto a plural form index for declineOfNum; digits 6 to 9 are
     * folded into 5 before the lookup.
     */
    private static int[] declineCasesIndex = {2, 0, 1, 1, 1, 2};
    /**
     * Created and started on demand by initWorkerThread and torn down by deInitWorkerThread; every
     * access goes through synchronized methods.
     */
    private WorkerThread mWorkerThread = null;
    /**
     * A deferred task: resume starts it after the user has been re-initialized, unless it is
     * already running or has finished.
     */
    private LPAsyncTask<Void, Void, Void> asyncTask = null;
    private AtomicBoolean resumed = new AtomicBoolean();
    /**
     * Starts at APP_STATUS_UNKNOWN (0); it is atomic because the resume task sets it from a
     * callback while other code reads it.
     */
    private AtomicInteger status = new AtomicInteger(0);
    /**
     * Serializes the initUser calls made by concurrent resume tasks.
     */
    private Object lock = new Object();
    public AccountService mAccountService = null;
    private GeoLocationService mLocation = null;
    private LongPollingObservable mObservable = null;
    /**
     * Volatile so that a reference set on one thread is seen by readers on other threads.
     */
    private volatile UserHomeActivity userHomeActivity = null;
    private CountDownTimer countDownTimer = null;
    /**
     * Paired with profileLastChangedTimeStamp, which setProfileIsChanged updates on every call,
     * whether the flag is set or cleared.
     */
    private boolean profileIsChanged = false;
    public long profileLastChangedTimeStamp = 0;
    /**
     * In-memory copies of the stored keyboard heights; getCurrentKeyboardHeight reloads them from
     * preferences on each call.
     */
    private int keyboardHeightPortrait = 0;
    private int keyboardHeightLandscape = 0;
    public boolean checkPromoAnimIsShown = false;

    /**
     * Clears the static initialized flag and publishes this object as the singleton before the
     * platform calls onCreate.
     */
    public ChocoApplication() {
        isInitialized = false;
        instance = this;
    }

    public void setAsyncTask(LPAsyncTask<Void, Void, Void> task) {
        this.asyncTask = task;
    }

    public int getApplicationStatus() {
        return this.status.get();
    }

    public void setApplicationStatus(int status) {
        this.status.set(status);
    }

    public boolean getResumed() {
        return this.resumed.get();
    }

    /**
     * Pausing only downgrades authenticated statuses (2 or more) to 4, so a status of 0 or 1 stays
     * unchanged; resuming always calls resume with force set.
     */
    public void setResumed(boolean isResumed) {
        this.resumed.set(isResumed);
        if (!isResumed) {
            if (getApplicationStatus() >= APP_STATUS_USER_AUTH) {
                setApplicationStatus(APP_STATUS_PAUSED);
                return;
            }
            return;
        }
        resume(true);
    }

    private void resume(final boolean force) {
        // Runs only once the user is authenticated (status 2 or more). When force is false it also
        // requires the paused status (4). setResumed always passes true, so status alone gates it
        // there.
        if (getApplicationStatus() < APP_STATUS_USER_AUTH || (!force && getApplicationStatus() != APP_STATUS_PAUSED)) {
            return;
        }
        // The force flag travels as the task parameter and is returned by doInBackground, so
        // onPostExecute receives the same value.
        new LPAsyncTask<Boolean, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                // Holding the shared lock means two overlapping resumes re-initialize the user one
                // after the other rather than at the same time.
                synchronized (ChocoApplication.this.lock) {
                    ChocoApplication.getInstance().getAccountService().initUser(true);
                }
                return params[0];
            }

            @Override
            protected void onPostExecute(Boolean force) {
                super.onPostExecute(force);
                List<Fragment> fragments;
                FragmentManager supportFragmentManager;
                // Every link in the chain can be null (no home activity, no fragment manager, no
                // fragment list), and any null skips the fragment notification without failing.
                if (UserHomeActivity.getInstance() != null && (supportFragmentManager = UserHomeActivity.getInstance().getSupportFragmentManager()) != null && (fragments = supportFragmentManager.getFragments()) != null) {
                    for (Fragment fragment : fragments) {
                        // Only BaseFragment instances get onPostResume; other fragment types are
                        // left alone.
                        if (fragment != null && (fragment instanceof BaseFragment)) {
                            ((BaseFragment) fragment).onPostResume();
                        }
                    }
                }
                // The deferred task runs only on a forced resume and only when it is not already
                // running. A finished task is dropped, and a pending one is started; if starting
                // it throws, the error is logged and the task stays stored.
                if (force && ChocoApplication.this.asyncTask != null && ChocoApplication.this.asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                    if (ChocoApplication.this.asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        ChocoApplication.this.asyncTask = null;
                    } else {
                        try {
                            ChocoApplication.this.asyncTask.executeInThreadPool();
                        } catch (Exception e) {
                            Log.e(ChocoApplication.TAG, "", e);
                        }
                    }
                }
                // Runs after the fragments have been notified and sets 2 whatever status was there
                // before, including the 100-103 values.
                ChocoApplication.this.setApplicationStatus(APP_STATUS_USER_AUTH);
            }
        }.executeInThreadPool(force);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase has to be initialized before the remote-config and Crashlytics singletons below
        // are obtained.
        FirebaseApp.initializeApp(this);
        FireBaseRemoteConfigHelper.getInstance();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        AnalyticsDataCollector.init(this);
        Log.v("TEST", "ChocoApplication:" + this);
        // A default locale in case nothing else sets one; it is replaced by the configuration
        // locale a few lines below.
        currentLocale = new Locale("en", "GB");
        BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL);
        GA_PROPERTY_ID = getString(R.string.GA_PROPERTY_ID);
        // 0 is the success code from GooglePlayServicesUtil, so the flag is true only when Play
        // services are fully usable.
        isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0;
        // Has to run before anything converts dp to px, because it creates displayMetrics.
        detectTabletDevice();
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The hash input is the raw id followed by a fixed suffix, and md5 turns it into 32
        // lowercase hex characters; a null id appears as the text "null" in the input.
        StringBuilder sb = new StringBuilder();
        sb.append(android_id);
        sb.append("ANDROID_ID_SALT_PLACEHOLDER");
        android_id_md5 = md5(sb.toString());
        Log.v("TEST", "ChocoApplication.android_id:" + android_id);
        Log.v("TEST", "getResources().getConfiguration().locale:" + getResources().getConfiguration().locale);
        currentLocale = getResources().getConfiguration().locale;
        Log.v("TEST", "current getResources().getConfiguration().locale:" + getResources().getConfiguration().locale);
        BillingHelper.setupGoogleVending(this);
        currentOrientation = getResources().getConfiguration().orientation;
        currentConfig = getResources().getConfiguration();
        Log.i(TAG, "*** ChocoApplication.onCreate() started " + this);
        long currentTimeMillis = System.currentTimeMillis();
        Log.i(TAG, "about to call initGoogleAnalytics");
        // Has to come after android_id is set, because the tracker is tagged with that id as its
        // user id.
        initGoogleAnalytics();
        ImageLoaderHelper.getInstance();
        // Each cached dictionary is parsed in its own try block, so a missing or malformed entry
        // keeps only that dictionary at its empty default and does not stop the others from
        // loading.
        try {
            String constDictionary = ru.beltabex.util.Settings.getConstDictionary();
            if (constDictionary != null) {
                constantDictionary = new JSONObject(constDictionary);
                Log.v("TEST", "Get constant dictionary from preferences");
            }
        } catch (Exception unused) {
        }
        try {
            String storedProfileDictionary = ru.beltabex.util.Settings.getProfileDictionary();
            if (storedProfileDictionary != null) {
                profileDictionary = new JSONObject(storedProfileDictionary);
                Log.v("TEST", "Get profile dictionary from preferences");
            }
        } catch (Exception unused) {
        }

        try {
            String storedGreetingsTextDictionary = ru.beltabex.util.Settings.getGreetingsTextDictionary();
            if (storedGreetingsTextDictionary != null) {
                greetingTextDictionary = new JSONArray(storedGreetingsTextDictionary);
                Log.v("TEST", "Get greeting text dictionary from preferences");
            }
        } catch (Exception unused) {
        }
        try {
            String giftDictionary = ru.beltabex.util.Settings.getGiftDictionary();
            if (giftDictionary != null) {
                giftsDictionary = new JSONObject(giftDictionary);
                Log.v("TEST", "Get gifts dictionary from preferences");
                // Gift maps are rebuilt only when a stored gifts dictionary exists and parses;
                // otherwise they stay empty until getGiftData is called again.
                getGiftData();
            }
        } catch (Exception unused) {
        }
        Log.i(TAG, "*** ChocoApplication.onCreate() completed in " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
    }

    public static ChocoApplication getInstance() {
        return instance;
    }

    /**
     * The synchronized modifier and the inner block both lock the class object, so the client is
     * built at most once. If building throws, null is returned and the next call tries again.
     */
    public static synchronized OkHttpClient getHttpClient() {
        OkHttpClient client;
        synchronized (ChocoApplication.class) {
            if (okHttpClient == null) {
                Log.i(TAG, "about to create OKHttp client");
                CookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                try {
                    // Short timeouts (2 s to connect, 5 s to read), cookies kept in the shared
                    // CookieManager so sessions persist across requests, and no HTTP cache.
                    okHttpClient = new OkHttpClient.Builder().connectTimeout(2000, TimeUnit.MILLISECONDS).readTimeout(5000, TimeUnit.MILLISECONDS).cookieJar(new JavaNetCookieJar(CookieManager.getInstance())).followSslRedirects(true).cache(null).build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            client = okHttpClient;
        }
        return client;
    }

    /**
     * A new client on every call, with longer timeouts (15 s to connect, 40 s to read) for
     * uploads, but sharing the same cookie store so the session cookie still goes with the upload.
     */
    public static synchronized OkHttpClient getUploadHttpClient() {
        OkHttpClient client;
        synchronized (ChocoApplication.class) {
            CookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            client = new OkHttpClient.Builder().connectTimeout(15000, TimeUnit.MILLISECONDS).readTimeout(40000, TimeUnit.MILLISECONDS).cookieJar(new JavaNetCookieJar(CookieManager.getInstance())).cache(null).build();
        }
        return client;
    }

    /**
     * On the first call it starts the dictionary, settings and paid-user fetches without waiting
     * for them, starts location updates, and derives the status only from whether a stored user
     * exists. Later calls skip all of this and return whatever the status is now, which resume or
     * setResumed may have changed.
     */
    public int init() {
        if (!isInitialized) {
            Log.i("TEST", "*** ChocoApplication.init() started");
            long currentTimeMillis = System.currentTimeMillis();
            Log.v("TEST", "init() getApplicationStatus():" + getApplicationStatus());
            Log.i(TAG, "about to call getConstantDictionaryAsync()");
            getAccountService().getConstantDictionaryAsync();
            Log.i(TAG, "about to call getProfileDictionaryAsync()");
            getAccountService().getProfileDictionaryAsync();
            Log.i(TAG, "about to call getSettingsAsync()");
            getAccountService().getSettingsAsync();
            Log.i(TAG, "about to call getGreetingTextDictionaryAsync()");
            getAccountService().getGreetingTextDictionaryAsync();
            Log.i(TAG, "about to call getGiftsDictionaryAsync()");
            getAccountService().getGiftsDictionaryAsync();
            Log.i(TAG, "about to call getAchievementsDictionaryAsync()");
            getAccountService().getAchievementsDictionaryAsync();
            Log.i(TAG, "about to call getPaidUserListAsync()");
            getAccountService().getPaidUserListAsync();
            getGeoLocation().startLocationUpdates(false);
            User user = getAccountService().getUser();
            Log.i(TAG, "Settings.getUser(this) " + user);
            // A stored user means status 2 (authenticated); no user means status 1, which sends
            // the app into the create-user master.
            setApplicationStatus(user != null ? APP_STATUS_USER_AUTH : APP_STATUS_CREATE_USER_MASTER);
            Log.i(TAG, "*** ChocoApplication.init() completed in " + (System.currentTimeMillis() - currentTimeMillis) + " ms, status " + this.status);
            isInitialized = true;
        }
        return this.status.get();
    }

    /**
     * Returns the option ids of a profile section in dictionary order, with 0 for an option that
     * has no id; a missing section or options array gives an empty array.
     */
    public int[] getProfileDictionaryOptionsIDs(String section) {
        JSONObject sectionJson = profileDictionary.optJSONObject(section);
        int[] noIds = new int[0];
        if (sectionJson == null) {
            return noIds;
        }
        JSONArray options = sectionJson.optJSONArray("options");
        if (options == null) {
            return noIds;
        }
        int[] ids = new int[options.length()];
        for (int i = 0; i < options.length(); i++) {
            ids[i] = options.optJSONObject(i).optInt("id", 0);
        }
        return ids;
    }

    public String getProfileDictionaryOptionNameByID(String section, int optionId, String gender, boolean display) {
        return getProfileDictionaryOptionNameByID(section, optionId, gender, display, false);
    }

    /**
     * When display is true, id 0 means "not set" and yields "". With code the option's "code" is
     * returned. Otherwise a gender-specific key such as "text_m" or "display_f" (prefix chosen by
     * display, suffix gender lowercased) is tried, falling back to plain "text" or "display" when
     * that is empty or gender is null. An unknown id yields "".
     */
    public String getProfileDictionaryOptionNameByID(String section, int optionId, String gender, boolean display, boolean code) {
        JSONObject sectionJson = profileDictionary.optJSONObject(section);
        String name = "";
        // A missing section gives "", and so does option id 0 when display is true.
        if (sectionJson != null && (!display || optionId != 0)) {
            JSONArray options = sectionJson.optJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                // The first option whose id matches decides the result; an id that matches nothing
                // gives "".
                if (optionId == option.optInt("id", 0)) {
                    if (code) {
                        return option.optString("code", "");
                    }
                    String text = option.optString("text", "");
                    if (gender != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(display ? "display" : "text");
                        sb.append("_");
                        sb.append(gender.toLowerCase());
                        name = option.optString(sb.toString(), "");
                    } else {
                        name = text;
                    }
                    // Example: with gender "F" and display false, "text_f" is tried first; if that
                    // key is missing or empty, the plain "text" value is returned instead.
                    if (name.isEmpty() || gender == null) {
                        return option.optString(display ? "display" : "text", "");
                    }
                    return name;
                }
            }
        }
        return name;
    }

    /**
     * Joins the resolved names with a comma and line break, for example ids [3, 5] give "A,\nB".
     * Unknown ids contribute "" but still get separators, and when nothing at all was appended,
     * such as an empty list or a single unknown id, the "not set" string is returned.
     */
    public String getProfileDictionaryOptionNameByIDList(String section, ArrayList<Integer> optionIds, String gender, boolean display) {
        StringBuilder sb = new StringBuilder();
        int size = optionIds.size();
        Iterator<Integer> it = optionIds.iterator();
        while (it.hasNext()) {
            Integer optionId = it.next();
            sb.append(getProfileDictionaryOptionNameByID(section, optionId, gender, display, false));
            size--;
            if (size > 0) {
                sb.append(",\n");
            }
        }
        if (sb.length() == 0) {
            sb.append(getString(R.string.str_profile_not_set));
        }
        return sb.toString();
    }

    public void setUserHomeActivity(UserHomeActivity userHomeActivity) {
        Log.e("TEST", "userHomeActivity " + userHomeActivity);
        this.userHomeActivity = userHomeActivity;
    }

    public UserHomeActivity getUserHomeActivity() {
        return this.userHomeActivity;
    }

    /**
     * Sets up the shared tracker that both static send methods use; before onCreate has called
     * this, those methods have no tracker to send to.
     */
    private void initGoogleAnalytics() {
        googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);
        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        googleAnalyticsTracker = googleAnalytics.newTracker(GA_PROPERTY_ID);
        googleAnalyticsTracker.set("&uid", android_id);
    }

    public static void clearPushCounterData() {
        ru.beltabex.util.Settings.setPushStackDataCount(1, 1);
    }

    /**
     * Clears the app's data directory, which is the parent of the cache directory, so cache, files
     * and other folders go while lib, databases and shared_prefs are kept; after that Glide's disk
     * cache is cleared as well.
     */
    public void clearApplicationData() {
        File cacheDir = getCacheDir();
        clearDir(new File(cacheDir.getParent()));
        Glide.get(this).clearDiskCache();
    }

    private void clearDir(File dir) {
        if (dir.exists()) {
            for (String name : dir.list()) {
                if (!name.equals("lib") && !name.equals("databases") && !name.equals("shared_prefs")) {
                    deleteDir(new File(dir, name));
                    Log.i("TEST", "appDir:" + dir + " File:" + name + " DELETED");
                }
            }
        }
    }

    /**
     * Deletes depth-first because a directory can only be deleted once it is empty. It stops at
     * the first child that fails and returns false, leaving the remaining entries in place.
     */
    private static boolean deleteDir(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        if (!deleteDir(new File(file, children[i]))) {
                            return false;
                        }
                    }
                }
            }
            return file.delete();
        }
        return false;
    }

    /**
     * All three service getters create their object on first use and are synchronized on this
     * Application, so concurrent callers get the same instance.
     */
    public synchronized AccountService getAccountService() {
        if (this.mAccountService == null) {
            this.mAccountService = new AccountService();
        }
        return this.mAccountService;
    }

    public synchronized GeoLocationService getGeoLocation() {
        if (this.mLocation == null) {
            this.mLocation = new GeoLocationService();
        }
        return this.mLocation;
    }

    public synchronized LongPollingObservable getLongPollingObservable() {
        if (this.mObservable == null) {
            this.mObservable = new LongPollingObservable(this);
        }
        return this.mObservable;
    }

    /**
     * Both analytics senders set the screen name on the shared tracker before each hit, so the
     * name remains set for later hits too.
     */
    public static void sendGoogleAnalyticsScreenView(String screenName) {
        googleAnalyticsTracker.setScreenName(screenName);
        googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendGoogleAnalyticsEvent(String screenName, String category, String action, String label) {
        googleAnalyticsTracker.setScreenName(screenName);
        googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * A null user gets the neutral stub; a user whose gender is exactly "M" gets the male stub,
     * and any other value, including null, gets the female stub.
     */
    public int getDefaultBigPhotoStubResId(AbstractUser abstractUser) {
        if (abstractUser == null) {
            return R.drawable.stub_default_photo;
        }
        if ("M".equals(abstractUser.gender)) {
            return R.drawable.stub_default_user_male;
        }
        return R.drawable.stub_default_user_female;
    }

    public void showToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    /**
     * A missing resource id throws inside getText; the exception is logged and no toast is shown.
     */
    public void showToast(int resId, int duration) {
        try {
            showToast(getText(resId).toString(), duration);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Blank or null text is ignored. LENGTH_SHORT is 0 and LENGTH_LONG is 1, so the check lets any
     * non-negative duration through and drops only negative ones. Posting to the main looper lets
     * background threads call this method.
     */
    public void showToast(final String text, final int duration) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG || duration > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChocoApplication.this, text, duration).show();
                }
            });
        }
    }

    public void showSnackBar(View view, String text) {
        // Styles the standard snackbar text as white on the app's snackbar background before
        // showing it.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.white));
        snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_background_color));
        snackbar.show();
    }

    public void showCustomSnackBar(AppCompatActivity activity, View anchor, int layoutRes, int iconRes, String text) {
        ru.beltabex.view.customsnackbar.Snackbar.make(activity, anchor, layoutRes, iconRes, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Bolds only the first part: for first "Anna" and second " likes you", characters 0 to 3 are
     * bold.
     */
    public SpannableStringBuilder makeFirstPartBoldString(String first, String second) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(first + second);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    public SpannableStringBuilder makeSecondPartBoldString(String first, String second) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(first + second);
        // The bold span starts one character past the first part, assuming a separator such as a
        // space begins second. It ends at the full length, so the last character of second is bold.
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), first.length() + 1, first.length() + second.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Bolds the first part and colours the second part in full, from the end of first to the end
     * of the combined text.
     */
    public SpannableStringBuilder makeSecondPartColorString(String first, String second, int color) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(first + second);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), first.length(), first.length() + second.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Recolours every title black through a span before showing, so the items stay readable
     * whatever the popup theme's default text colour is.
     */
    public void showStyledPopupMenu(PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);
            item.setTitle(spannableString);
        }
        popupMenu.show();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole back stack with the home screen, which
     * lets this intent be started from the Application context.
     */
    public Intent getUserHomeIntent() {
        Intent intent = new Intent(this, UserHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * A plain intent without NEW_TASK, so it is meant to be started from an Activity.
     */
    public Intent getCreateUserMasterIntent() {
        return new Intent(this, CreateUserMasterStep3.class);
    }

    /**
     * Only the text colour is passed on to ProfileSettingsAdapter; dividerColor is not used by
     * this method.
     */
    public void setDatePickerTextColor(DatePicker datePicker, int textColor, int dividerColor) {
        ProfileSettingsAdapter.setDatePickerTextColor(datePicker, textColor);
    }

    /**
     * Restarts at the splash screen in a fresh task with no transition animation; the "init" extra
     * is set to true.
     */
    public Intent getSplashIntent() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("init", true);
        return intent;
    }

    public static void showSoftKeyboard(Context context, int showFlags, int hideFlags) {
        if (context != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(showFlags, hideFlags);
        }
    }

    /**
     * Hides the keyboard for whichever view has focus; with no focused view or no window token it
     * does nothing, and any exception is logged at debug level.
     */
    public static void hideSoftKeyboard(Activity activity, int flags) {
        if (activity == null) {
            return;
        }
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!(inputMethodManager == null || activity == null || activity.getCurrentFocus() == null || activity.getCurrentFocus().getWindowToken() == null)) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), flags);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }

    /**
     * Same as above but uses the given view's window token, which still works when nothing in the
     * activity has focus.
     */
    public static void hideSoftKeyboard(Activity activity, int flags, View view) {
        if (activity == null) {
            return;
        }
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!(inputMethodManager == null || activity == null || view.getWindowToken() == null)) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), flags);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }

    /**
     * Dims and toggles Button children but never CheckBoxes. EditTexts are included only at the
     * top level when buttonsOnly is false, because recursion always passes false. Other nested
     * groups are walked recursively.
     */
    public void setEnabledButtonsState(View view, boolean enabled, boolean buttonsOnly) {
        try {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = viewGroup.getChildAt(i);
                if (((childAt instanceof Button) && !(childAt instanceof CheckBox)) || (!buttonsOnly && (childAt instanceof EditText))) {
                    childAt.setEnabled(enabled);
                    childAt.setAlpha(enabled ? 1.0f : 0.5f);
                } else if (childAt instanceof ViewGroup) {
                    setEnabledButtonsState(childAt, enabled, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the theme's action bar size attribute into pixels using displayMetrics; it returns
     * 0 when the theme does not define it.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, displayMetrics);
        }
        return 0;
    }

    /**
     * Uses the system status_bar_height dimension when it exists and is positive; otherwise it
     * falls back to the density table.
     */
    public static int getStatusBarHeight(Activity activity) {
        int height = 0;
        try {
            int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (identifier > 0) {
                height = activity.getResources().getDimensionPixelSize(identifier);
            }
            if (height > 0) {
                return height;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
        // Fallback by screen density when the system dimension is unavailable
        try {
            int densityDpi = displayMetrics.densityDpi;
            if (densityDpi == DisplayMetrics.DENSITY_LOW) {
                height = LOW_DPI_STATUS_BAR_HEIGHT;
            } else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
                height = HIGH_DPI_STATUS_BAR_HEIGHT;
            } else {
                height = MEDIUM_DPI_STATUS_BAR_HEIGHT;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
        return height;
    }

    public boolean isStatusBarHidden() {
        return hiddenStatusBar;
    }

    /**
     * Hides or shows the support action bar and records the flag, even when the activity is not an
     * AppCompatActivity and the cast fails.
     */
    public void switchStatusBarVisibility(Activity activity, boolean hidden) {
        ActionBar supportActionBar;
        if (activity == null) {
            return;
        }
        try {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            if (!(appCompatActivity == null || (supportActionBar = appCompatActivity.getSupportActionBar()) == null)) {
                if (hidden) {
                    supportActionBar.hide();
                } else {
                    supportActionBar.show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        hiddenStatusBar = hidden;
    }

    /**
     * The fullscreen system UI flag hides the status bar; passing 0 clears all system UI flags. It
     * shares the hiddenStatusBar flag with switchStatusBarVisibility, so whichever method ran last
     * decides isStatusBarHidden.
     */
    public static void switchTitleBar(Activity activity, boolean hidden) {
        if (activity == null) {
            return;
        }
        int visibility = 0;
        if (hidden) {
            visibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        hiddenStatusBar = hidden;
    }

    /**
     * Fixed dp sizes converted through convertDPtoPX; at density 3, 2 dp becomes 6 px, 1 dp
     * becomes 3 px and 4 dp becomes 12 px.
     */
    public int getBorderWidth() {
        return convertDPtoPX(2);
    }

    public int getStarBorderWidth() {
        return convertDPtoPX(1);
    }

    public int getRoundedCornerSize() {
        return convertDPtoPX(4);
    }

    /**
     * Empties the in-memory list caches, then deletes every row of the four ActiveAndroid tables.
     * Gift, achievement and dictionary caches are kept.
     */
    public static void clearDBandMaps() {
        chatUsersListMap.clear();
        greetingsUsersListMap.clear();
        meetingsDataMap.clear();
        meeteingPageDataMap.clear();
        sympathyDataMap.clear();
        sympathyPageDataMap.clear();
        new Delete().from(Photo.class).execute();
        new Delete().from(ChatMessage.class).execute();
        new Delete().from(OtherUser.class).execute();
        new Delete().from(User.class).execute();
    }

    /**
     * Tabs without a title TextView are left unstyled. The selected tab's text colour is
     * overridden, and its background is replaced after the loop.
     */
    public void setUpTabsStyle(TabHost tabHost) {
        int tabCount = tabHost.getTabWidget().getTabCount();
        for (int i = 0; i < tabCount; i++) {
            View childAt = tabHost.getTabWidget().getChildAt(i);
            TextView textView = (TextView) childAt.findViewById(android.R.id.title);
            if (textView != null) {
                childAt.setBackgroundResource(R.drawable.tab_indicator_ab_loveplanet);
                textView.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
                if (i == tabHost.getCurrentTab()) {
                    textView.setTextColor(getResources().getColor(R.color.selected_tab));
                }
            }
        }
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected));
    }

    /**
     * Zero or negative distances return null. Under 1000 m the value is formatted as whole metres
     * (for example 640); under 10 km as kilometres with the second format (2500 m gives 2.5);
     * anything further uses the third format.
     */
    public String getDistanceText(float meters) {
        if (meters <= 0.0f) {
            return null;
        }
        if (meters < 1000.0f) {
            return String.format(getInstance().getString(R.string.str_distance_from_me_1), (int) meters);
        } else if (meters < 10000.0f) {
            return String.format(getInstance().getString(R.string.str_distance_from_me_2), meters / 1000.0f);
        } else {
            return String.format(getInstance().getString(R.string.str_distance_from_me_3), meters / 1000.0f);
        }
    }

    /**
     * Sets the range and value, blocks descendant focus so the inner text field cannot open a
     * keyboard, and turns off wrap-around so the wheel stops at the ends.
     */
    public void initNumberPicker(final int minValue, final int maxValue, final int value, NumberPicker numberPicker) {
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(value);
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setWrapSelectorWheel(false);
        getInstance().setNumberPickerTextColor(numberPicker, Color.WHITE, 536870911);
        numberPicker.setVisibility(View.VISIBLE);
        // On a move it stops parent containers from taking over the scroll gesture and passes the
        // event to the picker itself, consuming it; other actions return false so normal handling
        // continues.
        numberPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                    return false;
                }
                view.onTouchEvent(motionEvent);
                return true;
            }
        });
    }

    /**
     * The width is the full screen width on phones; on tablets the navigation drawer width for the
     * current orientation is subtracted first.
     */
    public int getSearchPhotoWidth(int marginDp, int gapDp, int columns) {
        int drawerWidthRes;
        int availableWidth;
        if (isTablet) {
            availableWidth = displayMetrics.widthPixels;
            Resources resources = getResources();
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                drawerWidthRes = R.dimen.nav_drawer_width;
            } else {
                drawerWidthRes = R.dimen.nav_driver_icon_row_width;
            }
            availableWidth -= resources.getDimensionPixelSize(drawerWidthRes);
        } else {
            availableWidth = displayMetrics.widthPixels;
        }
        // Column width = (available width - 2 outer margins - columns gaps) / columns, with the margin and
        // gap given in dp. On tablets the drawer width is taken off first, and it differs by
        // orientation. Example: 1080 px, density 3, margin 4 dp, gap 2 dp, 3 columns gives (1080 -
        // 24 - 18) / 3 = 346 px.
        return ((availableWidth - (convertDPtoPX(marginDp) * 2)) - (convertDPtoPX(gapDp) * columns)) / columns;
    }

    /**
     * The same column formula, applied to a window width the caller supplies.
     */
    public int getSearchPhotoWidthInWindow(int marginDp, int gapDp, int columns, int windowWidth) {
        return ((windowWidth - (convertDPtoPX(marginDp) * 2)) - (convertDPtoPX(gapDp) * columns)) / columns;
    }

    /**
     * Rounds up: at density 1.5, 1 dp becomes 2 px and 3 dp becomes 5 px (4.5 rounded up).
     */
    public int convertDPtoPX(int dp) {
        return (int) Math.ceil(dp * displayMetrics.density);
    }

    /**
     * Decodes a raw resource into a full-size bitmap without scaling; decoding failure gives null
     * from BitmapFactory.
     */
    public Bitmap loadRawBitmap(int resId) {
        return BitmapFactory.decodeStream(getResources().openRawResource(resId));
    }

    /**
     * Compares the height and width held in displayMetrics, which change only when
     * detectTabletDevice runs again.
     */
    public boolean isPortrait() {
        return displayMetrics.heightPixels > displayMetrics.widthPixels;
    }

    /**
     * Each orientation has its own stored height, and 0 means none has been recorded yet for that
     * orientation.
     */
    public int getCurrentKeyboardHeight() {
        if (isPortrait()) {
            this.keyboardHeightPortrait = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).getInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, 0);
            return this.keyboardHeightPortrait;
        }
        this.keyboardHeightLandscape = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).getInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, 0);
        return this.keyboardHeightLandscape;
    }

    /**
     * The height is saved under the key for the current orientation with commit, which writes
     * synchronously, and that orientation's appear flag is set.
     */
    public void setCurrentKeyboardHeight(int height) {
        if (isPortrait()) {
            this.keyboardHeightPortrait = height;
            getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, this.keyboardHeightPortrait).commit();
            isKeyboardAppearPortrait = true;
            return;
        }
        this.keyboardHeightLandscape = height;
        getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, this.keyboardHeightLandscape).commit();
        isKeyboardAppearLandscape = true;
    }

    /**
     * Uses the real display metrics, which include the system bars. The diagonal follows from
     * Pythagoras: 1080 x 1920 px at 420 dpi is 2.57 x 4.57 in, about 5.24 in. The tablet flag
     * comes from a resource value, not from this size.
     */
    public void detectTabletDevice() {
        displayMetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        isTablet = getResources().getBoolean(R.bool.is_tablet);
        float widthInches = widthPixels / displayMetrics.xdpi;
        float heightInches = heightPixels / displayMetrics.ydpi;
        deviceDiagonalInInch = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        Log.v("TEST", "isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInInch);
    }

    /**
     * Example: with the default 7, mask 2 gives true; with a stored 5, mask 2 gives false and mask
     * 5 gives true.
     */
    public boolean isNotificationSoundEnabled(int mask) {
        // The stored value is a bitmask and the default 7 enables the lowest three bits. It
        // returns true only when every bit in mask is set.
        return (getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE).getInt(PREF_NOTIFICATION_SOUND, 7) & mask) == mask;
    }

    /**
     * Overwrites the whole bitmask, so callers must merge bits themselves before passing it in.
     */
    public void setNotificationSound(int mask) {
        getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE).edit().putInt(PREF_NOTIFICATION_SOUND, mask).commit();
    }

    /**
     * Appends ".json" to the asset name and reads the whole file in one read sized by available();
     * an IOException returns null.
     */
    public String loadJSONFromAsset(String name) {
        System.gc();
        try {
            InputStream stream = getAssets().open(name + ".json");
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isProfileChanged() {
        return this.profileIsChanged;
    }

    public void setProfileIsChanged(boolean changed) {
        this.profileIsChanged = changed;
        this.profileLastChangedTimeStamp = System.currentTimeMillis();
    }

    /**
     * Shows "recently" under 1 h and "an hour ago" under 2 h. For another calendar day it shows
     * "yesterday" when the age is less than the time since yesterday's midnight; otherwise it
     * shows the date, with the year only when the year differs. Same-day times show the hour
     * difference.
     */
    public String getRelativeTime(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        long currentTimeMillis = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTimeMillis);
        int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int nowYear = calendar.get(Calendar.YEAR);
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);
        long age = currentTimeMillis - timeMillis;
        if (age < 3600000) {
            return getInstance().getString(R.string.str_recently);
        }
        if (age < 7200000) {
            return getInstance().getString(R.string.str_hour_ago);
        }
        if (nowYear != year || nowDayOfYear != dayOfYear) {
            // Example: now 10:30 and a time of 18:00 the day before gives an age of 16.5 h, under
            // the 34.5 h limit (24 + 10 h + 30 min), so the result is the yesterday string
            // followed by ", 18:00".
            return age < (((long) nowMinute) * 60000) + (((long) (nowHour + 24)) * 3600000) ? String.format("%s, %02d:%02d", getInstance().getString(R.string.str_yesterday), hour, minute) : nowYear == year ? String.format("%02d.%02d, %02d:%02d", day, month, hour, minute) : String.format("%02d.%02d.%d, %02d:%02d", day, month, year, hour, minute);
        }
        // Example: at 10:30 a time of 05:00 gives 5 hours, which takes the second string because
        // only 4 or fewer use the first.
        int hours = nowHour - hour;
        return String.format(getInstance().getString(hours <= 4 ? R.string.str_N_hours_ago : R.string.str_NN_hours_ago), hours);
    }

    /**
     * Hashes the bytes of text in the platform default charset; each byte is masked to 0-255 and
     * padded to two hex digits, so byte 0x0A becomes "0a". If MD5 is unavailable, it returns null.
     */
    public static final String md5(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(text.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String hexString = Integer.toHexString(digest[i] & 255);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                stringBuffer.append(hexString);
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Reaches NumberPicker's private fields by reflection: the selector wheel paint and the inner
     * EditText take the text colour, and the selection divider becomes a plain ColorDrawable. Any
     * reflection failure is skipped, and the method always returns false.
     */
    public boolean setNumberPickerTextColor(NumberPicker numberPicker, int textColor, int dividerColor) {
        for (int childIndex = 0; childIndex < numberPicker.getChildCount(); childIndex++) {
            View childAt = numberPicker.getChildAt(childIndex);
            if (childAt instanceof EditText) {
                try {
                    Field declaredField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    declaredField.setAccessible(true);
                    ((Paint) declaredField.get(numberPicker)).setColor(textColor);
                    ((EditText) childAt).setTextColor(textColor);
                    numberPicker.invalidate();
                } catch (Exception unused) {
                }
            }
        }
        Field[] declaredFields = NumberPicker.class.getDeclaredFields();
        int length = declaredFields.length;
        int fieldIndex = 0;
        while (true) {
            if (fieldIndex >= length) {
                break;
            }
            Field field = declaredFields[fieldIndex];
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(numberPicker, new ColorDrawable(dividerColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            fieldIndex++;
        }
        return false;
    }

    /**
     * Copies the elements of each array into a new array in argument order; the input arrays are
     * not changed.
     */
    public JSONArray concatJSONArray(JSONArray... arrays) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray array : arrays) {
            for (int i = 0; i < array.length(); i++) {
                result.put(array.get(i));
            }
        }
        return result;
    }

    /**
     * The calendar starts at the current time in UTC; an empty or unparsable string leaves it
     * there, so callers cannot tell a failed parse from now.
     */
    public static Calendar getCalendarFromISO(String isoDate) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ISO8601DATEFORMAT, Locale.getDefault());
        if (!isoDate.isEmpty()) {
            try {
                Date date = simpleDateFormat.parse(isoDate);
                date.setHours(date.getHours());
                calendar.setTime(date);
            } catch (Exception unused) {
            }
        }
        return calendar;
    }

    /**
     * Same behaviour for the plain "yyyy-MM-dd HH:mm:ss" form; the parser uses the device time
     * zone because none is set on it.
     */
    public static Calendar getCalendarFromString(String dateText) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
        if (!dateText.isEmpty()) {
            try {
                Date date = simpleDateFormat.parse(dateText);
                date.setHours(date.getHours());
                calendar.setTime(date);
            } catch (Exception unused) {
            }
        }
        return calendar;
    }

    /**
     * Each frame is followed by a literal backslash and n, two characters, not a real line break,
     * so the result stays on one line.
     */
    public static String getStackTraceAsString(Exception exc) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = exc.getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            sb.append(stackTraceElement);
            sb.append("\\n");
        }
        return sb.toString();
    }

    /**
     * Replaces only the last occurrence of target; when it is absent, text is returned unchanged.
     */
    public static String replaceFromEnd(String text, String target, String replacement) {
        int lastIndexOf = text.lastIndexOf(target);
        StringBuilder sb = new StringBuilder(text);
        if (lastIndexOf >= 0) {
            sb.replace(lastIndexOf, target.length() + lastIndexOf, replacement);
        }
        return sb.toString();
    }

    /**
     * Replaces occurrences of target one at a time from the end backwards, capped at about 21
     * rounds. The loop stops when the next match is at index 0 or absent, so a match at the very
     * start of the string is left unreplaced after the first round. If replacement itself contains
     * target, the cap is what ends the loop.
     */
    public static String replaceAllFromEnd(String text, String target, String replacement) {
        int lastIndexOf = text.lastIndexOf(target);
        StringBuilder sb = new StringBuilder(text);
        int roundsLeft = 20;
        while (true) {
            if (lastIndexOf >= 0) {
                sb.replace(lastIndexOf, target.length() + lastIndexOf, replacement);
                text = sb.toString();
            }
            int nextIndex = text.lastIndexOf(target);
            sb.delete(0, sb.length());
            sb = sb.append(text);
            if (nextIndex <= 0) {
                break;
            }
            // The countdown is checked before decrementing, so roundsLeft = 20 allows 21
            // replacements in total.
            int nextRoundsLeft = roundsLeft - 1;
            if (roundsLeft <= 0) {
                break;
            }
            roundsLeft = nextRoundsLeft;
            lastIndexOf = nextIndex;
        }
        return sb.toString();
    }

    /**
     * The current time in UTC in "yyyy-MM-dd HH:mm:ss" form, for example "2024-01-31 15:05:00"
     * when local time is 18:05 in a UTC+3 zone.
     */
    public static String getUTCdatetimeAsString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date());
    }

    /**
     * Subtracts the device zone offset, including DST, from the current time. UTC+3 gives 3 h and
     * 0 min; UTC+5:30 gives 5 h and 30 min; negative zones such as -3:30 give -3 h and -30 min,
     * which are added back.
     */
    public static long getUTCdatetimeAsTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        int rawOffset = timeZone.getRawOffset();
        if (timeZone.inDaylightTime(new Date())) {
            rawOffset += timeZone.getDSTSavings();
        }
        int offsetSeconds = rawOffset / 1000;
        int offsetMinutes = offsetSeconds / 60;
        int offsetHours = offsetMinutes / 60;
        int leftoverMinutes = offsetMinutes % 60;
        calendar.add(Calendar.HOUR_OF_DAY, -offsetHours);
        calendar.add(Calendar.MINUTE, -leftoverMinutes);
        return calendar.getTime().getTime();
    }

    public String getLocalizedDateCurrentTimeZone(long seconds) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone timeZone = TimeZone.getDefault();
            // Input in seconds. The zone offset is added on top of the instant before formatting
            // with the device zone, so the printed time is shifted by the offset once more.
            calendar.setTimeInMillis(1000 * seconds);
            calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
            java.text.DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(this);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
            Date time = calendar.getTime();
            return longDateFormat.format(time) + " " + timeFormat.format(time);
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * Parses in the device time zone and returns null on any failure, including a null input.
     */
    public static Date stringDateToDate(String dateText) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateText);
        } catch (Exception unused) {
        }
        return date;
    }

    /**
     * Without a caller listener, the default one hides the keyboard 100 ms after dismissal, which
     * gives the window time to go away first, then clears the shared popup state.
     */
    public LPPopupWindow showFullScreenPopup(Activity activity, final int viewGroupId, int layoutId, PopupWindow.OnDismissListener onDismissListener) {
        if (onDismissListener == null) {
            onDismissListener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("TEST", "hideSoftKeyboard:");
                            ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                        }
                    }, 100L);
                    ChocoApplication.this.sendEventLeave(viewGroupId);
                    ChocoApplication.popupWindowInProgress = false;
                    ChocoApplication.currentPopupWindow = null;
                }
            };
        }
        final LPPopupWindow lPPopupWindow = new LPPopupWindow(activity, viewGroupId, layoutId, 0, onDismissListener);
        // The back button inside the layout closes the popup and resets the shared state directly,
        // so that does not depend on which dismiss listener is installed.
        lPPopupWindow.addViewListener(R.id.back_to_bottom_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lPPopupWindow.dismiss();
                ChocoApplication.this.sendEventLeave(viewGroupId);
                ChocoApplication.popupWindowInProgress = false;
                ChocoApplication.currentPopupWindow = null;
            }
        });
        popupWindowInProgress = true;
        currentPopupWindow = lPPopupWindow;
        return lPPopupWindow;
    }

    /**
     * The caller's listener, which may be null, is given both to the constructor and to
     * setOnDismissListener; no default listener is provided here.
     */
    public LPPopupWindow showPopup(Activity activity, final int viewGroupId, int layoutId, PopupWindow.OnDismissListener onDismissListener) {
        final LPPopupWindow lPPopupWindow = new LPPopupWindow(activity, viewGroupId, layoutId, 1, onDismissListener);
        lPPopupWindow.addViewListener(R.id.back_to_bottom_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lPPopupWindow.dismiss();
                ChocoApplication.this.sendEventLeave(viewGroupId);
                ChocoApplication.popupWindowInProgress = false;
                ChocoApplication.currentPopupWindow = null;
            }
        });
        lPPopupWindow.setOnDismissListener(onDismissListener);
        popupWindowInProgress = true;
        currentPopupWindow = lPPopupWindow;
        return lPPopupWindow;
    }

    /**
     * A positive stored height is capped at the current measurement and the cap is saved. Stored
     * 144 and measured 126 gives 126 stored and returned; because the measurement is 0 while the
     * bar is flagged invisible, the stored value then drops to 0.
     */
    public static int getSoftButtonsBarSizePort(Activity activity) {
        int softKeyHeight = ru.beltabex.util.Settings.getSoftKeyHeight();
        if (softKeyHeight > 0) {
            int softButtonsBarSizePort = getSoftButtonsBarSizePort(activity, false);
            if (softKeyHeight > softButtonsBarSizePort) {
                ru.beltabex.util.Settings.setSoftKeyHeight(softButtonsBarSizePort);
                softKeyHeight = softButtonsBarSizePort;
            }
            return softKeyHeight;
        }
        return getSoftButtonsBarSizePort(activity, false);
    }

    /**
     * Unless force is set, it returns 0 while the soft-button bar is flagged invisible. The
     * height is the real screen height minus the bottom of the visible frame, and the last
     * measurement is kept when activity is null.
     */
    public static int getSoftButtonsBarSizePort(Activity activity, boolean force) {
        if (!force && !softButtonsBarIsVisible) {
            return 0;
        }
        if (activity != null) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            int screenHeight = realMetrics.heightPixels;
            View decorView = activity.getWindow().getDecorView();
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            int visibleBottom = rect.bottom;
            if (screenHeight > visibleBottom) {
                softButtonsBarHeight = screenHeight - visibleBottom;
            } else {
                softButtonsBarHeight = 0;
            }
        }
        return softButtonsBarHeight;
    }

    /**
     * Starts the worker thread and blocks until it reports ready, so callers get a usable thread;
     * exceptions are printed and swallowed.
     */
    public synchronized void initWorkerThread() {
        try {
            if (this.mWorkerThread == null) {
                this.mWorkerThread = new WorkerThread(this);
                this.mWorkerThread.start();
                this.mWorkerThread.waitForReady();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the worker on first use, so this never needs a separate initWorkerThread call.
     */
    public synchronized WorkerThread getWorkerThread() {
        initWorkerThread();
        return this.mWorkerThread;
    }

    /**
     * Asks the thread to exit and joins it before clearing the field, so a later getWorkerThread
     * starts a fresh thread only after the old one has ended.
     */
    public synchronized void deInitWorkerThread() {
        if (this.mWorkerThread == null) {
            return;
        }
        this.mWorkerThread.exit();
        try {
            this.mWorkerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.mWorkerThread = null;
    }

    /**
     * Stores the callback in the static field first; manageUserMenu or the abuse dialog will call
     * it once and then clear it.
     */
    public ModalBottomSheetDialogFragment.Builder getManageUserMenu(OtherUser otherUser, boolean withFavorites, OnUserManageCallback callback) {
        onUserManageCallback = callback;
        return getManageUserMenu(otherUser, withFavorites);
    }

    /**
     * Menu option ids follow the MENU_MANAGE_USER_ID constants. Favourites appear only when
     * withFavorites is set, and the block entry switches between block (4) and unblock (5)
     * according to the current state.
     */
    public ModalBottomSheetDialogFragment.Builder getManageUserMenu(final OtherUser otherUser, boolean withFavorites) {
        ModalBottomSheetDialogFragment.Builder builder = new ModalBottomSheetDialogFragment.Builder();
        if (withFavorites) {
            int favoritesOptionId = MENU_MANAGE_USER_ID_ADD_TO_FAVORITES;
            if (otherUser.isFavourite) {
                favoritesOptionId = MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES;
            }
            builder.add(new OptionRequest(favoritesOptionId, getString(otherUser.isFavourite ? R.string.str_messages_menu_remove_from_favorites : R.string.str_messages_menu_remove_add_to_favorites), otherUser.isFavourite ? R.drawable.icon_menu_in_favorites : R.drawable.icon_menu_not_in_favorites));
        }
        builder.add(new OptionRequest(MENU_MANAGE_USER_ID_SEND_ABUSE, getString(R.string.str_messages_menu_send_abuse), R.drawable.icon_menu_abuse)).add(new OptionRequest(otherUser.isBlocked ? MENU_MANAGE_USER_ID_UN_BLOCK_USER : MENU_MANAGE_USER_ID_BLOCK_USER, getString(otherUser.isBlocked ? R.string.str_messages_menu_user_unblock : R.string.str_messages_menu_user_block), R.drawable.icon_menu_block_user)).header(getString(R.string.str_menu_action_header), R.layout.modal_bottom_sheet_dialog_fragment_header);
        return builder;
    }

    /**
     * The abuse option opens the confirmation dialog instead of calling the server. For the other
     * options, the server is asked for the opposite of the current flag (1 to set, 0 to clear),
     * and the local flag is toggled and saved only when the server answers ok.
     */
    public void manageUserMenu(final OtherUser otherUser, final Option option) {
        if (option.getId() == MENU_MANAGE_USER_ID_SEND_ABUSE) {
            getInstance().showAbuseDialog(otherUser);
            return;
        }
        new LPAsyncTask<Void, Void, ChocoResponse>(getInstance()) {
            @Override
            protected void onPreExecute() {
                this.showDialog = false;
                setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected ChocoResponse doInBackground(Void... voidArr) {
                // Both favourite ids take this branch, and the current isFavourite flag, not the
                // option id, decides whether the favourite is added or removed.
                if (option.getId() == MENU_MANAGE_USER_ID_ADD_TO_FAVORITES || option.getId() == MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES) {
                    return ChocoApplication.getInstance().getAccountService().manageFavoriteContact(otherUser, otherUser.isFavourite ? 0 : 1);
                }
                return ChocoApplication.getInstance().getAccountService().manageBlockContact(otherUser, otherUser.isBlocked ? 0 : 1);
            }

            @Override
            protected void onPostExecute(ChocoResponse chocoResponse) {
                super.onPostExecute(chocoResponse);
                // On success the matching flag is flipped and saved, and the callback runs once
                // and is cleared; on failure the server error is shown as a long toast and the
                // failure callback runs.
                if (chocoResponse.ok) {
                    if (option.getId() == MENU_MANAGE_USER_ID_ADD_TO_FAVORITES || option.getId() == MENU_MANAGE_USER_ID_REMOVE_FROM_FAVORITES) {
                        otherUser.isFavourite = !otherUser.isFavourite;
                        otherUser.saveUser();
                    } else {
                        otherUser.isBlocked = !otherUser.isBlocked;
                        otherUser.saveUser();
                    }
                    if (ChocoApplication.onUserManageCallback != null) {
                        ChocoApplication.onUserManageCallback.onUserManageSucess(otherUser, option);
                        ChocoApplication.onUserManageCallback = null;
                        return;
                    }
                    return;
                }
                ChocoApplication.getInstance().showToast(chocoResponse.strErr.toString(), Toast.LENGTH_LONG);
                if (ChocoApplication.onUserManageCallback != null) {
                    ChocoApplication.onUserManageCallback.onUserManageFailed(otherUser, option);
                    ChocoApplication.onUserManageCallback = null;
                }
            }
        }.executeInThreadPool();
    }

    /**
     * The dialog needs the home activity as its context. Confirming sends the abuse report;
     * cancelling reports a failure to any pending callback with a null option.
     */
    public void showAbuseDialog(final OtherUser otherUser) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.str_other_user_abuse_dialog_title));
        builder.setMessage(getString(R.string.str_other_user_abuse_dialog_desc));
        builder.setPositiveButton(getString(R.string.str_other_user_abuse_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                new LPAsyncTask<Void, Void, ChocoResponse>(ChocoApplication.this) {
                    @Override
                    protected void onPreExecute() {
                        this.showDialog = false;
                        setCancelable(false);
                        super.onPreExecute();
                    }

                    @Override
                    protected ChocoResponse doInBackground(Void... voidArr) {
                        return ChocoApplication.getInstance().getAccountService().abuseUser(otherUser.uid);
                    }

                    @Override
                    protected void onPostExecute(ChocoResponse chocoResponse) {
                        super.onPostExecute(chocoResponse);
                        // On success a snackbar confirms the report when a root view exists; with
                        // no pending callback the home activity goes back one step instead.
                        if (chocoResponse.ok) {
                            if (UserHomeActivity.currentInflatedRoot != null) {
                                ChocoApplication.getInstance().showSnackBar(UserHomeActivity.currentInflatedRoot, ChocoApplication.this.getString(R.string.str_other_user_abuse_was_sended));
                            }
                            // A confirmed abuse report blocks the user locally, as the server
                            // does.
                            otherUser.isBlocked = true;
                            otherUser.saveUser();
                            if (ChocoApplication.onUserManageCallback != null) {
                                ChocoApplication.onUserManageCallback.onUserManageSucess(otherUser, null);
                                ChocoApplication.onUserManageCallback = null;
                            } else if (UserHomeActivity.getInstance() != null) {
                                UserHomeActivity.getInstance().onBackPressed();
                            }
                        } else if (ChocoApplication.onUserManageCallback != null) {
                            ChocoApplication.onUserManageCallback.onUserManageFailed(otherUser, null);
                            ChocoApplication.onUserManageCallback = null;
                        }
                    }
                }.executeInThreadPool();
            }
        });
        builder.setNegativeButton(getString(R.string.str_other_user_abuse_dialog_reject), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (ChocoApplication.onUserManageCallback != null) {
                    ChocoApplication.onUserManageCallback.onUserManageFailed(otherUser, null);
                    ChocoApplication.onUserManageCallback = null;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Inflates the photo menu and removes "set as main" when the photo already is the profile
     * photo, then shows it with black titles.
     */
    public void showManagePhotoMenu(View view, Photo photo, OnManagePhotoCallback onManagePhotoCallback) {
        PopupMenu popupMenu = new PopupMenu(UserHomeActivity.getInstance(), view);
        popupMenu.getMenuInflater().inflate(R.menu.manage_photo_menu, popupMenu.getMenu());
        if (photo.isProfilePhoto) {
            popupMenu.getMenu().removeItem(R.id.manage_photo_menu_set_as_main_photo);
        }
        getInstance().showStyledPopupMenu(popupMenu);
    }

    /**
     * Does nothing when there is no home activity, because the dialog needs it as context;
     * confirming runs managePhoto with the delete action.
     */
    public void showDeletePhotoDialog(final Photo photo, final OnManagePhotoCallback onManagePhotoCallback) {
        if (UserHomeActivity.getInstance() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.str_account_delete_photo_title));
        builder.setMessage(getString(R.string.str_account_delete_photo_delete_dialog_desc));
        builder.setPositiveButton(getString(R.string.str_account_delete_photo_dialog_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ChocoApplication.getInstance().managePhoto(R.id.manage_photo_menu_delete_photo, photo, onManagePhotoCallback);
            }
        });
        builder.setNegativeButton(getString(R.string.str_account_delete_photo_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The start callback runs before the request. Delete and set-main are the only handled ids;
     * any other id keeps the default failing response with code -1. On success the user record is
     * refreshed from the response on the background thread.
     */
    public void managePhoto(final int menuItemId, final Photo photo, final OnManagePhotoCallback onManagePhotoCallback) {
        new LPAsyncTask<Void, Void, ChocoResponse>(UserHomeActivity.getInstance()) {
            @Override
            protected void onPreExecute() {
                this.showDialog = false;
                setCancelable(false);
                super.onPreExecute();
                if (onManagePhotoCallback != null) {
                    onManagePhotoCallback.onPhotoManageStart();
                }
            }

            @Override
            protected ChocoResponse doInBackground(Void... voidArr) {
                ChocoResponse chocoResponse = new ChocoResponse(-1, "", null);
                if (menuItemId != R.id.manage_photo_menu_delete_photo) {
                    if (menuItemId == R.id.manage_photo_menu_set_as_main_photo) {
                        chocoResponse = ChocoApplication.getInstance().getAccountService().setProfilePhoto(photo);
                    }
                } else {
                    chocoResponse = ChocoApplication.getInstance().getAccountService().deletePhoto(photo);
                }
                if (chocoResponse.ok) {
                    try {
                        User user = ChocoApplication.this.getAccountService().getUser();
                        // The stored row with the same uid is preferred, with its ORM data loaded,
                        // so the response is applied to the persisted copy rather than to the
                        // in-memory user.
                        User storedUser = new Select().from(User.class).where("uid = ?", user.uid).executeSingle();
                        if (storedUser != null) {
                            storedUser.initORMData();
                            user = storedUser;
                        }
                        user.updateUserData(chocoResponse.jsResponse);
                        user.saveUser();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return chocoResponse;
            }

            @Override
            protected void onPostExecute(ChocoResponse chocoResponse) {
                super.onPostExecute(chocoResponse);
                if (chocoResponse.ok) {
                    if (onManagePhotoCallback != null) {
                        // The completion callback is posted 10 ms later on the looper of the
                        // thread running onPostExecute rather than run inline.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onManagePhotoCallback.onPhotoManageComplete();
                            }
                        }, 10L);
                        return;
                    }
                    return;
                }
                if (onManagePhotoCallback != null) {
                    onManagePhotoCallback.onPhotoManageFailed();
                }
            }
        }.executeInThreadPool();
    }

    public void showSnackBar(String text, Uri uri, String actionText, View.OnClickListener onClickListener, int duration, boolean circleImage) {
        showSnackBar(text, uri, actionText, onClickListener, duration, circleImage, R.color.snackbar_background, R.color.white, 0, 0);
    }

    /**
     * A failed image load still shows a plain-text snackbar. A successful load prefixes the text
     * with the image, drawn as a circle when circleImage is true. Colour arguments are resource ids,
     * and 0 for the action colour or background keeps the defaults.
     */
    public void showSnackBar(final String text, Uri uri, final String actionText, final View.OnClickListener onClickListener, final int duration, final boolean circleImage, final int backgroundColorRes, final int textColorRes, final int actionBackgroundRes, final int actionTextColorRes) {
        // Returning true from onLoadFailed tells Glide the failure has been handled, and that
        // branch shows a text-only snackbar; returning false from onResourceReady lets the bitmap
        // reach the target below, which builds the snackbar with the image.
        Glide.with(getBaseContext()).asBitmap().load(uri).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException glideException, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // The text-only snackbar is attached to the home activity's frame and shown only
                // while that activity and frame exist; any styling error quietly drops the
                // snackbar.
                if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().frame != null) {
                    try {
                        final Snackbar snackbar = Snackbar.make(UserHomeActivity.getInstance().frame, text, duration);
                        View view = snackbar.getView();
                        ((TextView) view.findViewById(R.id.snackbar_text)).setTextColor(ChocoApplication.this.getResources().getColor(textColorRes));
                        view.setBackgroundColor(ChocoApplication.this.getResources().getColor(backgroundColorRes));
                        if (actionText != null) {
                            View.OnClickListener actionListener = onClickListener;
                            if (actionListener == null) {
                                actionListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View actionView) {
                                        snackbar.dismiss();
                                    }
                                };
                            }
                            snackbar.setAction(actionText, actionListener);
                            Button button = (Button) view.findViewById(R.id.snackbar_action);
                            if (actionTextColorRes != 0) {
                                button.setTextColor(ChocoApplication.this.getResources().getColor(actionTextColorRes));
                            }
                            if (actionBackgroundRes != 0) {
                                button.setBackgroundResource(actionBackgroundRes);
                            }
                            button.setPadding(ChocoApplication.this.convertDPtoPX(10), 0, ChocoApplication.this.convertDPtoPX(10), 0);
                            button.getLayoutParams().height = ChocoApplication.this.convertDPtoPX(25);
                            button.setTextSize(15.0f);
                        }
                        snackbar.show();
                    } catch (Exception unused) {
                    }
                }
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                if (UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().frame != null) {
                    try {
                        // The inline image is half the system large-notification-icon width,
                        // square; with circleImage set it is first cropped into a circle using
                        // Glide's bitmap pool.
                        int dimensionPixelSize = ChocoApplication.this.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / 2;
                        if (circleImage) {
                            bitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(bitmap, 0, null, dimensionPixelSize, dimensionPixelSize, null, Glide.get(ChocoApplication.getInstance()).getBitmapPool());
                        }
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(ChocoApplication.this.getResources(), bitmap);
                        bitmapDrawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                        // The four leading spaces give the image span a character to replace
                        // (index 0) and leave a gap before the text.
                        spannableStringBuilder.append("    " + text);
                        spannableStringBuilder.setSpan(new ImageSpan(bitmapDrawable, DynamicDrawableSpan.ALIGN_BASELINE) {
                            // Centers the image vertically against the text line
                            @Override
                            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                                Drawable drawable = getDrawable();
                                canvas.save();
                                int intrinsicHeight = drawable.getIntrinsicHeight();
                                int fontTop = paint.getFontMetricsInt().top;
                                int fontBottom = paint.getFontMetricsInt().bottom;
                                // The offset is half the difference between the drawable's height
                                // and the font height, taken from the line bottom, so the image's
                                // centre lines up with the text's centre.
                                canvas.translate(x, bottom - drawable.getBounds().bottom + (intrinsicHeight - fontBottom + fontTop) / 2);
                                drawable.draw(canvas);
                                canvas.restore();
                            }
                        }, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        // The image snackbar is attached to appRoot, while the text-only version
                        // uses frame; the text is then moved up 8 dp to sit against the image.
                        final Snackbar snackbar = Snackbar.make(UserHomeActivity.getInstance().appRoot, spannableStringBuilder, duration);
                        View view = snackbar.getView();
                        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
                        textView.setTextColor(ChocoApplication.this.getResources().getColor(textColorRes));
                        textView.setTranslationY(-ChocoApplication.this.convertDPtoPX(8));
                        view.setBackgroundColor(ChocoApplication.this.getResources().getColor(backgroundColorRes));
                        if (actionText != null) {
                            View.OnClickListener actionListener = onClickListener;
                            if (actionListener == null) {
                                actionListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View actionView) {
                                        snackbar.dismiss();
                                    }
                                };
                            }
                            snackbar.setAction(actionText, actionListener);
                            Button button = (Button) view.findViewById(R.id.snackbar_action);
                            if (actionTextColorRes != 0) {
                                button.setTextColor(ChocoApplication.this.getResources().getColor(actionTextColorRes));
                            }
                            if (actionBackgroundRes != 0) {
                                button.setBackgroundResource(actionBackgroundRes);
                            }
                            button.setPadding(ChocoApplication.this.convertDPtoPX(10), 0, ChocoApplication.this.convertDPtoPX(10), 0);
                            button.getLayoutParams().height = ChocoApplication.this.convertDPtoPX(25);
                            button.setTextSize(15.0f);
                        }
                        snackbar.show();
                    } catch (Exception unused) {
                    }
                }
            }
        });
    }

    /**
     * Builds an android.resource URI from the resource's package, type and entry name so Glide can
     * load a drawable as if it were a URI.
     */
    public Uri getUriToDrawable(int resId) {
        return Uri.parse("android.resource://" + getResources().getResourcePackageName(resId) + '/' + getResources().getResourceTypeName(resId) + '/' + getResources().getResourceEntryName(resId));
    }

    /**
     * Waits for the next pre-draw so the container has real sizes, then removes that listener so
     * it fires once. Each heart is 20 to 69 dp, starts just outside one edge and drifts across the
     * container's overlay while rotating.
     */
    public void addHeartAnimation(final View view, final int imageRes) {
        final ViewGroup viewGroup = (ViewGroup) view;
        viewGroup.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final int size = ChocoApplication.this.convertDPtoPX(new Random().nextInt(50) + 20);
                viewGroup.getViewTreeObserver().removeOnPreDrawListener(this);
                final ImageView imageView = new ImageView(ChocoApplication.getInstance());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                imageView.setImageResource(imageRes);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(layoutParams);
                // Random offsets within the container plus one heart size, used along the edge the
                // heart starts from; the per-frame step is 1 to 3 dp on each axis.
                int startX = new Random().nextInt(view.getWidth() + size);
                int startY = new Random().nextInt(view.getHeight() + size);
                int stepX = ChocoApplication.this.convertDPtoPX(new Random().nextInt(3) + 1);
                int stepY = ChocoApplication.this.convertDPtoPX(new Random().nextInt(3) + 1);
                int deltaX;
                int deltaY;
                // Start just outside one edge of the container and drift inward
                if (new Random().nextInt() > 50) {
                    imageView.setTranslationX(startX - size);
                    // nextInt() here has no bound, so each "> 50" test is true about half the
                    // time; this picks the top or bottom edge, and the vertical step then points
                    // inward.
                    imageView.setTranslationY(new Random().nextInt() > 50 ? -size : viewGroup.getHeight());
                    deltaY = (imageView.getTranslationY() > 0.0f ? -1 : 1) * stepY;
                    deltaX = (new Random().nextInt() > 50 ? -1 : 1) * stepX;
                } else {
                    imageView.setTranslationX(new Random().nextInt() > 50 ? -size : viewGroup.getWidth());
                    imageView.setTranslationY(startY - size);
                    deltaX = (imageView.getTranslationX() > 0.0f ? -1 : 1) * stepX;
                    deltaY = (new Random().nextInt() > 50 ? -1 : 1) * stepY;
                }
                // The 0 to 10000 values are never read; the animator only supplies frame callbacks
                // for 3 to 7 s. Movement is a fixed step per frame, so speed depends on frame
                // rate.
                final ValueAnimator moveAnimator = ValueAnimator.ofInt(0, 10000);
                imageView.layout(0, 0, size, size);
                viewGroup.getOverlay().add(imageView);
                final AnimatorSet set = new AnimatorSet();
                moveAnimator.setInterpolator(new LinearInterpolator());
                moveAnimator.setDuration(new Random().nextInt(4000) + 3000);
                moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        imageView.setTranslationX(imageView.getTranslationX() + deltaX);
                        imageView.setTranslationY(imageView.getTranslationY() + deltaY);
                        // Once the heart is more than two sizes outside any edge, its updates stop
                        // and everything is cancelled; cancelling still reaches onAnimationEnd, so
                        // a new heart is started.
                        if (imageView.getTranslationX() < (-size) * 2 || imageView.getTranslationY() < (-size) * 2 || imageView.getTranslationX() > viewGroup.getWidth() + (size * 2) || imageView.getTranslationY() > viewGroup.getHeight() + (size * 2)) {
                            moveAnimator.removeAllUpdateListeners();
                            moveAnimator.cancel();
                            set.cancel();
                            imageView.clearAnimation();
                        }
                    }
                });
                // Spins without end at 2 to 5 s per turn; it stops only when the shared
                // AnimatorSet is cancelled.
                ObjectAnimator rotation = ObjectAnimator.ofFloat(imageView, "rotation", 0.0f, 360.0f);
                rotation.setRepeatCount(ValueAnimator.INFINITE);
                rotation.setInterpolator(new LinearInterpolator());
                rotation.setDuration(new Random().nextInt(3000) + 2000);
                moveAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Removes this heart from the overlay and schedules another one, so the
                        // animation loops for as long as the view keeps drawing.
                        set.cancel();
                        viewGroup.getOverlay().remove(imageView);
                        ChocoApplication.this.addHeartAnimation(view, imageRes);
                    }
                });
                set.playTogether(moveAnimator, rotation);
                set.start();
                return true;
            }
        });
    }

    /**
     * Each non-zero field is looked up in the profile dictionary, lowercased and joined with ", ".
     * Height and weight use text names; constitution, hair and eyes use display names.
     */
    public String getUserPersonalInfo(AbstractUser abstractUser) {
        StringBuilder sb = new StringBuilder();
        if (abstractUser.height != 0) {
            sb.append(getInstance().getProfileDictionaryOptionNameByID("hheight", abstractUser.height, abstractUser.gender, false).toLowerCase());
        }
        if (abstractUser.weight != 0) {
            sb.append((sb.length() > 0 ? ", " : "") + getInstance().getProfileDictionaryOptionNameByID("hweight", abstractUser.weight, abstractUser.gender, false).toLowerCase());
        }
        if (abstractUser.constitution != 0) {
            sb.append((sb.length() > 0 ? ", " : "") + getInstance().getProfileDictionaryOptionNameByID("constitution", abstractUser.constitution, abstractUser.gender, true).toLowerCase());
        }
        if (abstractUser.hair != 0) {
            sb.append((sb.length() > 0 ? ", " : "") + getInstance().getProfileDictionaryOptionNameByID("hair", abstractUser.hair, abstractUser.gender, true).toLowerCase());
        }
        // Eyes are added only when something came before them, so a profile with eye colour alone
        // produces no description.
        if (abstractUser.eyes != 0 && sb.length() > 0) {
            sb.append((sb.length() > 0 ? ", " : "") + getString(R.string.str_profile_string_eyes_stub) + " " + getInstance().getProfileDictionaryOptionNameByID("eyes", abstractUser.eyes, abstractUser.gender, true).toLowerCase());
        }
        // A non-empty description gets the profile prefix string; an empty one gives the
        // empty-profile stub for the own User and "" for other users.
        if (sb.length() > 0) {
            return getString(R.string.str_profile_string_stub) + " " + sb.toString();
        } else if (abstractUser instanceof User) {
            return getString(R.string.str_profile_string_empty_stub);
        } else {
            return "";
        }
    }

    /**
     * Picks the plural form from forms by the usual three-form rule: index 0 for numbers ending
     * in 1, index 1 for 2-4, index 2 for 5-9, 0 and 11-14. Examples: 1 -> 0, 3 -> 1, 11 -> 2, 21
     * -> 0, 25 -> 2. forms must hold at least three entries; any index failure falls back to the
     * first entry, or "" when forms is empty.
     */
    public static String declineOfNum(int number, String[] forms) {
        // Traces: 12 % 100 is in 5 to 19, so form 2; 23 ends in 3, giving index 1; 106 % 100 is 6
        // and ends in 6, folded to 5, giving index 2. Negative numbers give a negative digit, the
        // lookup throws, and forms[0] is returned.
        try {
            int formIndex = 2;
            if (number % 100 <= 4 || number % 100 >= 20) {
                int lastDigit = number % 10;
                if (lastDigit < 5) {
                    lastDigit = number % 10;
                } else {
                    lastDigit = 5;
                }
                formIndex = declineCasesIndex[lastDigit];
            }
            return forms[formIndex];
        } catch (Exception unused) {
            return forms.length > 0 ? forms[0] : "";
        }
    }

    /**
     * Returns the installed version name, or defaultName when the package lookup fails.
     */
    public static String getVersionName(String defaultName) {
        try {
            return getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "e = " + e);
            return defaultName;
        }
    }

    public static void copyToClipboard(String label, String text) {
        ((ClipboardManager) getInstance().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * The billing block of the constant dictionary is preferred, and a JSON string resource is
     * parsed when it is missing. The values are read from its "contact" item; any failure gives an
     * array of nulls the same length as fields.
     */
    public static String[] getCreditItemData(String... fields) {
        String[] values = new String[fields.length];
        try {
            JSONObject billing = constantDictionary.optJSONObject("billing");
            if (billing == null) {
                billing = new JSONObject(getInstance().getString(R.string.str_buy_vip_from_phone));
            }
            return getFieldsFromItem(billing.getJSONObject("contact"), fields);
        } catch (Exception unused) {
            return values;
        }
    }

    /**
     * Finds the aggregator whose id equals default_aggregator and reads the requested fields from
     * its first option. A missing default aggregator, option or key leaves null in that slot, and
     * any exception returns the array filled so far.
     */
    public static String[] getFieldsFromItem(JSONObject item, String... fields) {
        String[] values = new String[fields.length];
        try {
            String defaultAggregatorId = item.getString("default_aggregator");
            JSONArray aggregators = item.getJSONArray("aggregators");
            JSONObject aggregator;
            int i = 0;
            while (true) {
                if (i >= aggregators.length()) {
                    aggregator = null;
                    break;
                }
                aggregator = aggregators.getJSONObject(i);
                if (defaultAggregatorId.equals(aggregator.getString("id"))) {
                    break;
                }
                i++;
            }
            JSONArray options = aggregator.getJSONArray("options");
            if (options != null) {
                JSONObject option = options.optJSONObject(0);
                for (int j = 0; j < fields.length; j++) {
                    values[j] = option.optString(fields[j], null);
                }
            }
        } catch (Exception unused) {
        }
        return values;
    }

    /**
     * Enables or disables the view and every descendant, depth-first, including views that are not
     * buttons.
     */
    public static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Synchronized so two rebuilds cannot interleave on the shared maps. Disabled packages are
     * skipped; a gift whose package was skipped still goes into giftMap but into no package list.
     */
    public synchronized void getGiftData() {
        if (giftsDictionary != null) {
            JSONObject packages = giftsDictionary.optJSONObject("packages");
            if (packages != null) {
                giftPackageMap.clear();
                giftMap.clear();
                giftListByPackageMap.clear();
                JSONArray names = packages.names();
                for (int i = 0; i < packages.names().length(); i++) {
                    String packageId = names.optString(i);
                    JSONObject giftPackage = packages.optJSONObject(packageId);
                    if (giftPackage != null && !giftPackage.optBoolean("disabled", false)) {
                        String title = giftPackage.optString("title", "");
                        // Package price defaults to 100; otherwise it is the package's
                        // "price" -> "credits" -> "price".
                        int price = 100;
                        JSONObject priceJson = giftPackage.optJSONObject("price");
                        if (priceJson != null) {
                            // A price object without a "credits" object makes this lookup throw,
                            // which ends the rebuild with the maps only partly filled.
                            price = priceJson.optJSONObject("credits").optInt("price", 100);
                        }
                        giftPackageMap.put(packageId, new GiftPackage(packageId, title, price));
                        giftListByPackageMap.put(packageId, new ArrayList<>());
                    }
                }
                JSONArray gifts = giftsDictionary.optJSONArray("gifts");
                if (gifts != null && gifts.length() > 0) {
                    for (int i = 0; i < gifts.length(); i++) {
                        JSONObject giftJson = gifts.optJSONObject(i);
                        if (giftJson != null) {
                            String giftId = giftJson.optString("id", "");
                            String giftPackageId = giftJson.optString("package", "");
                            String src = giftJson.optString("src", "");
                            String label = giftJson.optString("label", "");
                            Gift gift = new Gift(giftId, giftPackageId, src, label);
                            giftMap.put(giftId, gift);
                            // Gifts attach to their package list in dictionary order; for example
                            // two gifts with package "p1" end up in p1's list in the order they
                            // appear in the array.
                            ArrayList<Gift> packageGifts = giftListByPackageMap.get(giftPackageId);
                            if (packageGifts != null) {
                                packageGifts.add(gift);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs both the dictionary and the user's list. It builds a new map of enabled achievements
     * in dictionary order and assigns it in one step, so readers never see a half-filled map.
     */
    public synchronized void getAchievementData() {
        if (achievementDictionary != null) {
            JSONArray achievements = achievementDictionary.optJSONArray("achievements");
            JSONArray userAchievements = achievementListUser.optJSONArray("achievements");
            if (achievements != null && userAchievements != null) {
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                for (int i = 0; i < achievements.length(); i++) {
                    JSONObject achievementJson = achievements.optJSONObject(i);
                    if (achievementJson != null) {
                        int id = achievementJson.optInt("id");
                        if (Achievement.isEnabled(id)) {
                            boolean readyToEarn = false;
                            int counter = 0;
                            long earnedTime = 0;
                            long rewardTime = 0;
                            for (int j = 0; j < userAchievements.length(); j++) {
                                JSONObject userAchievement = userAchievements.optJSONObject(j);
                                // The first user entry with the same achievement_id supplies the
                                // counter, times and ready flag; achievements with no user entry
                                // keep 0 and false.
                                if (userAchievement != null && id == userAchievement.optInt("achievement_id")) {
                                    counter = userAchievement.optInt("counter", 0);
                                    String earnedTs = userAchievement.optString("earned_ts", "");
                                    // A literal "null", empty or missing timestamp becomes 0;
                                    // otherwise it is parsed with the last-message date format
                                    // into epoch milliseconds.
                                    earnedTime = (!"null".equals(earnedTs) && earnedTs != null && !earnedTs.isEmpty()) ? DateParser.stringToDate(earnedTs, DateParser.SDF_LAST_MESSAGE_TIME).getTime() : 0L;
                                    String rewardTs = userAchievement.optString("reward_ts", "");
                                    rewardTime = (!"null".equals(rewardTs) && rewardTs != null && !rewardTs.isEmpty()) ? DateParser.stringToDate(rewardTs, DateParser.SDF_LAST_MESSAGE_TIME).getTime() : 0L;
                                    readyToEarn = userAchievement.optBoolean("ready_to_earn", false);
                                    break;
                                }
                            }
                            Achievement achievement = new Achievement(id, counter, earnedTime, rewardTime, readyToEarn);
                            linkedHashMap.put(id, achievement);
                        }
                    }
                }
                achievementsMap = linkedHashMap;
            }
        }
    }

    /**
     * Renders a KarmaRoundView off-screen at size x size px into a bitmap. It requires a stored
     * user for the progress value.
     */
    public BitmapDrawable getRatingDrawable(int size) {
        // The first layout call gives the view a size so that getWidth and getHeight return it;
        // the view is then measured exactly at that size, laid out again and drawn into a bitmap
        // of the same size.
        KarmaRoundView karmaRoundView = new KarmaRoundView(this);
        karmaRoundView.setBackColor(-526345);
        karmaRoundView.setStartAngle(-90.0f);
        karmaRoundView.setOffsetAngle(0.0f);
        karmaRoundView.setRowWidth(4);
        karmaRoundView.setDirection(1);
        karmaRoundView.setProgress(getAccountService().getUser().smileRatingIn);
        karmaRoundView.layout(0, 0, size, size);
        int width = karmaRoundView.getWidth();
        int height = karmaRoundView.getHeight();
        karmaRoundView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        karmaRoundView.layout(0, 0, karmaRoundView.getMeasuredWidth(), karmaRoundView.getMeasuredHeight());
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        karmaRoundView.draw(new Canvas(createBitmap));
        return new BitmapDrawable(getResources(), createBitmap);
    }

    /**
     * In the background it turns the last stored subscription purchase JSON into a Purchase,
     * leaving it null on failure, and asks the server for the subscription status. The warning
     * dialog appears only when paymentState is not 1, the expiry time has passed and the home
     * activity is alive and not finishing.
     */
    public void checkSubscriptionStatus() {
        new AsyncTask<String, Void, ChocoResponse>() {
            Purchase purchase = null;

            @Override
            protected ChocoResponse doInBackground(String... strArr) {
                try {
                    this.purchase = new Purchase(ru.beltabex.util.Settings.getLastSubsPurchaseJson(), "");
                    Log.w("TEST", "checkSubscriptionStatus:fetch purchase:" + ru.beltabex.util.Settings.getLastSubsPurchaseJson());
                } catch (Exception unused) {
                }
                return ChocoApplication.getInstance().getAccountService().reqestSubscriptionStatus();
            }

            @Override
            protected void onPostExecute(ChocoResponse chocoResponse) {
                super.onPostExecute(chocoResponse);
                if (chocoResponse.ok) {
                    Log.v("TEST", "checkSubscriptionStatus:" + chocoResponse.strServerResponse + " millis:" + System.currentTimeMillis());
                    try {
                        JSONObject optJSONObject = chocoResponse.jsResponse.getJSONObject("vip_subscription").getJSONObject("googleplay");
                        int i = optJSONObject.getInt("paymentState");
                        long j = optJSONObject.getLong("expiryTimeMillis");
                        Log.v("TEST", "paymentState:" + i + " expiryTimeMillis:" + j + " System.currentTimeMillis():" + System.currentTimeMillis());
                        if (i != 1 && j < System.currentTimeMillis() && UserHomeActivity.getInstance() != null && !UserHomeActivity.getInstance().isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.TrialAlertDialogStyle);
                            View view = new View(UserHomeActivity.getInstance());
                            view.setMinimumHeight(ChocoApplication.this.convertDPtoPX(8));
                            builder.setCustomTitle(view).setMessage(Html.fromHtml(ChocoApplication.this.getString(R.string.str_subscription_err_desc))).setCancelable(false).setNegativeButton(R.string.str_remove_fake_calls_cancel_button, (dialogInterface, i2) -> dialogInterface.dismiss()).setPositiveButton(R.string.str_subscription_err_fix_btn, (dialogInterface, i2) -> {
                                try {
                                    // The settings URL is formatted with the package name and the
                                    // purchase's first product id, or "" when no purchase was
                                    // stored; a missing browser is reported to Crashlytics.
                                    Uri uri = Uri.parse(ChocoApplication.this.getString(R.string.str_google_subscription_settings_url, "ru.beltabex.app", this.purchase != null ? this.purchase.getProducts().get(0) : ""));
                                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                                    UserHomeActivity.getInstance().startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                dialogInterface.cancel();
                            });
                            AlertDialog create = builder.create();
                            create.show();
                            TextView textView = (TextView) create.findViewById(android.R.id.message);
                            if (textView != null) {
                                Log.v("TEST", "textView:" + textView);
                                textView.setText(Html.fromHtml(ChocoApplication.this.getString(R.string.str_subscription_err_desc)), TextView.BufferType.SPANNABLE);
                                textView.setTextSize(16.0f);
                                textView.setTextColor(-16777216);
                            }
                            // -1 and -2 are the positive and negative button ids of
                            // DialogInterface; the buttons only exist after show(), so they are
                            // styled here.
                            create.getButton(-1).setBackgroundResource(R.drawable.rounded_blue_button_alert_dialog);
                            create.getButton(-1).setTextColor(-1);
                            create.getButton(-2).setTextColor(-7434610);
                        }
                    } catch (Exception unused) {
                    }
                }
            }
        }.execute(new String[0]);
    }

    /**
     * A stored 0 shows the rating screen at once. A value above 1 is treated as a timestamp and
     * shows it once a day has passed; 1 or a negative value never shows it. The fragment is not
     * added a second time while it is already current.
     */
    public void showRateApp() {
        long rateAppIsShow = ru.beltabex.util.Settings.getRateAppIsShow();
        if (rateAppIsShow >= 0 && (rateAppIsShow == 0 || (rateAppIsShow > 1 && rateAppIsShow + SHOW_VOTE_TIME_INTERVAL < System.currentTimeMillis()))) {
            if (!(UserHomeActivity.fragment instanceof RateAppFragment)) {
                UserHomeActivity.addFragment(new RateAppFragment(), UserHomeActivity.RATING_TAG, false);
            }
        }
    }

    private void sendEventLeave(int viewGroupId) {
    }

    public boolean isInChat() {
        return false;
    }
}
