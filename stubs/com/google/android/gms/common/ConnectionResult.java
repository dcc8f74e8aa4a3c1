// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), which can't be had here.
// Only the status codes the app uses; they are compile-time constants because the app uses them as case labels.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private ConnectionResult() {
    }
}
