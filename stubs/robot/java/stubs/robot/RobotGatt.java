/*
 * The robot's side of a GATT connection under Robolectric (named in robolectric.properties): every
 * packet the app writes reaches the power supply, whose answer comes back as notifications of at
 * most 20 bytes on the same characteristic.
 */
package stubs.robot;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class RobotGatt extends ShadowBluetoothGatt {

    private static final int CHUNK = 20;

    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] packet = characteristic.getValue();
        if (!super.writeCharacteristic(characteristic)) {
            return false;
        }
        PowerSupply powerSupply = Radio.powerSupply(gatt.getDevice().getAddress());
        byte[] answer = powerSupply == null || !isConnected() ? null
                : powerSupply.answer(characteristic.getUuid().toString(), packet);
        if (answer != null) {
            notifyInChunks(characteristic, answer);
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        PowerSupply powerSupply = Radio.powerSupply(gatt.getDevice().getAddress());
        if (powerSupply != null) {
            setRssi(powerSupply.rssi);
        }
        return super.readRemoteRssi();
    }

    private void notifyInChunks(BluetoothGattCharacteristic characteristic, byte[] answer) {
        synchronized (RobotGatt.class) {
            int start = 0;
            while (start < answer.length) {
                int end = Math.min(start + CHUNK, answer.length);
                // A chunk after the first may not begin with the start-of-packet byte.
                while (end < answer.length && (answer[end] & 0xFF) == 0xAB) {
                    end--;
                }
                characteristic.setValue(Arrays.copyOfRange(answer, start, end));
                getGattCallback().onCharacteristicChanged(gatt, characteristic);
                start = end;
            }
        }
    }
}
