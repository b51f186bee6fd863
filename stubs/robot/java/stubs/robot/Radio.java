/*
 * The air between the phone and the robots' power supplies under Robolectric: the power supplies
 * advertise to the app's LE scan, and accept its GATT connection with service fff0 and the
 * characteristics fff8, fff9, fffa, fffc and fffd.
 */
package stubs.robot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Radio {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int FAILED_TO_ESTABLISH = 0x3E;
    private static final long CONNECTION_TIME = 300;
    private static final Map<String, PowerSupply> POWER_SUPPLIES = new ConcurrentHashMap<>();
    private static final List<PowerSupply> IN_RANGE = new CopyOnWriteArrayList<>();
    private static final List<BluetoothGatt> CONNECTIONS = new CopyOnWriteArrayList<>();

    /** The power supplies in range: each advertises and accepts connections until removed. */
    public static void setInRange(List<PowerSupply> powerSupplies) {
        POWER_SUPPLIES.clear();
        IN_RANGE.clear();
        for (PowerSupply powerSupply : powerSupplies) {
            POWER_SUPPLIES.put(powerSupply.address, powerSupply);
            IN_RANGE.add(powerSupply);
        }
    }

    static PowerSupply powerSupply(String address) {
        return POWER_SUPPLIES.get(address);
    }

    /** Sends one advertisement of each power supply to every LE scan running, if the phone's Bluetooth is on. */
    public static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : shadowAdapter.getLeScanCallbacks()) {
            for (PowerSupply powerSupply : IN_RANGE) {
                callback.onLeScan(device(adapter, powerSupply), powerSupply.rssi, new byte[0]);
            }
        }
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, PowerSupply powerSupply) {
        BluetoothDevice device = adapter.getRemoteDevice(powerSupply.address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(powerSupply.name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(Radio::accept);
        return device;
    }

    /** The phone's Bluetooth goes off: each connection drops, and its client hears so. */
    public static void dropConnections() {
        for (BluetoothGatt gatt : CONNECTIONS) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(gatt.getDevice().getAddress());
        }
        CONNECTIONS.clear();
    }

    /** The power supply offers its service and, a moment later, reports the connection. */
    private static void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{PowerSupply.FFF8, PowerSupply.FFF9, PowerSupply.FFFA, PowerSupply.FFFC, PowerSupply.FFFD}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        shadowGatt.addDiscoverableService(service);
        PowerSupply powerSupply = POWER_SUPPLIES.get(gatt.getDevice().getAddress());
        if (powerSupply == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (shadowGatt.isClosed()) {
                return; // the app gave this attempt up: a closed client hears nothing more
            }
            if (powerSupply.accepting) {
                CONNECTIONS.add(gatt);
                shadowGatt.notifyConnection(powerSupply.address);
            } else {
                shadowGatt.getGattCallback().onConnectionStateChange(gatt, FAILED_TO_ESTABLISH, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, CONNECTION_TIME);
    }
}
