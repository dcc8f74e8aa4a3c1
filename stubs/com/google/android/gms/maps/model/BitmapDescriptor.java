// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK), which can't be had here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
