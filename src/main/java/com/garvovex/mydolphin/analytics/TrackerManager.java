/*
 * Keeps one Google Analytics tracker behind a lazily created singleton and passes each setting and
 * hit straight through to it.
 */
package com.garvovex.mydolphin.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * The app's one Google Analytics tracker.
 */
public class TrackerManager {

    private static TrackerManager mInstance;
    private final Tracker mTracker;

    private TrackerManager(String trackingId, Context context) {
        // The tracker is built once, here, and kept for the life of the instance.
        mTracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
    }

    public static TrackerManager getInstance(String trackingId, Context context) {
        // Only the first call's tracking id and context are used; later calls return the same
        // instance and ignore their arguments.
        if (mInstance == null) {
            mInstance = new TrackerManager(trackingId, context);
        }
        return mInstance;
    }

    public void enableExceptionReporting(boolean enable) {
        mTracker.enableExceptionReporting(enable);
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        mTracker.enableAdvertisingIdCollection(enable);
    }

    public void enableAutoActivityTracking(boolean enable) {
        mTracker.enableAutoActivityTracking(enable);
    }

    public void setScreenName(String screenName) {
        mTracker.setScreenName(screenName);
    }

    public void send(Map<String, String> hit) {
        mTracker.send(hit);
    }
}
