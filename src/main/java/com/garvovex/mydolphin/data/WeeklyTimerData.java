package com.garvovex.mydolphin.data;

import com.garvovex.mydolphin.R;

import java.io.Serializable;
import java.util.Calendar;

/**
 * WeeklyTimerData.
 *
 */
public class WeeklyTimerData implements Serializable {

    /**
     * Serialized form depends on both arrays, so changing their types or order breaks previously
     * stored instances.
     */
    private static final long serialVersionUID = 3016037224138316063L;

    private String[] mDaysNames;
    private Time[] mDays;  // null -> no operation on this day.

    /**
     * Constructor.
     */
    public WeeklyTimerData() {
        // Day count follows the days_of_the_week resource, and index i here uses the device order
        // where Monday is 0 and Sunday is 6.
        mDaysNames = GlobalData.getInstance().getContext().getResources().getStringArray(R.array.days_of_the_week);
        mDays = new Time[mDaysNames.length];
    }

    /**
     * Set the entire data.
     *
     * @param days the data to set.
     */
    public void setData(Time[] days) {
        if (mDays != null) {
            mDays = days;
        }
    }

    /**
     * Set the operation time for the given day.
     *
     * @param day the day in week.
     * @param time the the operation time.
     */
    public void setDay(int day, Time time) {
        mDays[day] = time;
    }

    /**
     * Getters.
     */
    public Time[] getDays() {
        return mDays;
    }

    public Time getDayTime(int day) {
        return mDays[day];
    }

    public String getDayName(int day) {
        return mDaysNames[day];
    }

    /**
     * @return the number of days that have operations.
     */
    public int size() {
        // Counts the days that hold a Time; a fresh instance returns 0.
        int res = 0;
        for (int i = 0; i < mDays.length; i++) {
            if (mDays[i] != null) {
                res++;
            }
        }
        return res;
    }

    /**
     * Clean all the operations.
     */
    public void clear() {
        for (int i = 0; i < mDaysNames.length; i++) {
            mDays[i] = null;
        }
    }

    /**
     * Check if no operations they are all cleared.
     * @return true if not operation has been setted.
     */
    public boolean isEmpty() {
        for (int i = 0; i < mDaysNames.length; i++) {
            if (mDays[i] != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set the data based on other WeeklyTimerData instance.
     * It's created new Time objects in order to avoid references.
     *
     * @param weeklyTimerData the data to set.
     */
    public void setData(WeeklyTimerData weeklyTimerData) {
        // Each Time is rebuilt from hour and minute so later edits to the source do not reach this
        // copy. The source array must be at least as long as this one.
        for (int i = 0; i < mDays.length; i++) {
            Time time = weeklyTimerData.mDays[i];
            if (time != null) {
                mDays[i] = new Time(time.getHour(), time.getMinute());
            }
            else {
                mDays[i] = null;
            }
        }
    }

    @Override
    public WeeklyTimerData clone() {
        // The new instance reads the day names from resources again, then deep-copies every day.
        WeeklyTimerData res = new WeeklyTimerData();
        res.setData(this);
        return res;
    }

    /**
     * Compare with other WeeklyTimerData.
     *
     * @param weeklyTimerData other WeeklyTimerData to compare.
     * @return true if they are equals.
     */
    public boolean equals(WeeklyTimerData weeklyTimerData) {
        if (weeklyTimerData != null) {
            for (int i = 0; i < mDays.length; i++) {
                Time time = weeklyTimerData.mDays[i];
                // Checked from both sides so that a null against a value counts as different,
                // while two nulls count as equal.
                if ((mDays[i] != null && !mDays[i].equals(time)) || (time != null && !time.equals(mDays[i]))) {
                    return false;
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Return the day index of the device according to the day of the week in the corresponding Calendar instance.
     *
     * @param dayOfTheWeek the corresponding Calendar day in week.
     * @return the device index of the day (Monday is 0, Sunday is 6).
     */
    public static int getDeviceDayFromCalendarDayOfTheWeek(int dayOfTheWeek) {
        // Any value outside SUNDAY to SATURDAY returns 0, the Monday index.
        int day = 0;
        switch (dayOfTheWeek) {
            case Calendar.SUNDAY: day = 6; break;
            case Calendar.MONDAY: day = 0; break;
            case Calendar.TUESDAY: day = 1; break;
            case Calendar.WEDNESDAY: day = 2; break;
            case Calendar.THURSDAY: day = 3; break;
            case Calendar.FRIDAY: day = 4; break;
            case Calendar.SATURDAY: day = 5; break;
            default:
                break;
        }
        return day;
    }

    /**
     * Inverse of the mapping above. For example, device day 2 gives Calendar.WEDNESDAY, and any
     * index outside 0 to 6 gives Calendar.SUNDAY.
     */
    public static int getCalendarDayOfTheWeekFromDeviceDay(int deviceDay) {
        int dayOfTheWeek = Calendar.SUNDAY;
        switch (deviceDay) {
            case 0: dayOfTheWeek = Calendar.MONDAY; break;
            case 1: dayOfTheWeek = Calendar.TUESDAY; break;
            case 2: dayOfTheWeek = Calendar.WEDNESDAY; break;
            case 3: dayOfTheWeek = Calendar.THURSDAY; break;
            case 4: dayOfTheWeek = Calendar.FRIDAY; break;
            case 5: dayOfTheWeek = Calendar.SATURDAY; break;
            case 6: dayOfTheWeek = Calendar.SUNDAY; break;
            default:
                break;
        }

        return dayOfTheWeek;
    }

}
