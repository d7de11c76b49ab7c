/*
 * Stand-in for Marker from the Google Maps Android API (play-services-maps): the real library is
 * not served here and its map is drawn by the Google Play services app, which no machine here
 * has. Each marker is shown by an ImageView that GoogleMap places on the map view.
 */
package com.google.android.gms.maps.model;

import android.widget.ImageView;

/**
 * A marker on the map. Equality is identity, so markers can be used as map keys.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final ImageView view;

    /**
     * Made by GoogleMap.addMarker, which owns the view; not for app code.
     */
    public Marker(MarkerOptions options, ImageView view) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.view = view;
        view.setContentDescription(title);
        BitmapDescriptor.show(options.getIcon(), view);
    }

    /** A null icon means the default marker. */
    public void setIcon(BitmapDescriptor icon) {
        BitmapDescriptor.show(icon, view);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
