// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK), which can't be had here.
// Holds the bitmap it was made from; getBitmap() is a stand-in addition so tests can check a marker's icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
