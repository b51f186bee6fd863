/*
 * Drives the main robot screen. It picks the full or limited action-button set from the saved
 * robot features, then shows either the turn-on prompt or the status panel depending on the PS
 * state. It opens the settings screens with request codes that onActivityResult matches on return.
 * Two BLE listeners feed it, and the inner one redraws the panel when internal parameters, the PS
 * state or the firmware version arrive. A repeating timer asks for the firmware version until an
 * answer cancels it or the fourth try closes the screen. Static views and the is128Stopped flag
 * let the static error methods reach the live screen, and onDestroy nulls those views.
 */
package com.garvovex.mydolphin.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.listeners.VisibilityListener;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.BleCallbackInstance;
import com.garvovex.mydolphin.model.FeaturesValidationManager;
import com.garvovex.mydolphin.model.StatusUpdaterService;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.InternalParamsRead;
import com.garvovex.mydolphin.util.LogUtil;
import com.garvovex.mydolphin.views.ExpandableLayout;
import com.garvovex.mydolphin.views.ViewDeviceScreenActionButtons;
import com.garvovex.mydolphin.views.ViewDeviceScreenInfo;
import com.garvovex.mydolphin.views.ViewSelfTestProgress;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceActivity extends AppActivity
{
    private static final boolean ENABLE_SELF_TEST = false;
    private RelativeLayout mainScreenWrapper;
    private TextView welcomeText;
    private Button turnOnButton;
    private boolean isLimitedMode;
    private ViewSelfTestProgress mViewSelfTestProgress;
    private Dialog mReconnectDialog;
    /**
     * Delay given to getDelayData on the first onResume only; onResume then sets it to 0, so a
     * first resume passes 2000 and every later one passes 0.
     */
    private long mDelayRefreshTimer = 2000;

    private static BleCallback mBleCallback;
    private static BleCallback mBleCallback2;
    /**
     * Set by onErrorsIn128 and cleared by stopOnErrorsIn128 or a PS-off reading. While it is true,
     * returns from the cycle-time, weekly, delay and clean-mode screens leave the info panel as it
     * is, and so do PS-off status updates.
     */
    private static boolean is128Stopped = false;
    /**
     * Public and static so the static onErrorsIn128 can reach the live screen's views; onDestroy
     * sets all three to null, and onErrorsIn128 checks each for null before using it.
     */
    public static ViewDeviceScreenInfo mViewDeviceScreenInfo;
    public static ViewDeviceScreenActionButtons mViewMainScreenActionButtons;
    public static ExpandableLayout mReceivingDataProgressBar;
    private String hoursTxt;
    private ViewSelfTestProgressListener mViewSelfTestProgressListener = new ViewSelfTestProgressListener();

    private boolean mEnableDelayMode = true;
    private boolean mEnableWeeklyTimer = true;
    private boolean mEnableCycleTime = false;
    private boolean mEnableCleanMode = false;
    private boolean mLedStatus = false;
    private boolean mLimited = false;

    private Timer rcGetFWTimerTask;
    private int count = 0;
    private NetworkManager networkManager;

    private Handler handler = new Handler();
    private DecimalFormat myFormatter = new DecimalFormat("###.0");
    private SharedPreferences prefs;
    public static boolean showLoadingStrip = false;
    private boolean firstOpen = false;
    /**
     * Last PS state seen by onServiceUpdateStatus, and null until the first update.
     * updateGetCleanMode picks its text slot and panel visibility from this value, not from the
     * data manager.
     */
    private ConfigParamsRead.PS_state mUpdadtedPS_State;

    /**
     * Collapses the receiving-data strip. onResume posts it 8500 ms after expanding the strip, and
     * the self-test listener's onStop removes any pending run.
     */
    private Runnable loadingStripRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mReceivingDataProgressBar.isExpanded())
                mReceivingDataProgressBar.collapse(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        networkManager = NetworkManager.getInstance(this);

        // Must run before the next line, since it creates mViewMainScreenActionButtons; the up
        // buttons then start disabled until a PS state or internal-params reading enables them.
        setActionButtons();

        mViewMainScreenActionButtons.setUpButtons(false, false, false);

        getTopBar().setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());

        mReceivingDataProgressBar = (ExpandableLayout) findViewById(R.id.receiving_data_progress_bar);
        TextView textView = (TextView) mReceivingDataProgressBar.findViewById(R.id.loader_text);
        // Replaces the layout's loader text with the network manager's translation of it.
        textView.setText(networkManager.translateString(textView.getText().toString()));
        // Created here but only registered near the end of onCreate, after turnOnButton,
        // mViewDeviceScreenInfo and mainScreenWrapper are assigned; the inner class reads those
        // fields at call time.
        mBleCallback2 = new BleCallbackInstnce();

        turnOnButton = (Button) findViewById(R.id.turn_on_button);
        welcomeText = (TextView) findViewById(R.id.welcome_text);
        turnOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears any stored clean mode before asking the robot to turn on, and marks the
                // top bar as on at once rather than waiting for a status reading.
                mDolphinDataManager.setCleanMode(null);
                getTopBar().setStatus(ConfigParamsRead.PS_state.on);
                mBLEManager.turnOnRobot();
                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);

            }
        });

        mViewDeviceScreenInfo = new ViewDeviceScreenInfo(findViewById(R.id.main_status_view_ref));
        // Keeps the turn-on prompt and the info panel apart: showing the panel hides the button
        // and welcome text, and hiding it brings them back.
        mViewDeviceScreenInfo.addListener(new VisibilityListener()
        {
            @Override
            public void onShow()
            {
                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);
            }

            @Override
            public void onHide()
            {
                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
            }
        });
        mainScreenWrapper = (RelativeLayout) findViewById(R.id.main_status_view_wrapper);

        // Translated once here and appended after a space to every cycle-time text; for example, a
        // stored "2.5" is shown as "2.5 " followed by this string.
        hoursTxt =  networkManager.translateString(getString(R.string.hours));

        bindToDataUpdateService();

        getTopBar().setBackAsExit(true);

        // These callbacks are removed again in onDestroy, the first also in finish.
        mBleCallback = new BleCallbackInstance(mViewDeviceScreenInfo, mReceivingDataProgressBar);
        mBLEManager.addBleListener(mBleCallback);
        mBLEManager.addBleListener(mBleCallback2);
        FeaturesValidationManager.getInstance().registerListener(null);
        mViewSelfTestProgress = new ViewSelfTestProgress(findViewById(R.id.view_self_test_ref));
        mViewSelfTestProgress.setListener(mViewSelfTestProgressListener);
        // Polls the firmware version on the java.util.Timer's own thread, every 5000 ms after a
        // 1000 ms start; onGetFW_Version cancels it on the first answer. With no answer, runs fall
        // at 1 s, 6 s, 11 s and 16 s. The fourth run cancels the timer, finishes the activity and
        // still sends one last request.
        rcGetFWTimerTask = new Timer();
        rcGetFWTimerTask.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                count++;
                if (count == 4)
                {
                    rcGetFWTimerTask.cancel();
                    finish();
                }
                Log.d("", "PS: Running mBLEManager.getFW_Version(), count " + count);
                mBLEManager.getFW_Version();
            }
        }, 1000, 5000);


    }

    /**
     * Chooses between the limited and full button layouts. The saved robot flags set the
     * weekly-timer and delay buttons and limited mode, then pro mode overrides limited mode and
     * enables both down buttons. For example, a robot saved without CleanModePro gets the limited
     * layout; with pro mode on it gets the full layout with weekly timer and delay enabled.
     */
    private void setActionButtons()
    {
        ParseObject savedRobot = FeaturesValidationManager.getInstance().getSavedParseObject();
        // ParseObject.getBoolean gives false for a missing key, so a robot record without these
        // keys has both buttons disabled and is treated as limited. With no robot saved (a
        // replacement motor unit on a new install) the defaults stay.
        if (savedRobot != null) {
            mEnableWeeklyTimer = savedRobot.getBoolean("WeeklyTimer");
            mEnableDelayMode = savedRobot.getBoolean("DelayMode");
            isLimitedMode = !savedRobot.getBoolean("CleanModePro");
        }

        // Reported before the pro-mode override below, so the features manager gets the saved
        // robot's value even when pro mode then turns limited mode off.
        FeaturesValidationManager.getInstance().setLimitedModeDisabled(!isLimitedMode);
        if (mDolphinDataManager.isProMode())
            isLimitedMode = false;
        if (isLimitedMode)
        {
            mLimited = true;
            mViewMainScreenActionButtons = new ViewDeviceScreenActionButtons(
                    findViewById(R.id.main_screen_action_buttons_limited_ref), true);
            mViewMainScreenActionButtons.setLimitedMode();
            mViewMainScreenActionButtons.setListener(new ActionButtonsListener());
            mViewMainScreenActionButtons.show();
        }
        else
        {
            mViewMainScreenActionButtons = new ViewDeviceScreenActionButtons(
                    findViewById(R.id.main_screen_action_buttons_ref), false);
            if (mDolphinDataManager.isProMode())
                mViewMainScreenActionButtons.setDownButtons(true, true);
            else
                mViewMainScreenActionButtons.setDownButtons(
                        mEnableWeeklyTimer, mEnableDelayMode);

            mViewMainScreenActionButtons.setListener(new ActionButtonsListener());
            mViewMainScreenActionButtons.show();
        }
    }

    /**
     * Runs in static context when internal parameters report errors. It enables all up buttons,
     * collapses the loading strip and shows the failure text in the info panel. It also stops
     * further 128 checks until stopOnErrorsIn128 or a PS-off reading turns them back on. Each view
     * is checked for null because onDestroy may already have cleared it.
     */
    public static void onErrorsIn128()
    {
        //show ALERT
        is128Stopped = true;
        Log.d("", "InternalParamsRead Errors - show Alert");
        if (mViewMainScreenActionButtons != null)
        {
            mViewMainScreenActionButtons.setUpButtons(true, true, true);
            if (mReceivingDataProgressBar != null)
                mReceivingDataProgressBar.collapse(true);
        }

        if (DolphinApp.getContext() != null && mViewDeviceScreenInfo != null)
        {
            mViewDeviceScreenInfo.show();
            String failedText = DolphinApp.getContext().getString(R.string.failed_to_receive_data_from_dolphin);
            mViewDeviceScreenInfo.setTextInfo(failedText);
        }

        DolphinDataManager.getInstance().setCheck128(false);
        DolphinDataManager.getInstance().setErrorIconHide(false);
    }

    public static void stopOnErrorsIn128()
    {
        is128Stopped = false;
        DolphinDataManager.getInstance().setCheck128(true);
        // Posted on the shared GlobalData handler rather than this activity's handler; the
        // runnable touches no views, only the BLE manager, which this static method can reach.
        GlobalData.getInstance().getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mBLEManager.readInternalParams();
            }
        }, 8000);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // When a callback is awaited (set in onActivityResult for the GeneralActivity request,
        // which runs before onResume), the info is not redrawn here. onInternalParamsRead redraws
        // it and clears the flag.
        if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.off &&
                !mDolphinDataManager.isWaitForCallback())
        {
            showInfo();
        }
        else if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.off)
        {
            turnOnButton.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
        }

        // In hold with the clean-mode row showing, rewrites the cycle time from preferences, using
        // 2.5 when none is stored.
        if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.hold && mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE)
        {
            mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
        }

        // showLoadingStrip is public and static, and every action-button click clears it, so the
        // strip expands here only when it was set from outside this class; the posted runnable
        // collapses it 8500 ms later.
        if (mReceivingDataProgressBar != null && showLoadingStrip)
        {
            mReceivingDataProgressBar.expand(true);
            handler.postDelayed(loadingStripRunnable, 8500);
        }

        // Delay data is fetched only once service discovery has finished. The next line zeroes the
        // delay whether or not the fetch ran, so the 2000 ms delay applies only when discovery was
        // already done on the first resume.
        if (mDolphinDataManager.isServicesDiscoveredFinished())
            getDelayData(mDelayRefreshTimer);
        mDelayRefreshTimer = 0;
        Log.d("", "APP DeviceActivity onResume end");
    }

    /**
     * Rebuilds the info panel from the data manager and stored preference texts in a fixed order:
     * delay, then weekly timer, then cycle time, then clean mode. The weekly block runs after the
     * delay block, so when both exist its next-operation text replaces the one just set.
     */
    public void showInfo()
    {

        //If we entered the app after adding a new delay mode, we need to show the delay text also
        if (mDolphinDataManager.isDelayTimeExits())
        {
            mViewDeviceScreenInfo.setCleaningModeViews(false);
            mViewDeviceScreenInfo.setNextOperationText(prefs.getString("weeklyNextOperation", ""));
            mViewDeviceScreenInfo.setDelayText(prefs.getString("delayText", ""));
            mViewDeviceScreenInfo.manageCleaningDetails(true);
        }
        else
        {
            mViewDeviceScreenInfo.clearDelayModeWithouCycle();
        }


        if (mDolphinDataManager.isWeeklyTimerEnabled())
        {
            mViewDeviceScreenInfo.manageCleaningDetails(true);
            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on)
                mViewDeviceScreenInfo.setCleaningModeViews(true);
            else mViewDeviceScreenInfo.setCleaningModeViews(false);
            mViewDeviceScreenInfo.setNextOperationText(prefs.getString("weeklyNextOperation", ""));
            mViewDeviceScreenInfo.setWeeklyTimerText(prefs.getString("weeklyTimerText", ""));
        }
        else
        {
            mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
        }

        // Fills the cycle-time row only when the robot is on and a clean mode is shown, and clears
        // it when the robot is off.
        if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.on && !mViewDeviceScreenInfo.getCleanMode().equals(""))
        {
            mViewDeviceScreenInfo.manageCleaningDetails(false);
            mViewDeviceScreenInfo.setCleaningModeViews(true);
            mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
        }
        else if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off)
        {
            mViewDeviceScreenInfo.clearCycleTimeOnly();
        }

        // Also clears the cycle time when the clean-mode row is hidden and the robot is not on,
        // for example in hold with no clean mode shown.
        if (mViewDeviceScreenInfo.getCleanModeVisibility() != View.VISIBLE && DolphinDataManager.getInstance().getmPS_state() != ConfigParamsRead.PS_state.on)
        {
            mViewDeviceScreenInfo.clearCycleTimeOnly();
        }

        // Ends by writing the clean mode; its text slot and whether the panel is shown follow
        // mUpdadtedPS_State.
        updateGetCleanMode(mDolphinDataManager.getCleanMode());
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder rawBinder)
    {
        super.onServiceConnected(className, rawBinder);

        StatusUpdaterService dataUpdaterService = ((StatusUpdaterService.LocalBinder) rawBinder)
                .getService();
        // Makes button1 visible when the bound status service reports a run count of zero or more.
        if (dataUpdaterService.mTimesToRun >= 0)
        {
            findViewById(R.id.button1).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    /**
     * The listeners and timer are released and the static views nulled, so a later onErrorsIn128
     * finds nothing on this screen to update.
     */
    @Override
    protected void onDestroy()
    {
        mBLEManager.removeBleListener(mBleCallback);
        mBLEManager.removeBleListener(mBleCallback2);
        rcGetFWTimerTask.cancel();
        mViewMainScreenActionButtons = null;
        mViewDeviceScreenInfo = null;
        mReceivingDataProgressBar = null;
        // Closes any child screen still open, using the request codes from ActionButtonsListener.
        finishActivity(GlobalData.ManualModeActivity);
        finishActivity(GlobalData.CleaningModeActivity);
        finishActivity(GlobalData.CycleTimeActivity);
        finishActivity(GlobalData.WeeklyTimerActivity);
        finishActivity(GlobalData.GeneralActivity);
        finishActivity(GlobalData.DelayActivity);
        super.onDestroy();
    }

    @Override
    public void finish()
    {
        Log.d("", "APP DeviceActivity finish start");
        mBLEManager.removeBleListener(mBleCallback);
        Log.d("", "APP DeviceActivity finish end");
        super.finish();
    }

    @Override
    public void backOnClick(View view)
    {

        // QuitAppResult tells the caller that this screen was left with back.
        setResult(GlobalData.QuitAppResult);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        backOnClick(null);
    }

    /**
     * Refreshes the info panel when a screen started by ActionButtonsListener returns, with the
     * request code choosing the case. ManualModeActivity has no case, so its return changes
     * nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("", "APP DeviceActivity onActivityResult start");
        switch (requestCode)
        {
            case GlobalData.GeneralActivity:
                // BackToMainResult from the general screen makes the next PS-on and resume paths
                // wait for the internal-params callback before redrawing.
                if (resultCode == GlobalData.BackToMainResult)
                {
                    mDolphinDataManager.setWaitForCallback(true);

                }
                break;
            // Shows the cycle time stored in preferences, with a 2.5 fallback, unless 128 checks
            // are stopped.
            case GlobalData.CycleTimeActivity:
                if (!is128Stopped)
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                break;

            // After the weekly-timer or delay screen, a robot that is off hides the info panel;
            // otherwise the clean-mode text is rewritten, which also shows the panel again.
            case GlobalData.WeeklyTimerActivity:
            case GlobalData.DelayActivity:
                if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off)
                    mViewDeviceScreenInfo.hide();
                else if (!is128Stopped)
                    updateGetCleanMode(mDolphinDataManager.getCleanMode());
                break;
            case GlobalData.CleaningModeActivity:
                if (!is128Stopped)
                {
                    updateGetCleanMode(mDolphinDataManager.getCleanMode());
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }
                break;
        }
    }

    /**
     * Runs on each status update from the service. It closes the manual, cycle-time and clean-mode
     * screens whenever the robot is not on, and clears the delay display when it is off. It also
     * records the state that updateGetCleanMode uses.
     */
    @Override
    public void onServiceUpdateStatus()
    {
        super.onServiceUpdateStatus();

        ConfigParamsRead.PS_state pS_state = mDolphinDataManager.getPS_state();

        if (pS_state != ConfigParamsRead.PS_state.on)
        {
            mViewSelfTestProgress.stop();
            finishActivity(GlobalData.ManualModeActivity);
            finishActivity(GlobalData.CycleTimeActivity);
            finishActivity(GlobalData.CleaningModeActivity);
        }

        // An exception from clearing the delay display is caught, so the update still goes on to
        // record the new state.
        if ((pS_state == ConfigParamsRead.PS_state.off) && !is128Stopped)
        {
            try
            {
                mViewDeviceScreenInfo.clearDelayMode();
            }
            catch (Exception e)
            {
            }
        }
        mUpdadtedPS_State = pS_state;


    }

    /** This method checks if there is a saved cleaning mode and if so sets it in the main screen */
    private void updateGetCleanMode(ConfigParamsRead.CleanMode cleanMode)
    {

        // Stays empty when there is no clean mode, no recorded state, the robot is off, or the
        // mode has no case below; the empty string is still written, clearing that slot.
        String cleanModeStr = "";

        if (cleanMode != null && mUpdadtedPS_State != null && mUpdadtedPS_State != ConfigParamsRead.PS_state.off)
        {
            switch (cleanMode)
            {
                case regular:
                    cleanModeStr = networkManager.translateString(getString(R.string.regular_mode_capital));
                    break;
                case ultraclean:
                    cleanModeStr = networkManager.translateString(getString(R.string.ultraclean_capital));
                    break;
                case floor_only:
                    cleanModeStr = networkManager.translateString(getString(R.string.floor_only_capital));
                    break;
                case fast_mode:
                    cleanModeStr = networkManager.translateString(getString(R.string.fast_mode_capital));
                    break;
                case waterline:
                    cleanModeStr = networkManager.translateString(getString(R.string.water_line_capital));
                    break;
                case line_to:
                    cleanModeStr = networkManager.translateString(getString(R.string.line_to_capital));
                    break;
                default:
                    Log.d("", "");
            }
        }

        // The same text goes to different slots: the next-operation line when on, and the
        // clean-mode line in every other state, including a null state.
        if (mUpdadtedPS_State == ConfigParamsRead.PS_state.on)
            mViewDeviceScreenInfo.setNextOperationText(cleanModeStr);
        else mViewDeviceScreenInfo.setCleanModeText(cleanModeStr);

        // A null state counts as not off, so the panel is shown even before the first status
        // update arrives.
        if (mUpdadtedPS_State != ConfigParamsRead.PS_state.off)
            mViewDeviceScreenInfo.show();
        else
        {
            turnOnButton.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
        }
        // A non-empty mode text means data has arrived, so the loading strip is collapsed.
        if (!cleanModeStr.equals("") && mReceivingDataProgressBar != null)
            mReceivingDataProgressBar.collapse(true);
    }



    /**
     * Asks the BLE manager for the PS state; the View parameter matches the layout click-handler
     * signature.
     */
    public void sendTestCommand(View v)
    {
        mBLEManager.getPsState();
    }

    /**
     * Each button clears showLoadingStrip so the strip does not expand again on return. It then
     * starts its screen with the GlobalData request code that onActivityResult and onDestroy use.
     */
    private class ActionButtonsListener implements ViewDeviceScreenActionButtons.Listener
    {
        @Override
        public void cleanOnClick()
        {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), CleanModeActivity.class);
            startActivityForResult(intent, GlobalData.CleaningModeActivity);
        }

        @Override
        public void controlOnClick()
        {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), ManualModeActivity.class);
            startActivityForResult(intent, GlobalData.ManualModeActivity);
        }

        @Override
        public void cycleOnClick()
        {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), CycleTimeActivity.class);
            startActivityForResult(intent, GlobalData.CycleTimeActivity);
        }

        @Override
        public void timerOnClick()
        {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), WeeklyTimerActivity.class);
            startActivityForResult(intent, GlobalData.WeeklyTimerActivity);
        }

        @Override
        public void generalOnClick()
        {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), GeneralActivity.class);
            startActivityForResult(intent, GlobalData.GeneralActivity);
        }

        @Override
        public void delayOnClick()
        {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), DelayActivity.class);
            startActivityForResult(intent, GlobalData.DelayActivity);
        }

    }

    private class ViewSelfTestProgressListener implements ViewSelfTestProgress.Listener
    {
        @Override
        public void onStart()
        {
            Log.d("","");
        }

        /**
         * When the self test stops, any pending strip collapse is cancelled and all up and down
         * buttons are disabled.
         */
        @Override
        public void onStop(){
            handler.removeCallbacks(loadingStripRunnable);
            mViewMainScreenActionButtons.setUpButtons(false, false, false);
            mViewMainScreenActionButtons.setDownButtons(false, false);
       }

        @Override
        public void onProgress(int progress)
        {
            Log.d("","");
        }
    }

    /**
     * Second BLE listener, registered together with mBleCallback in onCreate; it reads this
     * activity's views and preferences when each callback runs, and onDestroy removes it before
     * nulling the static views.
     */
    private class BleCallbackInstnce extends BleCallback
    {

        /**
         * Redraws the panel once internal parameters arrive. In the on state it first clears the
         * weekly and delay rows. Then the delay and weekly blocks each either clear their row or
         * open the cleaning details. Finally the PS state and clean mode decide between the status
         * view and the turn-on prompt.
         */
        @Override
        public void onInternalParamsRead(InternalParamsRead internalParamsRead)
        {
            super.onInternalParamsRead(internalParamsRead);

            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on)
            {
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
                mViewDeviceScreenInfo.clearDelayModeWithouCycle();
                mViewDeviceScreenInfo.manageCleaningDetails(false);
            }

            // With no delay stored, its row is cleared and the cycle time is rewritten only if the
            // clean-mode row is visible.
            if (!mDolphinDataManager.isDelayTimeExits())
            {
                mViewDeviceScreenInfo.clearDelayModeWithouCycle();

                if (mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE)
                {
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }
            }
            else
            {
                mViewDeviceScreenInfo.manageCleaningDetails(true);


            }

            if (!mDolphinDataManager.isWeeklyExists())
            {
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();

                if (mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE)
                {
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }
            }
            else
            {
                mViewDeviceScreenInfo.manageCleaningDetails(true);
            }

            // Status is shown only when the state is not off and a clean mode is known; otherwise
            // the turn-on prompt returns, the up buttons are disabled and the clean-mode text is
            // cleared.
            if (mDolphinDataManager.getmPS_state() != ConfigParamsRead.PS_state.off
                && mDolphinDataManager.getCleanMode() != null)
            {
                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);
                mViewMainScreenActionButtons.setUpButtons(true, true, true);

                // The clean-mode check repeats the outer condition, so this branch turns only on
                // the state being on.
                if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.on
                    && mDolphinDataManager.getCleanMode() != null)
                {
                    mViewDeviceScreenInfo.setCleaningModeViews(true);
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }
                else if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold)
                {
                    mViewDeviceScreenInfo.setCleaningModeViews(false);
                    if (mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE)
                    {
                        mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                    }
                }
                updateGetCleanMode(mDolphinDataManager.getCleanMode());
            }
            else
            {
                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                mViewMainScreenActionButtons.setUpButtons(false, false, false);
                // Passing null makes updateGetCleanMode write an empty string; it still shows the
                // panel unless mUpdadtedPS_State is off.
                updateGetCleanMode(null);
                mViewDeviceScreenInfo.clearCycleTimeOnly();
            }
            // This is always cleared at the end, which releases the wait set for the
            // GeneralActivity request.
            mDolphinDataManager.setWaitForCallback(false);

        }


        /**
         * Updates the screen for a reported PS state before handing it to the base callback, then
         * always shows the main wrapper. Off resets the 128 error flag and enables the check
         * again, on enables the up buttons, and any other state shows the panel with cleaning
         * details.
         */
        @Override
        public void onGetPsState(ConfigParamsRead.PS_state psState)
        {
            if (psState == ConfigParamsRead.PS_state.off)
            {
                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                mViewDeviceScreenInfo.hide();
                mViewMainScreenActionButtons.setUpButtons(false, false, false);
                is128Stopped = false;
                DolphinDataManager.getInstance().setCheck128(true);
            }
            else if (psState == ConfigParamsRead.PS_state.on)
            {
                mViewDeviceScreenInfo.manageCleaningDetails(false);
                // Limited mode enables only the second of the three up buttons.
                if (isLimitedMode)
                    mViewMainScreenActionButtons.setUpButtons(false, true, false);
                else
                    mViewMainScreenActionButtons.setUpButtons(true, true, true);

                // While a callback is awaited after the general screen, the redraw is left to
                // onInternalParamsRead.
                if (!mDolphinDataManager.isWaitForCallback())
                {
                    mViewDeviceScreenInfo.setCleaningModeViews(true);
                    showInfo();
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }

            } else
            {
                mViewDeviceScreenInfo.manageCleaningDetails(true);
                mViewDeviceScreenInfo.setCleaningModeViews(false);
                showInfo();
            }
            super.onGetPsState(psState);
            mainScreenWrapper.setVisibility(View.VISIBLE);

        }

        // Called when the firmware version is received
        @Override
        public void onGetFW_Version(String FW_Version)
        {
            LogUtil.e("PS Ver: " + FW_Version);

            mDolphinDataManager.setmPSver(FW_Version);
            // A two-part version, or one whose last part starts with "0", hides the PS, bag and
            // error icons; any other shows the PS and bag icons. For example, "1.20" has two parts
            // and hides them, "1.20.05" ends in "05" and hides them, and "1.20.31" shows them. The
            // show branch leaves the error-icon flag unchanged.
            String[] psVerSplitArray = FW_Version.split("\\.");

            if (psVerSplitArray.length > 0)
            {
                Log.d("", "PS Ver: psVerSplitArray.length = " + psVerSplitArray.length);

                // PS-XX.XX
                if (psVerSplitArray.length == 2)
                {
                    getTopBar().hidePSIcon(true);
                    mDolphinDataManager.setIsBagIconHide(true);
                    mDolphinDataManager.setErrorIconHide(true);

                }
// PS-XX.XX.XX
                else if (psVerSplitArray[psVerSplitArray.length - 1].substring(0, 1).equals("0"))
                {
                    getTopBar().hidePSIcon(true);
                    mDolphinDataManager.setIsBagIconHide(true);
                    mDolphinDataManager.setErrorIconHide(true);
                }
                else
                {
                    // Allow icon to display normally
                    getTopBar().hidePSIcon(false);
                    mDolphinDataManager.setIsBagIconHide(false);
                }
            }

            Log.d("", "PS Ver: Hiding bag: " + mDolphinDataManager.isBagIconHide());

            // The first answer stops the polling timer, so its fourth run never closes the screen.
            if (rcGetFWTimerTask != null)
                rcGetFWTimerTask.cancel();
        }

        /**
         * A completed turn-on expands the receiving-data strip; a non-empty clean-mode text in
         * updateGetCleanMode later collapses it.
         */
        @Override
        public void onTurnOnCmdComplete()
        {
            if (mReceivingDataProgressBar != null)
                mReceivingDataProgressBar.expand(true);

            mViewDeviceScreenInfo.manageCleaningDetails(false);
        }

        /**
         * A completed turn-off hides the info panel.
         */
        @Override
        public void onTurnOffCmdComplete()
        {
            mViewDeviceScreenInfo.hide();
        }


    }
}
