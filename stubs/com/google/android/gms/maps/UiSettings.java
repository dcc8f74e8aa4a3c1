// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps SDK), which can't be had here: there is
// no rendered map whose gestures or buttons these settings would change.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
