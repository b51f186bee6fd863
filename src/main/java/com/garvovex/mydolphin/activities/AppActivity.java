/*
 * Base activity shared by the app's screens: it keeps the screen on, records network availability,
 * registers a BLE callback and, when the layout contains a top bar, wires that bar to the shared
 * DolphinDataManager state. The top bar is refreshed on resume and on each StatusUpdaterService
 * update, and each refresh also binds to that service, whose connection callbacks are this
 * activity. Top bar clicks turn the robot on or off, show the stored error or an exit dialog, and
 * toggle RSSI reading. On destroy the BLE callback is removed and the service is unbound when the
 * data manager allows it.
 */
package com.garvovex.mydolphin.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.Callback;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.NetworkManager;
import com.garvovex.mydolphin.model.BLEManager;
import com.garvovex.mydolphin.model.BleCallback;
import com.garvovex.mydolphin.model.BluetoothLeService;
import com.garvovex.mydolphin.model.StatusUpdaterService;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.GetStatusRead;
import com.garvovex.mydolphin.views.DialogFactory;
import com.garvovex.mydolphin.views.ViewTopBar;
import com.garvovex.mydolphin.views.ViewUpdater;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AppActivity extends Activity implements ViewUpdater, ServiceConnection,ViewTopBar.Listener{

    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    private ViewTopBar mViewTopBar;
    private boolean mIsVisible = false;
    /**
     * Singleton shared by every screen; all top bar indicators are read from it.
     */
    protected DolphinDataManager mDolphinDataManager = DolphinDataManager.getInstance();
    /**
     * Static, so one BLE manager reference is shared by every AppActivity instance.
     */
    protected static BLEManager mBLEManager = BLEManager.getInstance();
    private NetworkManager networkManager;

    /**
     * Each activity owns its own callback instance, so removing it in onDestroy drops only this
     * screen's listener.
     */
    private BleCallback mBleCallback = new BleCallbackInsatnce();
    /**
     * Set when the bind completes and null before that and after a disconnect, so callers check it
     * for null.
     */
    private StatusUpdaterService mDataUpdaterService = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        networkManager = NetworkManager.getInstance(this);
        // Connectivity is sampled once at creation; nothing here updates it afterwards.
        mDolphinDataManager.setHasInternetConnection(networkManager.isNetworkConnected(this));

        mBLEManager.addBleListener(mBleCallback);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

            // Only layouts that include the top bar view get one; otherwise mViewTopBar stays
            // null, which is why other methods check it.
            View topBar = findViewById(R.id.top_bar_ref);
            if(topBar != null) {
                mViewTopBar = new ViewTopBar(topBar);
                mViewTopBar.setListener(this);
                mViewTopBar.setStatus(mDolphinDataManager.getPS_state());
                // The alert icon is enabled exactly when the data manager holds a non-null error
                // string.
                mViewTopBar.setAlertEnabled(mDolphinDataManager.getDolphinError() != null);
            }
    }

    public AppActivity getActivity() {return this;}
    public AppActivity getContext() {return this;}

    public ViewTopBar getTopBar() {
        return mViewTopBar;
    }

    /**
     * Looks only at the most recent running task; an empty list gives false.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        mIsVisible = false;

        //If it's not MyDolphin, and the application is in the background, disconnect from the device.
        if(isApplicationSentToBackground(this) && !mDolphinDataManager.isMyDolphine()
                && BluetoothLeService.getBtGatt() != null) {
                BluetoothLeService.getBtGatt().disconnect();

                // When a service is bound, its onDestroy and onStart are called directly and the
                // process then exits with status 1, so the two lines after this block run only
                // when no service is bound.
                if (getStatusUpdaterService() != null) {
                    getStatusUpdaterService().onDestroy();
                    getStatusUpdaterService().onStart();
                    System.exit(1);
                }

                onDestroy();
                finishAffinity();
            }

            // Popups are dismissed on every pause so none stay attached to a window that is
            // leaving.
            if(mViewTopBar != null)
                mViewTopBar.dismissAllPopups();

            super.onPause();
    }

    @Override
    protected void onResume() {
        mIsVisible = true;
        // Refreshes the top bar at once on return instead of waiting for the next service update;
        // for screens with a top bar this also issues a bind.
        onServiceUpdateStatus();
        if(mViewTopBar != null)
            mViewTopBar.setStatus(mDolphinDataManager.getPS_state());
        super.onResume();
    }

    public boolean isVisible(){
        return mIsVisible;
    }

    /**
     * Asks the BLE manager for the weekly repeat data; onStateClick calls this after each power
     * change.
     */
    protected void getDelayData(long delayBeforeExecute) {
        mBLEManager.getWeeklyRepeat();
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder rawBinder) {
        Log.d("DIMKA", "AppActivity onServiceConnected");
        // The binder is cast to StatusUpdaterService.LocalBinder, so this works only for that
        // in-process service.
        mDataUpdaterService = ((StatusUpdaterService.LocalBinder) rawBinder).getService();
        //notify to all
        mDataUpdaterService.addListener(this);
        // RSSI reading starts when the bind completes; bluetoothOnClick can switch it off or back
        // on later.
        mDataUpdaterService.shouldReadRssi(true);


    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
        mDataUpdaterService.remove(this);
        mDataUpdaterService = null;
    }

    public void bindToDataUpdateService()
    {
        try
        {
            Intent bleServiceBind = new Intent(getActivity(), StatusUpdaterService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, and this activity
            // receives the connection callbacks.
            bindService(bleServiceBind, this, Context.BIND_AUTO_CREATE);
        }
        catch (Exception error)
        {
            // A failed bind is only logged, and mDataUpdaterService stays null.
            Log.e("BLE_Disconnected", error.getMessage());
        }
    }

    public void unBindToDataUpadateService()
    {
        // Sends a stop request to the service; the binding itself is released separately in
        // onDestroy.
        stopService(new Intent(this,
                StatusUpdaterService.class));
    }


    @Override
    public void onServiceUpdateStatus()
    {
        // Every indicator comes from the data manager, so the bar shows whatever the last BLE
        // reads stored there.
        if(mViewTopBar != null) {
            mViewTopBar.setStatus(mDolphinDataManager.getPS_state());
            mViewTopBar.setSignal(mDolphinDataManager.getRssi());
            mViewTopBar.setAlertEnabled(mDolphinDataManager.getDolphinError() != null);
            // Assumes the data manager already holds a status read object.
            mViewTopBar.setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());

            // Runs on every resume and every service status update, so bindService is called each
            // time for screens with a top bar.
            this.bindToDataUpdateService();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("DIMKA", "APP AppActivity onDestroy start");
        mBLEManager.removeBleListener(mBleCallback);
        // Only a bound activity has a service listener and a binding to release.
        if (mDataUpdaterService != null) {
            // A destroyed screen takes no more status updates.
            mDataUpdaterService.remove(this);
            try {
                // Unbinding depends on a data manager flag, so a screen can be destroyed while the
                // service stays bound; any exception from unbindService is discarded.
                if (mDolphinDataManager.isUnbindService()) {
                    Log.d("DIMKA", "AppActivity unbindService");
                    unbindService(this);
                }
            } catch (Exception ex) {

            }
        }
        Log.d("DIMKA", "APP AppActivity onDestroy start");
        // Clears the shared Bluetooth listener on the data manager, whichever screen set it.
        DolphinDataManager.getInstance().setBTListener(null);
        super.onDestroy();
    }

    @Override
    public void backOnClick(View view) {
	    // Back on the top bar finishes only this activity.
	    finish();
    }

    @Override
    public void exitOnClick(View v)
    {
        // Each part is translated through the network manager before the two are joined with a
        // comma.
        String content = networkManager.translateString(getString(R.string.app_closing)) +", "
                 + networkManager.translateString(getString(R.string.are_you_sure));

        DialogFactory.getInstance().createYesNoDialog(getActivity(), content , new Callback() {
            @Override
            public void onComplete(Object result, Error error) {
                // The dialog reports the choice as a Boolean; true means yes and is handled as an
                // ordinary back press.
                if ((boolean) result) {
                onBackPressed();
                }
            }
        }).show();
    }

    @Override
    public void alertOnClick(View v)
    {
        String error = mDolphinDataManager.getDolphinError();
        // A null error string means there is no fault, and the user sees a plain no-error message.
        if(error != null)
        {
            DialogFactory.getInstance().createDolphinAlertDialog(getActivity(), error, new Callback() {
                @Override
                public void onComplete(Object result, Error error) {
                    if ((boolean)result) {
                        // On confirmation the robot is reset and a fresh status read is requested;
                        // that read updates the bag filter icon through the callback below.
                        mBLEManager.resetRobot();
                        mBLEManager.getStatusRead();
                    }
                }
            }).show();
        }
        else {
            DialogFactory.getInstance().createErrorMessageDialog(getActivity(), getString(R.string.no_error)).show();
        }
    }


    @Override
    public void bagOnClick(View v)
    {
    }


    @Override
    public void onStateClick(ConfigParamsRead.PS_state state) {
        // The top bar shows the new state before the command is sent, so the UI changes at once.
        switch (state){
            case off:
                getTopBar().setStatus(ConfigParamsRead.PS_state.off);
                mBLEManager.turnOffRobot();

                try {
                    // Uses DeviceActivity's static views; if that screen is gone, the exception is
                    // logged and the state change continues.
                    DeviceActivity.mViewMainScreenActionButtons.setUpButtons(false, false, false);
                    DeviceActivity.mViewDeviceScreenInfo.hide();
                } catch (Exception e) {
                    Log.e("Disable buttons", "DeviceActivity is already dead");
                }
                // Waits 500 ms before refreshing the top bar from the data manager, giving the off
                // command time to update the stored state.
                GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onServiceUpdateStatus();
                    }
                }, 500);

                break;

            case on:
                // Clears any selected cleaning mode before powering on.
                DolphinDataManager.getInstance().setCleanMode(null);
                getTopBar().setStatus(ConfigParamsRead.PS_state.on);
                mBLEManager.turnOnRobot();
                try {
                    DeviceActivity.mViewMainScreenActionButtons.setUpButtons(true, true, true);
                }
                catch (Exception e){
                    Log.e("Disable buttons", "DeviceActivity is already dead");
                }
                break;
        }
        // Runs for both the on and off cases.
        getDelayData(0);
    }

    @Override
    public void bluetoothOnClick(boolean isVisible) {
        // An RSSI read is requested on every click, while the service's periodic reads follow the
        // visibility flag passed in.
        mBLEManager.readRemoteRssi();
        if(mDataUpdaterService != null)
        {
            mDataUpdaterService.shouldReadRssi(isVisible);
        }

    }

    public StatusUpdaterService getStatusUpdaterService() {
        return mDataUpdaterService;
    }

    /**
     * Receives BLE events for this screen; only status reads change the UI, and the on and off
     * completions only log.
     */
    public class BleCallbackInsatnce extends BleCallback {
        @Override
        public void onGetStatusRead(GetStatusRead getStatusRead, Error error) {
            // Status reads without a filter value, and screens without a top bar, are ignored.
            if(getStatusRead.getFilterStatus()!= null && mViewTopBar != null) {
                mViewTopBar.setBagFilterStatus(getStatusRead.getFilterStatus());
                Log.w("onGetStatusRead", "onGetStatusRead");
            }
        }

        @Override
        public void onTurnOnCmdComplete() {
            Log.d(AppActivity.class.getName(), "================>>>>>>>>>>>>>>> onTurnOnCmdComplete PROGRESS VISIBLE");
        }

        @Override
        public void onTurnOffCmdComplete() {
            Log.d(AppActivity.class.getName(), "================>>>>>>>>>>>>>>> onTurnOffCmdComplete PROGRESS VISIBLE");
        }

        @Override
        public void onGetPsState(ConfigParamsRead.PS_state ps_state) {
            super.onGetPsState(ps_state);
        }
    }

    public void displayFilterBag(boolean isFaulty){
        // Requires a top bar; on a screen without one, mViewTopBar is null.
        mViewTopBar.displayFilterBag(isFaulty);
    }

    public void checkIsBagIconHide() {
        Log.d("", "PS Ver: show FB: " + !DolphinDataManager.getInstance().isBagIconHide());
        // Only hides the icon; nothing here shows it again.
        if(DolphinDataManager.getInstance().isBagIconHide()){
            getTopBar().hidePSIcon(true);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
