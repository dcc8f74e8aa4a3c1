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
    private boolean removed;

    /** Called by the stand-in GoogleMap.addMarker; app code gets markers from addMarker. */
    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            if (owner != null) {
                owner.onMarkerRemoved(this);
            }
        }
    }

    /**
     * Ignored here; the SDK marker shows the new icon.
     */
    public void setIcon(BitmapDescriptor icon) {
    }

    public LatLng getPosition() {
        return position;
    }
}
