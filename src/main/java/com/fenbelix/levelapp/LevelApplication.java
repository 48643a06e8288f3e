/*
 * Provides one Google Analytics tracker for the whole process, created on first request and kept
 * by the application object.
 */
package com.fenbelix.levelapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class LevelApplication extends Application {
    private static final String TRACKING_ID = "UA-00000000-0";
    /**
     * Passed to setSessionTimeout, which takes seconds, so a session ends after five idle minutes.
     */
    private static final int SESSION_TIMEOUT = 300;

    private Tracker gaTracker;

    /**
     * Synchronized so that two threads asking at once cannot both create and configure a tracker.
     */
    public synchronized Tracker getTracker() {
        if (gaTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            gaTracker = analytics.newTracker(TRACKING_ID);
            gaTracker.setSessionTimeout(SESSION_TIMEOUT);
        }
        return gaTracker;
    }
}
