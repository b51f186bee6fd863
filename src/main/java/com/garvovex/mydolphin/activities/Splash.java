/*
 * Shows the splash layout and then opens RegistrationActivity. On the first launch, when the
 * firstTime preference is true or absent, it polls every 300 ms until DolphinDataManager reports
 * the translation downloaded, then moves on and clears the flag. Later launches move on after a
 * fixed 3000 ms. A single Handler carries whichever post is pending, and onDestroy removes it.
 */
package com.garvovex.mydolphin.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.NetworkManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Splash extends Activity {

    private final int SPLASH_DISPLAY_LENGTH = 3000;
    private final int SPLASH_FIRST_INTERVAL = 300;

    private Handler firstHandler;
    private TextView splashText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // The returned instance is discarded; the call sets up the shared NetworkManager with the
        // application context before any screen uses it.
        NetworkManager.getInstance(getApplicationContext());

        splashText = (TextView) findViewById(R.id.splash_text);

        if(DolphinApp.getSharedPreferences().getBoolean("firstTime",true)) {
            splashText.setText("Downloading language...");

            // Start a handler for apps first opening
            // Handle first language translation
            firstHandler = new Handler();
            firstHandler.postDelayed(checkTranslation, SPLASH_FIRST_INTERVAL);
        } else {
            firstHandler = new Handler();
            firstHandler.postDelayed(new Runnable() {

                /* Showing splash screen with a timer. This will be useful when you
                 * want to show case your app logo / company
                 */

                @Override
                public void run() {
                    startRegActivity();
                }
            }, SPLASH_DISPLAY_LENGTH);
        }
    }

    @Override
    protected void onDestroy() {
        // What is still pending, the next screen or the polling, ends with the splash.
        firstHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void startRegActivity() {
        // finish() takes the splash off the back stack, so pressing Back on the registration
        // screen cannot return to it.
        Intent openMenuActivity = new Intent(getApplicationContext(), RegistrationActivity.class);
        startActivity(openMenuActivity);
        finish();
    }

    private Runnable checkTranslation = new Runnable()
    {

        @Override
        public void run()
        {
            // Handle translation download
            if (DolphinDataManager.getInstance().isTranslateDownloaded()) {
                startRegActivity();
                // Because the flag is cleared only once the translation is ready, a launch that
                // closes mid-download polls again the next time. finish() inside startRegActivity
                // does not stop this run, so the write still happens.
                DolphinApp.getSharedPreferences().edit().putBoolean("firstTime",false).apply();
            } else {
                // The runnable re-posts itself every 300 ms for as long as the check fails; only
                // onDestroy stops it.
                firstHandler.postDelayed(checkTranslation, SPLASH_FIRST_INTERVAL);
            }
        }
    };

}
