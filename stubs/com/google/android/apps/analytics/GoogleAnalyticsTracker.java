/*
 * Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker (the legacy Google
 * Analytics SDK jar, which no reachable repository serves). It sends nothing: a sampled session
 * collects its events and page views, and dispatch() hands them to logcat instead of the network.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker sInstance;

    private final ArrayList<String> mHits = new ArrayList<>();
    private int mSampleRate = 100;
    private String mAccountId;
    private boolean mSampled;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null)
            sInstance = new GoogleAnalyticsTracker();
        return sInstance;
    }

    /** Percent of sessions that collect hits. */
    public synchronized void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public synchronized void startNewSession(String accountId, Context context) {
        mAccountId = accountId;
        mSampled = new Random().nextInt(100) < mSampleRate;
        mHits.clear();
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        if (mAccountId != null && mSampled)
            mHits.add("event " + category + "/" + action + "/" + label + "=" + value);
    }

    public synchronized void trackPageView(String pageUrl) {
        if (mAccountId != null && mSampled)
            mHits.add("pageview " + pageUrl);
    }

    /** False when there is no session to dispatch. */
    public synchronized boolean dispatch() {
        if (mAccountId == null)
            return false;
        for (String hit : mHits)
            Log.v(TAG, mAccountId + " " + hit);
        mHits.clear();
        return true;
    }

    public synchronized void stopSession() {
        mAccountId = null;
        mHits.clear();
    }
}
