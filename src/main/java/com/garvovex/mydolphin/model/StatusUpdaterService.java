/*
 * Keeps the shared DolphinDataManager state in step with a BLE device by polling it on a timer and
 * storing its replies. Clients bind through LocalBinder and register ViewUpdater listeners. The
 * first registration hooks the BLE callback and starts a one-second java.util.Timer, and removing
 * the last listener cancels the timer and stops the service. On each tick DataUpdater sends
 * requests at different rates using countdown counters. Replies arrive in BleCallbackInstnce,
 * which writes them to the data manager and notifies listeners, in most cases only when a value
 * changed.
 */
package com.garvovex.mydolphin.model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.WeeklyTimerData;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.GetStatusRead;
import com.garvovex.mydolphin.model.data.InternalParamsRead;
import com.garvovex.mydolphin.util.LogUtil;
import com.garvovex.mydolphin.views.ViewUpdater;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class StatusUpdaterService extends Service {
    /**
     * Used as the timer period in milliseconds, so each counter step below equals one second of
     * polling.
     */
    public static final long DELAY_BEFORE_LOADING_NEW_DATA = 1000L;
    private static final int GET_STATUS_STEP = 30;
    private static final int GET_PS_STATE_STEP = 10;
    private static final int GET_DELAY_DATA_STEP = 4;
    private static final int GET_CLEAN_MODE_STEP = 4;

    private final String TAG = getClass().getSimpleName();
    boolean status = true;

    private UpdaterTimerTask mTimerTask;
    private Timer mTimer;
    private ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay mOwnerOfWeeklyTimer;
    /**
     * Weak references let listeners be garbage collected without removing themselves; cleared
     * entries are dropped in notifyListeners.
     */
    private ArrayList<WeakReference<ViewUpdater>> mViewUpdaters = new ArrayList<>(3);
    private DataUpdater mDataUpdater = new DataUpdater();
    private boolean mShouldReadRssi = false;
    private int mGetStatusCounter = 0;
    private int mGetPsStateCounter = 0;
    private int mGetDelayDataCounter = 0;
    private int mGetCleanModeCounter = 0;
    private SharedPreferences prefs;

    private DecimalFormat myFormatter = new DecimalFormat("###.0");
    /**
     * A value of -1 means poll without limit, a positive value is the number of work runs left,
     * and 0 makes every later tick return early.
     */
    public int mTimesToRun = -1;
    protected BLEManager mBLEManager = BLEManager.getInstance();
    private DolphinDataManager mDolphinDataManager = DolphinDataManager.getInstance();
    private final Binder binder = new LocalBinder();
    private BleCallback mBleCallback = new BleCallbackInstnce();

    public StatusUpdaterService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Must run before any polling because it registers the callback that receives every reply; the
     * preferences are also first loaded here, and onGetCycleTime writes to them.
     */
    public void onStart() {
        mBLEManager.addBleListener(mBleCallback);
        mBLEManager.registerReceiver();
        LogUtil.d("Service Updated started");
        prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        scheduleDataUpdate(DELAY_BEFORE_LOADING_NEW_DATA);
    }

    @Override
    public void onDestroy() {
        LogUtil.d("Service Updated destroyed");
        cancelTimerTask();
        if (mDataUpdater != null) {
            mDataUpdater = null;
        }
        mDolphinDataManager.setServicesDiscoveredFinished(false);
        mBLEManager.unregisterReceiver();
        mBLEManager.removeBleListener(mBleCallback);
        mDataUpdater = new DataUpdater();
        super.onDestroy();
    }

    /**
     * Also resets mShouldReadRssi, so each new schedule starts with RSSI reads off until
     * shouldReadRssi(true) is called again.
     */
    private synchronized void cancelTimerTask() {
        mShouldReadRssi = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    public void shouldReadRssi(boolean value) {
        mShouldReadRssi = value;
    }

    public void addListener(ViewUpdater listener) {
        // Duplicates are found by identity, so adding the same listener twice leaves a single
        // entry and does not restart polling.
        boolean added = get(listener) == null;
        if (added) {
            mViewUpdaters.add(new WeakReference<>(listener));
        }
        Log.d("DIMKA", "mViewUpdaters.size() = " + mViewUpdaters.size());
        // Polling starts when the list holds exactly one entry after a new one is added.
        if (added && mViewUpdaters.size() == 1) {
            onStart();
            Log.d("DIMKA", "Starting gets");
        }
    }

    public void remove(ViewUpdater listener) {
        WeakReference<ViewUpdater> listenerWR = get(listener);
        remove(listenerWR);
    }

    private void remove(WeakReference<ViewUpdater> listenerWR) {
        if (listenerWR != null) {
            mViewUpdaters.remove(listenerWR);
        }
        // The service stops whenever the list ends up empty, even if the given listener was never
        // registered.
        if (mViewUpdaters.size() == 0) {
            cancelTimerTask();
            stopSelf();
        }
    }

    /**
     * Compares referents by identity; passing null matches the first entry whose referent was
     * already cleared.
     */
    private WeakReference<ViewUpdater> get(ViewUpdater listener) {
        Iterator<WeakReference<ViewUpdater>> iterator = mViewUpdaters.iterator();
        WeakReference<ViewUpdater> wr;
        while (iterator.hasNext()) {
            wr = iterator.next();
            if (wr.get() == listener) {
                return wr;
            }
        }
        return null;
    }

    private void notifyListeners() {
        // Dead references are collected first and removed after the loop, because removing inside
        // the for-each would throw ConcurrentModificationException.
        ArrayList<WeakReference<ViewUpdater>> deadLiksArr = new ArrayList<>();
        for (WeakReference<ViewUpdater> wr : mViewUpdaters) {
            if (wr.get() == null) {
                deadLiksArr.add(wr);
            } else {
                wr.get().onServiceUpdateStatus();
            }
        }

        for (WeakReference<ViewUpdater> wr : deadLiksArr) {
            mViewUpdaters.remove(wr);
        }
    }

    private synchronized void scheduleDataUpdate(long delay) {
        cancelTimerTask();
        mTimerTask = new UpdaterTimerTask();
        mTimer = new Timer();
        // The first tick comes after 500 ms. Counter example: status starts at 15, so it is first
        // requested on the 16th tick, about 15.5 s in, and then on every 31st tick, since reset to
        // 30 it takes 30 decrements plus the firing tick.
        mTimer.schedule(mTimerTask, 500, delay);
        mGetStatusCounter = 15; // fast the first time
        mGetPsStateCounter = 5;
        mGetDelayDataCounter = 2;
        mGetCleanModeCounter = 2;
    }

    /**
     * Drops every listener without cancelling the timer or stopping the service.
     */
    public void clear() {
        mViewUpdaters = new ArrayList<>(3);
        mDolphinDataManager.setServicesDiscoveredFinished(false);
    }

    private class BleCallbackInstnce extends BleCallback {

        @Override
        public void onServicesDiscovered(boolean success) {
            mDolphinDataManager.setServicesDiscoveredFinished(success);
        }

        @Override
        public void onGetPsState(ConfigParamsRead.PS_state ps_state) {
            mDolphinDataManager.setPS_state(ps_state);

            // The weekly timer flag is cleared before the listeners are notified.
            if (ps_state == ConfigParamsRead.PS_state.off) {
                mDolphinDataManager.setWeeklyTimerEnabled(false);
            }
            notifyListeners();

        }

        @Override
        public void onGetLedStatus(boolean isAllowed) {
            mDolphinDataManager.setLedAllowed(isAllowed);
        }

        @Override
        public void onRssiRead(int rssi) {
            // Unchanged readings are ignored, so polling RSSI causes a redraw only when the value
            // moves.
            if (mDolphinDataManager.getRssi() != rssi) {
                mDolphinDataManager.setRssi(rssi);
                notifyListeners();
            }
        }

        @Override
        public void onGetStatusRead(GetStatusRead getStatusRead, Error error) {
            // A null or unchanged status is ignored entirely, including the fault handling below.
            if (getStatusRead != null && !getStatusRead.equals(mDolphinDataManager.getGetStatusRead())) {
                mDolphinDataManager.setGetStatusRead(getStatusRead);

                if (getStatusRead.getWorkingStatus() == GetStatusRead.WorkingStatus.fault) {
                    // The internal-parameters reply comes back through onInternalParamsRead, which
                    // sets the error text; any non-fault status clears it instead.
                    if (mDolphinDataManager.isCheck128()) {
                        mBLEManager.readInternalParams();
                        Log.e("", "REQUEST OF 128 FROM onGetStatusRead");
                    }
                } else {
                    mDolphinDataManager.setDolphinError(null);
                }
                notifyListeners();
            }
        }

        @Override
        public void onGetCleanMode(ConfigParamsRead.CleanMode cleanMode) {
            if (cleanMode == null) {
                Log.e(TAG, "onGetCleanMode - CleanMode returned null, trying again");
                // A quick retry is sent only when a clean mode is already known; otherwise
                // DataUpdater keeps asking while the pool system is on and the mode is unknown.
                if (mDolphinDataManager.getCleanMode() != null) {
                    GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBLEManager.getCleanMode();
                        }
                    }, 200); // 200ms delay
                }
            } else if (mDolphinDataManager.getCleanMode() != cleanMode) {
                mDolphinDataManager.setCleanMode(cleanMode);
                notifyListeners();
            }
        }

        @Override
        public void onGetWeeklyProgram(WeeklyTimerData weeklyTimerData) {
            if (weeklyTimerData == null) {
                mDolphinDataManager.setWeeklyReceived(false);
                Log.e(TAG, "weeklyTimerData = null");
            } else {
                // The timer counts as enabled only when the received data is not empty, and only
                // then is the data stored; empty data leaves the previous data in place.
                boolean isEmpty = !weeklyTimerData.isEmpty();
                mDolphinDataManager.setWeeklyTimerEnabled(isEmpty);
                if (isEmpty) {
                    mDolphinDataManager.setWeeklyTimerData(weeklyTimerData);
                }
            }
        }

        @Override
        public void onGetCycleTime(Integer cycleTime) {
            mDolphinDataManager.setCycleTime(cycleTime);
            // Stored as minutes with one decimal, for example 90 becomes "1.5"; the "###.0"
            // pattern has no required integer digit, so 30 becomes ".5".
            prefs.edit().putString("cycleTime", "" + myFormatter.format(mDolphinDataManager.getCycleTime() / 60.0)).apply();
        }

        @Override
        public void onInternalParamsRead(InternalParamsRead internalParamsRead) {

            String newDolphinError = internalParamsRead.getDolphinErrorText();
            String oldDolphinError = mDolphinDataManager.getDolphinError();
            // Covers a change in either direction, including null to text and text to null, so
            // clearing an error also notifies listeners.
            if ((newDolphinError != null && !newDolphinError.equals(oldDolphinError))
                    || (oldDolphinError != null && !oldDolphinError.equals(newDolphinError))) {
                mDolphinDataManager.setDolphinError(newDolphinError);
                notifyListeners();
            }
            // The remaining fields are routed through the single-value handlers so each applies
            // its own change check and storage.
            onGetCleanMode(internalParamsRead.getCleanMode());

            onGetCycleTime(internalParamsRead.getCycleTime());

            onGetLedState(internalParamsRead.getLedState());
            onGetProgramCS(internalParamsRead.getProgramCS());
        }

        @Override
        public void onGetLedState(String ledState) {
            mDolphinDataManager.setLedState(ledState);
            Log.d(TAG, "Saving led state to mDolphinDataManager: " + ledState);

            super.onGetLedState(ledState);
        }

        @Override
        public void onGetProgramCS(String programCS) {
            // Reads the checksum as a decimal string and stores it as lowercase hex, for example
            // "255" becomes "ff"; a non-numeric or null string makes parseInt throw.
            String SC = Integer.toHexString(Integer.parseInt(programCS));
            mDolphinDataManager.setProgramCS(SC);
            super.onGetProgramCS(programCS);
        }

        @Override
        public void onGetOwner(ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay owner) {
            mDolphinDataManager.setOwnerOfWeeklyTimer(owner);
            super.onGetOwner(owner);
        }

        @Override
        public void onSetRTC() {
            mDolphinDataManager.setRtcUpdated(true);
            super.onSetRTC();
        }

        @Override
        public void onGetDelayTime(int delayTime) {
            mDolphinDataManager.setDelayTime(delayTime);
            super.onGetDelayTime(delayTime);
        }

        @Override
        public void onGetWeeklyRepeat(boolean value) {
            super.onGetWeeklyRepeat(value);
        }
    }

    private class UpdaterTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own background thread, so everything it touches is shared with
            // the callbacks and public methods.
            mDataUpdater.run();
        }
    }

    private class DataUpdater implements Runnable {

        @Override
        public void run() {
            // Until services are discovered no request is sent and no counter moves, so the
            // first-time offsets start counting only once the link is usable.
            if (mDolphinDataManager.isServicesDiscoveredFinished()) {

                if (mTimesToRun > 0) {
                    // Example: starting at 3, the next three ticks do work, leaving 2, 1 and 0,
                    // and the tick after that returns.
                    mTimesToRun--;
                } else if (mTimesToRun == 0) {
                    return;
                }
                if (mShouldReadRssi) {
                    mBLEManager.readRemoteRssi();
                }
                if (!mDolphinDataManager.isRtcUpdated()) {
                    mBLEManager.setRTC();
                }

                // Clean mode is polled only while the system is on and the mode is unknown;
                // otherwise the counter is set to 0, so the first matching tick asks at once and
                // then every fifth tick.
                if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on && mDolphinDataManager.getCleanMode() == null) {
                    if (mGetCleanModeCounter <= 0) {
                        mGetCleanModeCounter = GET_CLEAN_MODE_STEP;
                        if (mDolphinDataManager.isCheck128()) {
                            Log.d("DIMKA", "Asking for clean mode");
                        }
                        mBLEManager.getCleanMode();
                    } else {
                        mGetCleanModeCounter--;
                    }
                } else {
                    mGetCleanModeCounter = 0;
                }
                if (mDolphinDataManager.isCheckCharacteristicsServiceUpdater()) {
                    mBLEManager.getEnabledFeatures();
                }
                // Sent on every tick, unlike the counter-driven requests below.
                mBLEManager.getOwnerOfWeeklyTimer();
                // Starting at 5, the first request goes out on the 6th tick and then on every
                // 11th.
                if (mGetPsStateCounter <= 0) {
                    mGetPsStateCounter = GET_PS_STATE_STEP;
                    Log.d("DIMKA", "Asking for PS State");
                    mBLEManager.getPsState();
                } else {
                    mGetPsStateCounter--;
                }
                // Starting at 2, it fires on the 3rd tick and then on every 5th. The counter
                // resets even when the system is off, so that off-state skip costs a full cycle.
                if (mGetDelayDataCounter <= 0) {
                    mGetDelayDataCounter = GET_DELAY_DATA_STEP;
                    if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.off) {
                        mBLEManager.getDelayTime();
                        mBLEManager.getWeeklyProgram();
                    }
                } else {
                    mGetDelayDataCounter--;
                }
                if (mGetStatusCounter <= 0) {
                    mGetStatusCounter = GET_STATUS_STEP;
                    // The counter resets whether or not the request is sent, so enabling the check
                    // mid-cycle waits for the next slot.
                    if (mDolphinDataManager.isCheck128()) {
                        mBLEManager.getStatusRead();
                    }
                    Log.d("BLEManager", "command " + "getStatusRead" + " ! ");
                } else {
                    mGetStatusCounter--;
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns this instance directly, which works only for clients in the same process.
         */
        public StatusUpdaterService getService() {
            return StatusUpdaterService.this;
        }
    }
}
