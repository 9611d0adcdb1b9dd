/*
 * Stand-in for com.google.android.gms.tasks.Tasks (Play Services tasks, an AAR on Google's Maven
 * repository, which cannot be reached here). Only the member the app calls.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    /** Blocks until the task completes; a failed task throws ExecutionException with its cause. */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        synchronized (task) {
            while (!task.isComplete())
                task.wait();
        }
        if (!task.isSuccessful())
            throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
