/*
 * An immutable hour and minute that can be serialized, compares equal when both fields match and
 * prints as zero-padded HH:MM.
 */
package com.garvovex.mydolphin.data;

import java.io.Serializable;
import java.util.Locale;

/**
 * A time of day, hour and minute.
 */
public class Time implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int mHour;
    private final int mMinute;

    public Time(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).mHour == mHour && ((Time) o).mMinute == mMinute;
    }

    @Override
    public int hashCode() {
        // Gives minutes since midnight for in-range values, so 7:30 gives 450.
        return mHour * 60 + mMinute;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII, so 7:05 prints as "07:05".
        return String.format(Locale.US, "%02d:%02d", mHour, mMinute);
    }
}
