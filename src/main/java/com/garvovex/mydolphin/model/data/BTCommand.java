/*
 * Builds fixed-length command packets for the device and reads the short acknowledgement that
 * follows. A BTCommand is made either by a constructor with a CommandType and an optional ARGS, or
 * by the joystick and LED factories, which store a payload byte in a field. getBytes then writes
 * SOP, the command code and a payload that depends on the type into a zero-filled 19-byte buffer
 * and passes it to updateCRC. getAck is static and needs no instance: it maps the error byte of a
 * reply onto ErrorCode.
 */
package com.garvovex.mydolphin.model.data;

import android.util.Log;

import java.util.Arrays;

public class BTCommand extends DolphinData {

    public static final String UUID = "0000fff8-0000-1000-8000-00805f9b34fb";

    /**
     * getAck indexes values() with the raw error byte, so the ordinal of each constant is its wire
     * value and index 0 (NOERR) is treated as success.
     */
    public static enum ErrorCode {
        NOERR, RC_COMMAND_CRC_ERROR, UART_DOLPHIN_SEND_ERROR, The_packet_was_sent_too_soon_after_connection, Invalid_CMD, DOLPHIN_ACK_TIMEOUT, DOLPHIN_ACK_BAD_CSM, DOLPHIN_NON_ACK, DOLPHIN_NONE_ACK_2, CMD_Is_Processed_Yet, CMD_Is_Relevant_In_BIST_Mode_Only
    }

    public static enum CommandType {
        Joystick_cmd((byte) 0x03), Quite_RC_mode((byte) 0x04), Reset_Faults((byte) 0x05), Shutdown_dolphin((byte) 0x6), Startup_dolphin((byte) 0x07), Home((byte) 0x08), Reset_Dolphin((byte) 0x9), Reset_Filter_Indication((byte) 0xa), Autoclean_Enable((byte) 0xb), Wall_Sensor((byte) 0xd), Card_Test((byte) 0xe), Ping(
            (byte) 0xf), Leds((byte) 0x10);

        CommandType(byte code) {
            CODE = code;
        }

        /**
         * Scans the codes in order and returns null for a byte that matches no constant, such as
         * 0x0C, so callers must handle null.
         */
        public static CommandType get(byte x) {
            for (CommandType t : values()) {
                if (t.CODE == x) {
                    return t;
                }
            }
            return null;
        }

        public final byte CODE;
    }

    public static enum ARGS {
        None, OFF, ON, CardTest_VDD, CardTest_Tilt, CardTest_Impeller, CardTest_Drive, CardTest_Gyro, CardTest_TechStamp, CardTest_Servo, CardTest_Servo_Calib, CatdTest_TestingByte
    }

    private CommandType mCommandType;
    /**
     * Null when the single-argument constructor or a static factory created the command.
     */
    private ARGS mArg;

    public BTCommand(CommandType commandType) {
        this(commandType, null);
    }

    public BTCommand(CommandType commandType, ARGS arg) {
        mArg = arg;
        mCommandType = commandType;
    }

    // joystick_cmd
    static public BTCommand getJoystickCommand(int speed_rangeA, int speed_rangeB) {
        // Only element 3 of each toBytes result is kept, so each speed travels as one byte. mArg
        // stays null because the Joystick branch of getBytes does not read it.
        BTCommand cmd = new BTCommand(CommandType.Joystick_cmd);
        byte[] result_speed_rangeA = toBytes(speed_rangeA);
        byte[] result_speed_rangeB = toBytes(speed_rangeB);
        cmd.mSpeedRangeA = result_speed_rangeA[3];
        cmd.mSpeedRangeB = result_speed_rangeB[3];
        return cmd;
    }

    // Leds
    static public BTCommand getLedsCommand(String ledsValue) {
        BTCommand cmd = new BTCommand(CommandType.Leds);
        // Integer.parseInt throws NumberFormatException for text that is not a number, such as
        // "red". As with the joystick speeds, only element 3 of toBytes is stored.
        cmd.mLedsValue = toBytes(Integer.parseInt(ledsValue))[3];
        return cmd;
    }

    /**
     * These payload bytes are set only by the static factories. They stay 0 for other command
     * types, and getBytes reads each one only for its own type.
     */
    private byte mSpeedRangeA;
    private byte mSpeedRangeB;
    private byte mLedsValue;

    public CommandType getCommandType() {
        return mCommandType;
    }

    @Override
    public byte[] getBytes() {
        byte[] res;
        final int MAX_PACKET_LENGTH = 19;

        // Every command uses the full 19 bytes, and any byte the switch does not write stays 0.
        // Commands with no case below, such as Ping or Home, therefore send only SOP and their
        // code, followed by zeros.
        byte[] packet = new byte[MAX_PACKET_LENGTH];
        Arrays.fill(packet, (byte) 0);

        int i = 0;
        packet[i++] = SOP;
        packet[i++] = mCommandType.CODE;

        switch (mCommandType) {
        case Joystick_cmd:
            packet[i++] = mSpeedRangeA;
            packet[i++] = mSpeedRangeB;
            // Moves the cursor past the remaining joystick bytes to index 18. Nothing more is
            // written, so those bytes stay 0.
            i += 14;
            break;
        case Leds:
            packet[i++] = mLedsValue;
            break;
        case Autoclean_Enable: {
            byte arg = 0; // Default
            // Any ARGS other than OFF and ON leaves the argument byte at 0.
            switch (mArg) {
            case OFF:
                arg = 0;
                break;
            case ON:
                arg = 1;
                break;
            }
            packet[i++] = arg;
        }
            break;
        case Card_Test: {
            byte arg = 0;
            switch (mArg) {
            case CatdTest_TestingByte:
                // testB is static, so all instances share the counter and it keeps rising across
                // calls, wrapping from 127 to -128. Its value is written over the command code at
                // packet[1], not the argument byte.
                testB++;
                packet[1] = testB;
                arg = 0x01;
                break;
            case CardTest_VDD:
                arg = 0x01;
                break;
            case CardTest_Tilt:
                arg = 0x02;
                break;
            case CardTest_Impeller:
                arg = 0x03;
                break;
            case CardTest_Drive:
                arg = 0x04;
                break;
            case CardTest_Gyro:
                arg = 0x05;
                break;
            case CardTest_Servo:
                arg = 0x06;
                break;
            case CardTest_Servo_Calib:
                arg = 0x07;
                break;
            }
            // CardTest_TechStamp and None match no case, so they send 0.
            packet[i++] = arg;
        }
            break;
        }
        // Runs after every payload byte is in place, so whatever updateCRC writes sees the final
        // packet.
        updateCRC(packet);
        res = packet;

        Log.d("Self", "Sending packets: " + DolphinData.toString(res));
        return res;
    }

    /**
     * Returns the same fixed 8-byte sequence whatever this instance holds. Unlike getBytes, it
     * uses neither SOP nor updateCRC.
     */
    public byte[] getTestBytes() {
        // 4D 52 0A 0 35 1 1 41
        final int MAX_PACKET_LENGTH = 8;
        byte[] packet = new byte[MAX_PACKET_LENGTH];
        Arrays.fill(packet, (byte) 0);

        int i = 0;
        packet[i++] = (byte) 0x4D;
        packet[i++] = (byte) 0x52;
        packet[i++] = (byte) 0x0A;
        packet[i++] = (byte) 0x0;
        packet[i++] = (byte) 0x35;
        packet[i++] = (byte) 0x1;
        packet[i++] = (byte) 0x1;
        packet[i++] = (byte) 0x41;

        return packet;
    }

    static public int getAckDataLength() {
        // The expected size of an acknowledgement; getAck itself needs only 3 bytes.
        return 4;
    }

    public static byte testB = 0;

    /**
     * Returns null on success. The byte at index 2 is looked up in ErrorCode, and 0 (NOERR),
     * negative bytes and values past the last constant all give null. For example, ack {x, y, 5}
     * gives an Error named DOLPHIN_ACK_TIMEOUT. An array shorter than 3 bytes gives an Error that
     * carries the DolphinData.toString text of the array.
     */
    public static Error getAck(byte[] ack) {
        Error e = null;
        if (ack == null || ack.length == 0) {
            e = new Error("ack == null or ack.length == 0");
        } else if (ack.length < 3) {
            e = new Error("invalid packet " + DolphinData.toString(ack));
        } else {
            int i = 1;

            // i starts at 1 and is raised once more, so the error code comes from index 2 and
            // bytes 0 and 1 are never inspected.
            i++;

            final byte ERR_CODE = ack[i++];
            final ErrorCode[] ERR_CODEs = ErrorCode.values();

            if (ERR_CODE > 0 && ERR_CODE < ERR_CODEs.length) {
                e = new Error(ERR_CODEs[ERR_CODE].name());
            }
        }
        return e;
    }
}
