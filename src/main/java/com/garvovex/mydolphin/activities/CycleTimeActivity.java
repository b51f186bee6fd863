/*
 * Lets the user pick a cycle time for the device and sends the choice over BLE. onCreate builds
 * one button per entry of the list dataByDoltype.getHours returns for the current dolType,
 * preselects the cached value and registers a BleCallback. That callback matches reported values
 * against mCycleTimeValues to highlight a button and mirror the figure into the "cycleTime"
 * preference. A confirmed click shows a progress dialog, starts a Timer that resends the value,
 * and posts a 30 s dismisser that closes the screen if nothing confirms. onSetCycleTimeComplete
 * stops the resends and stores the confirmed value, while fast clean mode disables the buttons.
 */
package com.garvovex.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.data.TitleValuePair;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.DataByDolType;
import com.garvovex.mydolphin.model.data.InternalParamsRead;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.Constants;
import com.garvovex.mydolphin.views.DialogFactory;
import com.garvovex.mydolphin.views.ViewCycleTimeButtons;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CycleTimeActivity extends AppActivity {

    /**
     * Registered in onCreate and removed in onDestroy; onCreate also calls it once directly to
     * show the cached cycle time before any BLE reply arrives.
     */
    private BleCallback mBleCallback = new BleCallbackInstnce();

    private ViewCycleTimeButtons mViewCycleTimeButtons;
    private ProgressDialog mProgressBar;
    private TextView cycleTimeText;
    private NetworkManager networkManager;
    private SharedPreferences prefs;
    private Timer setCycleTimerTask;
    /**
     * Always yields one decimal place, so 90/60 gives "1.5" and 120/60 gives "2.0"; locales that
     * produce a comma are handled by callers replacing it with a dot.
     */
    private DecimalFormat myFormatter = new DecimalFormat("###.0");
    private TextView cycleTitle;
    private DataByDolType dataByDoltype = new DataByDolType();
    private boolean isCycleSend = false;
    private TextView chooseCycleText;
    /**
     * Written both by the Timer thread and by the BLE callback, hence volatile; 5 means five
     * sends, at 0, 2.5, 5, 7.5 and 10 s.
     */
    private volatile int sendCycleTimesCounter = 5;
    private DialogTimeoutDismisser mDialogTimeoutDismisser;
    /**
     * Index of the last confirmed button, read by onSetCycleTimeComplete to know which value the
     * device accepted.
     */
    private int choosenPosition;
    /**
     * Static, so all instances share it and each onCreate overwrites it with the values for the
     * current dolType; both callbacks index it by button position.
     */
    private static int[] mCycleTimeValues;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_time);

        cycleTimeText = (TextView) findViewById(R.id.current_cycle_time_text);
        networkManager = NetworkManager.getInstance(this);
        cycleTitle = (TextView) findViewById(R.id.cycle_screen_title);
        cycleTitle.setText(networkManager.translateString(cycleTitle.getText().toString()));
        chooseCycleText = (TextView) findViewById(R.id.choose_cycle_text);
        chooseCycleText.setText(networkManager.translateString(chooseCycleText.getText().toString()));
        prefs = getSharedPreferences(getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE);

        checkIsBagIconHide();
        bindToDataUpdateService();
        // Must be filled before the direct onGetCycleTime call below, since that callback loops
        // over it.
        mCycleTimeValues = getValuesByDolType(mDolphinDataManager.getmDolType());
        ArrayList<TitleValuePair> cyclesData = getCyclesData();
        LinearLayout buttonsWrapper = (LinearLayout) findViewById(R.id.buttons_wrapper);
        mViewCycleTimeButtons = new ViewCycleTimeButtons(buttonsWrapper, cyclesData);
        mViewCycleTimeButtons.setListener(new ButtonsListener());

        mProgressBar = DialogFactory.getInstance().createProgressDialog(getActivity());


        // Calling the callback directly preselects the button for the cached cycle time; a null
        // cached value skips all of it.
        mBleCallback.onGetCycleTime(DolphinDataManager.getInstance().getCycleTime());
        mBLEManager.addBleListener(mBleCallback);
        String cleanMode = "";
        ConfigParamsRead.CleanMode cm = mDolphinDataManager.getCleanMode();
        // If cm is null, name() throws, the exception is swallowed and cleanMode stays empty, so
        // the alert view keeps its layout visibility.
        try {
            cleanMode = cm.name();
        } catch (Exception e) {
        }
        if (!cleanMode.equals("")) {
            TextView txt = (TextView) findViewById(R.id.cycle_alert);
            // Fast mode locks the cycle choice: buttons disabled and alert shown; any other mode
            // hides the alert.
            if (ConfigParamsRead.CleanMode.fast_mode.toString().equalsIgnoreCase(cleanMode)) {
                mViewCycleTimeButtons.disableButtons();
                if (txt != null) {
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (txt != null) {
                    txt.setVisibility(View.INVISIBLE);
                }

            }
        }

    }

    /**
     * Keeps only the first three entries, truncated to int; a list shorter than three throws
     * IndexOutOfBoundsException.
     */
    private int[] getValuesByDolType(int mDolType){
        ArrayList<Double> array = dataByDoltype.getHours(mDolType);
        int[] mCycleTimeValues = {array.get(0).intValue(),
                array.get(1).intValue(), array.get(2).intValue()};
        Log.d("","" + mCycleTimeValues);
        return mCycleTimeValues;
    }

    /**
     * One pair per entry: the title is the entry divided by 60 with one decimal plus the
     * translated hours word, the value is the entry divided by 6. An entry of 120 gives title
     * "2.0" plus the hours word and value "20.0".
     */
    private ArrayList<TitleValuePair> getCyclesData() {
        ArrayList<TitleValuePair> cycleTimeValues = new ArrayList<>();
        String hoursTxt = networkManager.translateString(getString(R.string.hours));
        ArrayList<Double> cycles = dataByDoltype.getHours(mDolphinDataManager.getmDolType());
        for (int i = 0; i < cycles.size(); i++) {
            String value = myFormatter.format(cycles.get(i) / 6);
            String valueTemp = myFormatter.format(cycles.get(i) / 60);
            // Comma separators become dots so the stored and shown figures read the same in every
            // locale.
            valueTemp = valueTemp.replace(',', '.');
            value = value.replace(',', '.');
            cycleTimeValues.add(new TitleValuePair(valueTemp + " " + hoursTxt, value));
        }

        return cycleTimeValues;
    }

    @Override
    public void onServiceUpdateStatus() {

        super.onServiceUpdateStatus();
        // Leaves the screen as soon as PS_state is anything but on.
        if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.on) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener and the pending 30 s dismisser first keeps late replies and
        // timeouts from touching a destroyed activity.
        mBLEManager.removeBleListener(mBleCallback);
        if (mDialogTimeoutDismisser != null) {
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
        }
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }
        try {
            // unbindService throws when there is no binding; that is ignored so destruction
            // continues.
            unbindService(this);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onStateClick(ConfigParamsRead.PS_state state) {
        super.onStateClick(state);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Keeps a progress dialog up while the activity closes; onDestroy dismisses it.
        mProgressBar.show();
        super.onBackPressed();
    }

    private class BleCallbackInstnce extends BleCallback {
        @Override
        public void onGetCycleTime(Integer cycleTimeInteger) {

            if (null != cycleTimeInteger) {
                String cleanMode = prefs.getString(Constants.CLEAN_MODE_CONSTANT,
                        "");
                for (int i = 0; i < mCycleTimeValues.length; i++) {
                    // Integer against int unboxes, so this compares values; with mCycleTimeValues
                    // {60, 120, 180}, a reported 120 stops at index 1.
                    if (cycleTimeInteger != mCycleTimeValues[i]) {

                        continue;
                    } else {
                        mViewCycleTimeButtons.setSelectedButton(i);
                        String cycleTime = getCyclesData().get(i).getTitle();
                        // A title such as "2.0 hours" splits to "2.0", the figure kept for the
                        // preference and label.
                        String[] segments = cycleTime.split(" ");

                        // In fast mode, except for dolType 3016, the preference holds "1.0"
                        // instead of the button's figure.
                        if (ConfigParamsRead.CleanMode.fast_mode.toString().equalsIgnoreCase(cleanMode) && mDolphinDataManager.getmDolType() != 3016) {
                            prefs.edit()
                                    .putString("cycleTime",
                                            "1.0").apply();
                        } else {
                            prefs.edit()
                                    .putString("cycleTime",
                                            "" + segments[0]).apply();
                        }

                        cycleTimeText.setText(networkManager.translateString(getString(R.string.cycle_time)) + ": " + segments[0]);
                        break;
                    }


                }

                if (mProgressBar != null) {
                    mProgressBar.dismiss();
                }
                // In fast mode this runs after the loop. It disables the buttons and, except for
                // dolType 3016 as in the loop, stores "1.0" over whatever the loop stored.
                if (!cleanMode.equals("")) {
                    if (ConfigParamsRead.CleanMode.fast_mode.toString().equalsIgnoreCase(cleanMode)) {
                        mViewCycleTimeButtons.disableButtons();
                        if (mDolphinDataManager.getmDolType() != 3016)
                            prefs.edit()
                                    .putString("cycleTime",
                                            "1.0").apply();
                    }

                }
            }

        }

        @Override
        public void onInternalParamsRead(final InternalParamsRead internalParamsRead) {
            // Internal parameter reads carry the cycle time too, so they take the same matching
            // path.
            onGetCycleTime(internalParamsRead.getCycleTime());
        }

        @Override
        public void onSetCycleTimeComplete() {
            // With the counter at 1 the next timer tick decrements to 0, cancels the Timer and
            // resets to 5; that tick still sends once more.
            sendCycleTimesCounter = 1;
            mProgressBar.dismiss();

            mViewCycleTimeButtons.setSelectedButton(choosenPosition);
            // Stores the confirmed value in the data manager so the next onCreate preselects it.
            mDolphinDataManager.setCycleTime(mCycleTimeValues[choosenPosition]);

            // Stored as value/60 with one decimal, so 90 becomes "1.5"; the label below appends
            // the unformatted double instead.
            prefs.edit()
                    .putString("cycleTime",
                            ""
                                    + myFormatter.format(mCycleTimeValues[choosenPosition]
                                    / 60.0)).apply();

            cycleTimeText.setText(networkManager.translateString(getString(R.string.cycle_time)) + ": " + mCycleTimeValues[choosenPosition] / 60.0);
        }
    }

    private class DialogTimeoutDismisser implements Runnable {
        @Override
        public void run() {
            // Runs 30 s after a confirmed click; if no confirmation has dismissed the dialog by
            // then, the screen closes. isFinishing avoids acting on an activity already closing.
            if (!isFinishing() && mProgressBar.isShowing()) {
                mProgressBar.dismiss();
                finish();
            }
        }
    }

    private class ButtonsListener implements ViewCycleTimeButtons.Listener {
        @Override
        public void onButtonClicked(final int position, final TitleValuePair cycleTime) {

            // Kept for onSetCycleTimeComplete, which arrives after this dialog is gone.
            choosenPosition = position;
            String messageSide = getString(R.string.change_cycly);
            String title2 = networkManager.translateString(messageSide) + " " + networkManager.translateString(cycleTime.getTitle()) + " " + networkManager.translateString(getString(R.string.are_you_sure));

            // The button value was built as the entry divided by 6, so the resend below multiplies
            // by 6 to return to the table's units.
            final int cycleTimeToSet = cycleTime.getIntValue();

            DialogFactory.getInstance().createYesNoDialog(getActivity(), title2, new Callback() {
                @Override
                public void onComplete(Object result, Error error) {

                    if ((Boolean) result) {
                        mProgressBar.show();

                        // Preference and label change before the device confirms;
                        // onSetCycleTimeComplete later rewrites both.
                        String cycleTimeCurrentValue = cycleTime.getTitle();
                        String[] segments = cycleTimeCurrentValue.split(" ");
                        prefs.edit()
                                .putString("cycleTime",
                                        "" + segments[0]).apply();

                        cycleTimeText.setText(networkManager.translateString(getString(R.string.cycle_time)) + ": " + segments[0]);
                        // A confirmation that came after the last resend left the counter at 1
                        sendCycleTimesCounter = 5;
                        // A new Timer per confirmation; the field holds only the latest one, which
                        // its task cancels when the counter reaches 0.
                        setCycleTimerTask = new Timer();

                        // Resend the cycle time every 2.5 s until the counter runs out or the robot confirms
                        setCycleTimerTask.scheduleAtFixedRate(new TimerTask() {
                            public void run() {

                                // Decrementing before sending means the fifth tick both cancels
                                // and sends, for five sends in total.
                                sendCycleTimesCounter--;
                                if (sendCycleTimesCounter == 0) {
                                    setCycleTimerTask.cancel();
                                    sendCycleTimesCounter = 5;
                                }
                                mBLEManager.setCicleTime(cycleTimeToSet * 6);
                                Analytics.cycleTimeSetEvent(getClass().getName(), cycleTimeToSet + "");
                            }
                        }, 0, 2500);

                        // Drops the dismisser from an earlier click so only one 30 s timeout is
                        // pending at a time.
                        GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
                        mDialogTimeoutDismisser = new DialogTimeoutDismisser();
                        GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, 30000);
                        DeviceActivity.showLoadingStrip = true;
                    }
                }
            }).show();
        }
    }
}
