/*
 * Sends Google Analytics hits through the tracker held by the app's LevelApplication. A hit is
 * either a screen view or an event filed under the single "Events" category, optionally with a
 * label and a numeric value. Event holds the action names that callers pass as type.
 */
package com.fenbelix.levelapp.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenbelix.levelapp.LevelApplication;

public class Analytics {

    public class Event {

        public static final String TOGGLE_CAMERA_VIEW = "LevelAppToggleCameraView";
        public static final String ROTATE_SCALE = "LevelAppRotateScale";
        public static final String APP_OPENED = "LevelAppOpened";
        public static final String GO_TO_FOREGROUND = "LevelAppGoToForeground";
        public static final String CLICK_ON_BANNER = "LevelAppBannerClick";
        public static final String NO_BANNER = "LevelAppNoBanner";
    }

    public static final String CATEGORY = "Events";

    /**
     * Casting getApplication() requires the running application to be a LevelApplication, or a
     * ClassCastException is thrown. The screen name stays set on the shared tracker, so later hits
     * from that tracker carry it too.
     */
    public static void sendScreenOpened(Activity activity, String screenName) {
        Tracker t = ((LevelApplication) activity.getApplication()).getTracker();

        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public static void sendEvent(Activity activity, String type) {
        Tracker t = ((LevelApplication) activity.getApplication()).getTracker();

        t.send(new HitBuilders.EventBuilder()
                .setCategory(CATEGORY)
                .setAction(type)
                .build());
    }

    /**
     * RequestManager calls this with the label "width" and the shorter screen side as the value.
     */
    public static void sendEvent(Activity activity, String type, String label, long value) {
        Tracker t = ((LevelApplication) activity.getApplication()).getTracker();

        t.send(new HitBuilders.EventBuilder()
                .setCategory(CATEGORY)
                .setAction(type)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
