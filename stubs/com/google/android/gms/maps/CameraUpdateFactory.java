// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK), which can't be had here.
// Unlike the real one it never needs MapsInitializer first, so it never throws for that reason.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
