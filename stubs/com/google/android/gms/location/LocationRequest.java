/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Play Services location, an AAR
 * on Google's Maven repository, which cannot be reached here). Only the constant the app uses.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    /** City-level accuracy at little power cost: the network location provider. */
    public static final int PRIORITY_LOW_POWER = 104;
}
