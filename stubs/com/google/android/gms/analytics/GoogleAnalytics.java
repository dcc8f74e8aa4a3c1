// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics for Android), which can't be had here.
// One instance per application context; keeps its settings and the trackers it made so tests can read them.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context appContext;
    private final List<Tracker> trackers = new ArrayList<Tracker>();
    private final Logger logger = new LogcatLogger();
    private int localDispatchPeriod = 1800;
    private boolean dryRun;

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    // ---- Stand-in additions for tests ----

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    public synchronized List<Tracker> getTrackers() {
        return new ArrayList<Tracker>(trackers);
    }

    private static final class LogcatLogger implements Logger {
        private static final String TAG = "GAv4";
        private volatile int level = LogLevel.WARNING;

        @Override
        public void setLogLevel(int level) {
            this.level = level;
        }

        @Override
        public int getLogLevel() {
            return level;
        }

        @Override
        public void verbose(String message) {
            if (level <= LogLevel.VERBOSE) {
                Log.v(TAG, message);
            }
        }

        @Override
        public void info(String message) {
            if (level <= LogLevel.INFO) {
                Log.i(TAG, message);
            }
        }

        @Override
        public void warn(String message) {
            if (level <= LogLevel.WARNING) {
                Log.w(TAG, message);
            }
        }

        @Override
        public void error(String message) {
            if (level <= LogLevel.ERROR) {
                Log.e(TAG, message);
            }
        }
    }
}
