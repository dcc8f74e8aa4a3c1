// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase), which can't be had here
// without the project's Firebase configuration. Nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }
}
