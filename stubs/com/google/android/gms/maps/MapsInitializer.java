// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK), which can't be had here.
// Answers what GooglePlayServicesUtil reports, as the real one answers the Play services status.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {
    private static boolean initialized;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        initialized = status == 0;
        return status;
    }

    /** Stand-in addition: whether initialize() has succeeded. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
