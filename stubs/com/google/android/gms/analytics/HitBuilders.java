// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics for Android), which can't be had here.
// The builders take the app's values and build an empty hit: nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }

    public static class EventBuilder {
        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setLabel(String label) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
