/*
 * The host's Back key, named in robolectric.properties. Android's own Activity.onBackPressed ends
 * in the activity's finish(), so an activity that overrides finish() (to ask first, for instance)
 * gets its say; Robolectric's shadow would close it directly.
 */
package com.garvovex.mydolphin.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class BackKey extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        activity.finish();
    }
}
