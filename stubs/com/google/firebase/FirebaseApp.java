// Stand-in for com.google.firebase.FirebaseApp (Firebase), which can't be had here (the project holds no
// Firebase configuration). initializeApp keeps one default app; nothing is contacted.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Never null here; the SDK gives null when no configuration can be loaded.
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
