/*
 * Validates a robot's motor unit serial against Parse tables and sets the robot's type code and
 * details from the match. validate first sorts out serials it will not look up, then runs a
 * background query on the robot table; a hit sets the type from the linked model row and brand,
 * and a miss chains a second background query on the motor unit table. On every path validate
 * calls the listener exactly once. The matched row is kept in mParseObject and the model row in
 * modelData. getFeatures reads those rows and saveObject pins them, so both only reflect a
 * validation once its listener has fired.
 */
package com.cymeria.mydolphin.data;

import android.util.Log;

import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.MyDateUtils;
import com.cymeria.mydolphin.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Checks a robot's MU serial against the robot table and, when no robot
 * matches, against the motor unit table, then sets the robot's type and
 * details accordingly.
 *
 */

public class FeaturesValidation implements Serializable {

    /**
     * The robot being validated; its type, serial and details are written in place as results
     * arrive.
     */
    private Robot mRobot;
    private int mType = 0;
    private String mImageUrl;
    /**
     * Both rows are transient, so after deserialization they are null and getFeatures returns an
     * empty map until validate runs again.
     */
    private transient ParseObject mParseObject;
    private transient ParseObject modelData;
    /**
     * Set when fetching a matched row fails in the motor unit path or in isSerialMU; nothing here
     * clears it again.
     */
    private boolean mConnectionIssue = false;

    public FeaturesValidation(Robot robot) {
        mRobot = robot;
    }

    public void setParseObject(ParseObject parseObject) {
        mParseObject = parseObject;
    }

    /**
     * Static, so it counts robot table queries started across all instances.
     */
    static int counter = 0;
    static int responseCounter = 0;
    public interface RobotValidationListener {
        void onValidationCompleted();
    }

    /**
     * Type codes set here: 6 or 3 for power supply models with no usable serial, 0 for no match or
     * non-matching brand, 1 for a robot match with a model image, 2 for a motor unit match while
     * online, and -1 when a query fails.
     */
    public void validate(final boolean hasInternetConnection, final RobotValidationListener listner) {

        final String UUID = mRobot.getMUSerial();

        // An empty or invalid serial never reaches the server, and the type comes from the model
        // name instead. For example, model "X_PWS" gives type 3 with the serial copied over.
        // "WavePS" is tested first, so a name containing both gives 6.
        if (UUID.equals("") || !Utils.isValidRobot(UUID)) {
            if(mRobot.getModel().contains("WavePS")){
                mRobot.setType(6);
                mRobot.setSerial(UUID);
            }else if(mRobot.getModel().contains("_PWS")){
                mRobot.setType(3);
                mRobot.setSerial(UUID);
            }else {
                mRobot.setType(0);
            }
            listner.onValidationCompleted();
            return;
        }
        // Serials with 'W' at position 6 are not validated here
        if (UUID.charAt(6) == 'W') {
            // The caller still gets its completion callback, with the robot's type unchanged.
            listner.onValidationCompleted();
            return;
        }
        Log.d("Validation", "Checking if robot with: " + UUID);

        // Robot rows are matched on their current motor unit serial, and include("ModelId") brings
        // the linked model row back with each result.
        ParseQuery<ParseObject> robotQuery = ParseQuery.getQuery("Dolphins1");
        counter++;
        robotQuery.whereEqualTo("CurrentMUSerial", UUID);
        robotQuery.include("ModelId");
        robotQuery.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> results, ParseException e) {
                // A failed robot query ends validation with -1, and the motor unit table is not
                // tried.
                if (e != null) {
                    mRobot.setType(-1);
                    listner.onValidationCompleted();
                    return;
                }
                if (results.size() > 0) {
                    Log.d("Validation", "Match found - robot: " + UUID);
                    // get details from robot object
                    mParseObject = results.get(0);
                    modelData = ParseObject.create("Dolphins1");

                    try {
                        // This is a blocking fetch inside the callback; a failure is only printed,
                        // and processing continues with whatever data the row already holds.
                        mParseObject.fetchIfNeeded();
                    } catch (ParseException e1){
                        e1.printStackTrace();
                    }

                    modelData = mParseObject.getParseObject("ModelId");

                    // No model or no image gives type 0. Online, a non-garvovex brand (compared
                    // case-insensitively) gives 0 and garvovex gives 1 with details copied to the
                    // robot. Offline always gives 1, without details.
                    if (modelData == null || ! modelData.has("Image")) {
                        mRobot.setType(0);
                    }

                    else if (hasInternetConnection) {
                        if (!"garvovex".equalsIgnoreCase(mParseObject.getString("brand"))) {
                            mRobot.setType(0);
                        } else {
                            LogUtil.i("SET TYPE TYPE_ROBOT brand");
                            mRobot.setType(1);
                            // This must run after mParseObject is set to the match, because the
                            // robot details are read from that row.
                            getDolphoinInfoAsync(modelData);
                        }
                    } else {
                        LogUtil.i("SET TYPE TYPE_ROBOT brand hasInternetConnection");
                        mRobot.setType(1);
                    }
                    // One callback covers all three type outcomes above.
                    listner.onValidationCompleted();
                } else {
                    // Not a known robot; look the serial up as a motor unit

                    Log.d("Validation", "Checking if MU with: " + UUID);
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");
                    query.whereEqualTo("MUSerial", UUID);
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> results, ParseException e) {
                            if(e != null) {
                                mRobot.setType(-1);
                                // Inside this anonymous callback getClass() is the nested
                                // anonymous class, so that class name is what the event records.
                                Analytics.foundAndNotExistsRobotEvent(
                                        getClass().getName(),
                                        mRobot.getMUSerial());

                                listner.onValidationCompleted();
                                return;
                            }
                            if (results.size() > 0) {
                                Log.d("Validation", "Match found - MU: "+ UUID);
                                // get details from MU object
                                mParseObject = results.get(0);
                                try {
                                    mParseObject.fetchIfNeeded();
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                    mConnectionIssue = true;
                                }
                                // The brand is read even if the fetch failed, so it may come from
                                // an unfetched row.
                                mRobot.setBrand(mParseObject.getString("brand"));
                                // Offline, a motor unit match leaves the robot's previous type in
                                // place, but it still gets its brand and date.
                                if (hasInternetConnection) {
                                    mRobot.setType(2);
                                }
                                mRobot.setManufactureDate(MyDateUtils.getDateForCalendar(
                                        mParseObject.getString(
                                                "LastFirmWareUpdated")));
                                listner.onValidationCompleted();
                            } else {
                                Log.d("Validation", "No match found - Hidden: " + UUID);
                                Log.d("Validation", "No match found - Hidden: " + UUID);
                                Analytics.foundAndNotExistsRobotEvent(
                                        getClass().getName(),
                                        mRobot.getMUSerial());

                                // A serial found in neither table is reported to analytics and
                                // gets type 0.
                                mRobot.setType(0);
                                listner.onValidationCompleted();
                            }
                        }
                    });
                }


            }
        });
    }

    /**
     * A blocking find, so it must run off the main thread. It matches garvovex motor units on the
     * first five characters of the serial; a serial shorter than five characters throws. Any
     * failure returns false and sets mConnectionIssue. On success the first match stays in
     * mParseObject.
     */
    private boolean isSerialMU(String serial) {

        List<ParseObject> results = new ArrayList<>();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");
        // Only the five-character prefix is compared, so "ABCDE123" matches any MUSerial beginning
        // "ABCDE".
        query.whereStartsWith("MUSerial", serial.substring(0, 5));
        query.whereEqualTo("brand", "garvovex");
                try {
                    results = query.find();
                } catch (ParseException e) {
                    e.printStackTrace();
                    mConnectionIssue = true;
                    return false;
                }
                if (results.size() == 0) {
                    return false;
                }

                mParseObject = results.get(0);
                try {
                    // This is fetch rather than fetchIfNeeded, so the row is always reloaded from
                    // the server.
                    mParseObject.fetch();
                } catch (ParseException e) {
                    e.printStackTrace();
                    mConnectionIssue = true;
                    return false;
                }

                return true;
    }

    /**
     * Runs synchronously on the caller's thread. Image and description come from the model row,
     * and the remaining details come from mParseObject.
     */
    private void getDolphoinInfoAsync(ParseObject modelData) {
        if(modelData != null) {
            mImageUrl = modelData.getString("Image");
            String modelName = modelData.getString("ModelDescription");
            mRobot.setImage(mImageUrl);
            mRobot.setDescription(modelName);
            mRobot.setSerial(mParseObject.getString("RobotSerial"));
            mRobot.setPartName(mParseObject.getString("PartName"));
            mRobot.setWeeklyRepeaterStatus(mParseObject.getBoolean("WeeklyRepeater"));
            mRobot.setFilterBagStatus(mParseObject.getBoolean("FilterBag"));
            mRobot.setIsLedAllowedStatus(mParseObject.getBoolean("LedAllowed"));
            mRobot.setmCust("CUST");
            mRobot.setManufactureDate(MyDateUtils.getDateForCalendar(
                    mParseObject.getString(
                            "LastFirmWareUpdated")));
        }
    }

    /**
     * A column that is absent reads as false from getBoolean. The key names match the ones
     * FeaturesValidationManager reads from the robot's feature map.
     */
    public HashMap<String, Boolean> getFeatures() {
        HashMap<String, Boolean> features = new HashMap<String, Boolean>();
        if (mParseObject == null) {
            return features;
        }
        features.put("ledAllowed", mParseObject.getBoolean("LedAllowed"));
        features.put("cleanModePro", mParseObject.getBoolean("CleanModePro"));
        features.put("cleanMode", mParseObject.getBoolean("CleanMode"));
        features.put("weeklyTimer", mParseObject.getBoolean("WeeklyTimer"));
        features.put("delayMode", mParseObject.getBoolean("DelayMode"));
        features.put("cycle", mParseObject.getBoolean("CycleSelector"));

        return features;
    }

    public void clear() {
        removeSavedRobot();
    }

    /**
     * Earlier pins are cleared first, so at most this row and its model are left pinned.
     */
    public void saveObject() {
        removeSavedRobot();
        if (mParseObject == null) {
            return;
        }
        try {
            mParseObject.pin();
            // The model row is pinned only for type 1, the outcome reached through a robot match
            // whose model row exists and has an image.
            if (mRobot.getType() == 1) {
                modelData.pin();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocking local queries. Only the first pinned row of each class is unpinned; if none exists,
     * getFirst throws, and the exception is printed.
     */
    public void removeSavedRobot() {
        ParseQuery<ParseObject> robotQuery = ParseQuery.getQuery("Dolphins1");
        robotQuery.fromLocalDatastore();
        try {
            robotQuery.getFirst().unpin();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        ParseQuery<ParseObject> modelQuery = ParseQuery.getQuery("Models1");
        modelQuery.fromLocalDatastore();
        try {
            modelQuery.getFirst().unpin();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
