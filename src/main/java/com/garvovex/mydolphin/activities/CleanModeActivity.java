/*
 * Lets the user pick the robot's cleaning mode from up to five buttons, and keeps the selection in
 * step with what the robot reports over BLE. onCreate hides the modes the dol type lacks and
 * applies the limited-mode and exclude rules. It then shows a progress dialog and registers a BLE
 * listener, whose mode reports flow into updateGetCleanMode. A confirmed tap stores the pending
 * mode in mTempCleanMode, adjusts cycle time and preferences, sends the mode and arms a timeout
 * runnable. The set-complete callback or a mode report then clears the pending value and the
 * dialog, and finish and onDestroy tear down the timeout, the listener and the dialog.
 */
package com.garvovex.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.FeaturesValidationManager;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.DataByDolType;
import com.garvovex.mydolphin.model.data.InternalParamsRead;
import com.garvovex.mydolphin.util.Analytics;
import com.garvovex.mydolphin.util.Constants;
import com.garvovex.mydolphin.util.LogUtil;
import com.garvovex.mydolphin.views.DialogFactory;
import com.garvovex.mydolphin.views.ViewCleanModeButtons;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CleanModeActivity extends AppActivity {

    /**
     * One minute in milliseconds. onCreate waits a tenth of it (6000 ms) for the first mode
     * report, and the timed mode cycling uses the full value as its period.
     */
    private final static long GET_CLEAN_MODE_TIMEOUT = 1000 * 60;

    /**
     * Maps button positions to modes, from index 0 (regular) to 4 (ultraclean). It is used both to
     * select the button for a reported mode and to turn a tapped position into a mode.
     */
    private final static ConfigParamsRead.CleanMode[] CLEAN_MODE_BUTTONS = {
            ConfigParamsRead.CleanMode.regular,
            ConfigParamsRead.CleanMode.fast_mode,
            ConfigParamsRead.CleanMode.floor_only,
            ConfigParamsRead.CleanMode.waterline,
            ConfigParamsRead.CleanMode.ultraclean,
    };

    /**
     * The same instance is added and removed, so removeBleListener can match the one that was
     * registered.
     */
    private BleCallback mBleCallback = new BleCallbackInstnce();
    public ViewCleanModeButtons mViewCleanModeButtons;
    private TextView mCleanModeTextView;
    private SharedPreferences prefs;
    private ProgressDialog mProgressBar;
    /**
     * Pending timeout runnable, or null when none is posted; each path that cancels it also nulls
     * it.
     */
    private Runnable mDialogTimeoutDismisser;
    /**
     * Mode the user just asked for. It is non-null only between a confirmed tap and the next
     * report or set-complete, which compare against it and then clear it.
     */
    private ConfigParamsRead.CleanMode mTempCleanMode = null;

    private TextView cleanTitle;
    private TextView chooseCleanTitle;
    private NetworkManager networkManager;

    /**
     * Position in modesToTest for the timed cycling; it wraps to 0 after the last entry.
     */
    private int index = 0;
    private Timer cmTimer;
    private ArrayList<ConfigParamsRead.CleanMode> modesToTest = new ArrayList<>();
    /**
     * Turns minutes divided by 60 into an hours string with one decimal, e.g. 90 minutes gives
     * 1.5, saved as "1.5".
     */
    private DecimalFormat myFormatter = new DecimalFormat("###.0");

    /**
     * Set once the timeout runnable has fired. It suppresses the mismatch error dialog for late
     * reports and is reset on each button tap.
     */
    private boolean isDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_mode);
        // Private preferences named after the package; the chosen cycle time and clean mode are
        // written here.
        this.prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        checkIsBagIconHide();
        bindToDataUpdateService();

        networkManager = NetworkManager.getInstance(this);

        cleanTitle = (TextView) findViewById(R.id.clean_screen_title);
        cleanTitle.setText(networkManager.translateString(cleanTitle.getText().toString()));
        chooseCleanTitle = (TextView) findViewById(R.id.clean_mode_choose_title);
        chooseCleanTitle.setText(networkManager.translateString(chooseCleanTitle.getText().toString()));

        DataByDolType dataByDoltype = new DataByDolType();
        // Maps the keys "regular", "fast", "floor", "water" and "ultra" to whether the current dol
        // type supports that mode.
        HashMap<String, Boolean> modes = dataByDoltype.getModes(mDolphinDataManager.getmDolType());

        // When the map is empty the layout's own visibility stays; otherwise each of the five keys
        // shows or hides its button.
        if (!modes.isEmpty()) {
            if (modes.get("regular")) findViewById(R.id.menu_regular_mode).setVisibility(View.VISIBLE);
            else findViewById(R.id.menu_regular_mode).setVisibility(View.GONE);
            if (modes.get("fast")) findViewById(R.id.menu_fast_mode).setVisibility(View.VISIBLE);
            else findViewById(R.id.menu_fast_mode).setVisibility(View.GONE);
            if (modes.get("floor")) findViewById(R.id.menu_floor_mode).setVisibility(View.VISIBLE);
            else findViewById(R.id.menu_floor_mode).setVisibility(View.GONE);
            if (modes.get("water")) findViewById(R.id.menu_water_mode).setVisibility(View.VISIBLE);
            else findViewById(R.id.menu_water_mode).setVisibility(View.GONE);
            if (modes.get("ultra")) findViewById(R.id.menu_ultra_mode).setVisibility(View.VISIBLE);
            else findViewById(R.id.menu_ultra_mode).setVisibility(View.GONE);
        }

        mProgressBar = DialogFactory.getInstance().createProgressDialog(getContext());
        mCleanModeTextView = (TextView) findViewById(R.id.clean_mode_text);
        mCleanModeTextView.setText("");

        LinearLayout buttonsWrapper = (LinearLayout) findViewById(R.id.buttons_wrapper);
        mViewCleanModeButtons = new ViewCleanModeButtons(buttonsWrapper);
        mViewCleanModeButtons.setListener(new ButtonsListener());

        // Positions excluded for the current robot's part name; they are passed to the buttons
        // view only when the list is non-null and non-empty.
        List<Integer> excludeList = NetworkManager.getExcludeCleanMode(DolphinDataManager.getInstance().getCurrentRobot().getPartName());
        // Limited mode applies only when it isn't globally disabled, the feature set isn't full
        // and isMyDolphine is true.
        if (!FeaturesValidationManager.getInstance().isLimitedModeDisabled()) {
            if (!FeaturesValidationManager.getInstance().isFullMode() && mDolphinDataManager.isMyDolphine())
                mViewCleanModeButtons.enableLimitedMode();
        }
        if (excludeList != null && excludeList.size() > 0) {
            mViewCleanModeButtons.excludeItems(excludeList);
        }

        // A dol type of 0 skips the wait: no dialog, no timeout and no BLE listener are set up.
        if (mDolphinDataManager.getmDolType() != 0) {
            mProgressBar.show();
            Log.d("", "mProgressBar show");
            mDialogTimeoutDismisser = new DialogTimeoutDismisser();
            // Gives the robot 6000 ms (60000 / 10) to report a mode before the dismisser drops the
            // dialog.
            GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, GET_CLEAN_MODE_TIMEOUT / 10);
            mBLEManager.addBleListener(mBleCallback);

            // A cached mode selects its button and closes the dialog right away, without waiting
            // for the robot.
            ConfigParamsRead.CleanMode cleanMode = mDolphinDataManager.getCleanMode();
            if (cleanMode != null)
                updateGetCleanMode(cleanMode);
        }
    }

    @Override
    public void onServiceUpdateStatus() {
        super.onServiceUpdateStatus();
        if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.on) {
            GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();

                }
            }, 100);
        }
    }

    /**
     * Applies a reported mode: it selects the matching button and shows its translated label. It
     * shows an error dialog when a pending mode exists, differs from the report and the timeout
     * hasn't fired yet, then clears the pending mode, cancels the timeout and dismisses the
     * dialog. A null mode changes nothing. Example: with floor_only pending, a regular report
     * within 30 s gives the error, while the same report after the timeout does not.
     */
    private void updateGetCleanMode(ConfigParamsRead.CleanMode cleanMode) {
        // BLE callbacks can arrive after the screen closes, so view updates are skipped then.
        if (isFinishing() || isDestroyed())
            return;

        if (cleanMode != null) {
            // A mode not in CLEAN_MODE_BUTTONS leaves the previous selection, so the label shows
            // that old button's text.
            for (int i = 0; i < CLEAN_MODE_BUTTONS.length; i++) {
                if (cleanMode == CLEAN_MODE_BUTTONS[i]) {
                    mViewCleanModeButtons.setSelectedButton(i);
                    break;
                }
            }
            mCleanModeTextView.setText(networkManager.translateString(mViewCleanModeButtons.getSelectedButtonText()));
            if ((mTempCleanMode != null) && mTempCleanMode != cleanMode && !isDialogShown) {
                DialogFactory.getInstance().createErrorMessageDialog(getContext(), getString(R.string.set_clean_mode_error)).show();
            }
            mTempCleanMode = null;
            if (mDialogTimeoutDismisser != null) {
                GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
                mDialogTimeoutDismisser = null;
            }
            mProgressBar.dismiss();
            Log.d("", "mProgressBar dismiss");
        }
    }

    @Override
    protected void onDestroy() {
        if (mDialogTimeoutDismisser != null) {
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
        }
        if (mProgressBar != null)
            mProgressBar.dismiss();
        Log.d("", "mProgressBar dismiss");
        mBLEManager.removeBleListener(mBleCallback);
        try {
            unbindService(this);
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (mDialogTimeoutDismisser != null) {
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
        }
        mBLEManager.removeBleListener(mBleCallback);
        super.finish();
    }

    @Override
    public void onStateClick(ConfigParamsRead.PS_state state) {
        super.onStateClick(state);
        finish();
    }

    @Override
    public void onBackPressed() {

        mProgressBar.show();
        Log.d("", "mProgressBar show");

        if (cmTimer != null)
            cmTimer.cancel();

        super.onBackPressed();
    }

    /**
     * Routes BLE events into the activity. Mode reports and internal parameter reads both end in
     * updateGetCleanMode, and the set-mode and climbing-wall acknowledgements commit the pending
     * mode.
     */
    private class BleCallbackInstnce extends BleCallback {

        @Override
        public void onGetCleanMode(final ConfigParamsRead.CleanMode cleanMode) {

            Date date = new Date();
            long time = date.getTime();

            updateGetCleanMode(cleanMode);
        }

        @Override
        public void onInternalParamsRead(InternalParamsRead internalParamsRead) {
            Log.d("", "Nexus, onInternalParamsRead");
            // Internal parameter reads carry a clean mode too, and it is handled exactly like a
            // direct mode report.
            ConfigParamsRead.CleanMode cleanMode = internalParamsRead.getCleanMode();
            onGetCleanMode(cleanMode);
        }

        @Override
        public void onSetCleanModeComplete() {
            // The pending mode is passed to updateGetCleanMode as the reported mode. Because it
            // equals itself, no error dialog shows, and the pending value is then cleared. A
            // report that came first has already cleared it, and the cached mode stays.
            if (mTempCleanMode != null)
                mDolphinDataManager.setCleanMode(mTempCleanMode);
            updateGetCleanMode(mTempCleanMode);
            mProgressBar.dismiss();
            Log.d("", "mProgressBar dismiss");
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
            // Sets a static flag on DeviceActivity after each completed set.
            DeviceActivity.showLoadingStrip = true;
        }

        @Override
        public void onSetClimbingWallTime() {
            if (mTempCleanMode != null)
                mDolphinDataManager.setCleanMode(mTempCleanMode);
            updateGetCleanMode(mTempCleanMode);
            mProgressBar.dismiss();
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
        }
    }

    /**
     * Handles button and info taps; a button tap asks for confirmation, and only a yes sends the
     * mode.
     */
    private class ButtonsListener implements ViewCleanModeButtons.Listener {

        @Override
        public void onButtonClicked(final int position, final String modeName) {
            // A new request resets the timeout flag, so a mismatch on this request can show the
            // error again.
            isDialogShown = false;

            String message = "";
            // The regular label is used as it is, while every other label gets the translated word
            // for mode appended before the question.
            if (!modeName.equals(networkManager.translateString(getString(R.string.regular_mode_capital))))
                message = networkManager.translateString(getString(R.string.change_clean_mode)) + " " + modeName + " " + networkManager.translateString(getString(R.string.mode_capital)) + ", " + networkManager.translateString(getString(R.string.are_you_sure));
            else
                message = networkManager.translateString(getString(R.string.change_clean_mode)) + " " + modeName + ", " + networkManager.translateString(getString(R.string.are_you_sure));

            DialogFactory.getInstance().createYesNoDialog(getActivity(),
                    message,
                    new Callback() {
                        @Override
                        public void onComplete(Object result, Error error) {
                            // Only a yes proceeds; the dialog's result is cast to Boolean.
                            if ((Boolean) result) {
                                mCleanModeTextView.setText("");
                                mTempCleanMode = null;
                                ConfigParamsRead.CleanMode oldCleanMode;
                                oldCleanMode = mDolphinDataManager.getCleanMode();

                                // Positions beyond the five known modes leave mTempCleanMode null,
                                // so nothing is sent or saved.
                                if (position < CLEAN_MODE_BUTTONS.length) {
                                    mTempCleanMode = CLEAN_MODE_BUTTONS[position];
                                }

                                if (mTempCleanMode != null) {
                                    LogUtil.e("YS - oldCleanMode: " + (oldCleanMode != null ? oldCleanMode.name() : null) + " selectedCleanMode: " + mTempCleanMode.name() + " dolType: " + mDolphinDataManager.getmDolType());
                                    mDialogTimeoutDismisser = new DialogTimeoutDismisser();
                                    // Cycle time rules for dol types other than 3016, in minutes,
                                    // with the preference string in hours. Choosing fast sets 60
                                    // ("1.0"); leaving fast or floor_only for another mode sets
                                    // 120 ("2.0"); otherwise the current time is saved, e.g. 150
                                    // minutes as "2.5".
                                    if (mDolphinDataManager.getmDolType() != 3016) {

                                        if (mTempCleanMode == ConfigParamsRead.CleanMode.fast_mode && mDolphinDataManager.getmDolType() != 3016) {
                                            mDolphinDataManager.setCycleTime(60);
                                            prefs.edit().putString("cycleTime", "1.0").apply();
                                        } else if (oldCleanMode == ConfigParamsRead.CleanMode.fast_mode && mDolphinDataManager.getmDolType() != 3016 || oldCleanMode == ConfigParamsRead.CleanMode.floor_only && mDolphinDataManager.getmDolType() != 3016) {
                                            mDolphinDataManager.setCycleTime(120);
                                            prefs.edit().putString("cycleTime", "2.0").apply();
                                        } else {
                                            prefs.edit().putString("cycleTime", ("" + myFormatter.format((double) mDolphinDataManager.getCycleTime() / 60))).apply();
                                        }
                                    }
                                    // floor_only overrides the above: 150 minutes ("2.5") for dol
                                    // type 3016 and 120 ("2.0") for others. This is the only cycle
                                    // time change dol type 3016 gets.
                                    if (mTempCleanMode == ConfigParamsRead.CleanMode.floor_only) {
                                        if (mDolphinDataManager.getmDolType() == 3016) {
                                            mDolphinDataManager.setCycleTime(150);
                                            prefs.edit().putString("cycleTime", "2.5").apply();
                                        } else {
                                            mDolphinDataManager.setCycleTime(120);
                                            prefs.edit().putString("cycleTime", "2.0").apply();
                                        }
                                    }
                                    // The requested mode is saved before the robot confirms it.
                                    prefs.edit().putString(Constants.CLEAN_MODE_CONSTANT, mTempCleanMode.toString()).apply();

                                    // The robot's reply arrives through onSetCleanModeComplete or
                                    // onGetCleanMode.
                                    mBLEManager.setCleanMode(mTempCleanMode);

                                    DeviceActivity.stopOnErrorsIn128();
                                    // A set request allows 30 s, rather than onCreate's 6 s,
                                    // before the dismisser runs and marks the request as timed
                                    // out.
                                    GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, 30000L);

                                }
                            }
                        }
                    }
            ).show();
        }


        @Override
        public void onInfoClicked(int position) {

            String title = null;
            String message = null;
            if (position < CLEAN_MODE_BUTTONS.length) {
                ConfigParamsRead.CleanMode cleanMode = CLEAN_MODE_BUTTONS[position];
                switch (cleanMode) {
                    case fast_mode:
                        title = networkManager.translateString(getResources().getString(R.string.fast_mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.fast_info));
                        break;
                    case floor_only:
                        title = networkManager.translateString(getResources().getString(R.string.floor_only_capital)) + " " + networkManager.translateString(getResources().getString(R.string.mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.floor_only_info));
                        break;
                    case waterline:
                        title = networkManager.translateString(getResources().getString(R.string.water_line_capital)) + " " + networkManager.translateString(getResources().getString(R.string.mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.water_line_info));
                        break;
                    case ultraclean:
                        title = networkManager.translateString(getResources().getString(R.string.ultraclean_capital)) + " " + networkManager.translateString(getResources().getString(R.string.mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.ultraclean_info));
                        break;
                    case regular:
                        title = networkManager.translateString(getResources().getString(R.string.regular_mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.regular_info));
                        break;
                }
            }

            if (title != null && message != null) {
                if (title != null)
                {
                    Analytics.cleanModeSetEvent(getClass().getName().toString(), title.toString());
                } else {
                    Analytics.cleanModeSetEvent(getClass().getName().toString(), "");
                }
                DialogFactory.getInstance().createInfoDialog(getActivity(), title, message).show();
            }
        }
    }

    /**
     * Runs when no answer came in time. It drops the progress dialog if it is still up and sets
     * isDialogShown, which stops updateGetCleanMode from showing the mismatch error for a late
     * report.
     */
    private class DialogTimeoutDismisser implements Runnable {

        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }

            if (mProgressBar.isShowing()) {
                mProgressBar.dismiss();
                Log.d("", "mProgressBar dismiss");
            }
            isDialogShown = true;
        }
    }


    /**
     * Cycles the robot through every enabled mode, sending one right away and then one every 60 s;
     * the order follows the map's iteration order. The sends run on the Timer's thread and stop
     * when onBackPressed cancels cmTimer.
     */
    private void runTest_Change_Clean_Mode_Once_a_60sec(Map<String, Boolean> modes) {

        for (Map.Entry<String, Boolean> entry : modes.entrySet()) {
            if (entry.getValue()) {
                if (entry.getKey().equals("regular"))
                    modesToTest.add(ConfigParamsRead.CleanMode.regular);
                if (entry.getKey().equals("fast"))
                    modesToTest.add(ConfigParamsRead.CleanMode.fast_mode);
                if (entry.getKey().equals("floor"))
                    modesToTest.add(ConfigParamsRead.CleanMode.floor_only);
                if (entry.getKey().equals("water")) modesToTest.add(ConfigParamsRead.CleanMode.waterline);
                if (entry.getKey().equals("ultra")) modesToTest.add(ConfigParamsRead.CleanMode.ultraclean);
            }
        }

        cmTimer = new Timer();
        cmTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mBLEManager.setCleanMode(modesToTest.get(index));
                index++;
                // Wraps after the last mode, e.g. with three modes the index goes 0, 1, 2, 0.
                if (index == modesToTest.size()) index = 0;
            }
        }, 0, GET_CLEAN_MODE_TIMEOUT);
    }


    /**
     * Appends a timestamped line to MayTest/trace.txt on external storage and mirrors it to the
     * log. It is synchronized on the activity so that concurrent writers don't interleave, and any
     * exception is printed and swallowed.
     */
    private void writeToFile(String line) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        synchronized (this) {
            try {

                File dir = new File(Environment.getExternalStorageDirectory(), "MayTest");
                File file = new File(dir, "trace.txt");


                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The true flag opens the file in append mode, so earlier lines stay.
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                bw.write(sdf.format(Calendar.getInstance().getTime()) + "   " + line);
                Log.d("CleanModeLog", sdf.format(Calendar.getInstance().getTime()) + "   " + line);
                bw.newLine();
                bw.flush();
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
