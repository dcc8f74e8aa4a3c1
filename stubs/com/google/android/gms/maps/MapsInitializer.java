// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK), which can't be had here.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Always SUCCESS here and nothing is set up; the SDK may return an error code.
     */
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
