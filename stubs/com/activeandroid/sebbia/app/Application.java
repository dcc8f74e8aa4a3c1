// Stand-in for com.activeandroid.sebbia.app.Application (ActiveAndroid, Sebbia fork), which can't be had here:
// an android.app.Application whose onCreate initialises the ORM (opens or creates the AA_DB_NAME database).
package com.activeandroid.sebbia.app;

import com.activeandroid.sebbia.ActiveAndroid;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }
}
