// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services analytics), whose
// implementation isn't served. Trackers log their hits; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private int logLevel;
    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }
    };

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    static void log(String message) {
        if (INSTANCE.logLevel <= Log.VERBOSE) {
            Log.v("GAv4", message);
        }
    }
}
