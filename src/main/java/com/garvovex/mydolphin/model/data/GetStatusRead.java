/*
 * Models the status exchange. getBytes builds the three-byte request of SOP, command 0x1 and CRC,
 * and the static getAck parses the device's reply into a new instance. Its getters expose the
 * error code, the filter and working status, and the two cycle times. The enums translate reply
 * bytes into values, and instances are Serializable and compared field by field with equals.
 */
package com.garvovex.mydolphin.model.data;

import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;

public class GetStatusRead extends DolphinData implements Serializable {
    public static final String UUID = "0000fffc-0000-1000-8000-00805f9b34fb";

    private final static long serialVersionUID = 929234213121121965L;

    /**
     * Decoded by ordinal, so reply byte 0 is NOERR, 1 is CRC_ERROR and so on; reordering or
     * inserting constants changes how replies are read.
     */
    public enum ErrorCode {
        NOERR,
        CRC_ERROR,
        UART_DOLPHIN_SEND_ERROR,
        PACKET_SENT_TOO_SOON_AFTER_CONNECTION,
        INVALID_CMD,
        DOLPHIN_ACK_TIMEOUT,
        DOLPHIN_ACK_BAD_CSM,
        DOLPHIN_NON_ACK
    }

    public enum FilterStatus {
        clean             ((byte)0x0),
        full              ((byte)0x1),
        partially_full    ((byte)0x2);

        public final byte CODE;

        FilterStatus(byte code) {
            CODE = code;
        }

        /**
         * A linear search over the explicit CODE values; an unknown byte returns null, which
         * getAck stores as it is.
         */
        public static FilterStatus get(byte code) {
            for (FilterStatus s: FilterStatus.values()) {
                if (s.CODE == code) {
                    return s;
                }
            }
            return null;
        }
    }

    public enum WorkingStatus {
        at_work           ((byte)0x0),
        finished          ((byte)0x1),
        fault             ((byte)0x2);

        public final byte CODE;

        WorkingStatus(byte code) {
            CODE = code;
        }

        public static WorkingStatus get(byte code) {
            for (WorkingStatus s: WorkingStatus.values()) {
                if (s.CODE == code) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * These defaults stay whenever getAck does not reach the status fields, such as when the reply
     * carries a nonzero error code.
     */
    private ErrorCode mErrorCode = ErrorCode.NOERR;
    private FilterStatus mFilterStatus = FilterStatus.clean;
    private WorkingStatus mWorkingStatus = WorkingStatus.finished;
    private int mCurrent_cycle_timeout_min;
    private int mCurrent_cycle_timeout_sec = 0;
    private int mLast_cycle_length_min = 0;
    private int mLast_cycle_length_sec = 0;

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public FilterStatus getFilterStatus() {
        return mFilterStatus;
    }

    public WorkingStatus getWorkingStatus() {
        return mWorkingStatus;
    }

    public int getCurrentCycleTimeoutMin() {
        return mCurrent_cycle_timeout_min;
    }

    public int getCurrentCycleTimeoutSec() {
        return mCurrent_cycle_timeout_sec;
    }

    public int getLastCycleLengthMin() {
        return mLast_cycle_length_min;
    }

    public int getLastCycleLengthSec() {
        return mLast_cycle_length_sec;
    }

    /**
     * Overloads rather than overrides equals(Object), so it is picked only when the argument's
     * static type is GetStatusRead. A null argument gives false.
     */
    public boolean equals(GetStatusRead data) {
        boolean res = false;
        if (
                data != null
                        && mErrorCode == data.mErrorCode
                        && mFilterStatus == data.mFilterStatus
                        && mWorkingStatus == data.mWorkingStatus
                        && mCurrent_cycle_timeout_min == data.mCurrent_cycle_timeout_min
                        && mCurrent_cycle_timeout_sec == data.mCurrent_cycle_timeout_sec
                        && mLast_cycle_length_min == data.mLast_cycle_length_min
                        && mLast_cycle_length_sec == data.mLast_cycle_length_sec
                        ) {
            res = true;
        }
        return res;
    }


    @Override
    public byte[] getBytes() {
        byte CODE = 0x1;
        int pos = 0;
        byte[] res = new byte[3];
        Arrays.fill(res, (byte) 0x00);
        res[pos++] = SOP;
        res[pos++] = CODE;
        // The third byte is reserved for the CRC, which is computed over SOP and the command byte.
        updateCRC(res);
        return res;
    }

    public static int getAckDataLength() {
        return 12;
    }

    /**
     * Returns null for a null packet, or when no SOP appears before the last byte. Otherwise the
     * reads assume the fields follow the marker in this order: ack code, error, filter, working
     * status, two minute bytes, seconds, two minute bytes, seconds.
     */
    public static GetStatusRead getAck(byte[] packet) {
        GetStatusRead res = null;
        if (packet != null) {
            int i = 0, l = packet.length;
            // skip to the start-of-packet marker
            while (i < l && packet[i] != SOP) {
                i++;
            }
            // Steps past the marker. If SOP was absent, i ends at length plus one, which also
            // fails the check below.
            i++;
            if (i < l) {
                byte ackCode = packet[i++];
                res = new GetStatusRead();
                byte errCode = (byte) packet[i++];
                // Bytes of 0x80 and above are negative and fail this range test, as do 8 and
                // above. Both cases leave NOERR in place, so the status fields are still parsed.
                if (errCode >= (byte) 0x0 && errCode < GetStatusRead.ErrorCode.values().length) {
                    res.mErrorCode = GetStatusRead.ErrorCode.values()[errCode];
                }
                if (res.mErrorCode == ErrorCode.NOERR) {
                    res.mFilterStatus = FilterStatus.get(packet[i++]);
                    Log.i("GetStatusRead", "command getting packet " + DolphinData.toString(packet));
                    res.mWorkingStatus = WorkingStatus.get(packet[i++]);
                    // The two bytes are combined as base-ten digits, so {0x00, 0x5A} gives 90;
                    // copyOfRange pads with zeros if the packet ends early.
                    res.mCurrent_cycle_timeout_min = DolphinData.unsignedIntFromByteArray(Arrays.copyOfRange(packet, i, i + 2));
                    i+=2;
                    // Stored as the signed byte value, with no 0xff mask.
                    res.mCurrent_cycle_timeout_sec = packet[i++];
                    res.mLast_cycle_length_min = DolphinData.unsignedIntFromByteArray(Arrays.copyOfRange(packet, i, i + 2));
                    i+=2;
                    res.mLast_cycle_length_sec = packet[i++];
                }
            }
        }
        return res;
    }


}
