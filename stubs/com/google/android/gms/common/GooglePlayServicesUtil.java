// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), which can't be had here.
// There is no Play services APK to ask, so availability is a static field that tests can set.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /** What isGooglePlayServicesAvailable answers; tests may set it (default SUCCESS, since the maps stand-in works). */
    public static volatile int availability = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        return availability;
    }

    /** Same wording as the real library: the constant's name, or UNKNOWN_ERROR_CODE(n). */
    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
