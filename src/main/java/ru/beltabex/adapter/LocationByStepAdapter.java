/*
 * Backs a selectable list of locations for one level (country, region or city), narrowed by
 * countryId and regionId. The constructor shows the progress bar and starts a background thread
 * that loads the whole list through LocationByStepManager. It then posts back to the main looper,
 * where the list is swapped in, the row matching the signed-in user's stored id is preselected,
 * the indicator is hidden and dataIsReady is set. Until that post runs the adapter reports zero
 * rows. getView paints the row at selectedItem with selectedItemColorRes and every other row
 * white.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.location.Location;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.LocationByStepManager;

public class LocationByStepAdapter extends BaseAdapter {

    /**
     * Written only inside the main-thread post, so UI-thread reads see either the initial empty
     * list or the complete loaded one.
     */
    private List<Location> currentLocationList;
    private String prevSearchString = "";
    /**
     * Row drawn highlighted; it starts at the first row, and the preselection overwrites it when a
     * loaded row matches the user, even if setSelectedItem was called earlier.
     */
    private int selectedItem = 0;
    LocationByStepManager manager;
    private final Context mContext;
    private ProgressBar loadingIndicator;
    /**
     * Turns true only after the loaded list is in place and the indicator is hidden.
     */
    private boolean dataIsReady = false;
    private int selectedItemColorRes = R.color.red;
    /**
     * Flag held for callers through its getter and setter; the adapter itself does not act on it.
     */
    private boolean hasUserSelection = false;

    public LocationByStepAdapter(final Context context, final String type, final int countryId, final int regionId, final ProgressBar loadingIndicator) {
        mContext = context;
        currentLocationList = new ArrayList<Location>();
        this.loadingIndicator = loadingIndicator;
        manager = new LocationByStepManager(type, countryId, regionId);
        Log.v("TEST", "type:"+type+" countryId:"+countryId+" regionId:"+regionId);
        setLoadingIndicatorVisibility(View.VISIBLE);
        // The user is read on the calling thread before the worker starts and is captured for the
        // posted runnable; with no user, selectedItem is left unchanged.
        final User user = ChocoApplication.getInstance().getAccountService().getUser();
        // Load the list in the background, then preselect the user's current location on the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Location> list = manager.getLocationList();
                // Adapter state and views must be changed on the UI thread, so the loaded list is
                // handed to a Handler on the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentLocationList = list;
                        // The loop stops at the first row whose id for the adapter's level equals
                        // the user's. For type 'region' and user.regionId 5, the first row with
                        // region id 5 becomes selectedItem.
                        if (user != null)
                            for (int i = 0; i < currentLocationList.size(); i++ ) {
                                Location curr = currentLocationList.get(i);
                                // The type is compared by value, so any string spelling the
                                // level matches.
                                if ("country".equals(type) && user.countryId == curr.getCountry().id) {
                                    selectedItem = i;
                                    break;
                                } else if ("region".equals(type) && user.regionId == curr.getRegion().id) {
                                    selectedItem = i;
                                    break;
                                } else if ("city".equals(type) && user.cityId == curr.getCity().id) {
                                    selectedItem = i;
                                    break;
                                }
                            }

                        notifyDataSetChanged();
                        setLoadingIndicatorVisibility(View.INVISIBLE);
                        dataIsReady = true;
                    }
                });
            }
        }).start();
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

        // A null entry shows the not-set placeholder text instead of calling toString on null.
        final Location location = getItem(position);
        ((TextView) convertView.findViewById(R.id.text1)).setText(location == null ?
                ChocoApplication.getInstance().getString(R.string.str_not_set_value) : location.toString());

        // Both branches set the background because convertView is recycled and may still carry the
        // highlight from another row.
        if (this.selectedItem == position) {
            convertView.setBackgroundResource(this.selectedItemColorRes);
        } else {
            convertView.setBackgroundResource(R.color.white);
        }

        return convertView;
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    public void setLoadingIndicatorVisibility(int visibility) {
        // The indicator may be null, so visibility changes are skipped until one is set.
        if (this.loadingIndicator != null) {
            loadingIndicator.setVisibility(visibility);
        }
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }
    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItemColorRes(int selectedItemColor) {
        selectedItemColorRes = selectedItemColor;
    }

    public boolean isDataIsReady () {
        return dataIsReady;
    }

    public boolean isHasUserSelection() {
        return hasUserSelection;
    }

    public void setHasUserSelection(boolean hasUserSelection) {
        this.hasUserSelection = hasUserSelection;
    }

}
