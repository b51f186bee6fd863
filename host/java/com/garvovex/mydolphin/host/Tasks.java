/*
 * What Android's activity manager does for an activity and Robolectric leaves out; a shadow named
 * in robolectric.properties. Back ends in the activity's own finish(), so an activity that
 * overrides finish() (to ask first, for instance) gets its say, and finishActivity(requestCode)
 * closes the activity started with that code, which Device does.
 */
package com.garvovex.mydolphin.host;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class Tasks extends ShadowActivity {

    /** The activities' requests to close what they started: the activity, then the request code. */
    static final List<Object[]> FINISH_REQUESTS = new CopyOnWriteArrayList<>();

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        activity.finish();
    }

    @Implementation
    protected void finishActivity(int requestCode) {
        FINISH_REQUESTS.add(new Object[]{activity, requestCode});
    }
}
