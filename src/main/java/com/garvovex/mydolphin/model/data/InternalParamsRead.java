/*
 * Builds the three-byte request that asks the robot for its internal parameters and parses the
 * reply, whose expected length getAckDataLength gives as 132 bytes. getAck checks the status byte
 * at index 2 and picks a base offset from the power-supply state held by DolphinDataManager. It
 * then decodes clean mode, cycle time, serial number, robot type, usage counters, a program
 * checksum and a ten-record error log. Most decoded values are written as display strings into the
 * ParametersData singleton, and a few into DolphinDataManager, before the ParametersData listener
 * is notified. The returned object keeps only the status, clean mode, cycle time, LED state,
 * program checksum, climb time and the robot's fault number.
 */
package com.garvovex.mydolphin.model.data;

import android.util.Log;

import com.garvovex.mydolphin.data.DolphinDataManager;
import com.garvovex.mydolphin.data.ErrorLogItem;

import java.util.Arrays;

public class InternalParamsRead extends DolphinData {
    public static final String UUID = "0000fffd-0000-1000-8000-00805f9b34fb";

    /**
     * Order matters: getAck maps the reply's status byte to a constant by ordinal, so 0 is NOERR
     * and 7 is DOLPHIN_NON_ACK.
     */
    public enum ErrorCode {
        NOERR, CRC_ERROR, UART_DOLPHIN_SEND_ERROR, PACKET_SENT_TOO_SOON, Invalid_CMD, DOLPHIN_ACK_TIMEOUT, DOLPHIN_ACK_BAD_CSM, DOLPHIN_NON_ACK;
    }

    private ErrorCode mErrorCode = ErrorCode.NOERR;
    private ConfigParamsRead.CleanMode mCleanMode;
    private Integer mCycleTime = 0;
    private String mLedSettings;
    /**
     * Robot fault number read as a signed byte, so raw values 128 to 255 arrive negative and fall
     * into the "Unknown" text.
     */
    private int mDolphineError;
    private Integer mClimbingWallTime = 0;

    private String mProgramCS;

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public ConfigParamsRead.CleanMode getCleanMode() {
        return mCleanMode;
    }

    public Integer getCycleTime() {
        return mCycleTime;
    }

    public String getLedState() {
        return mLedSettings;
    }

    public String getProgramCS() {
        return mProgramCS;
    }

    public Integer getClimbingWallTime() {
        return mClimbingWallTime;
    }

    /**
     * Returns null when the fault number is 0, otherwise "Error N: text"; e.g. 14 gives "Error 14:
     * Robot stuck", 3 and 5 share the impeller-overload instructions, and any unmatched number
     * gives "Unknown".
     */
    public String getDolphinErrorText() {
        String res = null;
        if (mDolphineError != 0) {
            String errTxt;
            switch (mDolphineError) {
                case 1:
                    errTxt = "DC in voltage";
                    break;

                case 2:
                    errTxt = "Out of water";
                    break;

                case 4:
                    errTxt = "Impeller 1 underload";
                    break;

                case 6:
                    errTxt = "Impeller 2 underload";
                    break;

                case 8:
                    errTxt = "Drive 1 underload";
                    break;

                case 10:
                    errTxt = "Drive 2 underload";
                    break;

                case 11:
                    errTxt = "Wall/floor sensor";
                    break;

                case 12:
                    errTxt = "DC in voltage 23V";
                    break;

                case 13:
                    errTxt = "Wall floor sensor 2";
                    break;

                case 14:
                    errTxt = "Robot stuck";
                    break;

                case 15:
                    errTxt = "Power supply overheat";
                    break;

                case 16:
                    errTxt = "Power supply overload";
                    break;

                case 3:
                case 5:
                    errTxt = "Impeller overload problem has been detected.\n"
                            + "Please follow these steps:\n"
                            + "1. Unplug the power supply.\n"
                            + "2. Clean the debris from the impeller opening.\n"
                            + "3. Dismantle the impeller compartment if the debris is inaccessible.\n"
                            + "4. Re-assemble the robot, plug in the power supply, and try to operate again.\n"
                            + "5. If the above doesn\u2019t help, contact your dealer.For more information, click here.";
                    break;

                case 7:
                    errTxt = "Drive overload problem has been detected.\n"
                            + "Please follow these steps:\n"
                            + "1. Unplug the power supply.\n"
                            + "2. Remove any object or blockage from the driving system.\n"
                            + "3. Plug in the power supply and try to operate again.\n"
                            + "4. If the above doesn\u2019t help, please contact your dealer.\n"
                            + "For more information, please click here.";
                    break;

                case 9:
                    errTxt = "Drive overload problem has been detected. "
                            + "Please follow these steps:\n"
                            + "1. Unplug the power supply.\n"
                            + "2. Remove any object or blockage from the driving system.\n"
                            + " 3. Plug in the power supply and try to operate again.\n"
                            + "4. If the above doesn\u2019t help, please contact your dealer.\n"
                            + " For more information, please click here.";
                    break;

                case 17:
                    errTxt = "Impeller 1 Driver failure";
                    break;

                case 18:
                    errTxt = "Impeller 2  Driver failure";
                    break;

                case 19:
                    errTxt = "Drive 1 Driver failure";
                    break;

                case 20:
                    errTxt = "Drive 2  Driver failure";
                    break;

                case 21:
                    errTxt = "Servo over  load";
                    break;

                case 22:
                    errTxt = "Impeller 1 Motor failure";
                    break;

                case 23:
                    errTxt = "Impeller 2  Motor failure";
                    break;

                case 24:
                    errTxt = "Drive 1 Motor failure";
                    break;

                case 25:
                    errTxt = "Drive 2  Motor failure";
                    break;

                default:
                    errTxt = "Unknown";
            }
            res = "Error " + mDolphineError + ": " + errTxt;
        }
        return res;
    }

    @Override
    public byte[] getBytes() {
        byte[] packet = new byte[3];
        Arrays.fill(packet, (byte) 0);
        byte CODE = 1;
        int i = 0;
        packet[i++] = SOP;
        packet[i++] = CODE;

        updateCRC(packet);
        return packet;
    }

    public static int getAckDataLength() {
        return 132;
    }

    public static InternalParamsRead getAck(byte[] ack) {

        InternalParamsRead res = new InternalParamsRead();
        if (ack == null) {
            Log.e("", "Error parsing InternalParamsRead 128: ack == null");
            return null;
        }

        // Any exception while decoding, such as an index past the end of a short reply or a status
        // byte outside ErrorCode's range, makes the result null.
        try {
            ParametersData parametersData = ParametersData.getInstance();

            // Data starts one byte earlier when the power supply is off
            int real = 3;
            if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off) {
                Log.e("", "Reading 128 from OFF");
                real = 2;
            } else {
                Log.e("", "Reading 128 from ON");
            }

            // The status byte sits at fixed index 2 whatever real is; any status other than NOERR
            // skips all decoding and returns an object holding only that code.
            res.mErrorCode = ErrorCode.values()[ack[2]];
            if (res.mErrorCode == ErrorCode.NOERR) {
                Log.e("", "Nexus, GETTING 128 No errors");
                res.mDolphineError = ack[real + 118];
                // Masked with 0xFF so the climb time reads as 0 to 255; the value 234 takes part
                // in the clean-mode choice below.
                res.mClimbingWallTime = ack[real + 31] & 0xFF;
                parametersData.setClimbEvery(res.mClimbingWallTime + "");
                // Clean mode is resolved in priority order: the byte at +41 is the base, regular
                // with a climb time of 234 becomes floor_only, and tic_tac in the byte at +9
                // overrides both.
                ConfigParamsRead.CleanMode mode = ConfigParamsRead.CleanMode.get(ack[real + 9]);
                res.mCleanMode = ConfigParamsRead.CleanMode.get(ack[real + 41]);
                if (res.mCleanMode == ConfigParamsRead.CleanMode.regular
                        && res.mClimbingWallTime == 234) {
                    res.mCleanMode = ConfigParamsRead.CleanMode.floor_only;
                }
                if (mode == ConfigParamsRead.CleanMode.tic_tac) {
                    res.mCleanMode = ConfigParamsRead.CleanMode.tic_tac;
                }
                // An unknown mode byte leaves ParametersData's clean mode as it was, while the
                // result and DolphinDataManager get regular.
                if (res.mCleanMode != null) {
                    parametersData.setCleanMode(res.mCleanMode.name());
                }
                else {
                    res.mCleanMode = ConfigParamsRead.CleanMode.regular;
                }
                DolphinDataManager.getInstance().setCleanMode(res.mCleanMode);

                // Cycle time is a little-endian 16-bit count shown as hours and minutes: +10 is
                // the low byte and +11 the high; e.g. 0x2C and 0x01 give "012c" = 300, shown as
                // "5H 0M".
                String xx = Integer.toHexString(ack[real + 10] & 0xFF);
                String yy = Integer.toHexString(ack[real + 11] & 0xFF);
                // Padding each byte to two hex digits keeps the high byte in place: without it,
                // low 0x05 and high 0x01 would join as "15" (21) rather than "0105" (261).
                if (xx.length() == 1)
                    xx = "0" + xx;
                if (yy.length() == 1)
                    yy = "0" + yy;

                xx = yy + xx;

                res.mCycleTime = (int) Long.parseLong(xx, 16);// 10 : 11
                int hrh = res.mCycleTime / 60;
                int min = res.mCycleTime % 60;
                String dolCycle = "";
                dolCycle = hrh + "H";
                dolCycle+= " " + min + "M";
                parametersData.setDolCycle(dolCycle);

                Log.d("DevTest", "Getting 128 data...");

                // The robot name is fixed here rather than read from the reply.
                parametersData.setmRobotName("S300");

                // Serial digits: +1 and +2 are zero-padded to two decimal digits, +3 is left
                // unpadded, and +4 and +5 add a character only when checkIfValid accepts an ASCII
                // letter.
                String n1 = ""
                        + (ack[real + 1] & 0xFF);
                if (Integer.valueOf(n1) < 10) {
                    n1 = "0" + n1;
                }
                String n2 = ""
                        + (ack[real + 2] & 0xFF);
                if (Integer.valueOf(n2) < 10) {
                    n2 = "0" + n2;
                }
                String n3 = Integer.toString(ack[real + 3] & 0xFF);
                String n4 = "";
                if (parametersData.checkIfValid((ack[real + 4] & 0xFF))) {
                    n4 = Character.toString((char) (ack[real + 4] & 0xFF));
                }
                String n5 = "";
                if (parametersData.checkIfValid((ack[real + 5] & 0xFF)))
                {
                    n5 = Character.toString((char) (ack[real + 5] & 0xFF));
                }

                String serial;

                // Values up to 9 are written as the digit; larger values are shifted up by 48, as
                // in the MU serial that the robot advertises (17 is 'A').
                if ((ack[real + 37] & 0xFF) <= 9) {
                    serial = Integer.toString(ack[real + 37] & 0xFF);
                } else {
                    serial = Character.toString((char) ((ack[real + 37] & 0xFF) + 48));
                }

                // When ParametersData's serial flag is false the whole serial becomes "Error";
                // e.g. prefix byte 17 ('A'), then 5, 3, 120, 'K' and a non-letter fifth byte give
                // "A0503120K".
                if (parametersData.isSerialValid())
                {
                    serial = serial + n1 + n2 + n3 + n4 + n5;
                } else {
                    serial = "Error";
                }

                parametersData.setSN(serial);
                // LED state is stored as unpadded hex, so 0x0A becomes "a".
                String LEDs= "" + Integer.toHexString(ack[real + 36] & 0xFF);
                parametersData.setLedState(LEDs);
                res.mLedSettings = LEDs;
                // Robot type is a big-endian 24-bit value over +6, +7 and +8; it is stored as a
                // decimal string in ParametersData and as an int in DolphinDataManager.
                String dolType = "" + Integer.toHexString(ack[real + 6] & 0xFF);
                if (dolType.length() == 1)
                    dolType = "0" + dolType;

                String dolType7 = Integer.toHexString(ack[real + 7] & 0xFF);
                if (dolType7.length() == 1) {
                    dolType7 = "0" + dolType7;
                }
                dolType += dolType7;

                String dolType8 = Integer.toHexString(ack[real + 8] & 0xFF);
                if (dolType8.length() == 1) {
                    dolType8 = "0" + dolType8;
                }
                dolType += dolType8;

                int doltype = (int) Long.parseLong(dolType, 16);
                parametersData.setDolType(doltype + "");
                DolphinDataManager.getInstance().setmDolType(doltype);

                // Pool length is the raw unsigned byte, stored as a decimal string.
                int len = (ack[real + 30] & 0xFF);
                parametersData.setPoolLength(len + "");

                // Motor time: +20 is the high byte and +19 the low byte of the hours, and +21
                // holds the minutes, shown as e.g. "300H 15Min".
                String motor = "" + Integer.toHexString(ack[real + 20] & 0xFF);
                if (motor.length() == 1)
                    motor = "0" + motor;

                String motorLow = Integer.toHexString(ack[real + 19] & 0xFF);
                if (motorLow.length() == 1) {
                    motorLow = "0" + motorLow;
                }
                motor += motorLow;
                int motorNum = (int) Long.parseLong(motor, 16);
                int motormin = (ack[real + 21] & 0xFF);
                parametersData.setMotor(motorNum + "H " + motormin + "Min");


                String partCycles;
                // Part cycles are a 16-bit count with +25 as the high byte and +24 as the low
                // byte.
                partCycles = "" + Integer.toHexString(ack[real + 25] & 0xFF);
                if (partCycles.length() == 1)
                    partCycles = "0" + partCycles;

                String partCyclesLow = Integer.toHexString(ack[real + 24] & 0xFF);
                if (partCyclesLow.length() == 1) {
                    partCyclesLow = "0" + partCyclesLow;
                }
                partCycles += partCyclesLow;
                int n = (int) Long.parseLong(partCycles, 16);
                parametersData.setPartCycles(n + "");


                // ProgramCS
                String x = Integer.toHexString(ack[real + 28] & 0xFF);
                String y = Integer.toHexString(ack[real + 29] & 0xFF);
                if (x.length() == 1)
                    x = "0" + x;
                if (y.length() == 1)
                    y = "0" + y;

                // The program checksum is little-endian (+28 low, +29 high) and is incremented
                // once; e.g. 0xFF and 0x00 give 256, kept as "256" in the result but as "100"
                // (hex) in ParametersData.
                x = y + x;
                int programCS = Integer.valueOf(x, 16);
                programCS++;

                res.mProgramCS = programCS + "";
                parametersData.setProgramCS(Integer.toHexString(programCS));


                // PCBtime
                String pcb;
                // PCB time: +17 is the high byte and +16 the low byte of the hours, and +18 holds
                // the minutes; both numbers also go to DolphinDataManager.
                pcb = "" + Integer.toHexString(ack[real + 17] & 0xFF);
                if (pcb.length() == 1)
                    pcb = "0" + pcb;

                String pcbLow = Integer.toHexString(ack[real + 16] & 0xFF);
                if (pcbLow.length() == 1) {
                    pcbLow = "0" + pcbLow;
                }
                pcb += pcbLow;
                int pcbnum = (int) Long.parseLong(pcb, 16);
                int pcbmin = (ack[real + 18] & 0xFF);
                parametersData.setPCB(pcbnum + "H " + pcbmin + "Min");
                DolphinDataManager.getInstance().setPCBHours(pcbnum);
                DolphinDataManager.getInstance().setmPCBMinutes(pcbmin);

                // Turn no.
                String Turnno;
                // Turn count is 16-bit with +23 as the high byte and +22 as the low byte.
                Turnno = "" + Integer.toHexString(ack[real + 23] & 0xFF);
                if (Turnno.length() == 1)
                    Turnno = "0" + Turnno;

                String TurnnoLow = Integer.toHexString(ack[real + 22] & 0xFF);
                if (TurnnoLow.length() == 1) {
                    TurnnoLow = "0" + TurnnoLow;
                }
                Turnno += TurnnoLow;
                int tnum = (int) Long.parseLong(Turnno, 16);
                parametersData.setTurnNo(tnum + "");


                // Filter state
                String filterState;
                // Filter state takes +34 as the high byte and +35 as the low byte, the reverse of
                // the other pairs, and is stored as its four hex digits rather than as a number.
                filterState = "" + Integer.toHexString(ack[real + 34] & 0xFF);
                if (filterState.length() == 1)
                    filterState = "0" + filterState;

                String filterState35 = Integer.toHexString(ack[real + 35] & 0xFF);
                if (filterState35.length() == 1) {
                    filterState35 = "0" + filterState35;
                }
                filterState += filterState35;
                int filterStateNum = (int) Long.parseLong(filterState, 16);
                parametersData.setFilterState(filterState);


                String errors = null;

                StringBuilder builder = new StringBuilder();
                // Error log: ten 8-byte records start at +47 (i = 47, 55, ..., 119), each a code
                // byte followed by hour low and high, minutes, cycle low and high, and temperature
                // low and high; the last record ends at +126, which is index 129 when real is 3.
                for(int i = 47; i < 127; i+=8) {
                    int code = ack[real + i]& 0xFF;
                    Log.d("ErrorLog", "Code: " + code);
                    // The code of the last record becomes ParametersData's last error code, even
                    // when it is 0.
                    if(i == 119) {
                        parametersData.setLastErrorCode(code);
                    }
                    // Every record adds its decimal code to the summary string, so empty slots
                    // still contribute "0"; nonzero codes also add the raw hour bytes and minutes
                    // in decimal, then the cycle and temperature bytes as padded hex, low byte
                    // first.
                    builder.append(code);
                    if(code > 0) {
                        // error: NNN (H:MM)
                        int hour1 =ack[real + i + 1] & 0xFF;
                        int hour2 =ack[real + i + 2] & 0xFF;

                        String h1 = Integer.toHexString(hour2);
                        if (h1.length() == 1)
                            h1 = "0" + h1;

                        String hourLow = Integer.toHexString(hour1);
                        if (hourLow.length() == 1) {
                            hourLow = "0" + hourLow;
                        }
                        h1 += hourLow;
                        if(h1.startsWith("0")) {
                            h1 = h1.replaceFirst("0", "");
                        }
                        // Error hour is big-endian from the pair, with hour2 at +2 high and hour1
                        // at +1 low; e.g. 0x2C and 0x01 give 300.
                        int errorCodeHour = (int) Long.parseLong(h1, 16);

                        builder.append(hour1);
                        builder.append(hour2);
                        int errorCodeMinute = ack[real + i + 3] & 0xFF;
                        builder.append(errorCodeMinute);

                        String cycleLow = Integer.toHexString(ack[real + i + 4] & 0xFF);
                        if (cycleLow.length() == 1)
                            cycleLow = "0" + cycleLow;

                        String cycleHigh = Integer.toHexString(ack[real + i + 5] & 0xFF);
                        if (cycleHigh.length() == 1) {
                            cycleHigh = "0" + cycleHigh;
                        }
                        String errorCycleTime = cycleHigh + cycleLow;
                        long errorCycleTimeNum = Long.parseLong(errorCycleTime, 16);
                        builder.append(cycleLow);
                        builder.append(cycleHigh);


                        String tempLow = Integer.toHexString(ack[real + i + 6] & 0xFF);
                        if (tempLow.length() == 1)
                            tempLow = "0" + tempLow;

                        String tempHigh = Integer.toHexString(ack[real + i + 7] & 0xFF);
                        if (tempHigh.length() == 1) {
                            tempHigh = "0" + tempHigh;
                        }
                        String errorTempe = tempHigh + tempLow;
                        long errorTempNum = Long.parseLong(errorTempe, 16);
                        builder.append(tempLow);
                        builder.append(tempHigh);

                        ErrorLogItem errorLogItem = new ErrorLogItem(code, errorCodeHour + "", errorCodeMinute + "", errorCycleTimeNum + "", errorTempNum + "");
                        // Items are appended to the shared list, which keeps items from earlier
                        // reads until ParametersData.clear() is called.
                        parametersData.addErrorItem(errorLogItem);
                    }
                }
                errors = builder.toString();
                parametersData.setErrorsString(errors);

                // The listener is told only after a NOERR reply has been fully decoded; error
                // replies and replies that throw never notify.
                parametersData.notifyRecevier();
            }


        } catch (Exception e) {
            res = null;
            e.printStackTrace();
        }
        // Logged at error level for every non-null result, including NOERR.
        if (res != null) {
            Log.e("", "Error reading 128: " + res.mErrorCode);
        }

        return res;
    }

}
