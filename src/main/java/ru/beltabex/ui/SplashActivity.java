/*
 * Decides at launch where the app goes: to the user home, to the create-user flow, or out with an
 * error toast. onCreate first handles a VIEW link that carries user_id and secret. It stores the
 * pair, then either runs UserHomeActivity's pending logout task or logs out itself and restarts
 * this activity on a fresh task. Without such a link, an app that already has an authenticated
 * user goes straight home. Otherwise a cycling progress bar appears and init runs in the
 * background. There, cookies, the user record and the server's error codes pick a status, which
 * onPostExecute maps to the next screen.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.activeandroid.sebbia.query.Delete;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;

public class SplashActivity extends BaseActivity {

    /**
     * Drives the looping progress bar; every exit from init's result cancels it, directly or
     * through openUserHome.
     */
    private CountDownTimer countDownTimer;
    /**
     * Ticks per cycle: progress counts 1 to 10 and then resets to 0.
     */
    private static final int MAX_PROGRESS = 10;
    private ProgressBar mProgressBar;
    /**
     * Current step of the progress bar, changed only by the timer's onTick.
     */
    int progress;
    /**
     * Extra key; when true, the splash skips init and opens the user home directly.
     */
    public static final String INIT_NEXT = "init";

    private static final String GA_SCREEN_NAME = "first_launch";

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ChocoApplication.getInstance().getGeoLocation().checkIsLocationServicesEnabled(this, false);

        // True when the stored application status is at or above the authenticated level.
        final boolean isFromBackground = ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH;

        // Get intent and action
        Intent intent = getIntent();
        if (intent != null) {
            final String action = intent.getAction();
            final Uri data = intent.getData();

            // Only a VIEW intent with data counts as a link; a link missing either query parameter
            // falls through to the normal start.
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                final String user_id = data.getQueryParameter("user_id");
                final String secret = data.getQueryParameter("secret");
                if (user_id != null && secret != null) {
                    Settings.setDeepLinkUserId(user_id);
                    Settings.setDeepLinkSecret(secret);
                    Log.v("TEST", "action:" + action + " id:" + data.getQueryParameter("user_id"));

                    // Runs UserHomeActivity's logout task only if it exists and has not started,
                    // since an AsyncTask can execute once; a RUNNING or FINISHED task leads to the
                    // else branch, which builds a new logout.
                    if (isFromBackground && UserHomeActivity.getInstance() != null
                            && UserHomeActivity.getInstance().logoutTask != null
                            && UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.RUNNING
                            && UserHomeActivity.getInstance().logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
                        UserHomeActivity.getInstance().logoutTask.executeInThreadPool();

                        // Returns before any layout is set, so this activity shows nothing.
                        finish();
                        return;
                    } else {

                        new LPAsyncTask<Void, Void, ChocoResponse>(this) {

                            @Override
                            protected void onPreExecute() {
                                setCancelable(false);
                                super.onPreExecute();
                                // Cancels the account service's outstanding requests before the
                                // logout begins.
                                ChocoApplication.getInstance().getAccountService()
                                        .cancelAllHttpRequests();
                                Log.e("TEST", "Logout is STARTED");
                            }

                            @Override
                            protected ChocoResponse doInBackground(Void... params) {

                                // The status is set to the create-user level before the database
                                // and maps are cleared and logoutUser is called.
                                ChocoApplication
                                        .getInstance()
                                        .setApplicationStatus(ChocoApplication.APP_STATUS_CREATE_USER_MASTER);

                                ChocoApplication.clearDBandMaps();

                                ChocoResponse response = ChocoApplication.getInstance().getAccountService()
                                        .logoutUser();
                                // logoutUser clears the stored pair; the restarted splash needs it
                                Settings.setDeepLinkUserId(user_id);
                                Settings.setDeepLinkSecret(secret);
                                return response;
                            }

                            protected void onPostExecute(ru.beltabex.data.ChocoResponse result) {
                                super.onPostExecute(result);
                                // CLEAR_TASK with NEW_TASK removes the old task's activities; the
                                // restarted instance carries no link data, so the link branch is
                                // skipped.
                                Intent resultIntent = new Intent(SplashActivity.this,
                                        SplashActivity.class);
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                SplashActivity.this.startActivity(resultIntent);

                                SplashActivity.this.finish();
                            };
                        }.executeInThreadPool();

                        // Returns without a layout; the restarted activity replaces this one.
                        return;
                    }
                }
            }
        }
        // Without a handled link, an authenticated app skips the splash screen entirely.
        if (isFromBackground) {
            openUserHome();
            return;
        }

        setContentView(R.layout.activity_splash);

        mProgressBar = (ProgressBar) findViewById(R.id.splash_progress);
        mProgressBar.setMax(MAX_PROGRESS);

        mProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000,
                android.graphics.PorterDuff.Mode.SRC_IN);

        Bundle extras = getIntent().getExtras();
        // Missing extras count as false.
        boolean initNext = (extras != null) ? extras.getBoolean(INIT_NEXT) : false;

        // Runs for at most one hour (60 * 60 * 1000 ms) with one tick per second. After the tenth
        // tick progress equals MAX_PROGRESS and is reset to 0, so the next tick shows 1.
        countDownTimer = new CountDownTimer(60 * 60 * 1000, 1000) {

            @Override
            public void onTick(long ms) {
                mProgressBar.setProgress(++progress);
                if (progress == MAX_PROGRESS) {
                    progress = 0;
                }
            }

            @Override
            public void onFinish() {
            }

        };
        countDownTimer.start();

        if (initNext) {
            openUserHome();
        } else {
            // On the first launch init waits 3000 ms; otherwise it is posted with no delay but
            // still runs after onCreate returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }, Settings.isFirstLaunch() ? 3000 : 0);
        }
    }

    private void init() {
        // The whole sign-in decision runs off the main thread and returns an app status code; only
        // onPostExecute acts on the UI.
        new LPAsyncTask<Void, Void, Integer>(null) {
            @Override
            protected Integer doInBackground(Void... params) {

                // A stored link pair forces fresh authentication: cookies are cleared and, when
                // authUser succeeds, local User rows are deleted and the app is marked
                // uninitialised.
                if (Settings.getDeepLinkUserId() != null && Settings.getDeepLinkSecret() != null) {

                    CookieManager.getInstance().clearCookiesFromClientsAndPref();
                    ChocoResponse response = ChocoApplication.getInstance().getAccountService()
                            .authUser(null, null);
                    if (response.ok) {
                        new Delete().from(User.class).execute();
                        ChocoApplication.isInitialized = false;
                    }
                }

                // Runs whether or not the link branch ran, so initUser always starts with cookies
                // loaded from persistent storage.
                CookieManager.getInstance().setupCookieFromPersistStorage();

                ChocoResponse response = ChocoApplication.getInstance().getAccountService()
                        .initUser(true);

                int status = ChocoApplication.APP_STATUS_UNKNOWN;
                // A first launch, a failed initUser or a user whose gender is "U" all fall to the
                // error-code checks below.
                if (!Settings.isFirstLaunch() && response.ok
                        && !"U".equals((ChocoApplication.getInstance().getAccountService().getUser().gender))) {
                    status = ChocoApplication.getInstance().init();
                } else {
                    // Codes are checked in order: deleted, blocked, server maintenance, then any
                    // other failure while online; a gone connection or no network gives the
                    // offline status.
                    if (response.errno == ChocoResponse.ERR_CODE_DELETED) {
                        status = ChocoApplication.APP_STATUS_USER_IS_DELETED;
                    } else if (response.errno == ChocoResponse.ERR_CODE_BLOCKED) {
                        status = ChocoApplication.APP_STATUS_USER_IS_BANNED;
                    } else if (response.errno == ChocoResponse.WORKS_ON_SERVER) {
                        // the maintenance screen is open; the user stays signed in for its Retry
                        status = 103;
                    } else if (response.errno != ChocoResponse.CONNECTION_GONE
                            && ChocoApplication.getInstance().getAccountService().getHttpUtil()
                                    .isOnline()) {

                        // For an unrecognised failure while online, the old session and user rows
                        // are discarded and authentication is tried again.
                        CookieManager.getInstance().clearCookiesFromClientsAndPref();
                        new Delete().from(User.class).execute();

                        response = ChocoApplication.getInstance().getAccountService()
                                .authUser(null, null);

                        Log.v("TEST", "Settings.isFirstLaunch():" + Settings.isFirstLaunch());
                        // Goes on to init only if a second initUser is ok and the gender is not
                        // "U", and either this is not the first launch and authUser was ok, or the
                        // account already exists. Example: a first launch with an ok auth goes to
                        // user creation, while ERR_CODE_ALREADY_EXISTS with a valid user goes to
                        // init.
                        if (((!Settings.isFirstLaunch() && response.ok) || response.errno == ChocoResponse.ERR_CODE_ALREADY_EXISTS)
                                && ChocoApplication.getInstance().getAccountService().initUser(true).ok
                                && !"U".equals((ChocoApplication.getInstance().getAccountService().getUser().gender))) {
                            status = ChocoApplication.getInstance().init();
                        } else {
                            // Dictionaries are fetched before the create-user flow starts, and the
                            // status is stored in the application as well as returned.
                            ChocoApplication.getInstance().getAccountService()
                                    .getConstantDictionary();
                            ChocoApplication.getInstance().getAccountService()
                                    .getProfileDictionary();

                            ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_CREATE_USER_MASTER);
                            status = ChocoApplication.APP_STATUS_CREATE_USER_MASTER;
                        }
                    } else {
                        status = ChocoApplication.APP_STATUS_USER_IS_OFFLINE;
                    }
                }

                return status;
            }

            protected void onPostExecute(Integer status) {

                super.onPostExecute(status);

                // Every listed case cancels the timer and finishes this activity; any other status
                // opens the user home.
                switch (status) {

                case ChocoApplication.APP_STATUS_UNKNOWN:
                case ChocoApplication.APP_STATUS_USER_IS_OFFLINE:
                    countDownTimer.cancel();
                    // The offline status shows the no-internet text, UNKNOWN the generic failure
                    // text.
                    ChocoApplication.getInstance().showToast(
                            (status == ChocoApplication.APP_STATUS_USER_IS_OFFLINE) ? R.string.err_no_internet : R.string.err_internet_failed,
                            Toast.LENGTH_LONG);
                    finish();
                    break;
                case ChocoApplication.APP_STATUS_CREATE_USER_MASTER:
                    countDownTimer.cancel();

                    startActivity(ChocoApplication.getInstance().getCreateUserMasterIntent());

                    ChocoApplication.sendGoogleAnalyticsScreenView(GA_SCREEN_NAME);

                    finish();
                    break;
                case ChocoApplication.APP_STATUS_USER_IS_DELETED:
                    countDownTimer.cancel();
                    ChocoApplication.getInstance().showToast(R.string.err_account_is_deleted);
                    finish();
                    break;
                case ChocoApplication.APP_STATUS_USER_IS_BANNED:
                    countDownTimer.cancel();
                    ChocoApplication.getInstance().showToast(R.string.err_account_is_banned);
                    finish();
                    break;
                // Matches the value set in doInBackground for WORKS_ON_SERVER; the activity
                // finishes without a toast.
                case 103:
                    countDownTimer.cancel();
                    finish();
                    break;
                default:
                    openUserHome();
                    break;
                }
            }
        }.executeInThreadPool();

    }

    /**
     * Reached from the authenticated start, from an INIT_NEXT start and from any unlisted init
     * status; finishing at the end takes the splash off the back stack.
     */
    private void openUserHome() {
        Log.v("TEST", "init2:" + this);
        Intent intent = ChocoApplication.getInstance().getUserHomeIntent();

        // Pass notification extras on to the home screen
        Bundle bundle = getIntent().getExtras();
        // Notification data is copied only when the start flag is set. messagetimestamp and type
        // are always copied, and Bundle returns 0 for either one that is absent. sender and msg
        // are added only when present.
        if (bundle != null && bundle.getBoolean("isStartedFromNotification")) {
            intent.putExtra("isStartedFromNotification", true)
                    .putExtra("messagetimestamp", bundle.getLong("messagetimestamp"))
                    .putExtra("type", bundle.getInt("type"));
            if (bundle.getString("sender") != null) {
                intent.putExtra("sender", bundle.getString("sender"));
            }

            if (bundle.getString("msg") != null) {
                intent.putExtra("msg", bundle.getString("msg"));
            }

        }

        startActivity(intent);

        // countDownTimer is null on the authenticated path, which returns before the timer is
        // created.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        finish();
    }
}
