/*
 * Stand-in for Google Analytics' tracker: it logs each hit with the current screen name.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * The three enable methods have empty bodies here, so they change nothing, unlike Google
 * Analytics' tracker, which turns those features on or off.
 */
public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", mTrackingId + " " + mScreenName + " " + hit);
    }
}
