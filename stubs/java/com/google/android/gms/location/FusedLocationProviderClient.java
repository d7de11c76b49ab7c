/*
 * Stand-in for FusedLocationProviderClient from Google Play services location
 * (play-services-location): the real fused provider runs inside the Google Play services app,
 * which no machine here has. This one answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Gives the device's last known location. */
public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * The newest last known fix of the enabled providers; the result is null when there is none
     * or when location permission is missing.
     */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(newestLastKnownLocation());
    }

    private Location newestLastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || isNewer(location, newest))) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    private static boolean isNewer(Location candidate, Location current) {
        long a = candidate.getElapsedRealtimeNanos();
        long b = current.getElapsedRealtimeNanos();
        if (a != 0 && b != 0) {
            return a > b;
        }
        return candidate.getTime() > current.getTime();
    }
}
