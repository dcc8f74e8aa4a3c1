// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK), which can't be had here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
