/*
 * Stand-in for Projection from the Google Maps Android API (play-services-maps): the real library
 * is not served here and its map is drawn by the Google Play services app, which no machine here
 * has. It maps between the earth and the map view with Web Mercator.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of the camera and the map view's pixel size. The whole world is
 * 256 dp * 2^zoom wide (and as high) in Web Mercator.
 */
public final class Projection {

    private static final double TILE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.0511287798066;

    private final LatLng target;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.target = camera.target;
        this.width = width;
        this.height = height;
        this.worldSize = TILE_DP * Math.pow(2.0, camera.zoom) * density;
    }

    /** The box the view shows; with a view of no size it is just the camera target. */
    public VisibleRegion getVisibleRegion() {
        if (width <= 0 || height <= 0 || worldSize <= 0) {
            return new VisibleRegion(new LatLngBounds(target, target));
        }

        double centerY = worldY(target.latitude);
        double top = Math.max(0.0, centerY - height / 2.0);
        double bottom = Math.min(worldSize, centerY + height / 2.0);
        double north = latitudeAt(top);
        double south = latitudeAt(bottom);

        double west;
        double east;
        if (width >= worldSize) {
            west = -180.0;
            east = 180.0;
        } else {
            double centerX = worldX(target.longitude);
            west = longitudeAt(centerX - width / 2.0);
            east = longitudeAt(centerX + width / 2.0);
        }

        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** The view pixel at which a point of the earth is shown (nearest copy of the world). */
    Point toScreenLocation(LatLng point) {
        double dx = worldX(point.longitude) - worldX(target.longitude);
        if (dx > worldSize / 2.0) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2.0) {
            dx += worldSize;
        }
        double dy = worldY(point.latitude) - worldY(target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }

    private double longitudeAt(double x) {
        return x / worldSize * 360.0 - 180.0;
    }

    private double latitudeAt(double y) {
        double mercator = Math.PI * (1.0 - 2.0 * y / worldSize);
        return Math.toDegrees(Math.atan(Math.sinh(mercator)));
    }
}
