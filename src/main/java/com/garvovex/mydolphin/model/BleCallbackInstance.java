/*
 * Listens to device reports and keeps the device screen's next-operation display current. Delay
 * minutes and the weekly program arrive through separate callbacks, in either order; each is
 * cached in mDelayTime or nextWeekly, and then updateNextOperationView recomputes the display from
 * both, so a report seen alone is shown with the other still at its empty value.
 * getNextOperationDate turns the weekly program into the nearest future date. The progress bar is
 * collapsed when internal parameters arrive or when the PS state is off or hold.
 */
package com.garvovex.mydolphin.model;

import android.util.Log;

import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.Time;
import com.garvovex.mydolphin.data.WeeklyTimerData;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.GetStatusRead;
import com.garvovex.mydolphin.model.data.InternalParamsRead;
import com.garvovex.mydolphin.util.MyDateUtils;
import com.garvovex.mydolphin.util.Utils;
import com.garvovex.mydolphin.views.ExpandableLayout;
import com.garvovex.mydolphin.views.ViewDeviceScreenInfo;

import java.util.Calendar;

public class BleCallbackInstance extends BleCallback {

    private DolphinDataManager mDolphinDataManager;
    /**
     * Last reported delay in minutes; it stays 0 until onGetDelayTime runs, and 0 is treated below
     * as no delay.
     */
    private int mDelayTime;
    /**
     * Nearest weekly run, or null if no program has arrived yet or every day in it is null.
     */
    private Calendar nextWeekly;
    private String TAG = "BleCallbackInstance";
    private ViewDeviceScreenInfo mViewDeviceScreenInfo;
    private ExpandableLayout mReceivingDataProgressBar;

    /**
     * Either argument may be null; every later use of both fields is guarded by a null check.
     */
    public BleCallbackInstance(ViewDeviceScreenInfo deviceScreenInfo, ExpandableLayout progressBar){
        mDolphinDataManager = DolphinDataManager.getInstance();
        mViewDeviceScreenInfo = deviceScreenInfo;
        mReceivingDataProgressBar = progressBar;
    }

    @Override
    public void onGetStatusRead(GetStatusRead mstatusResult, Error error) {

    }

    @Override
    public void onGetPsState(ConfigParamsRead.PS_state psState) {
        super.onGetPsState(psState);
        // Only off and hold collapse the receiving-data bar; any other state leaves it unchanged.
        if(psState == ConfigParamsRead.PS_state.off || psState == ConfigParamsRead.PS_state.hold) {
            if (mReceivingDataProgressBar != null) {
                mReceivingDataProgressBar.collapse(true);
            }
        }
    }

    @Override
    public void onGetDelayTime(int delayTime) {
        Log.d(TAG, "onGetDelayTime result = " + delayTime);
        // Cached so that a later weekly-program report can still be compared against this delay.
        mDelayTime = delayTime;
        updateNextOperationView();
    }

    @Override
    public void onInternalParamsRead(InternalParamsRead internalParamsRead) {
        if (mReceivingDataProgressBar != null) {
            mReceivingDataProgressBar.collapse(true);
        }
    }

    @Override
    public void onGetWeeklyProgram(WeeklyTimerData weeklyTimerData) {
        // Turned into an absolute date once on arrival; the countdown text is then measured from
        // that date at each redraw.
        nextWeekly = getNextOperationDate(weeklyTimerData);
        updateNextOperationView();
    }

    /**
     * Redraws from whatever delay and weekly values are cached so far, so the result does not
     * depend on which report came first; nothing is shown unless the PS state is hold.
     */
    private void updateNextOperationView() {
        if (mViewDeviceScreenInfo != null) {

            // clear the weekly or the delay info, whichever is not in use
            if (DolphinDataManager.getInstance().isCheck128()) {
                // With isCheck128 set, a nonzero delay wins and the weekly info is cleared; the
                // delay info is cleared only when there is no delay and a weekly run exists.
                if (mDelayTime != 0) {
                    mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
                } else if (nextWeekly != null) {
                    mViewDeviceScreenInfo.clearDelayModeWithouCycle();
                }
            }

            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.hold) {
                // The raw reported value is shown first; when the delay is positive it is
                // overwritten below by the computed minutes left.
                if (DolphinDataManager.getInstance().isCheck128() && mDelayTime != 0) {
                    mViewDeviceScreenInfo.setDelayText("" + mDelayTime);
                }

                Calendar currCal = Calendar.getInstance();
                if (nextWeekly != null) {
                    String str=MyDateUtils.getTimeDiff(nextWeekly, currCal);
                    mViewDeviceScreenInfo.setWeeklyTimerText(str);
                }

                Calendar delayCal = Calendar.getInstance();
                // Delay end is now plus the delay minutes; for example, 90 gives now plus
                // 5,400,000 ms. The multiply is done in int, which stays in range only for delays
                // up to about 35,791 minutes.
                delayCal.setTimeInMillis(delayCal.getTimeInMillis() + (mDelayTime * 60 * 1000));

                Calendar nextOpCal = null;
                // The earlier of the delay end and the weekly run wins; for example, a 30-minute
                // delay beats a weekly run two hours away. On a tie, the weekly run is used.
                if (nextWeekly != null && mDelayTime > 0 ) {
                    if ( delayCal.getTimeInMillis() < nextWeekly.getTimeInMillis() ) {
                        nextOpCal = delayCal;
                    }
                    else {
                        nextOpCal = nextWeekly;
                    }
                }
                else if (nextWeekly == null && mDelayTime > 0 ) {
                    nextOpCal = delayCal;
                }
                else if (nextWeekly != null) {
                    // Only the weekly run is active; with neither, nextOpCal stays null and no
                    // next-operation text is set.
                    nextOpCal = nextWeekly;
                }

                if (nextOpCal != null) {
                    mViewDeviceScreenInfo.setNextOperationText(Utils.setProperDate(nextOpCal.getTimeInMillis()));

                    if (mDelayTime > 0) {
                        // The delay's own minutes left, even when a weekly run comes first. Integer
                        // division truncates, so 119.9 minutes left shows as 119.
                        int diffInMin = (int)((delayCal.getTimeInMillis() - currCal.getTimeInMillis()) / (60 * 1000 ));
                        mViewDeviceScreenInfo.setDelayText("" + diffInMin);
                    }
                }
            }
        }
    }

    /**
     * Based on the weekly timer data get the next date in which an operation will be executed.
     *
     * @param weeklyTimerData the schedule data.
     * @return the next operation time or null if there is no next operation.
     */
    public Calendar getNextOperationDate(WeeklyTimerData weeklyTimerData) {
        Calendar res = null;
        Calendar cal;
        Calendar currCal = Calendar.getInstance();

        // Loops over the 7 device days (0 is Monday) rather than the data's length, so the
        // WeeklyTimerData must hold at least 7 entries.
        for (int i = 0; i < 7; i++) {
            Time time = weeklyTimerData.getDayTime(i);
            if (time != null) {

                int dayOfTheWeek = WeeklyTimerData.getCalendarDayOfTheWeekFromDeviceDay(i);
                //  create a new calendar object which represents the current time
                cal = Calendar.getInstance();
                // set the calendar to this schedule's day of the week and time
                cal.set(Calendar.DAY_OF_WEEK, dayOfTheWeek);
                cal.set(Calendar.HOUR_OF_DAY, time.getHour());
                cal.set(Calendar.MINUTE, time.getMinute());
                // Zeroing the seconds and milliseconds makes a run set for the current minute
                // count as past once that minute is under way, so it is pushed a week ahead.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                //Make sure the calendar is after current time
                if (cal.getTimeInMillis() < currCal.getTimeInMillis()) {
                    // Setting DAY_OF_WEEK stays within the current calendar week, so the date can
                    // be in the past. For example, on a Thursday a Tuesday 08:00 entry lands on
                    // this week's Tuesday and moves to the next one.
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                }

                Log.d(TAG,"Adding schedule to next operation calc:\n" + cal.getTime().toString());

                // Keeps the earliest candidate; on equal times, the first day found in
                // Monday-to-Sunday order is kept.
                if (res == null || cal.getTimeInMillis() < res.getTimeInMillis() ) {

                    res = cal;
                }
            }
        }
        // Null when every day in the program is null.
        return res;
    }
}
