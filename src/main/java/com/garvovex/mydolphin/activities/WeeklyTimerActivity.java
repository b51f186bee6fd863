/*
 * Edits the device's weekly timer schedule through a day list and a day-time picker held in a
 * ViewFlipper, plus a status bar with an on switch and a repeat checkbox. A cover over the list
 * blocks it while the switch is off. On open it asks the device over BLE for its weekly program
 * and repeat flag, and shows a progress dialog until the program reply arrives or 30 seconds pass.
 * Edits go to a clone of the data manager's schedule. On close it compares the clone, switch and
 * checkbox with the stored values and, after a yes in a confirmation dialog, saves them, sends the
 * needed BLE writes and stores the next run time in shared preferences.
 */
package com.garvovex.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.adapters.WeeklyDelayDaysAdapter;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.Time;
import com.garvovex.mydolphin.data.WeeklyTimerData;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.LogUtil;
import com.garvovex.mydolphin.util.MyDateUtils;
import com.garvovex.mydolphin.util.Utils;
import com.garvovex.mydolphin.views.DialogFactory;
import com.garvovex.mydolphin.views.ViewDayTimePicker;
import com.garvovex.mydolphin.views.ViewWeeklyTimerStatus;

import java.util.Calendar;

public class WeeklyTimerActivity extends AppActivity {
    /**
     * Working copy cloned from the data manager in updateView, so edits stay local until
     * saveChanges writes it back; finish compares this unsaved copy with the stored one.
     */
    private WeeklyTimerData mData;
    private WeeklyDelayDaysAdapter mAdapter;
    private ViewFlipper mViewFlipper;
    private ViewDayTimePicker mViewDayTimePicker;
    private ProgressDialog mProgressBar;

    /**
     * Posted 30 seconds ahead in onCreate and removed at the start of finish, so it fires only if
     * no close attempt came first.
     */
    private Runnable mDialogTimeoutDismisser;
    private ViewWeeklyTimerStatus mViewWeeklyTimerStatus;
    private TimerStatusListener mTimerStatusListener;
    private View mDisabledCover;
    private ListView mListView;
    private BleCallback mBleCallback = new BleCallbackInstnce();
    /**
     * Which parts saveChanges sends: the day schedule, the repeat flag, or both.
     */
    private enum Changes {DATA, REPEATER, BOTH}
    /**
     * Repeat flag to save; the checkbox listener sets it, and finish reads it again from the
     * checkbox before comparing it with the stored flag.
     */
    private boolean repeaterState;
    /**
     * Set once in onCreate from the data manager; it picks the confirmation wording in finish.
     */
    private boolean isInDelay = false;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_timer);
        checkIsBagIconHide();
        bindToDataUpdateService();
        Analytics.enterWeeklyTimerScreenEvent(this.getClass().getName());

        /* Need to disable the list when the timer is off */
        mDisabledCover = findViewById(R.id.disable_cover);
        // Consuming every touch keeps the list underneath from getting clicks while the cover is
        // visible.
        mDisabledCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        mViewWeeklyTimerStatus = new ViewWeeklyTimerStatus(findViewById(R.id.weekly_timer_status_view_ref));
        mTimerStatusListener = new TimerStatusListener();
        mViewWeeklyTimerStatus.setListener(mTimerStatusListener);
        mViewFlipper = (ViewFlipper)findViewById(R.id.view_flipper);

        // Asks the device for its weekly program and repeat flag; until a reply comes, the switch
        // and cover show the cached enabled state.
        mBLEManager.getWeeklyProgram();
        mBLEManager.getWeeklyRepeat();
        mViewWeeklyTimerStatus.setTimerSwitchOn(mDolphinDataManager.isWeeklyTimerEnabled());
        mDisabledCover.setVisibility(mViewWeeklyTimerStatus.isTimerSwitchOn() ? View.GONE : View.VISIBLE);


        mAdapter = new WeeklyDelayDaysAdapter();
        mListView = (ListView)findViewById(R.id.weekly_timer_days_view_ref);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter maps a row position to a device day index, which keys the name and
                // time handed to the picker before the flipper shows it.
                int day = mAdapter.getDay(position);
                mViewDayTimePicker.setData(day, mData.getDayName(day), mData.getDayTime(day));
                mViewFlipper.showNext();
                mViewWeeklyTimerStatus.setVisibility(View.INVISIBLE);
            }
        });


        mViewDayTimePicker = new ViewDayTimePicker(findViewById(R.id.weekly_timer_day_time_set_ref));
        mViewDayTimePicker.setListener(new ViewDayTimePicker.Listener() {
            @Override
            public void onSetClicked(int dayIndex, Time time) {
                // Writes only the local clone; nothing reaches the manager or device before
                // finish. A non-null time also turns the switch on and uncovers the list, while a
                // null time leaves the switch as it was.
                mData.setDay(dayIndex, time);
                mViewFlipper.showPrevious();
                mAdapter.notifyDataSetChanged();
                mViewWeeklyTimerStatus.setVisibility(View.VISIBLE);
                if (time != null) {
                    mViewWeeklyTimerStatus.setTimerSwitchOn(true);
                    mDisabledCover.setVisibility(View.GONE);
                }
            }
        });

        mDialogTimeoutDismisser = new DialogTimeoutDismisser();
        GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, 30000);

        mProgressBar = DialogFactory.getInstance().createProgressDialog(getContext());
        mProgressBar.show();

        mBLEManager.addBleListener(mBleCallback);

        // Fills the list from cached data right away; the first program reply fills it again.
        updateView();
        isInDelay = mDolphinDataManager.isDelayTimeExits();
    }

    /**
     * Refreshes switch, cover and list from the data manager, replacing any local edits with a new
     * clone, then shows the repeat row only for version 8.6 or later.
     */
    private void updateView() {


        mViewWeeklyTimerStatus.setTimerSwitchOn(mDolphinDataManager.isWeeklyTimerEnabled());
        mDisabledCover.setVisibility(mViewWeeklyTimerStatus.isTimerSwitchOn() ? View.GONE : View.VISIBLE);
        mData = mDolphinDataManager.getWeeklyTimerData().clone();
        mAdapter.setData(mData);

        String version = mDolphinDataManager.getmPSver();
        Log.d("", "Nexus, WeeklyTimer power: " + version);
        String[] keywords = null;

        if (version != null && !version.equals(null)){
            // Example: "8.6.2" splits into 8, 6 and 2; major 8 with minor 6 shows the repeat row,
            // "9.0" shows it because 9 is above 8, and "8.5" or "7.9" hide it.
            keywords = version.split("\\.");

            if(keywords.length == 3){
                version="" + keywords[0] + "." + keywords[1];
            }
        }

        // A part that is not a number, or a bare "8" with no minor part, throws inside this block
        // and is only logged, leaving the row's visibility as it was.
        try {
            if (version != null && !version.equals(null)) {
                if(keywords != null && Integer.parseInt(keywords[0]) == 8){
                    if (Integer.parseInt(keywords[1])>= 6 ){
                        findViewById(R.id.repeatWeeklyLayout).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.repeatWeeklyLayout).setVisibility(View.GONE);
                    }
                }else if(Integer.parseInt(keywords[0])>8){
                    findViewById(R.id.repeatWeeklyLayout).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.repeatWeeklyLayout).setVisibility(View.GONE);
                }
            }


        }
        catch (Exception e) {
            LogUtil.e("Version returned as Letter instead of Integer");
        }
    }


    /**
     * Applies the closed screen's changes. effectiveOn needs the switch on and a non-empty
     * schedule. If the timer was stored off and stays off, only the repeat flag may be sent.
     * Otherwise the enabled flag is stored, and then either the chosen parts are sent or the
     * device program is cleared.
     */
    private void saveChanges(Changes types) {
        // A repeat-only change leaves the stored schedule untouched.
        if (types != Changes.REPEATER)
        mDolphinDataManager.setWeeklyTimerData(mData);
        boolean effectiveOn = mViewWeeklyTimerStatus.isTimerSwitchOn() && !mData.isEmpty();
        Log.d("", "Weekly effectiveOn =  " + effectiveOn);
        // Example: a timer stored off with the switch on but an empty schedule gives effectiveOn
        // false, so this branch only sends the repeat flag and re-reads it.
        if (!mDolphinDataManager.isWeeklyTimerEnabled() && !effectiveOn) {
            if (mViewWeeklyTimerStatus.isTimerSwitchOn()) {
                mBLEManager.setWeeklyRepeat(repeaterState);
                // Re-reads the flag two seconds later so the checkbox and stored flag follow what
                // the device reports.
                GlobalData.getInstance().getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mBLEManager.getWeeklyRepeat();
                    }
                }, 2000);
            }


        } else {
            mDolphinDataManager.setWeeklyTimerEnabled(effectiveOn);

            if (effectiveOn) {

                switch (types) {
                    case BOTH:
                        // BOTH and DATA put the state on hold before sending the program, and
                        // record the next run in preferences; REPEATER sends only the flag.
                        mDolphinDataManager.setPS_state(ConfigParamsRead.PS_state.hold);
                        mBLEManager.setWeeklyProgram(mData);
                        mBLEManager.setWeeklyRepeat(repeaterState);

                        saveInPref(mData);

                        break;
                    case DATA:
                        mDolphinDataManager.setPS_state(ConfigParamsRead.PS_state.hold);
                        mBLEManager.setWeeklyProgram(mData);

                        saveInPref(mData);

                        break;
                    case REPEATER:
                        mBLEManager.setWeeklyRepeat(repeaterState);
                        break;
                    default:
                        break;

                }

            } else {
                // Turning the timer off clears the device program by sending an empty schedule.
                // The robot is turned off only when no delay time is set; otherwise the state goes
                // to hold. finish clears the delay time only after this call, so the value read
                // here is still the one from before saving.
                ConfigParamsRead.PS_state state = (mDolphinDataManager.getDelayTime() == 0) ? ConfigParamsRead.PS_state.off : ConfigParamsRead.PS_state.hold;
                mDolphinDataManager.setPS_state(state);
                mBLEManager.setWeeklyProgram(new WeeklyTimerData());
                if (state == ConfigParamsRead.PS_state.hold) {
                } else if(state == ConfigParamsRead.PS_state.off) {
                    mBLEManager.turnOffRobot();
                }
            }
            // The enabled and disabled paths alike re-read the repeat flag two seconds after the
            // writes.
            GlobalData.getInstance().getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    mBLEManager.getWeeklyRepeat();
                }
            }, 2000);
        }
    }

    /**
     * Stores, in the preferences named after the package, the text for the time from now to the
     * next run and that run's formatted date.
     */
    private void saveInPref(WeeklyTimerData mData) {
        SharedPreferences pref = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        Calendar weeklyCal= getNextOperationDate(mData);
        Calendar currCal = Calendar.getInstance();
        String weeklyTimerText = MyDateUtils.getTimeDiff(weeklyCal,currCal);
        pref.edit().putString("weeklyTimerText",weeklyTimerText).apply();
        pref.edit().putString("weeklyNextOperation", Utils.setProperDate(weeklyCal.getTime().getTime())).apply();
    }


    @Override
    public void finish() {

        // The checkbox's state at close is what gets compared and saved, whatever repeaterState
        // held before.
        repeaterState = mViewWeeklyTimerStatus.isRepeatCheckboxOn();
        // Stops the 30-second dismisser and the BLE listener for the whole close attempt; branches
        // that keep the screen open add the listener back.
        if (mDialogTimeoutDismisser != null) {
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
        }
        mBLEManager.removeBleListener(mBleCallback);
        // While the day picker is showing, back returns to the day list instead of closing, which
        // stays as it was: no progress over it, and its replies still heard.
        if (mViewFlipper.getCurrentView() != mViewFlipper.getChildAt(0)) {
            mViewFlipper.showPrevious();
            mViewWeeklyTimerStatus.setVisibility(View.VISIBLE);
            mProgressBar.dismiss();
            mBLEManager.addBleListener(mBleCallback);
        } else {
            int numOfChange = 0;
            Changes type = Changes.DATA;

            // Since && binds tighter than ||, this asks whether the schedule differs, or the
            // switch differs from the stored flag while the schedule is non-empty, or the repeat
            // flag differs. Example: an unchanged empty schedule with only the switch toggled
            // closes without asking.
            if (!mData.equals(mDolphinDataManager.getWeeklyTimerData())
                    || (!mData.isEmpty() && mDolphinDataManager.isWeeklyTimerEnabled() != mViewWeeklyTimerStatus.isTimerSwitchOn() || repeaterState != DolphinDataManager.getInstance().isWeeklyTimerRepeatEnabled())) {
                // Counts the repeat change and the schedule-or-switch change separately; one sets
                // the matching type and two give BOTH. The outer test ensures at least one count,
                // so the DATA default is only a starting value.
                if (repeaterState != DolphinDataManager.getInstance().isWeeklyTimerRepeatEnabled()){
                    numOfChange++;
                    type = Changes.REPEATER;
                }


                if (!mData.equals(mDolphinDataManager.getWeeklyTimerData()) || mDolphinDataManager.isWeeklyTimerEnabled() != mViewWeeklyTimerStatus.isTimerSwitchOn()) {
                    numOfChange++;
                    type = Changes.DATA;
                }

                if (numOfChange == 2) {
                    type = Changes.BOTH;
                }

                final Changes change = type;
                String msg;
                // Wording depends on whether a delay time existed when the screen opened.
                if (isInDelay)
                    msg = getString(R.string.change_timer_are_you_sure_message_2);
                else
                    msg = getString(R.string.change_timer_are_you_sure_message);
                DialogFactory.getInstance().createYesNoDialog(this, msg, new Callback() {
                    @Override
                    public void onComplete(Object result, Error error) {
                        // Only a "yes" saves, clears the delay time and closes. On "no" the screen
                        // stays open as it was.
                        if ((Boolean)result) {
                            saveChanges(change);
                            mDolphinDataManager.setDelayTime(0);
                            WeeklyTimerActivity.super.finish();
                        } else {
                            mProgressBar.dismiss();
                            mBLEManager.addBleListener(mBleCallback);
                        }
                    }
                }).show();
            } else {
                // Nothing changed, so the screen closes with no dialog and no BLE write.
                super.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here also covers a progress dialog still showing when the screen closes.
        mBLEManager.removeBleListener(mBleCallback);
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }
        // Pairs with bindToDataUpdateService in onCreate; any failure to unbind is ignored.
        try {unbindService(this);} catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onServiceUpdateStatus() {
        super.onServiceUpdateStatus();
    }

    @Override
    public void onStateClick(ConfigParamsRead.PS_state state) {
        // After the base handling of a state pick, the weekly timer is marked disabled in the data
        // manager. The screen then closes through super.finish, skipping the change check and the
        // confirmation, with no BLE write made here.
        super.onStateClick(state);
        mViewWeeklyTimerStatus.setTimerSwitchOn(false);
        mDisabledCover.setVisibility(View.VISIBLE);
        mDolphinDataManager.setWeeklyTimerEnabled(false);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Shown before the base back handling; the finish paths that keep the screen open dismiss
        // it again.
        mProgressBar.show();
        Log.d("", "mProgressBar show");
        super.onBackPressed();
    }



    /**
     * Runs on the shared handler 30 seconds after onCreate. A progress dialog still up means no
     * program reply came, so it dismisses the dialog and calls the overridden finish, which still
     * runs the change check.
     */
    private class DialogTimeoutDismisser implements Runnable {
        @Override
        public void run() {
            if (!isFinishing()) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                    finish();
                }
            }
        }
    }

    private class TimerStatusListener implements ViewWeeklyTimerStatus.Listener {
        @Override
        public void onTimerSwitchClicked(boolean isOn) {
            // Switching off covers the list and, if the picker is showing, returns to the list;
            // the switch state itself is saved only at finish.
            if (isOn) {
                mDisabledCover.setVisibility(View.GONE);
            } else {
                mDisabledCover.setVisibility(View.VISIBLE);
                if (mViewFlipper.getCurrentView() != mViewFlipper.getChildAt(0)) {
                    mViewFlipper.showPrevious();
                    mViewWeeklyTimerStatus.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onRepeatCheckboxClicked(boolean isOn) {
            repeaterState=isOn;
        }

    }

    private class BleCallbackInstnce extends BleCallback {

        @Override
        public void onGetWeeklyProgram(WeeklyTimerData data) {
            // Refreshes only while the progress dialog is up, so later replies do not replace the
            // clone and lose unsaved edits. updateView reads the manager's copy, not the data
            // argument.
            if (mProgressBar != null && mProgressBar.isShowing()) {
                mProgressBar.dismiss();
                updateView();
            }
        }
        @Override
        public void onGetWeeklyRepeat(boolean bVal) {
            super.onGetWeeklyRepeat(bVal);
            // Keeps the checkbox and the manager's repeat flag equal to the device's value, which
            // is what finish compares repeaterState against.
            mViewWeeklyTimerStatus.setRepeatCheckbox(bVal);
            DolphinDataManager.getInstance().setWeeklyTimerRepeatEnabled(bVal);

        }
    }


    /**
     * Finds the earliest future run. Each set day is placed on its weekday in the current week at
     * its hour and minute, pushed a week ahead if already past, and the earliest wins; with no set
     * day it returns null.
     */
    public Calendar getNextOperationDate(WeeklyTimerData weeklyData) {
        Calendar currentDate = Calendar.getInstance();
        Calendar result = null;

        // Get active schedules in the weekly timer and convert to calendar
        for(int i = 0; i < 7; i++) {
            Time time = weeklyData.getDayTime(i);
            if(time != null) {
                // Device day indexes 0 to 6 are mapped to the Calendar DAY_OF_WEEK value set
                // below.
                int dow = WeeklyTimerData.getCalendarDayOfTheWeekFromDeviceDay(i);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, dow);
                cal.set(Calendar.HOUR_OF_DAY, time.getHour());
                cal.set(Calendar.MINUTE, time.getMinute());
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Example: at Wednesday 10:00:30 with Monday 08:00 and Thursday 07:00 set, Monday
                // lands before now and moves to next Monday, while Thursday stays this week and is
                // returned. A 10:00 run on the same day also moves a week, since its seconds are
                // zeroed.
                if(cal.getTimeInMillis() < currentDate.getTimeInMillis()){
                    //weekly timer time has already passed - push to the next weekly schedule, at
                    // the same wall-clock time across a daylight saving change
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                }

                Log.d(TAG, "Adding schedule to next operation calc:\n" + cal.getTime().toString());
                if(result == null || cal.getTimeInMillis() < result.getTimeInMillis()) {
                    result = cal;
                }
            }
        }

        return result;
    }
}
