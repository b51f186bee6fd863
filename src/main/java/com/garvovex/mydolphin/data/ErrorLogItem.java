/*
 * Represents one entry of a robot error log: a numeric error code, mapped once at construction to
 * a fixed text description, together with the hour, minutes, turn-on counter and value kept as
 * strings. Items sort chronologically through compareTo, by hour and then by minute.
 * compareHoursWith applies a separate 20-hour window test between two items. The hour and minute
 * strings are parsed as integers in the constructor and in both comparison methods, so they must
 * be numeric.
 */
package com.garvovex.mydolphin.data;

public class ErrorLogItem implements Comparable<ErrorLogItem> {
    private String mDescription;
    private String mHour;
    private String mMinutes;
    private String mTurnOnCounter;
    private String mValue;
    private int mErrorCode;
    private int mTimeStamp;

    public ErrorLogItem(int errorCode, String hour, String minutes, String turnOnCounter, String value) {
        mErrorCode = errorCode;
        mDescription = getErrorDescription(errorCode);
        mHour = hour;
        mMinutes = minutes;
        mTurnOnCounter = turnOnCounter;
        mValue = value;
        // Built by joining the two strings before parsing, e.g. hour "12" and minutes "05" give
        // 1205, but minutes "5" give 125; non-numeric text throws NumberFormatException.
        mTimeStamp = Integer.valueOf(mHour + mMinutes);
    }

    public String getDescription() {
        return mDescription;
    }

    public String getHour() {
        return mHour;
    }

    public String getMinutes() {
        return mMinutes;
    }

    public String getTurnOnCounter() {
        return mTurnOnCounter;
    }

    public String getValue() {
        return mValue;
    }

    public String getTime() {
        return mHour + "H " + mMinutes + "M";
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Returns true when the other hour is more than 20 below this one's or equal to it. For
     * example, this 30 and other 15 give 10 < 15, so true. At exactly 20 hours apart the minutes
     * decide: this 40H 10M against 20H 30M is true. Beyond that, this 50 against 10, the result is
     * false.
     */
    public boolean compareHoursWith(ErrorLogItem anotherItem) {
        int thisHour = Integer.valueOf(mHour);
        int anotherHour = Integer.valueOf(anotherItem.mHour);
        int thisMin = Integer.valueOf(mMinutes);
        int anotherMin = Integer.valueOf(anotherItem.mMinutes);

        boolean result = true;

        if (thisHour == anotherHour) {
            result = true;
        } else if (thisHour - 20 < anotherHour) {
            result = true;
        } else if (thisHour - 20 == anotherHour) {
            if (thisMin < anotherMin) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Codes 1 through 34 have fixed texts; any other code, such as 0 or 35, falls through the
     * switch and leaves an empty description.
     */
    private String getErrorDescription(int errorCode) {
        String description = "";

        switch (errorCode) {
            case 1:
                description = "DC in voltage";
                break;
            case 2:
                description = "Out of water";
                break;
            case 3:
                description = "Impeller 1 overload";
                break;
            case 4:
                description = "Impeller 1 underload";
                break;
            case 5:
                description = "Impeller 2 overload";
                break;
            case 6:
                description = "Impeller 2 underload";
                break;
            case 7:
                description = "Drive 1 overload";
                break;
            case 8:
                description = "Drive 1 underload";
                break;
            case 9:
                description = "Drive 2 overload";
                break;
            case 10:
                description = "Drive 2 underload";
                break;
            case 11:
                description = "Wall/floor sensor";
                break;
            case 12:
                description = "DC in voltage 23V";
                break;
            case 13:
                description = "Wall floor sensor 2";
                break;
            case 14:
                description = "Robot stuck";
                break;
            case 15:
                description = "Power supply overheat";
                break;
            case 16:
                description = "Power supply overload";
                break;
            case 17:
                description = "Impeller 1 Motor failure";
                break;
            case 18:
                description = "Impeller 2 Motor failure";
                break;
            case 19:
                description = "Drive 1 Motor failure";
                break;
            case 20:
                description = "Drive 2 Motor failure";
                break;
            case 21:
                description = "Servo underload";
                break;
            case 22:
                description = "Servo overload";
                break;
            case 23:
                description = "CF_Servo_Motor_Driver_failure";
                break;
            case 24:
                description = "CF_ImpellerController_1";
                break;
            case 25:
                description = "CF_ImpellerNoCurrent_1";
                break;
            case 26:
                description = "CF_DriveController_1";
                break;
            case 27:
                description = "CF_DriveNoCurrent_1";
                break;
            case 28:
                description = "CF_ImpellerController_2";
                break;
            case 29:
                description = "CF_ImpellerNoCurrent_2";
                break;
            case 30:
                description = "CF_DriveController_2";
                break;
            case 31:
                description = "CF_DriveNoCurrent_2";
                break;
            case 32:
                description = "CF_tilt_sensor";
                break;
            case 33:
                description = "CF_gyro_sensor";
                break;
            case 34:
                description = "technician stamp";
                break;

        }
        return description;
    }


    /**
     * Orders by hour first and compares minutes only when the hours are equal. For example, 3H 10M
     * against 3H 5M returns 1, and identical times return 0.
     */
    @Override
    public int compareTo(ErrorLogItem another) {
        int thisHour = Integer.parseInt(mHour);
        int anotherHour = Integer.parseInt(another.mHour);
        int thisMin = Integer.parseInt(mMinutes);
        int anotherMin = Integer.parseInt(another.mMinutes);

        // The starting value is never what gets returned, because the branches below cover every
        // ordering of hour and minute.
        int result = 1;

        if (thisHour > anotherHour) {
            result = 1;
        } else if (thisHour < anotherHour) {
            result = -1;
        } else {
            if (thisMin > anotherMin) {
                result = 1;
            } else if (thisMin < anotherMin) {
                result = -1;
            } else if (thisMin == anotherMin) {
                result = 0;
            }
        }
        return result;
    }


}
