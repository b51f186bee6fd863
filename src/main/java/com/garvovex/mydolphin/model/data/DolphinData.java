/*
 * Shared base for the packets exchanged with the device, holding the start-of-packet byte, the
 * UUID strings and static byte helpers. Subclasses implement getBytes to build a request and then
 * call updateCRC, so that the trailing byte carries a CRC-8 over the bytes before it.
 */
package com.garvovex.mydolphin.model.data;

import android.util.Log;

public abstract class DolphinData {
    public static final byte SOP = (byte) 0xAB;
    public static final byte TESTCOMMAND = (byte) 0x60;


    private final String TAG = this.getClass().getName();

    private byte POLYNOMIAL = (byte) 0xD8; /* 1101 1000 */
    private final int WIDTH = 8;

    /**
     * Suffix of the Bluetooth base UUID; putting eight hex digits in front gives a full 128-bit
     * UUID, such as 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    public final static String BASE_UUID = "-0000-1000-8000-00805f9b34fb";
    public static final String CC2540_SERVICE_UUID = "0000fff0"+BASE_UUID;
    public static final String GENERAL_CHARACT_UUID = "0000fff6"+BASE_UUID;
    public static final String TEST_CHARACT_UUID = "0000fff7"+BASE_UUID;
    public static final String UPLOAD_BURN_FIRMWARE_CHARACT_UUID = "0000fffb"+BASE_UUID;


    /**
     * Bitwise CRC-8 over the first len bytes, with initial value 0 and polynomial 0xD8. When the
     * top bit is set, the register is shifted and XORed with the polynomial; otherwise it is only
     * shifted. A null or one-byte array logs an error and gives 0.
     */
    private byte crcCalculation(byte[] bytes, int len){
        byte crc = 0x00; /*  Initial value */
        for (byte k = 0; (bytes != null) && (bytes.length > 1) && (k < len); ++k) {
            crc = (byte) (crc ^ (bytes[k] << (WIDTH - 8)));
            /*  Perform modulo-2 division, a bit at a time. */
            for (byte i = WIDTH; i > 0; --i) {
                /*  Try to divide the current data bit. */
                if ((crc & (1 << (WIDTH - 1))) != 0) {
                    crc = (byte) ((crc << 1) ^ POLYNOMIAL);
                } else {
                    crc = (byte) (crc << 1);
                }
            }
        }
        if(bytes == null || bytes.length <= 1){
            Log.e(TAG, "ILLEGAL_ARGUMENTS_FOR_CRC_CALCULATION");
            crc = 0x00;
        }
        return crc;
    }

    /**
     * The CRC covers every byte except the last and is written into the last slot, so callers must
     * size the array with a spare trailing byte.
     */
    public void updateCRC(byte[] bytes){
        if(bytes != null && bytes.length > 1) {
            bytes[bytes.length - 1] = crcCalculation(bytes, bytes.length - 1);
        } else {
            Log.e(TAG, "ILLEGAL_ARGUMENTS_FOR_CRC_CALCULATION");
        }
    }

    /**
     * Combines unsigned bytes as base-ten digits, not base 256: {0x01, 0x02} gives 1*10+2 = 12. A
     * null or empty array gives 0.
     */
    public static int unsignedIntFromByteArray(byte[] arr) {
        int res = 0;
        if (null != arr) {
            for (int i = 0; i < arr.length; i++) {
                res = res * 10 + (arr[i] & 0xff);
            }
        }
        return res;
    }

    /**
     * Prints signed values, so SOP shows as -85, and the last comma is overwritten by the closing
     * bracket.
     */
    public static String toString(byte[] arr) {
        String res;
        if (arr == null) {
            res = "null";
        } else if(arr.length == 0) {
            res = "[]";
        } else {
            StringBuilder sb = new StringBuilder(arr.length * 2 + 2);
            sb.append("[");
            for (byte b : arr) {
                sb.append(b + ",");
            }
            sb.setCharAt(sb.length() - 1, ']');
            res = sb.toString();
        }
        return res;
    }

    public static byte[] toBytes(int i)    {
        byte[] result = new byte[4];

        result[0] = (byte) (i >> 24);
        result[1] = (byte) (i >> 16);
        result[2] = (byte) (i >> 8);
        result[3] = (byte) (i);

        return result;
    }

    public abstract byte[] getBytes();
}
