/*
 * Shows a form for an email and a full name, and lets the user either register or skip it.
 * onCreate wires the views, starts a location permission check, shows a no-internet dialog when
 * offline, and closes at once if an earlier Skip was saved. Every click re-checks connectivity:
 * Skip saves its flags and tells RegistrationManager's listener the screen closed with true, while
 * Submit validates input locally and then calls NetworkManager.register. Its callback closes the
 * screen with false on success or after confirming code 202, and otherwise re-enables the form.
 * RegistrationManager.getListener() is dereferenced on every close path, so a listener must be set
 * before this screen opens.
 */
package com.garvovex.mydolphin.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.listeners.OnRegistrationCompletedListener;
import com.garvovex.mydolphin.model.RegistrationManager;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.PermissionManager;
import com.garvovex.mydolphin.views.DialogFactory;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegistrationActivity extends Activity implements View.OnClickListener {

    private RegistrationManager mRegistrationManager;
    private EditText email;
    private EditText fullName;
    private ProgressBar mProgressBar;
    private TextView mSkipBtn;
    private TextView mSubmitBtn;
    private NetworkManager networkManager;
    /**
     * Cached connectivity result, refreshed in onCreate and on each click; checkInternetConnection
     * reads this field rather than querying the network itself.
     */
    private boolean hasConnectivity;
    private final Integer LOCATION = 0x1;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so its font handling applies to every view inflated
        // later by setContentView.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        mRegistrationManager = RegistrationManager.getInstance();
        networkManager = NetworkManager.getInstance(this);
        email = (EditText) findViewById(R.id.registration_email);
        fullName = (EditText) findViewById(R.id.registration_name);
        mProgressBar = (ProgressBar) findViewById(R.id.registration_progressBar);
        mSkipBtn = (TextView) findViewById(R.id.registration_skip_btn);
        mSubmitBtn = (TextView) findViewById(R.id.registration_submit_btn);

        mSkipBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);

        PermissionManager.checkFineLocationPermission(this);




        // The field must be assigned before checkInternetConnection, which only reads it.
        hasConnectivity = networkManager.isNetworkConnected(this);
        checkInternetConnection();

        // The Skip handler is the only place that writes skippedDolphin, so once the user has
        // skipped, every later launch reports a skipped close (true) and finishes without waiting
        // for input.
        if (DolphinApp.getSharedPreferences().getBoolean("skippedDolphin", false)) {
            mRegistrationManager.setShowingForm(false);
            mRegistrationManager.getListener().onRegistrationScreenClosed(true);
            finish();
        }
    }

    private void checkInternetConnection() {
        if (!hasConnectivity) {
            DialogFactory.getInstance().noInterentOnlySettingsDolphinAlertDialog(
                this, new Callback() {
                    @Override
                    public void onComplete(Object ret, Error error) {
                        // The dialog's callback delivers its answer as a Boolean, and only true
                        // opens the system Wi-Fi picker through the raw action string.
                        if ((Boolean) ret == true) {
                            startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    }
                }
            ).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like Skip, so it gets the same connectivity check and persists the
        // same flag. Like Skip, it does nothing while a registration request runs.
        if (mSkipBtn.isEnabled())
            mSkipBtn.performClick();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Connectivity is re-read on every click so a connection gained since onCreate is noticed;
        // while offline, both buttons only bring the dialog back.
        hasConnectivity = networkManager.isNetworkConnected(this);

        if (hasConnectivity) {
            if (viewId == R.id.registration_skip_btn) {
                mRegistrationManager.setShowingForm(false);
                mRegistrationManager.getListener().onRegistrationScreenClosed(true);
                // Both flags are written here, but a successful registration writes only
                // "skipped", so onCreate's early close happens only after a skip.
                DolphinApp.getSharedPreferences().edit().putBoolean("skippedDolphin", true).putBoolean("skipped", true).apply();
                closeActivity();

                Analytics.skippedEvent(this.getClass().getName());

            } else if (viewId == R.id.registration_submit_btn) {
                // The email is lower-cased before validation and before it is sent; the name is
                // passed exactly as typed.
                register(email.getText().toString().toLowerCase(), fullName.getText().toString());

                Analytics.submitEvent(this.getClass().getName());
            }
        } else {
            checkInternetConnection();
        }
    }

    private void register(String email, String fullName) {
        if (email.equals("") || fullName.equals("") ||
            fullName.length() < 2)  {

            Toast.makeText(this, networkManager.translateString(getResources().getString(R.string.registration_error)), Toast.LENGTH_SHORT).show();

            // Within the first tier, an email is marked red only when it is empty or shorter than
            // 5 characters; the pattern is checked only once the first tier passes.
            if (email.equals("") || email.length() < 5)
                this.email.setBackground(getResources().getDrawable(R.drawable.red_square));
            else
                this.email.setBackground(getResources().getDrawable(R.drawable.black_square));


            if (fullName.equals("") ||  fullName.length() < 2)
                this.fullName.setBackground(getResources().getDrawable(R.drawable.red_square));

        } else if (!isValidEmail(email)) {
            // A pattern failure marks only the email red and resets the name's border to black.
            Toast.makeText(this, networkManager.translateString(getResources().getString(R.string.registration_error_email)), Toast.LENGTH_SHORT).show();
            this.email.setBackground(getResources().getDrawable(R.drawable.red_square));
            this.fullName.setBackground(getResources().getDrawable(R.drawable.black_square));

            this.fullName.setBackground(getResources().getDrawable(R.drawable.black_square));

        } else {

            // Disabling both buttons also makes onBackPressed a no-op, because it checks
            // mSkipBtn.isEnabled(), so nothing can close or resubmit the form until the callback
            // runs.
            mRegistrationManager.setShowingForm(false);
            mProgressBar.setVisibility(View.VISIBLE);
            mSkipBtn.setEnabled(false);
            mSubmitBtn.setEnabled(false);

            networkManager.register(email,
                                    fullName,
                                    new OnRegistrationCompletedListener() {
                @Override
                public void onRegistrationCompleted(boolean success, ParseException e) {

                    if (success) {
                        // Success stores "skipped" but not skippedDolphin, and passes false to the
                        // listener so it can tell a registration from a skip.
                        DolphinApp.getSharedPreferences().edit().putBoolean("skipped",true).apply();
                        mRegistrationManager.getListener().onRegistrationScreenClosed(false);
                        closeActivity();
                    } else {
                        // ParseException Duplicate!
                        if (e.getCode() == 202) {
                            // In Parse, 202 is the username-taken code. The dialog cannot be
                            // cancelled, so Continue is the only way out, and the buttons stay
                            // disabled until then.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegistrationActivity.this);
                            alertDialog.setTitle(networkManager.translateString("Info"));
                            alertDialog.setMessage(networkManager.translateString(getResources().getString(R.string.registration_info_conn)));
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton(networkManager.translateString("Continue"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "registered" is written only on this path; the Continue
                                    // button then closes the screen the same way a success does.
                                    DolphinApp.getSharedPreferences().edit().putBoolean("registered", true).apply();
                                    dialog.dismiss();

                                    DolphinApp.getSharedPreferences().edit().putBoolean("skipped",true).apply();
                                    mRegistrationManager.getListener().onRegistrationScreenClosed(false);
                                    closeActivity();
                                }
                            });
                            alertDialog.show();
                        } else {
                            // The activity's class name is logged. The lines after it restore the
                            // form so the user can retry.
                            Analytics.failedEvent(RegistrationActivity.this.getClass().getName());
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mSkipBtn.setEnabled(true);
                            mSubmitBtn.setEnabled(true);

                            // A cancelable dialog that only dismisses itself leaves the user on
                            // the re-enabled form.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegistrationActivity.this);
                            alertDialog.setTitle(networkManager.translateString("Error"));
                            alertDialog.setMessage(networkManager.translateString(getResources().getString(R.string.registration_error_conn)));
                            alertDialog.setCancelable(true);
                            alertDialog.setPositiveButton(networkManager.translateString("OK"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                }
            });
        }
    }

    private void closeActivity() {
        // Every caller notifies the listener before calling this, so finishing here adds no
        // notification of its own.
        finish();
    }

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
