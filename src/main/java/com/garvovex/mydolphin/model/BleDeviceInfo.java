package com.garvovex.mydolphin.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, with its last signal strength.
 */
public class BleDeviceInfo {

    private final BluetoothDevice mBluetoothDevice;
    private int mRssi;

    public BleDeviceInfo(BluetoothDevice device, int rssi) {
        mBluetoothDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    public void updateRssi(int rssi) {
        mRssi = rssi;
    }
}
