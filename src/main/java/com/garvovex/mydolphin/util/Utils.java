/*
 * Static helpers for the app: a Bluetooth address check, a usage counter and a saved serial kept
 * in one private SharedPreferences file, a two-part version range test, and a date label
 * formatter. The counter increment also pushes its new value into the shared data manager
 * singleton, so both hold the same count.
 */
package com.garvovex.mydolphin.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.garvovex.mydolphin.data.DolphinDataManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {


    /**
     * Returns false only when something inside the try throws, such as a null adapter on a device
     * without Bluetooth or an invalid stored address. getRemoteDevice does not check link state,
     * so any well-formed address counts as connected.
     */
    public static boolean checkIfDeviceConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean isConnected = true;

        try {
            mBluetoothAdapter.getRemoteDevice(DolphinDataManager.getInstance().getConnectedDeviceAddress());
        } catch (Exception mE) {
            isConnected = false;
        }
        return isConnected;
    }

    public static void setRobotUsageCounterTo1(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putInt(Constants.ROBOT_USAGE_COUNTER_NAME, 1).apply();
    }

    public static void removeRobotUsageCounter(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        prefs.edit().remove(Constants.ROBOT_USAGE_COUNTER_NAME).apply();
    }

    public static void updateRobotUsageCounter(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        // A missing counter starts from 0, so the first update stores 1.
        int mCounter = prefs.getInt(Constants.ROBOT_USAGE_COUNTER_NAME, 0);
        mCounter++;
        DolphinDataManager.getInstance().setRobotUsageCounter(mCounter);
        prefs.edit().putInt(Constants.ROBOT_USAGE_COUNTER_NAME, mCounter).apply();
    }

    public static int getRobotUsageCounter(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        // The default here is 1, not 0, so an absent counter reads the same as one that was
        // updated once.
        return prefs.getInt(Constants.ROBOT_USAGE_COUNTER_NAME, 1);
    }

    public static void saveMU(String mMuNum, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        prefs.edit().putString(Constants.MU_SAVED_SERIAL, mMuNum).apply();
    }

    public static String getSavedMU(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        // Returns null when no serial has been saved.
        return prefs.getString(Constants.MU_SAVED_SERIAL, null);
    }

    public static void removeSavedMU(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        prefs.edit().remove(Constants.MU_SAVED_SERIAL).apply();

    }

    /**
     * Compares the major and minor parts as integers against the range 8.10 to 10.0 inclusive, and
     * cuts a three-part string down to its first two parts. A single-part string throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    public static boolean checkVerCondition(String verStr) {
        boolean ans = true;
        String start = "8.10";
        String end = "10.0";

        String[] splitArr = verStr.split("\\.");

        if (splitArr.length == 3)
            splitArr = (splitArr[0] + "." + splitArr[1]).split("\\.");

        int ver_1 = Integer.parseInt(splitArr[0]);
        int ver_2 = Integer.parseInt(splitArr[1]);


        int start_1 = Integer.parseInt(("" + start).split("\\.")[0]);
        int start_2 = Integer.parseInt(("" + start).split("\\.")[1]);

        int end_1 = Integer.parseInt(("" + end).split("\\.")[0]);
        int end_2 = Integer.parseInt(("" + end).split("\\.")[1]);


        // When both parts exceed 11 (for example 12.12), the range test is skipped and the answer
        // stays true.
        if (ver_1 > 11 && ver_2 > 11) {

        } else {
            // Examples: 8.9 fails because 9 is below 10, 9.0 passes, and 10.1 fails because 1
            // exceeds 0.
            if (ver_1 < start_1 || ver_1 > end_1) {
                ans = false;
            } else {

                if (ver_1 == end_1) {
                    if (ver_2 > end_2) {
                        ans = false;
                    }
                } else if (ver_1 == start_1) {
                    if (ver_2 < start_2) {
                        ans = false;
                    }
                }
            }

            // Any major above 11 ends up true, so the overall rule is 8.10 through 10.0, or major
            // 12 and up; 11.x is rejected.
            if (ans == false && ver_1 > 11)
                ans = true;
        }
        return ans;
    }


    /**
     * Uses the default time zone and locale. A timestamp on today's calendar day gives "Today at
     * HH:mm"; any other day gives "dd MMM HH:mm" with no year, so the same day in another year
     * also takes the second form.
     */
    public static String setProperDate(long mDate){

        Calendar mCal = Calendar.getInstance();

        Calendar mCreatedDateCal = Calendar.getInstance();

        mCreatedDateCal.setTimeInMillis(mDate);

        boolean isSameDate = false;

        if(mCal.get(Calendar.YEAR)==mCreatedDateCal.get(Calendar.YEAR)
                &&mCal.get(Calendar.DAY_OF_YEAR)==mCreatedDateCal.get(Calendar.DAY_OF_YEAR)){
            isSameDate =true;
        }

        String mCreatedDateStr = "";

        if(isSameDate) {
            DateFormat mDateFormat = new SimpleDateFormat("HH:mm");
            mCreatedDateStr = mDateFormat.format(mDate);
            mCreatedDateStr = "Today at "+mCreatedDateStr;
        }else {
            DateFormat mDateFormat = new SimpleDateFormat("dd MMM HH:mm");
            mCreatedDateStr = mDateFormat.format(mDate);
        }

        return mCreatedDateStr;
    }

}
