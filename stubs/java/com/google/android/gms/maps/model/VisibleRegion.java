/*
 * Stand-in for VisibleRegion from the Google Maps Android API (play-services-maps): the real
 * library is not served here and its map is drawn by the Google Play services app, which no
 * machine here has. Only the bounding box is modelled, since the map is never tilted.
 */
package com.google.android.gms.maps.model;

/** The part of the earth the map view currently shows. */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
