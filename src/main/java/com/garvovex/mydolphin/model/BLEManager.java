/*
 * Drives the app's BLE exchange with the robot. Public request methods build command packets with
 * the model.data packet classes and write them to one characteristic of a single GATT service.
 * Replies come back as broadcast intents, which a private receiver reassembles and routes to
 * registered BleCallback listeners. Writes go through writePacketRetryHelper, or through a lighter
 * joystick path, and both read the shared mGatt and the BluetoothLeService singleton.
 * registerReceiver must run before any reply can be heard; it also fetches the GATT after a delay
 * and starts service discovery, and unregisterReceiver undoes both. The listener list, reassembly
 * buffer and retry counter are guarded by this object's monitor, which the receiver also locks.
 */
package com.garvovex.mydolphin.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.garvovex.mydolphin.activities.DeviceActivity;
import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.GlobalData;
import com.garvovex.mydolphin.data.Time;
import com.garvovex.mydolphin.data.WeeklyTimerData;
import com.garvovex.mydolphin.model.data.BTCommand;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.ConfigParamsWrite;
import com.garvovex.mydolphin.model.data.DolphinData;
import com.garvovex.mydolphin.model.data.GetStatusRead;
import com.garvovex.mydolphin.model.data.InternalParamsRead;
import com.garvovex.mydolphin.model.data.ParametersData;
import com.garvovex.mydolphin.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class BLEManager {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Lazily created by getInstance. Because it is the one shared instance, it owns the listener
     * list and the reassembly buffer for every caller.
     */
    private static BLEManager mInstance;

    /**
     * Retry budget for deferred writes while the GATT is not ready, and also the starting value of
     * mInternalParamsReadRetry.
     */
    private static final int NUM_OF_RETRIES = 5;
    /**
     * Reused as the base of the random write-retry delay, as the argument to the service's wait
     * calls, as the delay before fetching the GATT and as the delay before resending quit-RC after
     * an error ack.
     */
    private static final int GATT_TIMEOUT = 300;// millis

    /**
     * True between registerReceiver and unregisterReceiver. It makes both calls idempotent, so the
     * receiver is never registered or unregistered twice.
     */
    private boolean mIsReceiving = false;
    /**
     * Static count of joystick writes, used only in a log line.
     */
    private static int counterSendCommand = 0;

    /**
     * Holds the chunks of one notification reply until mCurrentDataLength bytes have arrived. A
     * reply that would exceed 256 bytes is dropped.
     */
    private byte[] mAckByteBuffer = new byte[256];
    /**
     * Number of bytes of the current reply already in mAckByteBuffer; zero means no reply is in
     * progress.
     */
    private int mAckByteBufferSize = 0;
    /**
     * Expected total length of the reply being assembled. It is set from the packet class's
     * getAckDataLength when a chunk starting with SOP arrives.
     */
    private int mCurrentDataLength = 0;

    /**
     * Counts down across failed internal-params reads and is reset to NUM_OF_RETRIES after a read
     * succeeds.
     */
    private int mInternalParamsReadRetry = NUM_OF_RETRIES;

    /**
     * Lets the joystick path enable notifications once instead of on every write. Nothing here
     * sets it back to true.
     */
    private boolean setCharNotifEnabled = true;

    //Gatt Services (BLE)
    private BluetoothGatt mGatt;

    /**
     * Creates the instance on the first call; every later call returns the same object.
     */
    public static BLEManager getInstance() {
        if (mInstance == null)
            mInstance = new BLEManager();
        return mInstance;
    }

    private BLEManager() {
    }

    /**
     * Entry point for every non-joystick request; starts the helper with the full retry budget.
     */
    private boolean writePacket(final byte[] packet, final String uuidStr) {
        return writePacketRetryHelper(packet, uuidStr, NUM_OF_RETRIES);
    }

    /**
     * Looks up the characteristic under the service UUID, enables notifications on it and writes
     * the packet, returning the write result. It returns false when the write is deferred or when
     * the service or characteristic is missing.
     */
    private boolean writePacketRetryHelper(final byte[] packet, final String uuidStr, final int retries) {
        BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
        BluetoothGattCharacteristic characteristic;
        // Captured so the deferred Runnable can resend the same bytes.
        final byte[] localPacket = packet;
        boolean res = false;

        // When either the GATT or the service singleton is null, the write is rescheduled on the
        // shared handler. The result of that later attempt is not passed back, so this call
        // returns false.
        if (mGatt == null || bluetoothLeService == null) {
            // GATT not ready yet: retry after a random delay
            if (retries > 0) {
                // nextDouble is in [0,1), so the delay falls between 0 and 600 ms; a draw of 0.25
                // gives 0.25*300*2 = 150 ms. Starting from 5, the packet is rescheduled at most
                // five times, and once retries reaches 0 it is dropped with no log.
                long delay = (long) ((new Random().nextDouble() * GATT_TIMEOUT) * 2);
                GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writePacketRetryHelper(localPacket, uuidStr, retries - 1);
                    }
                }, delay);
            }
        } else {
            // All packet types share this one service; only the characteristic UUID differs by
            // packet type.
            BluetoothGattService bluetoothGattService = mGatt.getService(UUID.fromString(DolphinData.CC2540_SERVICE_UUID));
            if (bluetoothGattService == null) {
                Log.e(TAG, "getBluetoothGattService() error: bluetoothGattService CC2540_SERVICE_UUID not found");
            } else {
                characteristic = null;
                // UUID.fromString throws IllegalArgumentException on a malformed string. Catching
                // it leaves characteristic null, so the branch below logs it.
                try {
                    characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(uuidStr));
                } catch (Throwable t) {
                    // ignore
                }

                if (characteristic == null) {
                    Log.e(TAG, "writePacket error: characteristic " + uuidStr + " not found");
                } else {

                    //Start listening to the characteristic changes
                    bluetoothLeService.setCharacteristicNotification(characteristic, true);
                    // Notification setup comes before the write so that the reply, which arrives
                    // as a notification, can be delivered. Both waits run on the caller's thread,
                    // so a request method blocks while they run.
                    bluetoothLeService.waitIdle(GATT_TIMEOUT);

                    //Write data
                    res = bluetoothLeService.writeCharacteristic(characteristic, packet);
                    bluetoothLeService.waitFixedTime(GATT_TIMEOUT);
                }
            }
        }


        return res;
    }

    /**
     * Joystick writes skip the retry path. They use the same service lookup but call
     * writeJoystickCharacteristic and wait with a smaller argument.
     */
    private boolean writePacketJoyStick(final byte[] packet, final String uuidStr) {
        return writePacketRetryHelperJoyStick(packet, uuidStr, NUM_OF_RETRIES);
    }

    /**
     * Returns the write result, or false when the GATT, the service or the characteristic is
     * missing.
     */
    private boolean writePacketRetryHelperJoyStick(final byte[] packet, final String uuidStr, final int retries) {
        BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
        BluetoothGattCharacteristic characteristic;
        boolean res = false;

        // substring(0, 8) needs a UUID string of at least eight characters, which any standard
        // UUID string has.
        Log.i(TAG, "Nexus, writePacket command sending packet " + uuidStr.substring(0, 8) + " " + DolphinData.toString(packet));

        // With no GATT the command is dropped: the joystick sends its position again anyway.
        if (mGatt == null || bluetoothLeService == null)
            return res;
        BluetoothGattService bluetoothGattService = mGatt.getService(UUID.fromString(DolphinData.CC2540_SERVICE_UUID));
        if (bluetoothGattService == null) {
            Log.e(TAG, "getBluetoothGattService() error: bluetoothGattService CC2540_SERVICE_UUID not found");
        } else {
            characteristic = null;
            try {
                characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(uuidStr));
            } catch (Throwable t) {
                // ignore
            }

            if (characteristic == null) {
                Log.e(TAG, "writePacket error: characteristic " + uuidStr + " not found");
            } else {

                //Start listening to the characteristic changes
                if(setCharNotifEnabled){
                    bluetoothLeService.setCharacteristicNotification(characteristic, true);
                    setCharNotifEnabled = false;
                }

                counterSendCommand++;
                Log.i("BLEMANAGER_JOYSTICK", "ho sent Num: " + counterSendCommand);
                res = bluetoothLeService.writeJoystickCharacteristic(characteristic, packet);
                // Passes 50 rather than GATT_TIMEOUT's 300, keeping the pause between joystick
                // updates shorter than on the normal path.
                bluetoothLeService.waitFixedTime(50);
            }
        }


        return res;
    }


    /****************************** BleCallback Handling ********************************/
    private ArrayList<WeakReference<BleCallback>> mCallbacksArr = new ArrayList<>();

    /**
     * Listeners are held by WeakReference, so the caller must keep its own strong reference or the
     * listener is collected and pruned. A listener already present, compared by identity, is not
     * added twice. Adding null stores an empty reference, which the next pruning removes.
     */
    public void addBleListener(BleCallback bleCallback) {
        synchronized (this) {
            removeDeadBleListeners();

            for (WeakReference<BleCallback> wr : mCallbacksArr) {
                if (wr.get() == bleCallback)
                    return;
            }

            mCallbacksArr.add(new WeakReference<>(bleCallback));
        }
    }

    /**
     * Returns the removed listener, or null when it was not registered. The removal inside the
     * for-each is followed at once by a return, so the iterator never advances after the list
     * changes and no ConcurrentModificationException arises.
     */
    public BleCallback removeBleListener(BleCallback bleCallback) {
        synchronized (this) {
            removeDeadBleListeners();

            for (WeakReference<BleCallback> wr : mCallbacksArr) {
                if (wr.get() == bleCallback) {
                    mCallbacksArr.remove(wr);
                    return wr.get();
                }
            }
            return null;
        }
    }

    /**
     * Collects cleared references first and removes them afterwards, because removing while
     * iterating mCallbacksArr would throw ConcurrentModificationException.
     */
    private void removeDeadBleListeners() {
        synchronized (this) {
            //remove dead listeners
            ArrayList<WeakReference<BleCallback>> deadLiksArr = new ArrayList<>();
            for (WeakReference<BleCallback> wr : mCallbacksArr) {
                if (wr.get() == null) {
                    deadLiksArr.add(wr);
                }
            }
            for (WeakReference<BleCallback> wr : deadLiksArr) {
                mCallbacksArr.remove(wr);
            }
        }
    }

    /**
     * Receives one fully reassembled reply and routes it by characteristic UUID. Within a UUID,
     * byte 1 of the reply holds the command code that selects the listener method. It is called
     * from onCharacteristicChanged under the same lock, so listener methods run while this
     * object's monitor is held.
     */
    private void onDataReceived(final String uuidStr, final byte[] value, int status) {
        synchronized (this) {
            if (uuidStr.equals(GetStatusRead.UUID)) {
                // Status replies are not split by command code; each live listener receives the
                // parsed object with a null second argument.
                GetStatusRead getStatusRead = GetStatusRead.getAck(value);

                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                    if (wr.get() != null)
                        wr.get().onGetStatusRead(getStatusRead, null);
                }
            } else if (uuidStr.equals(BTCommand.UUID)) {
                // getAck returns an Error for a failed command and null on success. value[1] is
                // read in both branches, so command replies must be at least two bytes long.
                Error error = BTCommand.getAck(value);
                if (error != null) {
                    Log.e(TAG, "getCommandAck error: " + error.getMessage());
                    final BTCommand.CommandType cmdType = BTCommand.CommandType.get(value[1]);
                    if (cmdType == null)
                        Log.e(TAG, "getCommandAck error: cmdType not found - " + value[1]);
                    else {
                        switch (cmdType) {
                            // A failed quit-RC command is sent again after GATT_TIMEOUT. Each new
                            // error ack schedules another resend, and no count of resends is kept
                            // here.
                            case Quite_RC_mode:
                                GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        quitRcMode();
                                    }
                                }, GATT_TIMEOUT);
                                break;
                            // Listeners learn of a failed autoclean change through false; the
                            // success branch below passes true.
                            case Autoclean_Enable:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetAutocleanEnableCmdComplete(false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // On success, most command codes map to exactly one completion callback.
                    final BTCommand.CommandType cmdType = BTCommand.CommandType.get(value[1]);
                    if (cmdType == null)
                        Log.e(TAG, "getCommandAck error: cmdType not found - " + value[1]);
                    else {
                        switch (cmdType) {
                            case Quite_RC_mode:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onQuiteRcModeCmdComplete();
                                }
                                break;
                            case Autoclean_Enable:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetAutocleanEnableCmdComplete(true);
                                }
                                break;
                            case Shutdown_dolphin:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onTurnOffCmdComplete();
                                }
                                break;
                            case Startup_dolphin:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onTurnOnCmdComplete();
                                }
                                break;
                            case Reset_Dolphin:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onResetDolphinCmdComplete();
                                }
                                break;
                            case Card_Test:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetSelfTestAcknowledge();
                                }
                                break;
                            case Ping:
                                Log.d("", "");
                                break;
                            case Joystick_cmd:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onJoystickCmdComplete();
                                }
                                break;
                            case Leds:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onLedStateCmdComplete();
                                }
                                break;
                            // Acks for Home, Wall_Sensor, Reset_Faults and Reset_Filter_Indication
                            // are accepted without notifying any listener.
                            case Home:
                            case Wall_Sensor:
                            case Reset_Faults:
                            case Reset_Filter_Indication:
                                break;
                            default:
                                Log.d("", "");
                                break;
                        }
                    }
                }
            } else if (uuidStr.equals(ConfigParamsRead.UUID)) {
                // getAck returns null, an Error, or a value whose type depends on the code. Each
                // cast below must match the type getAck produces for that code.
                Object ack = ConfigParamsRead.getAck(value);
                // A null ack is ignored without a log.
                if (ack == null)
                    ;
                else if (ack instanceof Error)
                    Log.e(TAG, "ConfigParamRead error: " + ((Error) ack).getMessage());
                else {

                    // The code comes from byte 1 of the raw reply, not from the parsed ack.
                    ConfigParamsRead.CommandType eCode = ConfigParamsRead.CommandType.get(value[1]);
                    if (eCode == null)
                        Log.e(TAG, "ConfigParamRead error: Code not found - " + value[1]);
                    else {
                        switch (eCode) {
                            // The ack is unboxed to boolean for each live listener.
                            case repeat_weekly_scheduler_flag: {
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null) {
                                        wr.get().onGetWeeklyRepeat((boolean) ack);
                                        Log.d("", "Weekly BleCallback = " + (boolean) ack);
                                    }
                                }
                                break;
                            }
                            case PS_State:
                                Log.d("", "Data received");
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetPsState((ConfigParamsRead.PS_state) ack);
                                }
                                break;
                            case FW_version:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetFW_Version((String) ack);
                                }
                                break;
                            // Replies for Climbing_Period, RTC, Pool_Length and
                            // MMI_delay_selection are parsed but reach no listener.
                            case Climbing_Period:
                                break;
                            case delay_time:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetDelayTime((Integer) ack);
                                }
                                break;
                            case Weekly_Program:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetWeeklyProgram((WeeklyTimerData) ack);
                                }
                                break;
                            case RTC:
                                break;
                            case Cycle_Time:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetCycleTime((Integer) ack);
                                }
                                break;
                            case Working_Clean_Mode:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetCleanMode((ConfigParamsRead.CleanMode) ack);
                                }
                                break;

                            case Pool_Length:
                                break;

                            // The ack is passed as an Object, so listeners must cast it
                            // themselves.
                            case Feature_Enable_OR_Disable:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetEnabledFeatures(ack);
                                }
                                break;

                            case Owner_of_Weekly_Timer_and_Delay:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onGetOwner((ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay) ack);
                                }
                                break;

                            case MMI_delay_selection:

                                break;


                            default:
                                Log.d("", "");
                                break;
                        }
                    }
                }
            } else if (uuidStr.equals(ConfigParamsWrite.UUID)) {
                // Write acks only confirm completion, and listeners receive no value. An Error is
                // logged without notifying anyone.
                Error error = ConfigParamsWrite.getAck(value);
                if (error != null) {
                    Log.e(TAG, "getCommandAck error: " + error.getMessage());
                } else {

                    // As with reads, byte 1 selects which write has completed.
                    ConfigParamsWrite.CommandType eCode = ConfigParamsWrite.CommandType.get(value[1]);

                    if (eCode == null)
                        Log.e(TAG, "ConfigParamsWrite error: Code not found - " + value[1]);
                    else {
                        switch (eCode) {
                            case cycle_time:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetCycleTimeComplete();
                                }
                                break;
                            case climbing_wall_time:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetClimbingWallTime();
                                }
                                break;
                            case delay_mode_time:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetDelayTimeComplete();
                                }
                                break;
                            case Weekly_Program:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetWeeklyProgtamComplete();
                                }
                                break;
                            case Working_Clean_Mode:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetCleanModeComplete();
                                }
                                break;
                            case repeat_weekly_scheduler_flag:
                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetWeeklyRepeatComplete();
                                }
                                break;
                            case RTC:

                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetRTC();
                                }
                                break;
                            case Feature_Enable_OR_Disable:

                                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                                    if (wr.get() != null)
                                        wr.get().onSetFeatures();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (uuidStr.equals(InternalParamsRead.UUID)) {
                // A successful internal-params reply resets the retry budget, so a later failure
                // starts a fresh series.
                InternalParamsRead internalParamsRead = InternalParamsRead.getAck(value);
                // A null parse result is dropped silently.
                if (internalParamsRead != null) {
                    if(internalParamsRead.getErrorCode() == InternalParamsRead.ErrorCode.NOERR) {
                        mInternalParamsReadRetry = NUM_OF_RETRIES;
                        for (WeakReference<BleCallback> wr : mCallbacksArr) {
                            if (wr.get() != null)
                                wr.get().onInternalParamsRead(internalParamsRead);
                        }
                    }else{
                        // Retries continue while the counter is at least 0, and the decrement
                        // happens inside the delayed task. Starting at 5, failures schedule
                        // retries at counts 5, 4, 3, 2, 1 and 0, six in all. The failure that
                        // finds -1 takes the permanent-error branch.
                        if(mInternalParamsReadRetry >= 0){
                            // Internal-params retries are spaced a fixed 3 s apart, ten times
                            // GATT_TIMEOUT.
                            long delay = 3000;
                            GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mInternalParamsReadRetry--;
                                    readInternalParams();
                                }
                            }, delay);
                            // The logged try number is NUM_OF_RETRIES minus the counter plus one:
                            // 1 when the counter is 5, and 6 when it is 0.
                            Log.w(TAG, "InternalParamsRead error, try:" + (NUM_OF_RETRIES-mInternalParamsReadRetry+1) + " next try in:" + delay + " millis");
                        }else{
                            Log.e(TAG, "InternalParamsRead permanent error, stop trying");
                            // The error listener and the activity are told only when the check
                            // flag is set, and only then is the counter reset. With the flag clear
                            // the counter stays at -1, so every later failure comes straight back
                            // here until a success resets it.
                            if(DolphinDataManager.getInstance().isCheck128()) {
                                if (DolphinDataManager.getInstance().getOn128ErrorListener() != null) {
                                    DolphinDataManager.getInstance().getOn128ErrorListener().errorGetting128();
                                }
                                DeviceActivity.onErrorsIn128();
                                mInternalParamsReadRetry = NUM_OF_RETRIES;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the five actions the receiver handles. These strings must match the actions on the
     * intents it is meant to receive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cymeria.mydolphin.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.cymeria.mydolphin.ACTION_DATA_NOTIFY");
        intentFilter.addAction("com.cymeria.mydolphin.ACTION_DATA_WRITE");
        intentFilter.addAction("com.cymeria.mydolphin.ACTION_DATA_READ");
        intentFilter.addAction("com.cymeria.mydolphin.ACTION_RSSI_READ");
        return intentFilter;
    }

    /**
     * Receives GATT events as broadcast intents and hands each one to a handler method under the
     * manager's monitor, so event handling and listener-list changes never interleave.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            synchronized (BLEManager.this) {
                String action;
                String uuidStr;
                byte[] value;

                action = intent.getAction();
                int status;

                // A missing status extra counts as GATT_SUCCESS, so an intent without one is
                // treated as successful.
                status = intent.getIntExtra("com.cymeria.mydolphin.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
                if ("com.cymeria.mydolphin.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // The early return on failed discovery also skips the generic status log at
                    // the end.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.e(TAG, "Service discovery failed");
                        onServicesDiscovered(false);
                        return;
                    } else {
                        Log.d(TAG, "Service discovery succeeded");
                        onServicesDiscovered(true);
                    }
                } else if ("com.cymeria.mydolphin.ACTION_DATA_NOTIFY".equals(action)) {
                    value = intent.getByteArrayExtra("com.cymeria.mydolphin.EXTRA_DATA");
                    uuidStr = intent.getStringExtra("com.cymeria.mydolphin.EXTRA_UUID");
                    // Notifications carry the reply bytes and may split one reply across several
                    // intents.
                    onCharacteristicChanged(uuidStr, value, status);
                } else if ("com.cymeria.mydolphin.ACTION_DATA_WRITE".equals(action)) {
                    uuidStr = intent.getStringExtra("com.cymeria.mydolphin.EXTRA_UUID");
                    value = intent.getByteArrayExtra("com.cymeria.mydolphin.EXTRA_DATA");
                    onCharacteristicWrite(uuidStr, value, status);
                } else if ("com.cymeria.mydolphin.ACTION_DATA_READ".equals(action)) {
                    uuidStr = intent.getStringExtra("com.cymeria.mydolphin.EXTRA_UUID");
                    value = intent.getByteArrayExtra("com.cymeria.mydolphin.EXTRA_DATA");
                    onCharacteristicsRead(uuidStr, value, status);
                } else if ("com.cymeria.mydolphin.ACTION_RSSI_READ".equals(action)) {
                    // A missing RSSI extra reads as 0.
                    int rssi = intent.getIntExtra("com.cymeria.mydolphin.EXTRA_RSSI", 0);
                    onRssiRead(rssi, status);
                }
                // Every non-success status is logged once here, after the action-specific
                // handling.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "GATT error code: " + status);
                }
            }
        }

        // Reassembles a reply from notification chunks. A chunk starting with SOP starts a new
        // reply, whose expected length comes from the packet class for that UUID. Every chunk is
        // then appended until the byte count reaches that length, when the bytes are copied out
        // and passed to onDataReceived. For example, an expected length of 20 split into chunks of
        // 16 and 4 bytes buffers 16 bytes, then reaches 20 and dispatches.
        private void onCharacteristicChanged(String uuidStr, byte[] value, int status) {
            synchronized (BLEManager.this) {
                // Null or empty notifications are discarded before value[0] is read.
                if (value == null || value.length == 0) {
                    Log.e(TAG,"onCharacteristicChanged Error - empty data");
                    return;
                }

                //a start of full packet indicator begins a new data set
                if(value[0] == DolphinData.SOP){
                    //new packet was sent before getting the old one
                    if(mAckByteBufferSize > 0){
                        Log.e(TAG,"onCharacteristicChanged Error - previous data set wasn't completely processed before new one ws started");
                        // The unfinished reply is discarded so the new one starts at offset 0.
                        mAckByteBufferSize = 0;
                    }

                    if (uuidStr.equals(BTCommand.UUID)) {
                        mCurrentDataLength = BTCommand.getAckDataLength();
                    }
                    else if (uuidStr.equals(ConfigParamsRead.UUID)) {
                        mCurrentDataLength = ConfigParamsRead.getAckDataLength();
                    }
                    else if (uuidStr.equals(ConfigParamsWrite.UUID)) {
                        mCurrentDataLength = ConfigParamsWrite.getAckDataLength();
                    }
                    else if (uuidStr.equals(InternalParamsRead.UUID)) {
                        mCurrentDataLength = InternalParamsRead.getAckDataLength();
                    }else if (uuidStr.equals(GetStatusRead.UUID)) {
                        mCurrentDataLength = GetStatusRead.getAckDataLength();
                    }else{
                        // A start chunk from an unknown characteristic is dropped before
                        // buffering, since its expected length is unknown.
                        Log.e(TAG,"onCharacteristicChanged Error - Unknown UUID:"+uuidStr);
                        return;
                    }
                }

                //Append data to byte buffer
                if (value.length > mAckByteBuffer.length - mAckByteBufferSize) {
                    // With 250 of 256 bytes held, a 10-byte chunk exceeds the 6 free bytes. The
                    // partial reply is then discarded and the chunk is dropped.
                    Log.e(TAG,"onCharacteristicChanged Error - data exceeds buffer size. Data size = "+(mAckByteBufferSize + value.length));
                    mAckByteBufferSize = 0;
                    return;
                }
                // A chunk without SOP continues the reply already in progress. If none is in
                // progress, it is stored at offset 0 against the previous expected length.
                System.arraycopy(value, 0, mAckByteBuffer, mAckByteBufferSize, value.length);
                mAckByteBufferSize += value.length;

                //Only send new data to app if the current data set is completed
                if(mAckByteBufferSize == mCurrentDataLength) {
                    //Get data from buffer
                    byte[] data = Arrays.copyOf(mAckByteBuffer, mAckByteBufferSize);

                    //reset buffer and data size for next data read
                    mAckByteBufferSize = 0;

                    // The count is reset before dispatch, so the next reply starts at offset 0
                    // even if a listener throws. The UUID of the completing chunk is the one used
                    // for routing.
                    onDataReceived(uuidStr, data, status);
                }else if(mAckByteBufferSize > mCurrentDataLength){
                    // An overlong reply is only logged. Its bytes stay buffered until a later SOP
                    // chunk or the capacity check resets the count.
                    Log.e(TAG,"onCharacteristicChanged Error - data size too big. Data size = "+mAckByteBufferSize);
                }
            }
        }

        private void onCharacteristicWrite(String uuidStr, byte[] value, int status) {
            synchronized (BLEManager.this) {
            }
        }

        private void onCharacteristicsRead(String uuidStr, byte[] value, int status) {
            synchronized (BLEManager.this) {
            }
        }

        // Forwards the RSSI value to each live listener; the status is only logged.
        private void onRssiRead(int rssi, int status) {
            synchronized (BLEManager.this) {
                Log.i(TAG, "onRssiRead: status=" + status + "  rssi=" + rssi);
                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                    if (wr.get() != null)
                        wr.get().onRssiRead(rssi);
                }
            }
        }

        // Forwards only the success flag to each live listener.
        private void onServicesDiscovered(boolean success) {
            synchronized (BLEManager.this) {
                for (WeakReference<BleCallback> wr : mCallbacksArr) {
                    if (wr.get() != null)
                        wr.get().onServicesDiscovered(success);
                }
            }

        }

    };

    /**
     * Registers the receiver on the application context held by GlobalData and then calls
     * createGatt, so the receiver is in place before discovery starts. Calling it again while
     * registered does nothing.
     */
    public void registerReceiver() {
        synchronized (this) {
            if (!mIsReceiving) {
                GlobalData.getInstance().getContext().registerReceiver(mGattUpdateReceiver, BLEManager.makeGattUpdateIntentFilter());
                mIsReceiving = true;

                createGatt();
            }
        }
    }

    /**
     * Reverses registerReceiver and drops the GATT reference; a second call does nothing.
     */
    public void unregisterReceiver() {
        synchronized (this) {
            if (mIsReceiving) {
                GlobalData.getInstance().getContext().unregisterReceiver(mGattUpdateReceiver);
                mIsReceiving = false;

                closeGatt();
            }
        }
    }

    /**
     * Fetches the GATT from BluetoothLeService after GATT_TIMEOUT on the shared handler. A null
     * result unregisters the receiver, which also clears mIsReceiving so that a later
     * registerReceiver can try again. Otherwise it starts service discovery, and the receiver
     * passes its discovered action to listeners through onServicesDiscovered.
     */
    private void createGatt() {
        GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGatt = BluetoothLeService.getBtGatt();

                if (mGatt == null) {
                    unregisterReceiver();
                } else {
                    //Start discover process
                    mGatt.discoverServices();
                }
            }
        }, GATT_TIMEOUT);
    }

    /**
     * Clears the reference on the handler thread, after tasks already queued there. It does not
     * call close or disconnect on the BluetoothGatt, and writes that follow take the
     * deferred-retry path.
     */
    private void closeGatt() {
        GlobalData.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (mGatt != null) {
                    mGatt = null;
                }
            }
        });
    }

    /**
     * Completion or failure arrives as onSetAutocleanEnableCmdComplete with true or false.
     */
    public void setAutocleanEnabled(boolean value) {
        BTCommand cmd = new BTCommand(BTCommand.CommandType.Autoclean_Enable, value ? BTCommand.ARGS.ON : BTCommand.ARGS.OFF);
        byte[] packet = cmd.getBytes();
        writePacket(packet,BTCommand.UUID);
    }

    /**
     * Also invoked from onDataReceived when the quit-RC ack reports an error.
     */
    public void quitRcMode() {
        BTCommand cmd = new BTCommand(BTCommand.CommandType.Quite_RC_mode);
        byte[] packet = cmd.getBytes();
        writePacket(packet,BTCommand.UUID);
    }

    /**
     * Like the other BTCommand requests, the matching success ack is routed by code in
     * onDataReceived; here it reaches onTurnOnCmdComplete.
     */
    public void turnOnRobot() {
        BTCommand cmd = new BTCommand(BTCommand.CommandType.Startup_dolphin);
        byte[] packet = cmd.getBytes();
        Log.d("", "Turning on");
        writePacket(packet,BTCommand.UUID);
    }

    public void turnOffRobot() {
        BTCommand cmd = new BTCommand(BTCommand.CommandType.Shutdown_dolphin);
        byte[] packet = cmd.getBytes();
        Log.d("", "Turning off");
        writePacket(packet,BTCommand.UUID);
    }

    public void resetRobot() {
        BTCommand cmd = new BTCommand(BTCommand.CommandType.Reset_Dolphin);
        byte[] packet = cmd.getBytes();

        writePacket(packet,BTCommand.UUID);
    }

    /**
     * Joystick commands use writePacketJoyStick, so they are dropped rather than retried while the
     * GATT is unavailable.
     */
    public void sendJoystickCommand(int left, int right) {
        // Negative speeds are sent in sign-magnitude form, with bit 7 as the sign and the low bits
        // as the magnitude. So -30 becomes 0x80 | 30 = 158, while 30 stays 30.
        left = (left < 0) ? ((0x80) | Math.abs(left)) : left;//mask the bit for negative value.
        right = (right < 0) ? ((0x80) | Math.abs(right)) : right;//mask the bit for negative value.
        BTCommand cmd = BTCommand.getJoystickCommand(left, right);
        byte[] packet = cmd.getBytes();

        writePacketJoyStick(packet,BTCommand.UUID);
    }

    public void sendLedState(final String ledState) {
        // The state string is parsed as hexadecimal and then sent as its decimal text, so "1A"
        // becomes 26 and the string "26". A string that is not hex throws NumberFormatException
        // before anything is sent.
        int intCommand = Integer.parseInt(ledState, 16);
        String s = intCommand + "";

        BTCommand cmd = BTCommand.getLedsCommand(s);
        byte[] packet = cmd.getBytes();
        Log.e(TAG, "sending led command: " + s + " packet=" + DolphinData.toString(packet));
        writePacket(packet,BTCommand.UUID);
    }

    /**
     * The reply comes back through onGetDelayTime with an Integer.
     */
    public void getDelayTime() {
        ConfigParamsRead weekly = new ConfigParamsRead(ConfigParamsRead.CommandType.delay_time);
        byte[] packet = weekly.getBytes();
        writePacket(packet,ConfigParamsRead.UUID);
    }

    /**
     * The reply comes back through onGetWeeklyProgram with a WeeklyTimerData.
     */
    public void getWeeklyProgram() {
        ConfigParamsRead weekly = new ConfigParamsRead(ConfigParamsRead.CommandType.Weekly_Program);
        byte[] packet = weekly.getBytes();
        writePacket(packet,ConfigParamsRead.UUID);
    }

    /**
     * The reply comes back through onGetWeeklyRepeat with a boolean.
     */
    public void getWeeklyRepeat() {
        ConfigParamsRead weekly = new ConfigParamsRead(ConfigParamsRead.CommandType.repeat_weekly_scheduler_flag);
        byte[] packet = weekly.getBytes();
        Log.e(TAG, "sending command: getWeeklyRepeat packet=" + DolphinData.toString(packet));
        writePacket(packet,ConfigParamsRead.UUID);
    }

    /**
     * The reply comes back through onGetPsState with a PS_state value.
     */
    public void getPsState() {
        ConfigParamsRead weekly = new ConfigParamsRead(ConfigParamsRead.CommandType.PS_State);
        byte[] packet = weekly.getBytes();
        writePacket(packet,ConfigParamsRead.UUID);
    }


    /**
     * The reply is passed to onGetEnabledFeatures as an uncast Object.
     */
    public void getEnabledFeatures() {
        ConfigParamsRead weekly = new ConfigParamsRead(ConfigParamsRead.CommandType.Feature_Enable_OR_Disable);
        byte[] packet = weekly.getBytes();
        writePacket(packet,ConfigParamsRead.UUID);
    }

    /**
     * The reply comes back through onGetOwner.
     */
    public void getOwnerOfWeeklyTimer() {
        ConfigParamsRead weekly = new ConfigParamsRead(ConfigParamsRead.CommandType.Owner_of_Weekly_Timer_and_Delay);
        byte[] packet = weekly.getBytes();
        writePacket(packet,ConfigParamsRead.UUID);
    }


    /**
     * No cycle-time read is sent. The full internal-params read is requested instead, so the value
     * reaches listeners through onInternalParamsRead.
     */
    public void getCicleTime() {
        Log.e("" ,"REQUEST OF 128 FROM getCicleTime");

        readInternalParams();
    }

    /**
     * Like getCicleTime, but the internal-params read is requested only when DolphinDataManager's
     * check flag is set; otherwise the call sends nothing.
     */
    public void getCleanMode() {
        Log.e("" ,"REQUEST OF 128 FROM getCleanMode");

        if(DolphinDataManager.getInstance().isCheck128()){
            readInternalParams();
        }
    }


    /**
     * Every mode except floor_only is written as its CODE under Working_Clean_Mode and completes
     * with onSetCleanModeComplete. floor_only instead sends a fixed climbing-wall value, whose ack
     * reaches onSetClimbingWallTime.
     */
    public void setCleanMode(ConfigParamsRead.CleanMode cleanMode) {
        if(cleanMode != ConfigParamsRead.CleanMode.floor_only) {
            int value[] = {cleanMode.CODE};
            ConfigParamsWrite weekly = new ConfigParamsWrite(value, ConfigParamsWrite.CommandType.Working_Clean_Mode);
            byte[] packet = weekly.getBytes();
            Log.e(TAG, "sending command: setCleanMode packet=" + DolphinData.toString(packet));
            writePacket(packet, ConfigParamsWrite.UUID);
        }else{
            setClimbingWallTime(234);
        }
    }

    /**
     * Enable features on Power Supply.
     */
    public void enableFeaturesOnPS(boolean enableDelayTime, boolean enableWeeklyTimer, boolean enableCycle) {
        // Only the second entry carries flags; the other three stay 0. Bit 1 is the weekly timer,
        // bit 2 the delay time and bit 3 the cycle, so enabling only the weekly timer gives 1 | 2
        // = 3 and enabling all three gives 15.
        int value[] = {0,0,0,0};
        value[1] |= 1; //PSU is always 1.
        if (enableWeeklyTimer) value[1] |= 1 << 1;
        if (enableDelayTime) value[1] |= 1 << 2;
        if (enableCycle) value[1] |= 1 << 3;
        ConfigParamsWrite weekly = new ConfigParamsWrite(value, ConfigParamsWrite.CommandType.Feature_Enable_OR_Disable);
        byte[] packet = weekly.getBytes();
        Log.e(TAG, "sending command: enableFeaturesOnPS packet=" + DolphinData.toString(packet));
        writePacket(packet, ConfigParamsWrite.UUID);
    }

    /**
     * Sends the given value unchanged; the ack is routed to onSetClimbingWallTime.
     */
    public void setClimbingWallTime(int minutes) {
        int value[] = {minutes};
        ConfigParamsWrite weekly = new ConfigParamsWrite(value, ConfigParamsWrite.CommandType.climbing_wall_time);
        byte[] packet = weekly.getBytes();
        writePacket(packet,ConfigParamsWrite.UUID);
    }

    /**
     * Packs each day that has a time as a triple of day index, hour and minute, in day order 0 to
     * 6. Day 1 at 08:30 and day 4 at 19:00 give {1, 8, 30, 4, 19, 0}.
     */
    public void setWeeklyProgram(WeeklyTimerData weeklyTimerData) {
        // The array holds size() triples, so size() must equal the number of days for which
        // getDayTime returns a time. Fewer days with a time leave trailing zeros; more would index
        // past the end.
        int[] scheduleArray = new int[weeklyTimerData.size() * 3];

        int counter = 0;
        for (int i = 0; i < 7; i++) {
            Time time = weeklyTimerData.getDayTime(i);

            if (time != null) {
                scheduleArray[counter++] = i;
                scheduleArray[counter++] = time.getHour();
                scheduleArray[counter++] = time.getMinute();
            }
        }

        ConfigParamsWrite weekly = new ConfigParamsWrite(scheduleArray, ConfigParamsWrite.CommandType.Weekly_Program);
        byte[] packet = weekly.getBytes();
        Log.e(TAG, "sending command: setWeeklyProgram packet=" + DolphinData.toString(packet));
        writePacket(packet,ConfigParamsWrite.UUID);
    }

    /**
     * Builds and sends the same packet as setWeeklyProgram.
     */
    public void setWeeklyProgram2(WeeklyTimerData weeklyTimerData) {
        int[] scheduleArray = new int[weeklyTimerData.size() * 3];

        int counter = 0;
        for (int i = 0; i < 7; i++) {
            Time time = weeklyTimerData.getDayTime(i);

            if (time != null) {
                scheduleArray[counter++] = i;
                scheduleArray[counter++] = time.getHour();
                scheduleArray[counter++] = time.getMinute();
            }
        }

        ConfigParamsWrite weekly = new ConfigParamsWrite(scheduleArray, ConfigParamsWrite.CommandType.Weekly_Program);
        byte[] packet = weekly.getBytes();
        Log.e(TAG, "sending command: setWeeklyProgram packet=" + DolphinData.toString(packet));
        writePacket(packet,ConfigParamsWrite.UUID);

    }

    /**
     * Sends the current local day, hour and minute as the device clock. The boolean overloads all
     * end in the three-argument form.
     */
    public void setRTC() {
        this.setRTC(false);
    }
    public void setRTC(boolean setFromWeekly) {
        this.setRTC(setFromWeekly, false);
    }
    public void setRTC(boolean setFromWeekly, boolean isSettingWeekly) {
        int[] timeArray = new int[3];

        Calendar cal = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is converted to the
        // device's day numbering by WeeklyTimerData. HOUR_OF_DAY runs from 0 to 23.
        int day = WeeklyTimerData.getDeviceDayFromCalendarDayOfTheWeek(cal.get(Calendar.DAY_OF_WEEK));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        timeArray[0] = day;
        timeArray[1] = hour;
        timeArray[2] = minute;

        ConfigParamsWrite weekly = new ConfigParamsWrite(timeArray, ConfigParamsWrite.CommandType.RTC);
        byte[] packet = weekly.getBytes();
        Log.e(TAG, "sending command: setRTC packet=" + DolphinData.toString(packet));
        writePacket(packet,ConfigParamsWrite.UUID);
    }

    /**
     * The flag is sent as 1 for true and 0 for false.
     */
    public void setWeeklyRepeat(boolean repeat) {
        int[] timeArray = new int[1];
        timeArray[0] = (repeat != false) ? 1 : 0;
        Log.d("", "setWeeklyRepeat = " + repeat + "   " + timeArray[0]);
        ConfigParamsWrite weekly = new ConfigParamsWrite(timeArray, ConfigParamsWrite.CommandType.repeat_weekly_scheduler_flag);
        byte[] packet = weekly.getBytes();
        Log.e(TAG, "sending command: setWeeklyRepeat packet=" + DolphinData.toString(packet));
        writePacket(packet,ConfigParamsWrite.UUID);
    }

    /**
     * The value is written unchanged; the ack reaches onSetDelayTimeComplete.
     */
    public void setDelayTime(int delayTime) {//minutes
        int[] x = {delayTime};
        ConfigParamsWrite setDelayTime = new ConfigParamsWrite(x, ConfigParamsWrite.CommandType.delay_mode_time);
        byte[] packet = setDelayTime.getBytes();
        Log.e(TAG, "sending command: setDelayTime packet=" + DolphinData.toString(packet));
        writePacket(packet,ConfigParamsWrite.UUID);
    }

    public void setCicleTime(int minutes) {
        // The value is sent divided by 6 with integer division, so 120 becomes 20 and 125 also
        // becomes 20 because the remainder is dropped.
        int[] x = {minutes / 6};
        ConfigParamsWrite setCicle = new ConfigParamsWrite(x, ConfigParamsWrite.CommandType.cycle_time);
        byte[] packet = setCicle.getBytes();
        Log.e(TAG, "sending command: setCicleTime packet=" + DolphinData.toString(packet));
        writePacket(packet,ConfigParamsWrite.UUID);
    }

    /**
     * If the GATT is not yet set, blocks the caller up to GATT_TIMEOUT on this object's monitor
     * and then checks again. The RSSI value itself arrives later through the receiver's
     * onRssiRead.
     */
    public boolean readRemoteRssi() {
        if (mGatt == null) {
            try {
                synchronized (this) {
                    this.wait(GATT_TIMEOUT);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mGatt == null)
            Log.e(TAG, "writePacket error: mGatt not ready");
        else {
            BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
            if (bluetoothLeService == null)
                Log.e(TAG, "writePacket error: BluetoothLeService is not initialized");
            else {
                bluetoothLeService.readRemoteRssi();
                bluetoothLeService.waitIdle(GATT_TIMEOUT);
            }
        }

        return false;
    }

    /**
     * The reply is delivered through onGetStatusRead.
     */
    public void getStatusRead() {
        GetStatusRead getStatusRead = new GetStatusRead();
        byte[] packet = getStatusRead.getBytes();
        Log.e(TAG, "sending command: getStatusRead!! packet=" + DolphinData.toString(packet));
        writePacket(packet,GetStatusRead.UUID);
    }

    /**
     * Clears the shared ParametersData before sending the request, so values from the previous
     * read are gone while the reply is pending. The retry task in onDataReceived also calls this
     * method.
     */
    public void readInternalParams() {
        DolphinDataManager.getInstance().setReading128FromOffLine(false);
        LogUtil.e("REQUEST OF 128");
        ParametersData parametersData = ParametersData.getInstance();
        parametersData.clear();
        InternalParamsRead internalParamsRead = new InternalParamsRead();
        byte[] packet = internalParamsRead.getBytes();
        Log.e(TAG, "sending command: readInternalParams packet=" + DolphinData.toString(packet));
        writePacket(packet,InternalParamsRead.UUID);
    }

    /**
     * The firmware version arrives as a String through onGetFW_Version.
     */
    public void getFW_Version() {
        ConfigParamsRead weekly = new ConfigParamsRead(ConfigParamsRead.CommandType.FW_version);
        byte[] packet = weekly.getBytes();
        Log.e(TAG, "sending command: getFW_Version packet=" + DolphinData.toString(packet));
        writePacket(packet,ConfigParamsRead.UUID);
    }


    /**
     * The self-test ack is reported through onGetSelfTestAcknowledge.
     */
    public void runCardTest(BTCommand.ARGS args) {
        BTCommand weekly = new BTCommand(BTCommand.CommandType.Card_Test, args);
        byte[] packet = weekly.getBytes();
        writePacket(packet,BTCommand.UUID);
    }

}
