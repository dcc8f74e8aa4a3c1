// Stand-in for com.google.android.gms.analytics.Logger (Google Play services analytics).
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
