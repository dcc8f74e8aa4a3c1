/*
 * Feeds location suggestions to an auto-complete field. The Filter fetches a list from
 * LocationManager once the typed text reaches three characters, caches it, and narrows it with
 * Location.isFiltered on each later keystroke. performFiltering, on the filter's worker thread,
 * reads and updates the cache and the last search. publishResults, on the UI thread, swaps in the
 * filtered list that getCount, getItem and getView serve.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.R;
import ru.beltabex.data.location.Location;
import ru.beltabex.manager.LocationManager;

public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    /**
     * Locations last fetched from the manager; cleared when the search becomes empty or null, so
     * the next three-character search fetches again.
     */
    private List<Location> searchedLocations;
    private ArrayList<Location> defaultLocationList = new ArrayList<Location>();
    private List<Location> currentLocationList;

    /**
     * Last search of three or more characters; a new three-character search that is a prefix of it
     * reuses the cache instead of fetching.
     */
    private String prevSearchString = "";

    public LocationAutoCompleteAdapter(Context context, String nameSuggestion) {
        super();
        mContext = context;
        currentLocationList = new ArrayList<Location>();

        manager = new LocationManager(nameSuggestion);
    }

    @Override
    public int getCount() {
        return currentLocationList.size();
    }

    @Override
    public Location getItem(int index) {
        return currentLocationList.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only a missing row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_location_autocompletion, parent, false);
        }

        Location location = getItem(position);
        ((TextView) convertView.findViewById(R.id.text1)).setText(location.toString());

        return convertView;
    }

    LocationManager manager;

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                List<Location> locations = new ArrayList<Location>();

                if (constraint != null) {

                    String curSearchString = constraint.toString().trim().toLowerCase();

                    // Query the manager by the first three characters; longer input filters the cached result
                    if ((curSearchString.length() == 3) && !prevSearchString.startsWith(curSearchString.toString())
                            || (curSearchString.length() > 2) && searchedLocations == null
                            ) {
                        // Only the first three characters of the trimmed, lower-case search string
                        // are sent, so every longer search reuses the same fetched list.
                        manager.setNameSuggestion(curSearchString.substring(0, 3));
                        searchedLocations = manager.getLocationList(null);
                        locations = searchedLocations;
                    } else if (searchedLocations != null && constraint.length() > 1 && searchedLocations.size() > 0) {
                        // After fetching for "mos", typing "mosc" or deleting back to "mo" filters
                        // the same cached list. This branch tests the untrimmed constraint length,
                        // unlike the trimmed search string above.
                        locations = searchedLocations;
                    } else if (searchedLocations == null || constraint.length() < 3) {
                        // If no branch matches, for example an empty cache with four characters
                        // typed, locations stays an empty list.
                        locations = defaultLocationList;
                    }

                    if (curSearchString.length() == 0) {
                        searchedLocations = null;
                    }

                    if (curSearchString.length() > 2) {
                        prevSearchString = curSearchString;
                    }

                    List<Location> locationsFiltered = new ArrayList<Location>();
                    for (Location location : locations) {
                        // Each candidate is checked against the full trimmed, lower-case string,
                        // so results fetched for the first three characters narrow as typing
                        // continues.
                        if (location.isFiltered(curSearchString))
                            locationsFiltered.add(location);
                    }

                    filterResults.values = locationsFiltered;
                    filterResults.count = locationsFiltered.size();
                } else {
                    // A null constraint clears the cache and returns empty results, which
                    // publishResults treats as no matches.
                    searchedLocations = null;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches the old list is kept and the view is told its data is invalid
                // rather than shown empty.
                if (results != null && results.count > 0) {

                    currentLocationList = (List<Location>) results.values;

                    notifyDataSetChanged();
                } else {

                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
