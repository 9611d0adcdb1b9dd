/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener (Play Services tasks, an AAR on
 * Google's Maven repository, which cannot be reached here).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
