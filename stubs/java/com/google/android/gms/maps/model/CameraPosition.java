/*
 * Stand-in for CameraPosition from the Google Maps Android API (play-services-maps): the real
 * library is not served here and its map is drawn by the Google Play services app, which no
 * machine here has. Only target and zoom are modelled (no tilt or bearing).
 */
package com.google.android.gms.maps.model;

/** Where the map camera looks: the point at the view's centre and the zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
