/*
 * Stand-in for BitmapDescriptor from the Google Maps Android API (play-services-maps): the real
 * library is not served here and its map is drawn by the Google Play services app, which no
 * machine here has. A descriptor here names a drawable resource.
 */
package com.google.android.gms.maps.model;

import android.widget.ImageView;

/** An image for a marker, made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Shows the descriptor's image in a marker view; null means the default marker. */
    static void show(BitmapDescriptor descriptor, ImageView view) {
        if (descriptor == null) {
            view.setImageDrawable(new DefaultMarkerDrawable(view.getResources().getDisplayMetrics().density));
        } else {
            view.setImageResource(descriptor.resourceId);
        }
    }
}
