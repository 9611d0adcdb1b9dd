/*
 * Stand-in for com.google.android.gms.tasks.Task (Play Services tasks, an AAR on Google's Maven
 * repository, which cannot be reached here). A result that comes later: whoever runs the work
 * completes it with setResult or setException; listeners then run on their executors.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class Task<TResult> {
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;
    private final ArrayList<Runnable> mListeners = new ArrayList<>();

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        final Runnable run = () -> executor.execute(() -> listener.onComplete(this));
        synchronized (this) {
            if (!mComplete) {
                mListeners.add(run);
                return this;
            }
        }
        run.run();
        return this;
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public synchronized Exception getException() {
        return mException;
    }

    /** The result; a failed task throws its exception wrapped, an unfinished one IllegalStateException. */
    public synchronized TResult getResult() {
        if (!mComplete)
            throw new IllegalStateException("Task is not yet complete");
        if (mException != null)
            throw new RuntimeException(mException);
        return mResult;
    }

    public void setResult(TResult result) {
        complete(result, null);
    }

    public void setException(Exception exception) {
        complete(null, exception);
    }

    private void complete(TResult result, Exception exception) {
        final ArrayList<Runnable> listeners;
        synchronized (this) {
            if (mComplete)
                throw new IllegalStateException("Task is already complete");
            mComplete = true;
            mResult = result;
            mException = exception;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
            notifyAll();
        }
        for (Runnable listener : listeners)
            listener.run();
    }
}
