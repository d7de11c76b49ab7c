/*
 * Stand-in for OnMapReadyCallback from the Google Maps Android API (play-services-maps): the real
 * library is not served here and its map is drawn by the Google Play services app, which no
 * machine here has.
 */
package com.google.android.gms.maps;

/** Told once the map of a SupportMapFragment can be used. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
