/*
 * Callback for new location fixes and for location turning on or off.
 */
package ru.beltabex.backend.listener;

import android.location.Location;

public interface OnLocationUpdateListener {

    void onLocationUpdate(Location location);

    void onLocationStateChanged(boolean isLocationEnabled);

}
