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
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    /** Posts callback.onMapReady(map) on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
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
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    /** The map this view hands to onMapReady (created on first use). */
    public GoogleMap getGoogleMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
