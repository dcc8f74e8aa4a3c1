/*
 * Loads one level of locations from the account service, of the kind that filterType names (city,
 * region or country), narrowed by the given country and region ids. Each entry is parsed into a
 * Location tagged with that filter type. getLocationList blocks on the request, so it belongs off
 * the main thread. Any failure posts an error toast to the main thread and returns the list built
 * so far, which may be empty.
 */
package ru.beltabex.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.location.Location;

public class LocationByStepManager {
    public static final String TYPE_FILTER_CITY = "city";
    public static final String TYPE_FILTER_REGION = "region";
    public static final String TYPE_FILTER_COUNTRY = "country";

    private static final String TAG = LocationByStepManager.class.getSimpleName();
    private String filterType = TYPE_FILTER_CITY;
    private int countryId = 0;
    private int regionId = 0;

    public LocationByStepManager(final String type, final int countryId, final int regionId) {
        this.filterType = type;
        this.countryId = countryId;
        this.regionId = regionId;
    }

    public ArrayList<Location> getLocationList() {
        JSONArray locationListArr;

        final ArrayList<Location> locations = new ArrayList<Location>();
        try {
            // Synchronous call; the filter type and both ids are passed exactly as given, zero
            // included.
            final ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadLocationByStep(filterType, countryId, regionId);
            if (response.errno != ChocoResponse.ERR_CODE_NONE) {
                showError();
            } else {
                locationListArr = response.jsResponse.optJSONArray("data");
                if (locationListArr == null) {
                    showError();
                } else {
                    final int count = locationListArr.length();
                    // A bad entry throws out of the loop, so the entries parsed before it are
                    // still returned.
                    for (int i = 0; i < count; i++) {
                        final Location location = new Location(filterType, locationListArr.getJSONObject(i));
                        locations.add(location);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            showError();
        }
        return locations;
    }

    private void showError() {
        // Toasts must be shown on the main thread, so the message is posted to the main Looper and
        // can be shown from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().getString(R.string.err_internet_failed, 1));
            }
        });
    }
}
