/*
 * Searches for locations of one filter type by a typed name fragment and reports the outcome
 * through an optional callback. setNameSuggestion must be called before getLocationList, which
 * blocks on the request. Fragments shorter than three characters skip the request and return an
 * empty list without calling the callback. Server errors, a missing data array and any exception
 * reach onException; success reaches onFinish with the same list that is returned.
 */
package ru.beltabex.manager;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.location.Location;

public class LocationManager {
    public static final String TYPE_FILTER_CITY = "city";
    public static final String TYPE_FILTER_REGION = "region";
    public static final String TYPE_FILTER_COUNTRY = "country";

    private static final String TAG = LocationManager.class.getSimpleName();
    private String filterType = TYPE_FILTER_CITY;
    /**
     * Starts empty, so getLocationList does nothing until a name is set; a null name throws on
     * length() and ends in onException.
     */
    private String nameSuggestion = "";

    public LocationManager(final String type) {
        this.filterType = type;
    }

    public ArrayList<Location> getLocationList(final IManagerUsersCallback callback) {
        JSONArray locationListArr;

        final ArrayList<Location> locations = new ArrayList<Location>();
        try {
            if (nameSuggestion.length() >= 3) {
                final ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadLocation(filterType, nameSuggestion);
                if (response.errno != ChocoResponse.ERR_CODE_NONE) {
                    if (callback != null) {
                        // A copy of the server's error is passed on, keeping its code, message and
                        // raw response.
                        callback.onException(new ChocoResponse(response.errno, response.strErr, response.strServerResponse));
                    }
                } else {
                    locationListArr = response.jsResponse.optJSONArray("data");
                    if (locationListArr == null) {
                        if (callback != null) {
                            callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                        }
                    } else {
                        final int count = locationListArr.length();
                        for (int i = 0; i < count; i++) {
                            // Unlike LocationByStepManager, entries here are built without the
                            // filter type.
                            final Location location = new Location(locationListArr.getJSONObject(i));
                            locations.add(location);
                        }
                        if (callback != null) {
                            callback.onFinish(locations);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            if (callback != null) {
                // No server response exists on this path, so the raw response is null.
                callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), null));
            }
        }
        return locations;
    }

    public void setNameSuggestion(final String name) {
        this.nameSuggestion = name;
    }
}
