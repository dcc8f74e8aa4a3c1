// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), which can't be had here.
// The maps stand-in works, so Play services always answer success.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int errorCode) {
        return String.valueOf(errorCode);
    }
}
