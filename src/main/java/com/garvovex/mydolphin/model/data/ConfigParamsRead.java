/*
 * Requests one configuration parameter from the device and decodes the reply into a Java value.
 * getBytes sends only SOP and the parameter code, in a 3-byte packet passed through updateCRC.
 * getAck scans the reply for SOP, checks the echoed parameter code and the error byte, and
 * converts the payload that follows into a type chosen by the parameter. The nested enums map the
 * raw bytes of some parameters to constants. Each does so by a linear lookup that returns null for
 * an unknown byte.
 */
package com.garvovex.mydolphin.model.data;

import android.util.Log;

import com.garvovex.mydolphin.data.Time;
import com.garvovex.mydolphin.data.WeeklyTimerData;

import java.util.Arrays;

public class ConfigParamsRead extends DolphinData {
    public static final String UUID = "0000fffa-0000-1000-8000-00805f9b34fb";

    /**
     * getAck indexes values() with the raw error byte, so the ordinal of each constant is its wire
     * value.
     */
    public static enum ErrorCode {
        NOERR, CRC_ERROR, WRONG_PARAMETER_REQUEST, ERROR_TBD, FLASH_MEMORY_ERROR
    }

    public static enum CommandType {
        Cycle_Time((byte) 0x01), Climbing_Period((byte) 0x02), delay_time((byte) 0x03), Weekly_Program((byte) 0x04), Working_Clean_Mode((byte) 0x05), // 5
        repeat_weekly_scheduler_flag((byte) 0x6), number_of_weeks_passed_from_BIST_RTC_burning((byte) 0x7), Pool_Length((byte) 0x08), RTC((byte) 0x09), FW_version((byte) 0xa), // 10
        Feature_Enable_OR_Disable((byte) 0xb), Read_COM_board_serial_number((byte) 0xc), PS_State((byte) 0xd), Owner_of_Weekly_Timer_and_Delay((byte) 0xe), MMI_delay_selection((byte) 0xf), // 15
        Delay_mode_set_time((byte) 0x10), Led_Settings((byte) 0x24), SelfTest((byte) 0x14), SelfTest_OK((byte) 0x32), SelfTest_Error((byte) 0x34);

        CommandType(byte code) {
            CODE = code;
        }

        public static CommandType get(byte x) {
            if (x == SelfTest_OK.CODE || x == SelfTest_Error.CODE) {
                Log.d("", "");
            }
            for (CommandType t : values()) {
                if (t.CODE == x) {
                    return t;
                }
            }
            return null;
        }

        public final byte CODE;
    }

    public static enum Feature {
        speed, weekly_timer, delayed_start, filter_status;

        /**
         * Only the second byte is examined. The result has one slot per Feature at its ordinal,
         * which holds the constant when its bit is set and null otherwise. For example, 0x0A sets
         * bits 0x08 and 0x02 and gives [speed, weekly_timer, null, null].
         */
        private static Feature[] getFeatures(byte[] twoBytesArray) {
            Feature[] res = new Feature[values().length];

            if ((twoBytesArray[1] & 0x08) > 0) {
                res[speed.ordinal()] = speed;
            }
            if ((twoBytesArray[1] & 0x02) > 0) {
                res[weekly_timer.ordinal()] = weekly_timer;
            }
            if ((twoBytesArray[1] & 0x04) > 0) {
                res[delayed_start.ordinal()] = delayed_start;
            }
            if ((twoBytesArray[1] & 0x01) > 0) {
                res[filter_status.ordinal()] = filter_status;
            }
            return res;
        }

        /**
         * True when this feature's slot from getFeatures is filled, that is, when its bit in the
         * second byte is set.
         */
        private boolean enabled(byte[] twoBytesArray) {
            return getFeatures(twoBytesArray)[ordinal()] == this;
        }
    }

    public static enum PS_state {
        off((byte) 0x0), on((byte) 0x1), hold((byte) 0x2), programing((byte) 0x3), bist((byte) 0x4);

        PS_state(byte code) {
            CODE = code;
        }

        public static PS_state get(byte x) {
            for (PS_state t : values()) {
                if (t.CODE == x) {
                    return t;
                }
            }
            return null;
        }

        public final byte CODE;
    }

    public static enum Owner_of_Weekly_Timer_and_Delay {
        MMI((byte) 0x0), RA((byte)0x1);

        Owner_of_Weekly_Timer_and_Delay(byte code) {
            CODE = code;
        }

        public static Owner_of_Weekly_Timer_and_Delay get(byte x) {
            for (Owner_of_Weekly_Timer_and_Delay t : values()) {
                if (t.CODE == x) {
                    return t;
                }
            }
            return null;
        }

        public final byte CODE;
    }

    public static enum MMI_delay_selection {
        NONE((byte) 0x0), SHORT((byte) 0x1), LONG((byte) 0x2);

        MMI_delay_selection(byte code) {
            CODE = code;
        }

        public static MMI_delay_selection get(byte x) {
            for (MMI_delay_selection t : values()) {
                if (t.CODE == x) {
                    return t;
                }
            }
            return null;
        }

        public final byte CODE;
    }

    public static enum CleanMode {
        /**
         * regular and floor_only share code 0x01, and get returns the first match, so a reply of
         * 0x01 always decodes to regular. After the cast, tic_tac's code is 0x98, a negative byte;
         * get still matches it because both sides of the comparison are bytes.
         */
        regular((byte) 0x01), floor_only((byte) 0x01), ultraclean((byte) 0x02), swimmer((byte) 0x03), waterline((byte) 0x4), fast_mode((byte) 0x05), line_to((byte) 0x06), dynamic_fast_clean((byte) 0x07), tic_tac(
            (byte) (0x80 | 0x18));

        CleanMode(byte code) {
            CODE = code;
        }

        public static CleanMode get(byte x) {
            for (CleanMode t : values()) {
                if (t.CODE == x) {
                    return t;
                }
            }
            return null;
        }

        public final byte CODE;
    }

    // Member
    private CommandType mCommandType;

    /**
     * A null ecode leaves mCommandType null.
     */
    public ConfigParamsRead(CommandType ecode) {
        if (ecode != null) {
            mCommandType = ecode;
        }
    }

    public CommandType getCommandType() {
        return mCommandType;
    }

    @Override
    public byte[] getBytes() {
        final byte CODE = mCommandType.CODE;
        byte[] res;
        // Three bytes: SOP, the parameter code, and a third byte left at 0 before updateCRC runs.
        // A read sends no arguments.
        final int MAX_PACKET_LENGTH = 3;

        byte[] packet = new byte[MAX_PACKET_LENGTH];
        Arrays.fill(packet, (byte) 0);

        int i = 0;
        packet[i++] = SOP;
        packet[i++] = CODE;

        updateCRC(packet);
        res = packet;

        return res;
    }

    static public int getAckDataLength() {
        return 47;
    }

    /**
     * Returns an Error for a malformed or failed reply, and otherwise the decoded value or null.
     * The type of the value depends on the echoed code: Integer, WeeklyTimerData, CleanMode,
     * Boolean, Object[] {Integer day, Time}, String, Feature[] or one of the state enums. Callers
     * must therefore check it with instanceof.
     */
    public static Object getAck(byte[] ack) {
        // return only one type of data at a time
        Object res = null;

        int i = 0;
        final int imax = ack.length;
        // skip all bytes until 0xab
        while (i < imax && ack[i++] != SOP)
            ;

        // At least the code byte and the error byte must follow SOP.
        if (i + 1 < imax) {
            final CommandType eCode = CommandType.get(ack[i++]); // Read first byte
                                                                 // after 0xAB
            final byte ERR_CODE = ack[i++];
            // A negative or too-large error byte maps to null. Null is not NOERR, so the reply
            // becomes an Error reading "mErrorCode = null".
            final ErrorCode valueOf = ERR_CODE >= 0 && ERR_CODE < ErrorCode.values().length ? ErrorCode.values()[ERR_CODE] : null;
            if (eCode == null) {
                res = new Error("invalid packet " + DolphinData.toString(ack));
            } else if (valueOf == ErrorCode.NOERR) {

                // Decoding starts at index i, just after the error byte. Reading past the end of
                // ack is caught below and turned into an invalid-packet Error instead of being
                // thrown.
                try {
                switch (eCode) {
                case Cycle_Time:
                    if (ack[i] != 0xff) {
                        // Multiplies the signed byte by 6, so 0x0A gives 60. The next byte is also
                        // read, so a reply that ends after one payload byte gives an Error.
                        res = ack[i] * 6;
                    }
                    if (ack[i] != 0xff) {
                        res = ack[i] * 6;
                    }
                    String Cycle_timeS = "";
                    Cycle_timeS += "" + Integer.toHexString(ack[i] & 0xff);
                    ++i;
                    Cycle_timeS += "" + Integer.toHexString(ack[i] & 0xff);
                    Cycle_timeS = Cycle_timeS + Cycle_timeS;
                    break;
                case Climbing_Period:
                    // 0xFF leaves res null; any other byte is returned as a signed int.
                    if (ack[i] != (byte) 0xff) {
                        res = (int) ack[i];
                    }
                    break;
                case delay_time: {
                    int el0 = 0, el1 = 0;
                    if (ack[i] != 0xff) {
                        el0 = ack[i] & 0xff;
                        el1 = ack[++i] & 0xff;
                        // Two bytes, low byte first: 0x2C then 0x01 give 0x012C, which is 300.
                        res = el0 | (el1 << 8);
                    }
                    ++i;
                    break;
                }
                case Weekly_Program:
                    WeeklyTimerData data_day = new WeeklyTimerData();
                    // Reads triples of a day byte and two Time bytes until a day byte is negative,
                    // such as the 0xFF terminator that ConfigParamsWrite appends for
                    // Weekly_Program. For example, 01 08 1E FF stores day 1 with Time(0x08, 0x1E)
                    // and then stops. A reply with no negative byte runs off the array and becomes
                    // an Error.
                    for (;;) {
                        if (ack[i] == 0xff)
                            break;
                        int day = ack[i];
                        if (day < 0)
                            break;
                        Time time = new Time(ack[++i], ack[++i]);
                        data_day.setDay(day, time);
                        ++i;
                    }
                    res = data_day;
                    ++i;
                    break;
                case Working_Clean_Mode:
                    if (ack[i] != 0xff) {
                        // An unknown mode byte gives null.
                        res = CleanMode.get(ack[i]);
                    }
                    break;
                case repeat_weekly_scheduler_flag: {
                    boolean value = false;
                    if (ack[i] != 0xff) {
                        // Only 0x01 counts as true; any other byte gives false, never null.
                        if (ack[i] == (byte) 0x01) {
                            value = true;
                        } else {
                            value = false;
                        }
                    }
                    res = value;
                    break;
                }
                case Pool_Length:
                    if (ack[i] != (byte) 0xff) {
                        res = (int) ack[i];
                    }
                    break;
                case RTC:
                    // The day is the first byte and the next two bytes form the Time. 0xFF in the
                    // first byte leaves res null.
                    if (ack[i] != (byte) 0xff) {
                        int day = ack[i];
                        Time current_time = new Time(ack[++i], ack[++i]);
                        res = new Object[] { day, current_time };
                    }
                    break;
                case FW_version:
                    if (ack[i] != 0xff) {
                        // Copies exactly 43 bytes and turns each 0xFF into 0, so fewer than 43
                        // remaining bytes leads to the Error path. The String uses the platform
                        // default charset, and trim removes leading and trailing characters up to
                        // space, including the zero padding.
                        byte[] bytesArr = new byte[43 + 0]; // Version is 43 bytes
                        for (int j = 0; j < bytesArr.length; j++) {
                            if (ack[i] != (byte) 0xff) {
                                bytesArr[j] = ack[i];
                            }
                            i++;
                        }
                        res = new String(bytesArr).trim();
                    }
                    break;
                case Feature_Enable_OR_Disable:
                    if (ack[i] != 0xff) {
                        // Both bytes are passed on, but getFeatures reads only the second.
                        byte[] twoBytesArray = new byte[] {ack[i++], ack[i]};
                        res = Feature.getFeatures(twoBytesArray);
                    }
                    break;
                case PS_State:
                    if (ack[i] != 0xff) {
                        res = PS_state.get(ack[i]);
                        // programing is reported as hold, so callers never receive programing from
                        // this method.
                        if (res == PS_state.programing) {
                            res = PS_state.hold;
                        }
                    }
                    break;
                case Owner_of_Weekly_Timer_and_Delay:
                    if (ack[i] != 0xff) {
                        res = Owner_of_Weekly_Timer_and_Delay.get(ack[i]);
                    }
                    break;
                case MMI_delay_selection:
                    if (ack[i] != 0xff) {
                        res = MMI_delay_selection.get(ack[i]);
                    }
                    break;
                // Parameters with no case here, such as Led_Settings or SelfTest, return null even
                // with NOERR.
                default:
                    Log.d("", "");
                    break;
                }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    res = new Error("invalid packet " + DolphinData.toString(ack));
                }

                ++i;
            } else {
                res = new Error("mErrorCode = " + valueOf);
            }

        } else {
            res = new Error("invalid packet " + DolphinData.toString(ack));
        }

        return res;

    }

}
