/*
 * getInstance ignores its context and always returns one shared instance.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, a tracking service not served here beside support library 25.
 * Its trackers log each hit with android.util.Log and send nothing over the network.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
