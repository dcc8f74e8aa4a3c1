/*
 * Reacts to a system locale broadcast by keeping the app on a Russian or English locale, calling
 * the account service's profile update, and restarting the app when a user was authenticated.
 * goAsync keeps the broadcast alive while an LPAsyncTask runs. onPreExecute records the session
 * state and closes the home screen. doInBackground adjusts the locale and calls the account
 * service. onPostExecute either schedules a restart and exits the process, or finishes the pending
 * result.
 */
package ru.beltabex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import ru.beltabex.ui.SplashActivity;
import ru.beltabex.util.LPAsyncTask;

public class LocaleChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "TEST";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.v(TAG, "onReceive LocaleChangedReceiver LPApplication.currentLocale:" + ChocoApplication.currentLocale);
        // The receiver must later call pendingResult.finish(); onPostExecute does so on the branch
        // that does not exit.
        final PendingResult pendingResult = goAsync();

        new LPAsyncTask<Void, Void, Void>(null) {

            private boolean isRunning;

            private long start;

            @Override
            protected void onPreExecute() {
                // Set before the superclass step runs.
                showDialog = false;
                super.onPreExecute();
                // Captured before the home activity is finished, so the restart decision reflects
                // whether a user was authenticated when the broadcast arrived.
                isRunning = ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH;
                if (ChocoApplication.getInstance().getUserHomeActivity() != null) {
                    ChocoApplication.getInstance().getUserHomeActivity().finish();
                    Log.v(TAG, "LocaleChangedReceiver LPApplication.currentLocale:" + ChocoApplication.currentLocale);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Any language other than ru or en is replaced by en-GB for the whole app, both as
                // the JVM default and in the application resources.
                if (!"ru".equals(ChocoApplication.getInstance().getResources().getConfiguration().locale.getLanguage())
                        && !"en".equals(ChocoApplication.getInstance().getResources().getConfiguration().locale.getLanguage())) {
                    ChocoApplication.currentLocale = new Locale("en", "GB");
                    Locale.setDefault(ChocoApplication.currentLocale);
                    Configuration config = new Configuration();
                    config.locale = ChocoApplication.currentLocale;
                    ChocoApplication.getInstance().getApplicationContext().getResources().updateConfiguration(config, null);
                }
                // Reread after any override, so currentLocale holds either en-GB or the kept ru/en
                // locale.
                ChocoApplication.currentLocale = ChocoApplication.getInstance().getResources().getConfiguration().locale;
                Log.v(TAG, "LocaleChangedReceiver LPApplication.currentLocale:" + ChocoApplication.currentLocale);
                ChocoApplication.getInstance().getAccountService().updateUserProfile(new ArrayList<>());
                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                if (isRunning) {
                    Intent mStartActivity = new Intent(context, SplashActivity.class);
                    int mPendingIntentId = 123456;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The splash screen is scheduled 100 ms ahead so it starts in a new process
                    // after System.exit ends this one. Because exit does not return, finish()
                    // below runs only when no user was authenticated.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
                pendingResult.finish();
            }

        }.executeInThreadPool();

    }
}
