/*
 * Stand-in for com.google.android.gms.location.LocationServices (Play Services location, an AAR
 * on Google's Maven repository, which cannot be reached here). Only the member the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
