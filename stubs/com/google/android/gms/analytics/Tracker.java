/*
 * Each hit starts from the tracker's fields, and same-named hit params then override them.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in tracker (see GoogleAnalytics): adds its own fields to each hit and logs it under the
 * tag "GoogleAnalytics".
 */
public class Tracker {

    static final String TAG = "GoogleAnalytics";

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId) {
        fields.put("trackingId", trackingId);
    }

    public void setSessionTimeout(long seconds) {
        fields.put("sessionTimeout", String.valueOf(seconds));
    }

    public void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        Log.i(TAG, "hit " + hit);
    }
}
