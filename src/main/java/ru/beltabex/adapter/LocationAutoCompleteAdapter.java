/*
 * Supplies location suggestions to an auto-complete text field. Its Filter's performFiltering runs
 * on a worker thread, as Android's Filter does. When the first three characters of the trimmed,
 * lower-cased input change, it fetches a list from LocationManager and caches it in
 * searchedLocations, then narrows that list locally with Location.isFiltered on later keystrokes.
 * publishResults runs on the UI thread and swaps the matches into currentLocationList, which
 * getCount, getItem and getView read. The cache and prevSearchString are adapter fields kept
 * across filter passes, so what a keystroke shows depends on the keystrokes before it.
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
import ru.beltabex.manager.LocationManager;

public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * Rows the view shows; replaced only by publishResults, and only when a filter pass yields at
     * least one match.
     */
    private List<Location> currentLocationList;
    /**
     * Cached fetch result for the current three-character prefix; null means nothing is cached,
     * and empty or null input resets it to null.
     */
    private List<Location> searchedLocations;
    /**
     * Fallback for short input without a usable cache; it starts empty and nothing in this class
     * adds to it, so that branch yields no matches.
     */
    private ArrayList<Location> defaultLocationList = new ArrayList<Location>();
    /**
     * Last search string of three or more characters, compared with a new three-character input to
     * decide whether a fetch is needed.
     */
    private String prevSearchString = "";


    LocationManager manager;
    private final Context mContext;

    public LocationAutoCompleteAdapter(Context context, String type) {
        mContext = context;
        currentLocationList = new ArrayList<Location>();
        manager = new LocationManager(type);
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

        if (convertView == null) {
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
                    // In the test below && binds tighter than ||, so a fetch happens for exactly
                    // three characters that are not a prefix of the previous search, or for any
                    // longer input with no cache. Typing 'mos' after an empty field fetches, going
                    // on to 'mosc' reuses the cache, and deleting back to 'mos' does not refetch
                    // because 'mosc' starts with 'mos'. Later branches test constraint.length() on
                    // the raw input, so surrounding spaces can make it differ from this trimmed
                    // length.
                    String curSearchString = constraint.toString().trim().toLowerCase();

                    // Request new suggestions from the server once the first three characters change
                    if (curSearchString.length() == 3 && !prevSearchString.startsWith(curSearchString)
                            || curSearchString.length() > 2 && searchedLocations == null) {
                        // Takes the first three characters of the trimmed, lower-case search
                        // string, the same prefix the check above compares.
                        manager.setNameSuggestion(curSearchString.substring(0, 3));
                        // Any wait inside this call happens on the filter's worker thread; the
                        // result becomes the cache for later keystrokes.
                        searchedLocations = manager.getLocationList(null);
                        locations = searchedLocations;

                    } else if (searchedLocations != null && constraint.length() > 1 && searchedLocations.size() > 0) {
                        // Two or more raw characters with a non-empty cache filter the cached
                        // list, so backspacing from 'mos' to 'mo' keeps the 'mos' suggestions.
                        locations = searchedLocations;

                    } else if (searchedLocations == null || constraint.length() < 3) {
                        // One character with a cache lands here too. If no branch matches, for
                        // example longer input whose fetch came back empty, locations stays the
                        // empty list made above.
                        locations = defaultLocationList;
                    }

                    if (curSearchString.length() == 0) {
                        // Clearing the field drops the cache, so the next three characters fetch
                        // again.
                        searchedLocations = null;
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
                    // A null constraint also drops the cache; count stays 0, so publishResults
                    // only invalidates the view.
                    searchedLocations = null;
                }
                return filterResults;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches the previous currentLocationList stays in place and the view is
                // just invalidated.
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
