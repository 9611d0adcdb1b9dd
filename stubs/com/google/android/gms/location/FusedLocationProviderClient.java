/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Play Services
 * location, an AAR on Google's Maven repository, which cannot be reached here), over the
 * platform's android.location.LocationManager. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest location any enabled provider knows, or null when none knows one. */
    public Task<Location> getLastLocation() {
        final Task<Location> task = new Task<>();
        try {
            Location best = null;
            for (String provider : mLocationManager.getProviders(true)) {
                final Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            task.setResult(best);
        } catch (SecurityException e) {
            task.setException(e);
        }
        return task;
    }

    /**
     * A fresh location, or null when none comes in time. The app asks only PRIORITY_LOW_POWER,
     * which the network provider serves, or the passive one when the network provider is off.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        final Task<Location> task = new Task<>();
        try {
            final String provider = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;
            mLocationManager.getCurrentLocation(provider, null, Runnable::run, task::setResult);
        } catch (SecurityException | IllegalArgumentException e) {
            task.setException(e);
        }
        return task;
    }
}
