// Stand-in for com.google.android.gms.analytics.Logger (Google Analytics for Android), which can't be had here.
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);

    int getLogLevel();

    void verbose(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;

        private LogLevel() {
        }
    }
}
