/*
 * Stand-in for the robot's power supply, a device that isn't here. It keeps the state that the
 * app's packets set (power, clean mode, cycle time, delay, weekly program and repeat flag, LED,
 * clock, features, fault) and answers each packet in the format the app's parsers read.
 */
package stubs.robot;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PowerSupply {

    public static final String FFF8 = "0000fff8-0000-1000-8000-00805f9b34fb";
    public static final String FFF9 = "0000fff9-0000-1000-8000-00805f9b34fb";
    public static final String FFFA = "0000fffa-0000-1000-8000-00805f9b34fb";
    public static final String FFFC = "0000fffc-0000-1000-8000-00805f9b34fb";
    public static final String FFFD = "0000fffd-0000-1000-8000-00805f9b34fb";

    private static final int OFF = 0, ON = 1, HOLD = 2;
    private static final int FLOOR_ONLY_CLIMB = 234;

    /** The advertised name, whose first 12 characters encode the motor unit's serial. */
    public final String name;
    public final String address;
    public volatile int rssi;
    /** False for a power supply that fails every connection attempt. */
    public volatile boolean accepting = true;
    /** False for one that refuses every new setting (cycle, clean mode, delay, weekly program). */
    public volatile boolean acceptsSettings = true;
    public String firmware = "9.3.1";
    public int dolType = 4000;

    private boolean powered;
    private int cleanMode = 1;
    private int climbingWallTime;
    private int cycleMinutes = 120;
    private int delayMinutes;
    /** day (0 = Monday), hour, minute triples. */
    private final List<int[]> weekly = new ArrayList<>();
    private boolean weeklyRepeat;
    private int led = 0x12;
    private int features = 0x01;
    private int fault;
    private int[] clock;
    private boolean remoteControl;
    private final int[] motors = new int[2];
    private int reportedState = -1;

    public PowerSupply(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public synchronized void setFault(int code) {
        fault = code;
    }

    public synchronized boolean isPowered() {
        return powered;
    }

    public synchronized int getCleanMode() {
        return climbingWallTime == FLOOR_ONLY_CLIMB ? -1 : cleanMode;
    }

    public synchronized int getCycleMinutes() {
        return cycleMinutes;
    }

    public synchronized int getDelayMinutes() {
        return delayMinutes;
    }

    public synchronized List<int[]> getWeeklyProgram() {
        return new ArrayList<>(weekly);
    }

    public synchronized boolean getWeeklyRepeat() {
        return weeklyRepeat;
    }

    public synchronized int getLed() {
        return led;
    }

    public synchronized int getFeatures() {
        return features;
    }

    /** Whether the app drives the robot (auto-clean off), and the two motors' speeds. */
    public synchronized boolean isRemoteControlled() {
        return remoteControl;
    }

    public synchronized int[] getMotors() {
        return motors.clone();
    }

    public synchronized int[] getClock() {
        return clock;
    }

    private int state() {
        if (powered) {
            return ON;
        }
        return delayMinutes > 0 || !weekly.isEmpty() ? HOLD : OFF;
    }

    /** The answer to a packet written to the characteristic, or null for a packet it doesn't know. */
    public synchronized byte[] answer(String uuid, byte[] packet) {
        if (packet.length < 2 || (packet[0] & 0xFF) != 0xAB) {
            return null;
        }
        int code = packet[1] & 0xFF;
        switch (uuid) {
            case FFF8:
                return command(code, packet);
            case FFF9:
                return write(code, packet);
            case FFFA:
                return read(code);
            case FFFC:
                return status();
            case FFFD:
                return internalParams();
            default:
                return null;
        }
    }

    private byte[] command(int code, byte[] packet) {
        int status = 0;
        switch (code) {
            case 0x07:
                powered = true;
                delayMinutes = 0;
                break;
            case 0x06:
                powered = false;
                delayMinutes = 0;
                break;
            case 0x09:
                fault = 0;
                break;
            case 0x10:
                led = packet[2] & 0xFF;
                break;
            case 0x0B:
                remoteControl = packet[2] == 0;
                break;
            case 0x04:
                remoteControl = false;
                motors[0] = 0;
                motors[1] = 0;
                break;
            case 0x03:
                // A motor's speed: the low 7 bits, negative when the top bit is set.
                motors[0] = (packet[2] & 0x80) != 0 ? -(packet[2] & 0x7F) : packet[2];
                motors[1] = (packet[3] & 0x80) != 0 ? -(packet[3] & 0x7F) : packet[3];
                break;
            case 0x0E:
                break;
            default:
                status = 0x04;
        }
        return frame(code, status);
    }

    private byte[] write(int code, byte[] packet) {
        int value = (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8 | (packet[4] & 0xFF) << 16 | (packet[5] & 0xFF) << 24;
        if (!acceptsSettings && code <= 0x06) {
            return frame(code, 0x05);
        }
        switch (code) {
            case 0x01:
                cycleMinutes = value * 6;
                break;
            case 0x02:
                climbingWallTime = value;
                break;
            case 0x03:
                // A delayed start stops the cleaning until then.
                delayMinutes = value;
                powered = powered && value == 0;
                break;
            case 0x04:
                weekly.clear();
                for (int i = 2; i + 2 < packet.length && (packet[i] & 0xFF) != 0xFF; i += 3) {
                    weekly.add(new int[]{packet[i], packet[i + 1], packet[i + 2]});
                }
                break;
            case 0x05:
                cleanMode = value;
                climbingWallTime = 0;
                break;
            case 0x06:
                weeklyRepeat = value == 1;
                break;
            case 0x09:
                clock = new int[]{packet[2], packet[3], packet[4]};
                break;
            case 0x0B:
                features = packet[3] & 0xFF;
                break;
            default:
                return frame(code, 0x04);
        }
        return frame(code, 0);
    }

    private byte[] read(int code) {
        byte[] data = new byte[43];
        switch (code) {
            case 0x03:
                data[0] = (byte) delayMinutes;
                data[1] = (byte) (delayMinutes >> 8);
                break;
            case 0x04:
                int i = 0;
                for (int[] day : weekly) {
                    data[i++] = (byte) day[0];
                    data[i++] = (byte) day[1];
                    data[i++] = (byte) day[2];
                }
                data[i] = (byte) 0xFF;
                break;
            case 0x06:
                data[0] = (byte) (weeklyRepeat ? 1 : 0);
                break;
            case 0x0A:
                byte[] version = firmware.getBytes();
                System.arraycopy(version, 0, data, 0, version.length);
                break;
            case 0x0B:
                data[1] = (byte) features;
                break;
            case 0x0D:
                reportedState = state();
                data[0] = (byte) reportedState;
                break;
            case 0x0E:
                break;
            default:
                return frame(code, 0x04, data);
        }
        return frame(code, 0, data);
    }

    private byte[] status() {
        byte[] data = new byte[8];
        // filter clean; working at_work, finished or fault; the last cycle's minutes
        data[1] = (byte) (fault != 0 ? 2 : powered ? 0 : 1);
        data[6] = (byte) Math.min(cycleMinutes, 255);
        return frame(0x01, 0, data);
    }

    /** The "128" read; its fields move one byte left while the state last reported was off. */
    private byte[] internalParams() {
        byte[] d = new byte[127];
        d[37] = (byte) Integer.parseInt(name.substring(0, 2), 16);
        d[1] = (byte) Integer.parseInt(name.substring(2, 4), 16);
        d[2] = (byte) Integer.parseInt(name.substring(4, 6), 16);
        d[3] = (byte) Integer.parseInt(name.substring(6, 8));
        d[4] = (byte) Integer.parseInt(name.substring(8, 10), 16);
        d[5] = (byte) Integer.parseInt(name.substring(10, 12), 16);
        d[6] = (byte) (dolType >> 16);
        d[7] = (byte) (dolType >> 8);
        d[8] = (byte) dolType;
        d[10] = (byte) cycleMinutes;
        d[11] = (byte) (cycleMinutes >> 8);
        d[16] = (byte) 0xE8; // PCB 1000 h 30 min
        d[17] = 0x03;
        d[18] = 30;
        d[28] = 0x33; // program checksum
        d[29] = 0x12;
        d[30] = 12;
        d[31] = (byte) climbingWallTime;
        d[36] = (byte) led;
        d[41] = (byte) cleanMode;
        if (fault != 0) {
            d[118] = (byte) fault;
            d[119] = (byte) fault;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAB);
        out.write(0x01);
        out.write(0);
        out.write(d, reportedState == OFF ? 1 : 0, reportedState == OFF ? 126 : 127);
        while (out.size() < 131) {
            out.write(0);
        }
        byte[] frame = out.toByteArray();
        return withCrc(frame);
    }

    private static byte[] frame(int code, int status, byte... data) {
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) 0xAB;
        frame[1] = (byte) code;
        frame[2] = (byte) status;
        System.arraycopy(data, 0, frame, 3, data.length);
        return withCrc(frame);
    }

    private static byte[] withCrc(byte[] frame) {
        byte[] out = new byte[frame.length + 1];
        System.arraycopy(frame, 0, out, 0, frame.length);
        int crc = 0;
        for (byte b : frame) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0xD8) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        out[frame.length] = (byte) crc;
        return out;
    }
}
