/*
 * Encodes a configuration write for the device and reads its acknowledgement. The constructor
 * turns int arguments into a 43-byte argument block whose layout depends on the command. getBytes
 * puts that block after SOP and the command code in a 46-byte packet and passes it to updateCRC.
 * The static getAck maps the error byte of the reply onto ErrorCode.
 */
package com.garvovex.mydolphin.model.data;

import java.util.Arrays;

public class ConfigParamsWrite extends DolphinData {
    public static final String UUID = "0000fff9-0000-1000-8000-00805f9b34fb";

    /**
     * The ordinal of each constant is the wire error value that getAck indexes with.
     */
    public static enum ErrorCode {
        NOERR, RC_COMMAND_CRC_ERROR, UART_DOLPHIN_SEND_ERROR, The_packet_was_sent_too_soon_after_connection, Invalid_CMD, DOLPHIN_ACK_TIMEOUT, DOLPHIN_ACK_BAD_CSM, DOLPHIN_NON_ACK, DOLPHIN_NONE_ACK_2, DOLPHIN_ACK_BAD_CSM_2, Invalid_ARGS, Failed_to_write_RTC_to_flash, Failed_to_write_Weekly_Scheduler_to_flash;
    }

    public static enum CommandType {
        cycle_time((byte) 0x01),
        climbing_wall_time((byte) 0x02),
        delay_mode_time((byte) 0x03),
        Weekly_Program((byte) 0x04),
        Working_Clean_Mode((byte) 0x05),
        repeat_weekly_scheduler_flag((byte) 0x6),
        Pool_Length((byte) 0x08),
        RTC((byte) 0x09),
        Feature_Enable_OR_Disable((byte) 0xb),
        Led_Settings((byte) 0x24),
        Self_Test((byte) 0xe);

        CommandType(byte code) {
            CODE = code;
        }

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

    // Public
    public CommandType getCommandType() {
        return mCommandType;
    }

    /**
     * Encodes the int arguments into the payload bytes of the given command.
     *
     * @param args  argument values, each stored as its low byte (except the default case)
     * @param ecode command to write
     */
    public ConfigParamsWrite(int[] args, CommandType ecode) {
        // If either argument is null, mArgs and mCommandType both stay null.
        if (args != null && ecode != null) {
            mArgs = new byte[LED_APPLICATION_SETTINGS_LEN];
            mCommandType = ecode;
            Arrays.fill(mArgs, (byte) 0);
            int i = 0, k = 0;
            switch (ecode) {
            case Weekly_Program:
                // Stores one byte per argument (element 3 of toBytes), then a 0xFF terminator,
                // which is where the weekly reader in ConfigParamsRead stops. At most 42 arguments
                // fit before the terminator would fall outside the 43-byte block.
                for (i = 0; i < args.length; ++i) {
                    byte[] res = toBytes(args[i]);
                    mArgs[k++] = res[3];
                }
                mArgs[k] = (byte) 0xFF;
                break;
            case RTC:
                // RTC and Feature_Enable_OR_Disable store one byte per argument with no
                // terminator, so up to 43 arguments fit.
                for (i = 0; i < args.length; ++i) {
                    byte[] res = toBytes(args[i]);
                    mArgs[k++] = res[3];
                }
                break;
            case Feature_Enable_OR_Disable:
                for (i = 0; i < args.length; ++i) {
                    byte[] res = toBytes(args[i]);
                    mArgs[k++] = res[3];
                }
                break;

            default:
                // Only args[0] is used, so args must not be empty. Its four toBytes bytes are
                // stored in reverse order, so {b0, b1, b2, b3} becomes mArgs {b3, b2, b1, b0}.
                byte[] res = toBytes(args[0]);
                mArgs[0] = res[3];
                mArgs[1] = res[2];
                mArgs[2] = res[1];
                mArgs[3] = res[0];
                break;
            }

        }
    }

    // Private
    private byte[] mArgs; // value
    private final static int LED_APPLICATION_SETTINGS_LEN = 43;

    private CommandType mCommandType;

    @Override
    public byte[] getBytes() {
        byte[] res;
        // SOP, the code and all 43 argument bytes fill indices 0 to 44, so index 45 is still 0
        // when updateCRC runs.
        final int MAX_PACKET_LENGTH = 46;

        byte[] packet = new byte[MAX_PACKET_LENGTH];
        Arrays.fill(packet, (byte) 0);

        int i = 0;
        packet[i++] = SOP; // [0]
        packet[i++] = getCommandType().CODE;
        if (mArgs != null) {
            for (byte b : mArgs) {
                packet[i++] = b;
            }
            updateCRC(packet);
        }

        res = packet;

        return res;
    }

    static public int getAckDataLength() {
        return 4;
    }

    /**
     * Unlike ConfigParamsRead.getAck, this does not search for SOP; the error byte always comes
     * from index 2. Null means success, and ack[2] = 10 gives an Error named Invalid_ARGS.
     */
    public static Error getAck(byte[] ack) {
        Error e = null;
        if (ack == null || ack.length == 0) {
            e = new Error("ack == null or ack.length == 0");
        } else if (ack.length < 3) {
            e = new Error("invalid packet " + DolphinData.toString(ack));
        } else {

            final byte ERR_CODE = ack[2];
            final ErrorCode[] ERR_CODEs = ErrorCode.values();

            if (ERR_CODE > 0 && ERR_CODE < ERR_CODEs.length) {
                e = new Error(ERR_CODEs[ERR_CODE].name());
            }
        }
        return e;
    }

}
