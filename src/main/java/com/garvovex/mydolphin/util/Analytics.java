/*
 * Sends Google Analytics events for app screens and robot actions through one shared
 * TrackerManager. set_ID_Contextset_ID_Context must run first: it builds the single Analytics
 * instance, and that constructor obtains the tracker and turns on exception reporting,
 * advertising-ID collection and automatic activity tracking. Each static event method checks
 * DolphinDataManager's isMyDolphine flag and works only when it is true. It then reads the
 * instance through getInstance, usually sets the tracker's screen name to the caller's screen
 * name, and sends one event hit. The category is usually the screen name joined to a generic key;
 * the action is a fixed key, sometimes followed by a caller value.
 */
package com.garvovex.mydolphin.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.garvovex.mydolphin.analytics.TrackerManager;
import com.garvovex.mydolphin.data.DolphinDataManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Analytics {

    private static final String CATEGORY_KEY = "UX";
    /**
     * ENTER_KEY, CLICK_KEY, EVENT_KEY and FAIL_EVENT_KEY are generic suffixes: event methods build
     * the category as screen name + " - " + one of them, e.g. "Select - button click".
     */
    private static final String ENTER_KEY = "enter to screen";
    private static final String CLICK_KEY = "button click";
    private static final String EVENT_KEY = "event";
    private static final String FAIL_EVENT_KEY = "fail event";


    // App Status events keys
    private static final String OPEN_APP_KEY = "open app";
    private static final String CLOSE_APP_KEY = "close app";
    private static final String PHONE_MODEL_KEY = "phone model";
    /**
     * Used as the event category itself in setAndroidVersion, with the version string as the
     * action.
     */
    private static final String PHONE_OS_KEY = "phone OS";
    private static final String LOCATION_KEY = "user location";
    private static final String TIME_USE_KEY = "time between start and close app";

    // Registration screen keys
    private static final String SUBMIT_KEY = "submit registration";
    /**
     * These key strings are sent verbatim as actions, so editing one changes the value that
     * reports group hits under.
     */
    private static final String SKIPPED_KEY = "skip regitration";
    private static final String FAILED_REGITRATION_KEY = "registration failed";

    // Select screen
    //check automatic connection
    private static final String AUTO_CONNECT_KEY = "auto connection";
    // when app can't find a robot
    private static final String NOT_FIND_ROBOT_KEY = "app didn't find robot";
    // when app conneting to robot succeeded
    private static final String CONNECTED_TO_ROBOT_KEY = "app connected to robot";
    // when app conneting to robot failed
    private static final String FAILED_CONNECT_TO_ROBOT_KEY = "connection failed to robot";
    // when there is robots that found and not exists in robots table for specific device
    private static final String FOUND_AND_NOT_EXISTS_DB_KEY = "robots found and not exists in DB for user or device";

    // Control screen
    // choose clean mode
    private static final String CLEAN_MODE_KEY = "clean mode set";
    // enter to all manual drive screen
    private static final String ENTER_MANUAL_KEY = "enter to manual drive screen";
    // if enter to manual drive screen is failed
    private static final String FAILED_ENTER_MANUAL_KEY = "failed to enter to manual mode screen";
    // managed to move the robot using the tilt sensor on the main control screen
    private static final String USING_TILT_KEY = "using tilt";

    // Manual Drive screen
    // set cycle time
    private static final String CYCLE_SELECTOR_KEY = "set cycle time";

    //Weekly Timer screen
    // enter to weekly timer screen
    private static final String ENTER_WEKKLY_TIMER_KEY = "enter to weekly timer screen";
    // set weekly timer selector screen
    private static final String SET_WEKKLY_TIMER_KEY = "set weekly timer";

    // Links and info screen
    // enter to Links&Info screen
    private static final String ENTER_LINKS_AND_INFO_SCREEN_KEY = "enter to Links&Info screen";
    // push date of each button at the screen
    private static final String LINKS_AND_INFO_BUTTON_PRESSED_KEY = "Links&Info button pressed";

    // set delay mode
    private static final String SET_DELAY_MODE_KEY = "set delay mode";


    /**
     * Stays null until set_ID_Contextset_ID_Context runs, and each call there replaces it with a
     * new Analytics.
     */
    private static Analytics mInstance = null;

    /**
     * Every event method sends through this tracker, reaching it via getInstance() from static
     * context.
     */
    private TrackerManager trackerManager;

    /**
     * Creating an Analytics directly does not register it as the shared instance; only
     * set_ID_Contextset_ID_Context stores it in mInstance.
     */
    public Analytics(String ID, Context context) {
        // init google analytics
        trackerManager = TrackerManager.getInstance(ID,context);
        trackerManager.enableExceptionReporting(true);
        trackerManager.enableAdvertisingIdCollection(true);
        trackerManager.enableAutoActivityTracking(true);
    }

    /**
     * init Analytics manager by contain.
     *
     * @param ID - your app id
     */
    public static void set_ID_Contextset_ID_Context(String ID, Context context) {
        // Overwrites any earlier instance, so calling again obtains the tracker for the new ID.
        mInstance = new Analytics(ID, context);
    }

    /**
     * Returns null after only a debug log if set_ID_Contextset_ID_Context never ran; the event
     * methods dereference the result with no null check, so initialization must come before the
     * first event that passes the isMyDolphine gate.
     */
    public static Analytics getInstance() {
        if (mInstance == null) {
            Log.d("Analytics", "MISSING VALUES");
        }
        return mInstance;
    }


    /**
     * Sends category "open app" with the current time's Date.toString() as the action, so each
     * open carries a distinct action string; no screen name is set.
     */
    public static void openAppEvent() {

        // Nothing is tracked, and getInstance is not even called, unless isMyDolphine returns
        // true; every event method below uses this same gate.
        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(OPEN_APP_KEY, OPEN_APP_KEY);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(OPEN_APP_KEY)
                    .setAction(Calendar.getInstance().getTime().toString())
                    .build());
        }
    }


    /**
     * Category is the fixed "phone OS" key and the action is the raw string passed in, e.g. "11";
     * no screen name is set.
     */
    public static void setAndroidVersion(String androidVersion) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(PHONE_OS_KEY, PHONE_OS_KEY + ": " + androidVersion);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(PHONE_OS_KEY)
                    .setAction(androidVersion)
                    .build());
        }
    }

    //----REGITRATION Screen----//


    public static void skippedEvent(String sName) {//Logs the event that the user skipped the registration step

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(SKIPPED_KEY, SKIPPED_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            // For sName "Register" this sends category "Register - button click" and action "skip
            // regitration".
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + CLICK_KEY)
                    .setAction(SKIPPED_KEY)
                    .build());
        }
    }

    /**
     * Same category as skippedEvent; the two are told apart only by the action.
     */
    public static void submitEvent(String sName) {//Logs the event that the user submit the registration step

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(SUBMIT_KEY, SUBMIT_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + CLICK_KEY)
                    .setAction(SUBMIT_KEY)
                    .build());
        }
    }

    /**
     * Category uses FAIL_EVENT_KEY, e.g. "Register - fail event", with action "registration
     * failed".
     */
    public static void failedEvent(String sName) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(FAILED_REGITRATION_KEY, FAILED_REGITRATION_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + FAIL_EVENT_KEY)
                    .setAction(FAILED_REGITRATION_KEY)
                    .build());
        }
    }


    //----SELECT Screen----//

    public static void didntFindRobotEvent(String sName) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(NOT_FIND_ROBOT_KEY, NOT_FIND_ROBOT_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            // Category e.g. "Select - fail event"; the action carries no robot name.
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + FAIL_EVENT_KEY)
                    .setAction(NOT_FIND_ROBOT_KEY)
                    .build());
        }
    }

    /**
     * Action is the key plus " - " plus the robot name, e.g. "app connected to robot - R1", so
     * each robot gets its own action value.
     */
    public static void connectedRobotEvent(String sName, String robotName) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(CONNECTED_TO_ROBOT_KEY, CONNECTED_TO_ROBOT_KEY + ": " + robotName);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + EVENT_KEY)
                    .setAction(CONNECTED_TO_ROBOT_KEY + " - " + robotName)
                    .build());
        }
    }

    /**
     * Same action shape as connectedRobotEvent, but under the fail-event category.
     */
    public static void failedConnectRobotEvent(String sName, String robotName) {


        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(FAILED_CONNECT_TO_ROBOT_KEY, FAILED_CONNECT_TO_ROBOT_KEY + ": " + robotName);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + FAIL_EVENT_KEY)
                    .setAction(FAILED_CONNECT_TO_ROBOT_KEY + " - " + robotName)
                    .build());
        }
    }

    /**
     * Sent under the generic event category; the robot name is appended to the action, e.g. "auto
     * connection - R1".
     */
    public static void autoConnectRobotEvent(String sName, String robotName) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(AUTO_CONNECT_KEY, AUTO_CONNECT_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + EVENT_KEY)
                    .setAction(AUTO_CONNECT_KEY + " - " + robotName)
                    .build());
        }
    }

    /**
     * Action e.g. "robots found and not exists in DB for user or device - R1", one hit per call.
     */
    public static void foundAndNotExistsRobotEvent(String sName, String robotName) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(FOUND_AND_NOT_EXISTS_DB_KEY, FOUND_AND_NOT_EXISTS_DB_KEY + ": " + robotName);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + EVENT_KEY)
                    .setAction(FOUND_AND_NOT_EXISTS_DB_KEY + " - " + robotName)
                    .build());
        }
    }

    /**
     * Action is "clean mode set - " plus the mode string passed in.
     */
    public static void cleanModeSetEvent(String sName, String cleanMode) {//Logs the event that the user changed the clean mode

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(CLEAN_MODE_KEY, CLEAN_MODE_KEY + ": " + cleanMode);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + EVENT_KEY)
                    .setAction(CLEAN_MODE_KEY + " - " + cleanMode)
                    .build());
        }
    }

    /**
     * Uses ENTER_KEY, so the category reads e.g. "Control - enter to screen".
     */
    public static void enterManualDriveEvent(String sName) {//Logs the event that the user entered to the manual drive screen for joystick

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(ENTER_MANUAL_KEY, ENTER_MANUAL_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + ENTER_KEY)
                    .setAction(ENTER_MANUAL_KEY)
                    .build());
        }
    }

    /**
     * Pairs with enterManualDriveEvent, but is sent under the fail-event category.
     */
    public static void failedEnterManualDriveEvent(String sName) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(FAILED_ENTER_MANUAL_KEY, FAILED_ENTER_MANUAL_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + FAIL_EVENT_KEY)
                    .setAction(FAILED_ENTER_MANUAL_KEY)
                    .build());
        }
    }

    /**
     * Category uses CLICK_KEY and the action carries no value, so every call records the same
     * action.
     */
    public static void tiltManualDriveEvent(String sName) {//Logs the event that the user is using the tilt feature

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(USING_TILT_KEY, USING_TILT_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + CLICK_KEY)
                    .setAction(USING_TILT_KEY)
                    .build());
        }
    }

    //----Manual Drive Screen----//
    public static void cycleTimeSetEvent(String sName, String time) {//Logs the event that the user changed the cycle time using the spinner

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(CYCLE_SELECTOR_KEY, CYCLE_SELECTOR_KEY + ": " + time);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            // Action wraps the time, e.g. time "1.5" gives "set cycle time: 1.5 selected"; the
            // separator here is ": ", not the " - " the robot events use.
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + CLICK_KEY)
                    .setAction(CYCLE_SELECTOR_KEY + ": " + time + " selected")
                    .build());
        }
    }

    //----Weekly Timer screen----//

    public static void enterWeeklyTimerScreenEvent(String sName) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(ENTER_WEKKLY_TIMER_KEY, ENTER_WEKKLY_TIMER_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            // Category e.g. "Timer - enter to screen" with a fixed action.
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + ENTER_KEY)
                    .setAction(ENTER_WEKKLY_TIMER_KEY)
                    .build());
        }
    }

    /**
     * Action e.g. "set weekly timer: 08:00 selected" for time "08:00", under the click category.
     */
    public static void setWeeklyTimerEvent(String sName, String time) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(SET_WEKKLY_TIMER_KEY, SET_WEKKLY_TIMER_KEY + " - " + time);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + CLICK_KEY)
                    .setAction(SET_WEKKLY_TIMER_KEY + ": " + time + " selected")
                    .build());
        }
    }

    //----Info Links Screen----//
    public static void enterLinksAndInfoScreenEvent(String sName) {//Logs the event that the user entered to the Links & Info screen

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(ENTER_LINKS_AND_INFO_SCREEN_KEY, ENTER_LINKS_AND_INFO_SCREEN_KEY);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            // Category uses ENTER_KEY with a fixed action, like the other screen-entry events.
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + ENTER_KEY)
                    .setAction(ENTER_LINKS_AND_INFO_SCREEN_KEY)
                    .build());
        }
    }

    /**
     * Action is e.g. "Links&Info button pressed: Manual selected" for buttonPressed "Manual".
     */
    public static void linksAndInfoButtonPressedEvent(String sName, String buttonPressed) {//Logs the event that the user pressed on one of the green buttons at the Links & Info screen

        if (DolphinDataManager.getInstance().isMyDolphine())  {
            Map<String, String> map = new HashMap<>();
            map.put(LINKS_AND_INFO_BUTTON_PRESSED_KEY, LINKS_AND_INFO_BUTTON_PRESSED_KEY + ": " + buttonPressed);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + CLICK_KEY)
                    .setAction(LINKS_AND_INFO_BUTTON_PRESSED_KEY + ": " + buttonPressed + " selected")
                    .build());
        }
    }


    /**
     * Unlike the cycle and timer setters it uses the generic event category; delay "2" gives
     * action "set delay mode: 2 selected".
     */
    public static void setDelayModeEvent(String sName, String delay) {

        if (DolphinDataManager.getInstance().isMyDolphine()) {
            Map<String, String> map = new HashMap<>();
            map.put(SET_DELAY_MODE_KEY, SET_DELAY_MODE_KEY + ": " + delay);
            Analytics.getInstance().trackerManager.setScreenName(sName);
            Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder()
                    .setCategory(sName + " - " + EVENT_KEY)
                    .setAction(SET_DELAY_MODE_KEY + ": " + delay + " selected")
                    .build());
        }
    }


}
