/*
 * Works out which cleaning features the app shows by merging what the connected device reports
 * over BLE with the permissions stored on the current robot, and keeps the saved robot, model and
 * motor-unit Parse records in step. A caller sets the robot, then calls registerListener, which
 * hooks a callback into the BLEManager singleton. When that callback receives the device's enabled
 * features, it builds a feature map, tells the device to turn on any feature the robot permits but
 * the device lacks, and passes the map to the listener. All state lives in one shared instance.
 */
package com.garvovex.mydolphin.model;

import android.content.Context;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.garvovex.mydolphin.data.Robot;
import com.garvovex.mydolphin.data.WeeklyTimerData;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;

import java.util.HashMap;
import java.util.List;

public class FeaturesValidationManager {

    private OnParametersReturnedListener mListener;
    private static FeaturesValidationManager mInstance = null;
    private BLEManager mBleManager;
    private boolean mAlreadyValidated = false;
    /**
     * Last array the device reported: index 0 is cycle, 1 is weekly timer and 2 is delay mode, and
     * a null slot means the device does not have that feature on. Stays null until the first
     * report arrives.
     */
    private ConfigParamsRead.Feature[] mFeaturesPS;
    /**
     * Written both by its setter and by every feature report, so a report overwrites any value set
     * earlier.
     */
    private boolean mLimitedModeDisabled = false;
    private boolean mFullMode = false;
    private boolean mLimitCleanMode = false;
    private boolean mLedAllowed = false;
    private BleCallback mBleCallback;
    private Robot mRobot;
    private ParseObject mParseObject;
    private ParseObject mModelObject;
    /**
     * Rebuilt from scratch on each feature report and handed to the listener.
     */
    private HashMap<String, Boolean> mFinalFeaturesMap;
    //Features
    private boolean mCleanMode;
    private boolean mDelayMode;
    private boolean mWeeklyTimer;
    private boolean mCycleTime;
    /**
     * Only onGetEnabledFeatures adds behaviour; the other overrides just defer to BleCallback.
     */
    private class BleCallBackInstance extends BleCallback
    {
        @Override
        public void onGetWeeklyProgram(WeeklyTimerData weeklyTimerData) {
            super.onGetWeeklyProgram(weeklyTimerData);
        }

        @Override
        public void onGetWeeklyRepeat(boolean currentResponse) {
            super.onGetWeeklyRepeat(currentResponse);
        }

        /**
         * Each feature ends up on the device if the device already has it or the robot allows it,
         * while the map sent to the listener records only what the robot allows. For example, if
         * the device reports slot 1 set and slots 0 and 2 null, and the robot allows weeklyTimer
         * and delayMode but not cycle, the device is told (delay true, weekly true, cycle false)
         * and the map holds weeklyTimer true, delayMode true, cycle false.
         */
        @Override
        public void onGetEnabledFeatures(Object enabledFeatures) {
            super.onGetEnabledFeatures(enabledFeatures);

            mFinalFeaturesMap = new HashMap<>();
            if(mAlreadyValidated)
            {
            }

            boolean weeklyTimer = false;boolean updatePS = false;boolean delayTime = false;boolean cycle = false;
            HashMap<String, Boolean> ParseFeaturesMap;
            // The payload must be a Feature array with at least three slots, since indexes 0 to 2
            // are read directly.
            mFeaturesPS = (ConfigParamsRead.Feature[])enabledFeatures;
            if(mFeaturesPS[1] != null)
                weeklyTimer = true;
            if(mFeaturesPS[2] != null)
                delayTime = true;
            if(mFeaturesPS[0] != null)
                cycle = true;

            if(mRobot != null) {
                ParseFeaturesMap = mRobot.getFeatures();
                // The map's Boolean values are unboxed here and in the checks below, so the
                // robot's map must hold each key read.
                mLimitedModeDisabled = ParseFeaturesMap.get("cleanModePro");
                mFinalFeaturesMap.put("cleanModePro", ParseFeaturesMap.get("cleanModePro"));
                mFinalFeaturesMap.put("ledAllowed", ParseFeaturesMap.get("ledAllowed"));
                mFinalFeaturesMap.put("cleanMode", ParseFeaturesMap.get("cleanMode"));

                // updatePS turns true only when the robot allows a feature the device is missing;
                // if the device already has every allowed feature, no write is sent.
                if (ParseFeaturesMap.get("weeklyTimer"))
                {
                    if(mFeaturesPS[1] == null){
                        weeklyTimer = true;
                        updatePS = true;
                    }
                }
                if(ParseFeaturesMap.get("weeklyTimer"))
                    mFinalFeaturesMap.put("weeklyTimer", true);
                else
                    mFinalFeaturesMap.put("weeklyTimer", false);
                if (ParseFeaturesMap.get("delayMode"))
                {
                    if(mFeaturesPS[2] == null){
                        delayTime = true;
                        updatePS = true;
                    }
                }
                if(ParseFeaturesMap.get("delayMode"))
                    mFinalFeaturesMap.put("delayMode", true);
                else
                    mFinalFeaturesMap.put("delayMode", false);
                if (ParseFeaturesMap.get("cycle"))
                {
                    if(mFeaturesPS[0] == null){
                        cycle = true;
                        updatePS = true;
                    }
                }
                if(ParseFeaturesMap.get("cycle"))
                    mFinalFeaturesMap.put("cycle", true);
                else
                    mFinalFeaturesMap.put("cycle", false);

                // Argument order is delay, weekly timer, cycle, which differs from the array's
                // slot order.
                if(updatePS)
                    mBleManager.enableFeaturesOnPS(delayTime, weeklyTimer, cycle);
            }
            else {
                //No robot set: enable all features by default
                mFinalFeaturesMap.put("weeklyTimer", true);
                // This branch does not set ledAllowed, so the listener finds no entry for it.
                mFinalFeaturesMap.put("cycle", true);
                mFinalFeaturesMap.put("delayMode", true);
                mFinalFeaturesMap.put("cleanModePro", true);
                mFinalFeaturesMap.put("cleanMode", true);
                mLimitedModeDisabled = true;
            }
            // Only the most recently registered listener is told; with none registered the map is
            // still stored.
            if(mListener != null)
                mListener.onParametersReturned(mFinalFeaturesMap);
        }

    }

    private FeaturesValidationManager()
    {
        // The BLE manager is taken once here and used for every later listener and device write.
        mBleManager = BLEManager.getInstance();
    }
    public static FeaturesValidationManager getInstance()
    {
        // Created on the first call; every later call returns the same instance and its state.
        if(mInstance == null)
            mInstance = new FeaturesValidationManager();
        return mInstance;
    }

    /**
     * Replaces the single listener and the BLE callback of the previous call.
     */
    public void registerListener(OnParametersReturnedListener listener)
    {
        mListener = listener;
        // The previous callback is removed first so a second registration does not leave two
        // callbacks, and so two feature reports, for one device message.
        if (mBleCallback != null)
            mBleManager.removeBleListener(mBleCallback);
        mBleCallback = new BleCallBackInstance();
        mBleManager.addBleListener(mBleCallback);
    }

    public void setCleanModeEnabled(boolean value)
    {
        mCleanMode = value;
    }
    public void setDelayModeEnabled(boolean value)
    {
        mDelayMode = value;
    }
    public void setWeeklyTimerEnabled(boolean value)
    {
        mWeeklyTimer = value;
    }
    public void setLedAllowedEnabled(boolean value)
    {
        mLedAllowed = value;
    }
    public void setCycleTimeEnabled(boolean value)
    {
        mCycleTime = value;
    }
    public boolean isCleanModeEnabled()
    {
        return mCleanMode;
    }
    public boolean isDelayModeEnabled()
    {
        return mDelayMode;
    }
    public boolean isWeeklyTimerEnabled()
    {
        return mWeeklyTimer;
    }
    public boolean isLedAllowedEnabled()
    {
        return mLedAllowed;
    }
    public boolean isCycleTimeEnabled()
    {
        return mCycleTime;
    }

    /**
     * Looks only in the local datastore and returns false if either query throws a ParseException;
     * on success mParseObject holds the first pinned robot.
     */
    public boolean checkForSavedRobot()
    {
        boolean result = false;

        ParseQuery<ParseObject> robotQuery = ParseQuery.getQuery("Dolphins1");
        robotQuery.fromLocalDatastore();
        try {
            mParseObject = robotQuery.getFirst();

            // The list returned here is not used; if this query throws after getFirst succeeded,
            // mParseObject is already set but false is returned.
            robotQuery.find();

            result = true;

        } catch (ParseException e1) {
        }
        return result;
    }

    private boolean checkForSavedRobotModel()
    {
        // Same pattern as checkForSavedRobot for the first pinned model, stored in mModelObject.
        boolean result = false;
        ParseQuery<ParseObject> modelQuery = ParseQuery.getQuery("Models1");
        modelQuery.fromLocalDatastore();
        try {
            mModelObject = modelQuery.getFirst();
            result = true;
        } catch (ParseException e1) {
        }
        return result;
    }

    /**
     * Points the server's robot record at a new motor unit and, once that save succeeds, gives the
     * robot's previous motor-unit serial to the motor unit that held the new one, so the two
     * serials swap.
     */
    public void updateSavedRobotInParseUsingSN(final String robotSerial, final String muSerial)
    {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
        // Matches by prefix, so the first robot whose serial begins with robotSerial is used.
        query.whereStartsWith("RobotSerial", robotSerial);
        try {
                // getFirst is synchronous and waits for the server; failures are only printed.
                final ParseObject dol1Robot = query.getFirst();
                final String oldSerial = dol1Robot.getString("CurrentMUSerial");
                dol1Robot.put("CurrentMUSerial", muSerial);
                dol1Robot.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null)
                            updateSavedMUInParse(muSerial, oldSerial);
                    }
                });
            } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Same swap as updateSavedRobotInParseUsingSN, but the robot comes from the local datastore
     * rather than a server query by serial.
     */
    public void updateSavedRobotInParse(final String newSerial, Context context)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
        query.fromLocalDatastore();
        try {
                final ParseObject dol1Robot = query.getFirst();
                final String oldSerial = dol1Robot.getString("CurrentMUSerial");
                dol1Robot.put("CurrentMUSerial", newSerial);
                dol1Robot.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null)
                            updateSavedMUInParse(newSerial, oldSerial);
                    }
                });
            } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Queries the server rather than the local datastore. The motor unit that has muSerial is
     * given the robot's old serial. If no motor unit has muSerial, nothing is changed.
     */
    private void updateSavedMUInParse(String muSerial, final String oldSerial)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");
        query.whereEqualTo("MUSerial", muSerial);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    if (object != null) {
                        object.put("MUSerial", oldSerial);
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                            }
                        });
                    }
                }
            });
    }
    public ParseObject getSavedParseObject()
    {
        // Each call runs the local query again, so the result tracks the datastore at call time;
        // null means none found or a query failed.
        if(checkForSavedRobot())
            return mParseObject;
        return null;
    }

    public ParseObject getSavedModelObject()
    {
        if(checkForSavedRobotModel())
            return mModelObject;
        return null;
    }

    /**
     * Unpins every pinned motor unit; a failure in the find stops the loop and is only printed.
     */
    private void removeSavedMotorUnits()
    {
        ParseQuery<ParseObject> motorUnitQuery = ParseQuery.getQuery("MotorUnits");
        motorUnitQuery.fromLocalDatastore();
        try {
            List<ParseObject> objects = motorUnitQuery.find();
            for(ParseObject obj : objects)
                obj.unpin();

        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }

    public void updatePSInFullMode()
    {
        // Turns on delay, weekly timer and cycle on the device without checking the robot's
        // permissions.
        mBleManager.enableFeaturesOnPS(true, true, true);
    }

    public void setRobot(Robot robot)
    {
        mRobot = robot;
    }

    public void setFullMode(boolean value)
    {
        mFullMode = value;
    }

    public void setLimitedModeDisabled(boolean value)
    {
      mLimitedModeDisabled = value;
    }

    public boolean isLimitedModeDisabled()
    {
        return mLimitedModeDisabled;
    }

    public boolean isFullMode()
    {
        return mFullMode;
    }

    public boolean isCleanModeLimited()
    {
        return  mLimitCleanMode;
    }

    /**
     * Returns the live array from the last report, or null before any report.
     */
    public ConfigParamsRead.Feature[] getPSFeatures()
    {
        return  mFeaturesPS;
    }

    public void removeSavedRobot()
    {
        // Clears all three local classes; each has its own try block so a failure on one class
        // still lets the later ones be unpinned.
        ParseQuery<ParseObject> robotQuery = ParseQuery.getQuery("Dolphins1");
        robotQuery.fromLocalDatastore();
        try {
            List<ParseObject> objects = robotQuery.find();
            for(ParseObject obj : objects)
                obj.unpin();

        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        ParseQuery<ParseObject> modelQuery = ParseQuery.getQuery("Models1");
        modelQuery.fromLocalDatastore();
        try {
            List<ParseObject> objects = modelQuery.find();
            for(ParseObject obj : objects)
                obj.unpin();

        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        ParseQuery<ParseObject> motorUnitQuery = ParseQuery.getQuery("MotorUnits");
        motorUnitQuery.fromLocalDatastore();
        try {
            List<ParseObject> objects = motorUnitQuery.find();
            for(ParseObject obj : objects)
                obj.unpin();

        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Receives the merged map once per device feature report.
     */
    public interface  OnParametersReturnedListener
    {
        void onParametersReturned(HashMap<String, Boolean> finalFeaturesMap);
    }
}
