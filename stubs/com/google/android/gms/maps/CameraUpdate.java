// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK), which can't be had here.
// The real class is opaque; this one keeps the target and zoom it moves the camera to (getters are stand-in additions).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }
}
