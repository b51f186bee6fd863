/*
 * Bound service that owns one GATT connection and turns most GATT callbacks into broadcast intents
 * carrying the status, plus the UUID and a copy of the value for characteristic events. Callers
 * bind, call initialize, then connect; notification setup, writes and RSSI reads then run on the
 * static connection. A volatile busy flag is set before each descriptor write, characteristic
 * write or RSSI read. Its callback, a failed start or a disconnect clears it, and callers can wait
 * on it with waitIdle before issuing the next operation. The instance and the connection are
 * static, so getInstance and getBtGatt reach them without binding.
 */
package com.garvovex.mydolphin.model;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * The GATT connection to the robot's power supply. Every GATT event is broadcast as one of the
 * ACTION_* intents, which MainActivity and BLEManager receive.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";

    public static final String ACTION_GATT_CONNECTED = "com.cymeria.mydolphin.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.cymeria.mydolphin.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.cymeria.mydolphin.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "com.cymeria.mydolphin.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_WRITE = "com.cymeria.mydolphin.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_READ = "com.cymeria.mydolphin.ACTION_DATA_READ";
    public static final String ACTION_RSSI_READ = "com.cymeria.mydolphin.ACTION_RSSI_READ";
    public static final String EXTRA_DATA = "com.cymeria.mydolphin.EXTRA_DATA";
    public static final String EXTRA_UUID = "com.cymeria.mydolphin.EXTRA_UUID";
    public static final String EXTRA_STATUS = "com.cymeria.mydolphin.EXTRA_STATUS";
    public static final String EXTRA_RSSI = "com.cymeria.mydolphin.EXTRA_RSSI";

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static so other classes can reach the service and its connection without binding; onCreate
     * and initialize set the instance and onDestroy clears it, while close clears the connection.
     */
    private static BluetoothLeService mThis = null;
    private static BluetoothGatt mBluetoothGatt = null;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBtAdapter;
    /**
     * True while an operation started here waits for its callback; volatile so a change made on
     * the callback thread is seen by the thread polling in waitIdle.
     */
    private volatile boolean mBusy = false;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public static BluetoothLeService getInstance() {
        return mThis;
    }

    public static BluetoothGatt getBtGatt() {
        return mBluetoothGatt;
    }

    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect ends any pending operation, so the flag is cleared here; otherwise
                // waitIdle would run out its whole timeout.
                mBusy = false;
                broadcast(ACTION_GATT_DISCONNECTED, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not requested operations, so the busy flag is left alone.
            broadcastData(ACTION_DATA_NOTIFY, characteristic, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBusy = false;
            broadcastData(ACTION_DATA_READ, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBusy = false;
            broadcastData(ACTION_DATA_WRITE, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // This only clears the flag that setCharacteristicNotification set; descriptor writes
            // are not broadcast.
            mBusy = false;
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mBusy = false;
            Intent intent = new Intent(ACTION_RSSI_READ);
            intent.putExtra(EXTRA_RSSI, rssi);
            intent.putExtra(EXTRA_STATUS, status);
            sendBroadcast(intent);
        }
    };

    private void broadcast(String action, int status) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    private void broadcastData(String action, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        // The value is copied so that later changes to the characteristic's buffer cannot alter
        // the broadcast, and a null value is sent as an empty array.
        intent.putExtra(EXTRA_DATA, value == null ? new byte[0] : Arrays.copyOf(value, value.length));
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding drops the connection, so no GATT connection outlives the bound clients.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        close();
        mThis = null;
        super.onDestroy();
    }

    /** Gets the Bluetooth adapter; false when the device has none. */
    public boolean initialize() {
        mThis = this;
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        // getSystemService may return null, and then no adapter is looked up.
        if (mBluetoothManager == null) {
            return false;
        }
        mBtAdapter = mBluetoothManager.getAdapter();
        return mBtAdapter != null;
    }

    public int numConnectedDevices() {
        return mBluetoothManager == null ? 0 : mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
    }

    /** Starts a new GATT connection to the address, closing any earlier one. */
    public boolean connect(String address) {
        if (mBtAdapter == null || address == null) {
            return false;
        }
        // Closing first leaves a single connection object, and the new one reports through
        // mGattCallbacks; autoConnect false makes a direct connection attempt.
        close();
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
        Log.d(TAG, "connect " + address);
        return mBluetoothGatt != null;
    }

    /** Disconnects from the address, or from whatever is connected when it is null. */
    public void disconnect(String address) {
        BluetoothGatt gatt = mBluetoothGatt;
        // This only disconnects; the GATT object stays until close.
        if (gatt != null && (address == null || address.equals(gatt.getDevice().getAddress()))) {
            gatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Once this is null, writes, reads and notification setup return false until the next
            // connect.
            mBluetoothGatt = null;
        }
    }

    /** Enables notifications of the characteristic and, once, writes its client configuration. */
    public synchronized boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // The connection is read once into a local, so the check and the later use see the same
        // object.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        // No write is made when the descriptor is missing or already holds the wanted value, so
        // the busy flag stays unset; enabling twice writes only the first time, because setValue
        // caches the value on the descriptor.
        if (descriptor == null || Arrays.equals(descriptor.getValue(), value)) {
            return true;
        }
        descriptor.setValue(value);
        // The flag is set before the write starts, so a fast callback that clears it is not
        // overwritten afterwards.
        mBusy = true;
        if (!gatt.writeDescriptor(descriptor)) {
            mBusy = false;
            return false;
        }
        return true;
    }

    public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return write(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /** The remote control's frequent packets: written without a response. */
    public synchronized boolean writeJoystickCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return write(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return false;
        }
        // The value and write type are stored on the shared characteristic object, so only the
        // synchronized callers use this method, which keeps two writes from mixing.
        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        mBusy = true;
        boolean started = gatt.writeCharacteristic(characteristic);
        // A write that fails to start gets no callback to clear the flag, so the flag is cleared
        // here.
        if (!started) {
            mBusy = false;
        }
        return started;
    }

    public synchronized boolean readRemoteRssi() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return false;
        }
        mBusy = true;
        boolean started = gatt.readRemoteRssi();
        if (!started) {
            mBusy = false;
        }
        return started;
    }

    /** Blocks until no GATT operation is pending, or the timeout passes. */
    public boolean waitIdle(int timeoutMs) {
        // Polls every 10 ms, so a 100 ms timeout checks about ten times. A timeout of 0 returns
        // the current state at once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (mBusy && System.currentTimeMillis() < end) {
            waitFixedTime(10);
        }
        return !mBusy;
    }

    public void waitFixedTime(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the wait simply ends early.
            Thread.currentThread().interrupt();
        }
    }
}
