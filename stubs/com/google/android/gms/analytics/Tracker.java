// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android), which can't be had here.
// Nothing is sent anywhere: each send() records the hit (tracker parameters merged with the hit's) for tests.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Map<String, String> params = new HashMap<String, String>();
    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(String trackingId) {
        this.trackingId = trackingId;
        params.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        if (key == null) {
            throw new NullPointerException("Key should be non-null");
        }
        params.put(key, value);
    }

    public synchronized String get(String key) {
        return params.get(key);
    }

    public synchronized void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<String, String>(params);
        if (hit != null) {
            merged.putAll(hit);
        }
        sentHits.add(Collections.unmodifiableMap(merged));
    }

    // ---- Stand-in additions for tests ----

    public String getTrackingId() {
        return trackingId;
    }

    /** Every hit sent so far, each with the tracker parameters (&tid, &cd, &uid, ...) merged in. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<Map<String, String>>(sentHits);
        }
    }
}
