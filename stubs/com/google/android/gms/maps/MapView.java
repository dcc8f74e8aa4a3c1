// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK), which can't be had here:
// the real view hosts a map drawn by Google Play services. This one is an empty FrameLayout that owns one
// stand-in GoogleMap and hands it out through getMapAsync, on the main looper like the real one.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean created;
    private boolean resumed;
    private boolean destroyed;
    private int lowMemoryCount;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
    }

    /** Posts callback.onMapReady(map) on the main looper; must be called on the main thread, like the real one. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(getGoogleMap());
                }
            }
        });
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        destroyed = true;
    }

    public void onLowMemory() {
        lowMemoryCount++;
    }

    // ---- Stand-in additions for tests ----

    /** The map this view hands to onMapReady (created on first use). */
    public GoogleMap getGoogleMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isResumed() {
        return resumed;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public int getLowMemoryCount() {
        return lowMemoryCount;
    }
}
