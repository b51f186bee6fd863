/*
 * Runs once per process as the app object: it stores itself in a static field, then sets up the
 * rest, so the two static accessors work for any code from the moment that field is set; called
 * earlier, they throw NullPointerException on the null instance.
 */
package com.garvovex.mydolphin.activities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.Constants;
import com.parse.Parse;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The Application: sets up the shared data, Parse with its local datastore, analytics and fonts.
 */
public class DolphinApp extends Application {

    public static final String PARSE_APPLICATION_ID = "mydolphin";
    public static final String PARSE_CLIENT_KEY = "mydolphin-client-key";
    private static final String ANALYTICS_TRACKING_ID = "UA-00000000-1";

    private static DolphinApp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that everything called later in this method can already reach the static
        // accessors.
        mInstance = this;
        GlobalData.create(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(PARSE_APPLICATION_ID)
                .clientKey(PARSE_CLIENT_KEY)
                .server(Constants.PARSE_SERVER)
                .enableLocalDataStore()
                .build());
        Analytics.set_ID_Contextset_ID_Context(ANALYTICS_TRACKING_ID, this);
        Analytics.openAppEvent();
        Analytics.setAndroidVersion(Build.VERSION.RELEASE);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build());
    }

    public static SharedPreferences getSharedPreferences() {
        // Each call opens the same private preferences file, named after the package with ".app"
        // added: for a package p the name is "p.app".
        return mInstance.getSharedPreferences(mInstance.getPackageName() + ".app", MODE_PRIVATE);
    }

    public static Context getContext() {
        return mInstance.getApplicationContext();
    }
}
