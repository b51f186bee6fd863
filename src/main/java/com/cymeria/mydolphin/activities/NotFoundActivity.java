/*
 * Shows the robot-not-found screen with a translated title and three bulleted, translated
 * instructions. Two actions are offered: contact, which opens the contact web page, and search
 * again, which finishes with result 1010 for the caller. getCorrectMail looks up the contact
 * address for a robot serial in two chained Parse queries and passes it to openEmail. openEmail
 * builds a translated support mail with device and app details. scaleButtonDrawables is a
 * standalone helper that resizes a button's compound drawables.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cymeria.mydolphin.BuildConfig;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.util.AndroidNameVersion;
import com.cymeria.mydolphin.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class NotFoundActivity extends AppActivity implements View.OnClickListener {

    private TextView title;

    private TextView explanationText1;
    private TextView explanationText2;
    private TextView explanationText3;

    private TextView tvSearchAgain;
    private TextView tvContactUs;

    private ConstraintLayout clSearchAgain;
    private ConstraintLayout clContact;

    /**
     * openEmail dismisses this dialog, and enteredSerial is written into the mail body as the
     * robot serial.
     */
    ProgressDialog mLoginProgressBar;
    String enteredSerial;

    private NetworkManager networkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_found);
        networkManager = NetworkManager.getInstance(this);
        title = (TextView) findViewById(R.id.text_not_found_title);
        explanationText1 = (TextView) findViewById(R.id.text_not_found1);
        explanationText2 = (TextView) findViewById(R.id.text_not_found2);
        explanationText3 = (TextView) findViewById(R.id.text_not_found3);

        tvSearchAgain = (TextView) findViewById(R.id.tv_search_again);
        tvContactUs = (TextView) findViewById(R.id.tv_dolphin_contact_us);

        clSearchAgain = (ConstraintLayout) findViewById(R.id.cl_search_again);
        clContact = (ConstraintLayout) findViewById(R.id.cl_dolphin_contact_us);

        clSearchAgain.setOnClickListener(this);
        clContact.setOnClickListener(this);

        //set texts translated
        title.setText(networkManager.translateString(getString(R.string.anf_title)));
        // A bullet character is prefixed to each translated instruction, and changeBulletColor
        // then recolours it.
        explanationText1.setText(Utils.changeBulletColor(String.format("\u2022 %s",
                networkManager.translateString(getString(R.string.anf_instruction1))),this));
        explanationText2.setText(Utils.changeBulletColor(String.format("\u2022 %s",
                networkManager.translateString(getString(R.string.anf_instruction2))),this));
        explanationText3.setText(Utils.changeBulletColor(String.format("\u2022 %s",
                networkManager.translateString(getString(R.string.anf_instruction3))),this));

        tvSearchAgain.setText(networkManager.translateString(getString(R.string.anf_search_again)));
        tvContactUs.setText(networkManager.translateString(getString(R.string.anf_contact_us)));

    }

@Override
public void onClick(View view) {
    // Only the two container layouts are handled; any other id falls through with no effect.
    switch (view.getId()) {
        case R.id.cl_dolphin_contact_us:
            Utils.intentToWeb(getContext(), getResources().getString(R.string.contact_us_link));
            break;
        case R.id.cl_search_again:
            // 1010 is the same result code GeneralActivity returns when the user chooses to search
            // for another robot.
            setResult(1010);
            finish();
            break;
    }
}

    /**
     * Walks the four compound drawables (left, top, right, bottom), skipping nulls, and gives each
     * bounds scaled from its intrinsic size. For example, 40x20 with factor 0.5 becomes 0,0,20,10.
     * Non-null drawables keep their positions.
     */
    public static void scaleButtonDrawables(Button button, double scaleFactor) {
        Drawable[] drawables = button.getCompoundDrawables();
        for (int i = 0; i < drawables.length; ++i) {
            if (drawables[i] == null) {

                continue;
            }
            if (drawables[i] instanceof ScaleDrawable) {
                // A ScaleDrawable at level 0 draws nothing, so level 1 makes it visible.
                drawables[i].setLevel(1);
            }
            drawables[i].setBounds(0, 0, (int)(drawables[i].getIntrinsicWidth()
                    * scaleFactor), (int)(drawables[i].getIntrinsicHeight() *
                    scaleFactor));
            // getDrawable() on the wrapper returns the wrapped drawable, so the button gets back
            // the original drawable with its new bounds.
            ScaleDrawable sd = new ScaleDrawable(drawables[i], 0, drawables[i]
                    .getIntrinsicWidth(), drawables[i].getIntrinsicHeight());
            if (i == 0) {
                // setCompoundDrawables uses the bounds set above rather than intrinsic ones, and
                // the array index picks the slot that is replaced.
                button.setCompoundDrawables(sd.getDrawable(), drawables[1], drawables[2], drawables[3]);
            } else if (i == 1) {
                button.setCompoundDrawables(drawables[0], sd.getDrawable(), drawables[2], drawables[3]);
            } else if (i == 2) {
                button.setCompoundDrawables(drawables[0], drawables[1], sd.getDrawable(), drawables[3]);
            } else {
                button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], sd.getDrawable());
            }
        }
    }

    /**
     * The defaults are default_mail_to with an empty BCC. One-element arrays let the anonymous
     * callbacks overwrite them. Every branch ends in exactly one openEmail call: a missing robot,
     * a missing CUST, a missing customer or a query error falls back to the defaults.
     */
    final void getCorrectMail(String serial) {
        final String[] contactUsMail = {getString(R.string.default_mail_to)};
        final String[] bccMail = {""};
        ParseQuery<ParseObject> dolQuery = ParseQuery.getQuery("Dolphins1");
        dolQuery.whereEqualTo("RobotSerial", serial);
        dolQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (objects != null && objects.size() > 0) {
                    String customer = objects.get(0).getString("CUST");

                    if (customer != null) {
                        ParseQuery<ParseObject> custquery = ParseQuery.getQuery("Customers1");
                        // The customer record is matched on the CUST value from the first robot
                        // returned.
                        custquery.whereEqualTo("CUST", objects.get(0).getString("CUST"));
                        custquery.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (objects != null && objects.size() > 0) {
                                    contactUsMail[0] = objects.get(0).getString("contactEmail");
                                    // The BCC can be null here; openEmail substitutes an empty
                                    // string.
                                    bccMail[0] = objects.get(0).getString("ContactEmailBCC");
                                    openEmail(contactUsMail[0], bccMail[0]);
                                } else {
                                    openEmail(contactUsMail[0], bccMail[0]);
                                }
                            }
                        });
                    } else {
                        openEmail(contactUsMail[0], bccMail[0]);
                    }
                } else {
                    openEmail(contactUsMail[0],  bccMail[0]);
                }

            }
        });
    }

    private void openEmail(final String emailRec, final String emailBCC) {
        // Posting to the UI thread lets the dialog dismissal, toast and activity start run there,
        // whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginProgressBar.dismiss();
                // The subject joins the translated mail subject and the translated "Connecting to
                // Robot" with an en dash.
                String mailSubject = networkManager.translateString(getString(R.string.mail_subject)) + " \u2013 " + networkManager.translateString("Connecting to Robot");
                // The body adds an issue prompt, the entered serial, a model prompt, the platform,
                // Build.MODEL, the version code, the OS release and name, and the app version
                // name.
                String mailBody = "\n" + networkManager.translateString("Please describe your issue here") + ":\n\n**********************************\n" +
                        networkManager.translateString("Robot S/N") + ": " + enteredSerial + "\n" + networkManager.translateString("Please update your robot Model")+": \n" + "_________________________\n" + networkManager.translateString("Platform")+": " + networkManager.translateString("Android")+ "\n"
                        + networkManager.translateString("Model")+ ": " + Build.MODEL + "\n" + networkManager.translateString("Version Number")+": "+BuildConfig.VERSION_CODE+"\n" +networkManager.translateString("OS Version")+": "
                        + Build.VERSION.RELEASE + ", " + AndroidNameVersion.getName(Build.VERSION.SDK_INT) + "\n_________________________\n" + networkManager.translateString("App version") + ": " + BuildConfig.VERSION_NAME+"\n_________________________\n";

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps; recipients
                // go in the extras.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRec});
                intent.putExtra(Intent.EXTRA_BCC, new String[]{emailBCC != null ? emailBCC : ""});
                intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                intent.putExtra(Intent.EXTRA_TEXT, mailBody);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(NotFoundActivity.this, "No email app installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
