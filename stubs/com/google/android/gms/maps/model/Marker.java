// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK), which can't be had here.
// A marker belongs to the stand-in GoogleMap that created it; remove() takes it off that map's marker list.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Implemented by the stand-in GoogleMap; lets remove() reach the map without a public back door. */
    public interface Owner {
        void onMarkerRemoved(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean removed;

    /** Called by the stand-in GoogleMap.addMarker; app code gets markers from addMarker. */
    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            if (owner != null) {
                owner.onMarkerRemoved(this);
            }
        }
    }

    /** Stand-in addition: true once remove() has been called. */

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Stand-in addition: the icon last set (null means the default pin). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }
}
