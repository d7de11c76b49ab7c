/*
 * Stand-in for BitmapDescriptorFactory from the Google Maps Android API (play-services-maps):
 * the real library is not served here and its map is drawn by the Google Play services app,
 * which no machine here has.
 */
package com.google.android.gms.maps.model;

/** Makes marker images. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** A marker image taken from a drawable resource of the app. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
