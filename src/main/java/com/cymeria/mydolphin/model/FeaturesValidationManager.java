/*
 * Singleton that listens on BLE for the power supply's enabled features, merges them with the
 * robot's own feature flags into a map, and passes that map to one registered listener. It also
 * stores feature flags set by callers, which the features callback does not change, apart from the
 * Pro flag. It reads and clears robot, model and motor unit rows pinned in the Parse local
 * datastore, and it pushes serial swaps between robot and motor unit rows to the server. Call
 * setRobot before the features callback arrives; with no robot or an empty feature map, every
 * feature is enabled.
 */
package com.cymeria.mydolphin.model;

import android.content.Context;

import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;

/**
 *
 * Holds the robot's enabled features, builds the final feature map when
 * the power supply reports its features, and manages the robot records
 * saved in the local datastore.
 *
 */

public class FeaturesValidationManager {

    /**
     * Created on the first getInstance call and then reused.
     */
    private static FeaturesValidationManager mInstance;
    private boolean mAlreadyValidated = false;
    /**
     * Plain flags for callers; only mCleanModePro is also rewritten by the features callback.
     */
    private boolean mCleanModePro = false, mCleanMode, mWeeklyTimer, mLedAllowed = false, mDelayMode, mCycleTime;
    private ParseObject mParseObject, mModelObject;
    private OnParametersReturnedListener mListener;
    private Robot mRobot;
    /**
     * Rebuilt from scratch on each features callback and handed to the listener.
     */
    private HashMap<String, Boolean> mFinalFeaturesMap;
    /**
     * The raw array from the power supply, where index 0 is the cycle time, 1 the weekly timer and
     * 2 the delay mode.
     */
    private ConfigParamsRead.Feature[] mFeaturesPS;
    private boolean mFullMode = false, mLimitCleanMode = false;
    public interface OnParametersReturnedListener {
        void onParametersReturned(HashMap<String, Boolean> params);
    }
    private BLEManager mBleManager;
    private BleCallback mBleCallback;
    /**
     * burnOne records that basic features have already been sent to the power supply once.
     */
    private boolean burnOne = false, foundInDolphin1 = false;

    /**
     * Registers a callback right away, so features arriving before registerListener still update
     * the map, but no listener is told.
     */
    private FeaturesValidationManager() {
        mBleManager = BLEManager.getInstance();
        mBleCallback = new BleCallBackInstance();
        mBleManager.addBleListener(mBleCallback);
    }

    public static FeaturesValidationManager getInstance() {
        if (mInstance == null) {
            mInstance = new FeaturesValidationManager();
        }
        return mInstance;
    }

    /**
     * Each call adds a new callback instance in place of the one of the previous call.
     */
    public void registerListener(OnParametersReturnedListener listener) {
        // Removing the old callback before adding the new one keeps a single instance receiving
        // events, so the listener is not called twice.
        mListener = listener;
        if (mBleCallback != null)
            mBleManager.removeBleListener(mBleCallback);
        mBleCallback = new BleCallBackInstance();
        mBleManager.addBleListener(mBleCallback);
    }

    public void setCleanModeEnabled(boolean enabled) {
        mCleanMode = enabled;
    }

    public void setDelayModeEnabled(boolean enabled) {
        mDelayMode = enabled;
    }

    public void setWeeklyTimerEnabled(boolean enabled) {
        mWeeklyTimer = enabled;
    }

    public void setLedAllowedEnabled(boolean enabled) {
        mLedAllowed = enabled;
    }

    public void setCycleTimeEnabled(boolean enabled) {
        mCycleTime = enabled;
    }

    public boolean isCleanModeEnabled() {
        return mCleanMode;
    }

    public boolean isDelayModeEnabled() {
        return mDelayMode;
    }

    public boolean isWeeklyTimerEnabled() {
        return mWeeklyTimer;
    }

    public boolean isLedAllowedEnabled() {
        return mLedAllowed;
    }

    public boolean isCycleTimeEnabled() {
        return mCycleTime;
    }

    /**
     * getFirst throws when nothing is pinned, which gives false. On success the row is kept in
     * mParseObject for getSavedParseObject.
     */
    public boolean checkForSavedRobot() {
        ParseQuery<ParseObject> robotQuery = ParseQuery.getQuery("Dolphins1");
        robotQuery.fromLocalDatastore();
        try {
            mParseObject = robotQuery.getFirst();
            robotQuery.find();
        } catch(ParseException q) {
            return false;
        }
        return true;
    }

    /**
     * Same approach as checkForSavedRobot, but for the pinned model row.
     */
    private boolean checkForSavedRobotModel() {
        ParseQuery<ParseObject> modelQuery = ParseQuery.getQuery("Models1");
        modelQuery.fromLocalDatastore();
        try {
            mModelObject = modelQuery.getFirst();
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    /**
     * Blocking server query, so call it off the main thread. It matches by serial prefix, so "SN"
     * picks the first robot whose RobotSerial starts with it. After the save, the motor unit
     * currently holding muSerial is given the robot's previous serial and an empty
     * LastFirmWareUpdated. This runs only when the save succeeded.
     */
    public void updateSavedRobotInParseUsingSN(final String SN, final String muSerial) {
        ParseQuery<ParseObject> robotQuery = ParseQuery.getQuery("Dolphins1");
        robotQuery.whereStartsWith("RobotSerial", SN);
        try {
            final ParseObject object = robotQuery.getFirst();
            // The old serial is captured before it is overwritten, so it can be handed to the
            // motor unit update.
            final String oldSerial = object.getString("CurrentMUSerial");
            object.put("CurrentMUSerial", muSerial);
            object.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e == null)
                        updateSavedMUInParse(muSerial, oldSerial,"");
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new serial is written to the locally found row, which is saved; the motor units change
     * only when the save succeeded.
     */
    public void updateSavedRobotInParse(final String newSerial, Context context) {
        // Example: the pinned robot holds "A" and newSerial is "B". The robot is saved with "B",
        // and then the motor unit row whose MUSerial is "B" is renamed "A", so the two serials
        // swap. This call blocks on the local query.
        ParseQuery<ParseObject> robotQuery = ParseQuery.getQuery("Dolphins1");
        robotQuery.fromLocalDatastore();
        try {
            final ParseObject object = robotQuery.getFirst();
            final String oldSerial = object.getString("CurrentMUSerial");
            object.put("CurrentMUSerial", newSerial);
            object.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e == null)
                        updateSavedMUInParse(newSerial, oldSerial);
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * No match or a query error leaves parseObject null, and nothing happens. The save result is
     * ignored.
     */
    private void updateSavedMUInParse(final String MUSerial, final String oldSerial, final String date) {
        ParseQuery<ParseObject> motorUnitQuery = ParseQuery.getQuery("MotorUnits");
        motorUnitQuery.whereEqualTo("MUSerial", MUSerial);
        motorUnitQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (parseObject != null) {
                    parseObject.put("MUSerial", oldSerial);
                    parseObject.put("LastFirmWareUpdated", date);
                    parseObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                        }
                    });
                }
            }
        });
    }


    /**
     * Same swap as the three-argument variant, but LastFirmWareUpdated is left untouched.
     */
    private void updateSavedMUInParse(final String MUSerial, final String oldSerial) {
        ParseQuery<ParseObject> motorUnitQuery = ParseQuery.getQuery("MotorUnits");
        motorUnitQuery.whereEqualTo("MUSerial", MUSerial);
        motorUnitQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (parseObject != null) {
                    parseObject.put("MUSerial", oldSerial);
                    parseObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Returns null when nothing is pinned; otherwise it also refreshes mParseObject.
     */
    public ParseObject getSavedParseObject() {
        if (checkForSavedRobot()) {
            return mParseObject;
        }
        return null;
    }

    public ParseObject getSavedModelObject() {
        if (checkForSavedRobotModel()) {
            return mModelObject;
        }
        return null;
    }

    /**
     * Unpins every pinned motor unit row. This is a blocking local query, and failures are only
     * printed.
     */
    private void removeSavedMotorUnits() {
        ParseQuery<ParseObject> motorUnitQuery = ParseQuery.getQuery("MotorUnits");
        motorUnitQuery.fromLocalDatastore();
        try {
            List<ParseObject> parseObjects = motorUnitQuery.find();
            for (ParseObject parseObject : parseObjects) {
                parseObject.unpin();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The weekly callbacks only defer to the base class; the enabled-features callback builds the
     * merged map.
     */
    private class BleCallBackInstance extends BleCallback {

        @Override
        public void onGetWeeklyProgram(WeeklyTimerData data) {
            super.onGetWeeklyProgram(data);
        }

        @Override
        public void onGetWeeklyRepeat(boolean status) {
            super.onGetWeeklyRepeat(status);
        }

        @Override
        public void onGetEnabledFeatures(Object o) {
            super.onGetEnabledFeatures(o);
            mFinalFeaturesMap = new HashMap<>();

            // The payload must be a Feature array with at least three entries, because indexes 0
            // to 2 are read without a check.
            mFeaturesPS = (ConfigParamsRead.Feature[]) o;
            ConfigParamsRead.Feature weeklyTimer = mFeaturesPS[1],
                    delayMode = mFeaturesPS[2],
                    cycleTime = mFeaturesPS[0];

            // With no robot features, all features except ledAllowed are enabled, and the robot is
            // treated as Pro.
            if (mRobot == null || mRobot.getFeatures() == null || mRobot.getFeatures().isEmpty()) {
                mFinalFeaturesMap.put("weeklyTimer", true);
                mFinalFeaturesMap.put("cycle", true);
                mFinalFeaturesMap.put("delayMode", true);
                mFinalFeaturesMap.put("cleanModePro", true);
                mFinalFeaturesMap.put("cleanMode", true);
                mCleanModePro = true;
            } else {
                HashMap<String, Boolean> features = mRobot.getFeatures();

                // Each of the six keys must be present in the robot's map, because the Boolean
                // values are unboxed directly.
                mCleanModePro = features.get("cleanModePro");

                mFinalFeaturesMap.put("cleanModePro", features.get("cleanModePro"));
                mFinalFeaturesMap.put("ledAllowed", features.get("ledAllowed"));
                mFinalFeaturesMap.put("cleanMode", features.get("cleanMode"));

                if (features.get("weeklyTimer")) {
                    mFinalFeaturesMap.put("weeklyTimer", true);
                } else {
                    mFinalFeaturesMap.put("weeklyTimer", false);
                }

                if (features.get("delayMode")) {
                    mFinalFeaturesMap.put("delayMode", true);
                } else {
                    mFinalFeaturesMap.put("delayMode", false);
                }

                // Pro clean mode always allows cycle selection
                if (!features.get("cycle") && !mCleanModePro) {
                    mFinalFeaturesMap.put("cycle", false);
                } else {
                    mFinalFeaturesMap.put("cycle", true);
                }

                // "garvovex" never contains "tech", so only burnOne gates this. Basic features are
                // therefore sent at most once per manager lifetime, and only for non-Pro robots.
                if (!burnOne || "garvovex".toLowerCase().contains("tech")) {
                    burnOne = true;
                    if (!mCleanModePro) {
                        // Pro robots skip this call, but burnOne is still set, so a later non-Pro
                        // result will not send it either.
                        mBleManager.enableBasicFeatures(true, true);
                    }
                }
            }

            // The listener is optional; with none registered, the map is still kept and nothing
            // else is notified.
            if (mListener != null) {
                mListener.onParametersReturned(mFinalFeaturesMap);
            }
        }
    }

    public void updatePSInFullMode() {
        // Passes three true flags to the BLE manager; mFullMode is not read or changed here.
        mBleManager.enableFeaturesOnPS(true, true, true);
    }

    public void setRobot(Robot robot) {
        mRobot = robot;
    }

    public void setFullMode(boolean status) {
        mFullMode = status;
    }

    public void setCleanModePro(boolean status) {
        mCleanModePro = status;
    }

    public boolean isProMode() {
        return mCleanModePro;
    }

    public boolean isFullMode() {
        return mFullMode;
    }

    public boolean isCleanModeLimited() {
        return mLimitCleanMode;
    }

    public ConfigParamsRead.Feature[] getPSFeatures() {
        return mFeaturesPS;
    }

    /**
     * Unlike FeaturesValidation.removeSavedRobot, this unpins every pinned robot and model row,
     * and then all motor units. It runs blocking local queries.
     */
    public void removeSavedRobot() {
        ParseQuery<ParseObject> robotQuery = ParseQuery.getQuery("Dolphins1");
        robotQuery.fromLocalDatastore();
        try {
            List<ParseObject> parseObjects = robotQuery.find();
            for (ParseObject parseObject : parseObjects) {
                parseObject.unpin();
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        ParseQuery<ParseObject> modelQuery = ParseQuery.getQuery("Models1");
        modelQuery.fromLocalDatastore();
        try {
            List<ParseObject> parseObjects = modelQuery.find();
            for (ParseObject parseObject : parseObjects) {
                parseObject.unpin();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        removeSavedMotorUnits();
    }
}
