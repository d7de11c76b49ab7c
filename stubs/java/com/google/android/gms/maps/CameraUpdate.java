/*
 * Stand-in for CameraUpdate from the Google Maps Android API (play-services-maps): the real
 * library is not served here and its map is drawn by the Google Play services app, which no
 * machine here has.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera. */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this move, starting from the current one. */
    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target, zoom);
    }
}
