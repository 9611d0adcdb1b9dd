/*
 * Stand-in for com.google.android.gms.tasks.CancellationToken (Play Services tasks, an AAR on
 * Google's Maven repository, which cannot be reached here). The app only names the type, passing
 * null for "no token".
 */
package com.google.android.gms.tasks;

public abstract class CancellationToken {
}
