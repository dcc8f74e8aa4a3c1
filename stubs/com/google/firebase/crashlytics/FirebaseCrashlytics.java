// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase), which can't be had here.
// Nothing is reported; the settings, user id and recorded exceptions are kept so tests can read them.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Throwable> recorded = new ArrayList<Throwable>();
    private boolean collectionEnabled = true;
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            return; // the real one logs and ignores a null throwable
        }
        recorded.add(throwable);
    }

    // ---- Stand-in additions for tests ----

    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<Throwable>(recorded);
    }

    /** Forgets the recorded state (the instance is a process-wide singleton). */
    public synchronized void resetForTesting() {
        recorded.clear();
        collectionEnabled = true;
        userId = null;
    }
}
