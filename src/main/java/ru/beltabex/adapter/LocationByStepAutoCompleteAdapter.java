/*
 * Supplies auto-complete suggestions for one location level, narrowed by countryId and regionId.
 * On the first non-empty input, its Filter (running on a worker thread) loads the whole list from
 * LocationByStepManager once and caches it in searchedLocations. Later keystrokes narrow that
 * cached list locally with Location.isFiltered. publishResults, on the UI thread, swaps the
 * matches into currentLocationList for getCount, getItem and getView. Only a null constraint
 * clears the cache, so emptying the text keeps the loaded list.
 */
package ru.beltabex.adapter;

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
import ru.beltabex.manager.LocationByStepManager;

public class LocationByStepAutoCompleteAdapter extends BaseAdapter implements Filterable{

    private List<Location> currentLocationList;
    /**
     * Full list for the level; null until the first non-empty input triggers a load.
     */
    private List<Location> searchedLocations;
    /**
     * Fallback for single-character input; it starts empty and nothing in this class fills it.
     */
    private ArrayList < Location > defaultLocationList = new ArrayList<Location>();
    private String prevSearchString = "";


    LocationByStepManager manager;
    private final Context mContext;

    public LocationByStepAutoCompleteAdapter(Context context, String type, int countryId, int regionId) {
        mContext = context;
        currentLocationList = new ArrayList<Location>();
        manager = new LocationByStepManager(type, countryId, regionId);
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

        if(convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.view_location_autocompletion,
                    parent, false);
        }

        final Location location = getItem(position);
        ((TextView) convertView.findViewById(R.id.text1)).setText(location.toString());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                List<Location> locations = new ArrayList<Location>();
                if (constraint != null) {
                    String curSearchString = constraint.toString().trim().toLowerCase();

                    // The full list is loaded once, on the first non-empty input
                    if (curSearchString.length() > 0 && searchedLocations == null) {
                        // The manager is asked for the whole list with no search term, and any
                        // wait happens on the filter's worker thread.
                        searchedLocations = manager.getLocationList();
                        locations = searchedLocations;

                    } else if (searchedLocations != null && constraint.length() > 1 && searchedLocations.size() > 0) {
                        // Two or more raw characters reuse the cache: after 'a' triggered the
                        // load, 'ab' filters the same list.
                        locations = searchedLocations;

                    } else if (searchedLocations == null || constraint.length() < 3) {
                        // A single character typed after the first load lands here; the fallback
                        // list is empty, so the pass returns no rows and the previous list stays
                        // shown.
                        locations = defaultLocationList;
                    }

                    if (curSearchString.length() == 0) {
                    }

                    if (curSearchString.length() > 2) {
                        prevSearchString = curSearchString;
                    }

                    List<Location> locationsFiltered = new ArrayList<Location>();

                    for (Location location: locations) {
                        if (location.isFiltered(curSearchString)) {
                            locationsFiltered.add(location);
                        }
                    }

                    filterResults.values = locationsFiltered;
                    filterResults.count = locationsFiltered.size();

                } else {
                    // A null constraint drops the cache so the next input reloads; count stays 0,
                    // so the view is only invalidated.
                    searchedLocations = null;
                }
                return filterResults;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches the previous list stays and the view is invalidated.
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
