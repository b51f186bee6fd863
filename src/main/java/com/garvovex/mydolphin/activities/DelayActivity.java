/*
 * Lets the user pick a start delay for the device, or turn it off, and keeps that choice in step
 * over BLE. onCreate registers a BleCallback and shows a progress dialog, and each onResume asks
 * the device for its delay. onGetDelayTime shows the reply as HH:MM, reselects the saved button
 * index and dismisses the dialog. A confirmed click turns the button position into minutes, sends
 * it or turns the device off for position 0, saves the next operation time and PS_state, and asks
 * for the delay again. The delay-off button is enabled only when PS_state is not on, the weekly
 * timer is off and a delay exists.
 */
package com.garvovex.mydolphin.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.util.Utils;
import com.garvovex.mydolphin.views.DialogFactory;
import com.garvovex.mydolphin.views.ViewDelayButtons;

import java.util.Calendar;

public class DelayActivity extends AppActivity {


    /**
     * Added in onCreate, removed in onDestroy.
     */
    private BleCallback mBleCallback = new BleCallbackInstnce();

    private ViewDelayButtons mViewDelayButtons;
    private Dialog mProgressDialog;
    private int choosenIndex;

    private TextView mCurrentDelayTimeTextView, delayTitle;
    /**
     * didSave is set on each confirmed change; isInWeekly caches the weekly-timer flag once in
     * onCreate and is not refreshed later.
     */
    private boolean didSave, isInWeekly = false;
    private int choosenDelay;
    private NetworkManager networkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay);
        networkManager = NetworkManager.getInstance(this);
        checkIsBagIconHide();
        bindToDataUpdateService();
        LinearLayout buttonsWrapper = (LinearLayout) findViewById(R.id.buttons_layout_wrapper);
        mViewDelayButtons = new ViewDelayButtons(buttonsWrapper);
        mViewDelayButtons.setListener(new ButtonsListener());
        mCurrentDelayTimeTextView = (TextView) findViewById(R.id.current_delay_time_text);
        mCurrentDelayTimeTextView.setText(networkManager.translateString(mCurrentDelayTimeTextView.getText().toString()));
        mBLEManager.addBleListener(mBleCallback);
        mProgressDialog = DialogFactory.getInstance().createProgressDialog(getContext());
        // Stays up until the first onGetDelayTime reply dismisses it.
        mProgressDialog.show();
        delayTitle = (TextView) findViewById(R.id.delay_screen_title);
        delayTitle.setText(networkManager.translateString(delayTitle.getText().toString()));
        isInWeekly = mDolphinDataManager.isWeeklyTimerEnabled();
        if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.on || isInWeekly || !mDolphinDataManager.isDelayTimeExits()) {
            mViewDelayButtons.disableDelayOff();
        }
    }

    @Override
    protected void onResume() {
        // Requests the delay on every resume, so returning to the screen refreshes label and
        // selection.
        mBLEManager.getDelayTime();
        super.onResume();
    }

    private String getHoursText(final int i) {
        String text;
        // Index 0 is the no-delay button; other indexes use that button's own text.
        if (i == 0) {
            text = networkManager.translateString(getString(R.string.no_delay));
        } else {
            text = networkManager.translateString(mViewDelayButtons.getButtonText(i));
        }
        return text;
    }

    private void calculateAndSaveNextOperation(int mDelayTime) {
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE);
        Calendar currCal = Calendar.getInstance();
        Calendar delayCal = Calendar.getInstance();
        // Minutes to milliseconds: a delay of 120 puts delayCal 7,200,000 ms ahead.
        delayCal.setTimeInMillis(delayCal.getTimeInMillis() + (mDelayTime * 60000));
        // Saved before the positive check, so a delay of 0 would store the current time.
        prefs.edit()
                .putString("weeklyNextOperation",
                        Utils.setProperDate(delayCal.getTimeInMillis())).apply();

        if (mDelayTime > 0) {
            // currCal is read just before delayCal, so the gap is the delay plus a few
            // milliseconds; integer division drops them and 120 stays 120.
            int diffInMin = (int) ((delayCal.getTimeInMillis() - currCal.getTimeInMillis()) / 60000);
            prefs.edit()
                    .putString("delayText", ""
                            + diffInMin).apply();
        }
    }

    public void setDelayText(int value) {
        // Zero or negative means no delay, so the label is cleared.
        if (value <= 0) {
            mCurrentDelayTimeTextView.setText("");
        } else {
            mCurrentDelayTimeTextView.setText(networkManager.translateString(getString(R.string.current_delay_time)) + " " + parseTime(value));
        }
    }

    /**
     * Both parts zero-padded below 10: 125 gives "02:05", 600 gives "10:00".
     */
    private String parseTime(int value) {
        String minutes = Integer.toString(value % 60);
        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }
        return (((value / 60) < 10) ? ("0" + (value / 60)) : (value / 60) + "") + ":" + minutes;
    }

    @Override
    protected void onDestroy() {
        mBLEManager.removeBleListener(mBleCallback);
        // onCreate always creates the dialog, so it is not null here.
        mProgressDialog.dismiss();
        try {
            unbindService(this);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onStateClick(ConfigParamsRead.PS_state state) {
        super.onStateClick(state);
        // Applies the same delay-off rule as onCreate, then closes the screen regardless.
        if (state != ConfigParamsRead.PS_state.on && !isInWeekly && mDolphinDataManager.isDelayTimeExits()) {
            mViewDelayButtons.enableDelayOff();

        } else {
            mViewDelayButtons.disableDelayOff();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        mProgressDialog.show();
        super.onBackPressed();
    }


    private class BleCallbackInstnce extends BleCallback {
        @Override
        public void onSetRTC() {
            if (!didSave) {
            }
        }

        @Override
        public void onSetDelayTimeComplete() {

        }

        @Override
        public void onGetPsState(ConfigParamsRead.PS_state ps_State) {
            super.onGetPsState(ps_State);
            // Each new PS_state reapplies the delay-off rule.
            if (ps_State != ConfigParamsRead.PS_state.on && !isInWeekly && mDolphinDataManager.isDelayTimeExits()) {
                mViewDelayButtons.enableDelayOff();
            } else {
                mViewDelayButtons.disableDelayOff();
            }
        }

        @Override
        public void onGetDelayTime(int delayTime) {
            super.onGetDelayTime(delayTime);
            setDelayText(delayTime);
            // Negative replies count as no delay and are stored locally as 0.
            if (delayTime <= 0) {
                delayTime = 0;
                mDolphinDataManager.setDelayTime(delayTime);
            }
            int localDelayedTime = mDolphinDataManager.getDelayTime();
            // The saved index is restored only when both the device and the local store report a
            // delay; it lives in default shared preferences, a different file from the
            // package-named one used for next-operation values.
            if (delayTime != 0 && localDelayedTime != 0) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DelayActivity.this);
                int delay = pref.getInt("delayIndex", 0);

                mViewDelayButtons.setSelectedButton(delay);
            }
            mProgressDialog.dismiss();
        }

        @Override
        public void onTurnOffCmdComplete() {
            // A completed turn-off closes the screen.
            finish();
        }
    }

    private class ButtonsListener implements ViewDelayButtons.Listener {
        @Override
        public void onButtonClicked(final int position) {
            String message;
            if (isInWeekly) {
                message = String
                        .format(networkManager.translateString(getString(R.string.change_delay_are_you_sure_message_2)),
                                networkManager.translateString(getHoursText(position)));
            } else {
                message = String.format(networkManager.translateString(getString(R.string.change_delay_are_you_sure_message)),
                        networkManager.translateString(getHoursText(position)));

            }
            // Position 0 turns delay off, so its message replaces either formatted one.
            if (position == 0) {
                message = networkManager.translateString(getString(R.string.turn_delay_mode_off_are_you_sure_message));
            }
            DialogFactory.getInstance().createYesNoDialog(getActivity(), message,
                    new Callback() {
                        @Override
                        public void onComplete(Object result, Error error) {
                            if ((Boolean) result) {
                                mViewDelayButtons.setSelectedButton(position);
                                // Each position is one hour: position 2 gives 120 minutes.
                                int delayTime = position * 60;
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DelayActivity.this);
                                SharedPreferences.Editor editor = pref.edit();
                                // Saved so onGetDelayTime can reselect this button on later
                                // visits.
                                editor.putInt("delayIndex", position);
                                editor.apply();
                                didSave = true;
                                choosenDelay = delayTime;
                                choosenIndex = position;
                                // A positive delay is sent and its next operation time saved; 0
                                // turns the device off instead.
                                if (choosenDelay > 0) {
                                    mBLEManager.setDelayTime(choosenDelay);
                                    calculateAndSaveNextOperation(choosenDelay);
                                } else {
                                    mBLEManager.turnOffRobot();
                                }
                                mDolphinDataManager.setDelayTime(choosenDelay);
                                // Asks the device for its delay so onGetDelayTime refreshes from
                                // the reply.
                                mBLEManager.getDelayTime();

                                // 0 with no weekly timer means off; any delay, or an enabled
                                // weekly timer, means hold.
                                mDolphinDataManager.setPS_state((choosenDelay == 0 && !mDolphinDataManager
                                        .isWeeklyTimerEnabled()) ? ConfigParamsRead.PS_state.off : ConfigParamsRead.PS_state.hold);

                                onServiceUpdateStatus();

                                // Reapplies the delay-off rule against the PS_state just set.
                                if (mDolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.on && !isInWeekly && mDolphinDataManager.isDelayTimeExits()) {
                                    mViewDelayButtons.enableDelayOff();
                                } else {
                                    mViewDelayButtons.disableDelayOff();
                                }
                                setDelayText(choosenDelay);
                            }
                        }
                    }).show();
        }
    }

}
