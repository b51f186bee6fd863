package com.garvovex.mydolphin.listeners;

/**
 * Each Bluetooth state change has its own method, so implementers handle all three.
 */
public interface OnUpdateBTConnectionStatus {

    /**
     * To call when the app is connected to the Bluetooth of the device.
     */
    void onConnectToBt();

    /**
     * To call when the app is disconnected from the Bluetooth of the device.
     */
    void onDisconnectFromBT();

    /**
     * To call when the app tries to reconnect to the Bluetooth of the device.
     */
    void onReconnectToBT();
}
