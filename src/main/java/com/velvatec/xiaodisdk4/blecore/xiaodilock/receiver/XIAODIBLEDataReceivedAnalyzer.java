package com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver;

import com.velvatec.xiaodisdk4.blecore.xiaodilock.Checksum;

import java.util.Arrays;

/**
 * One answer frame from the lock: FE, version, command, length (2 bytes, big-endian), payload,
 * checksum (2 bytes). The payload is a status byte (00 = done) followed by the data area.
 */
public class XIAODIBLEDataReceivedAnalyzer {
    final byte command;
    final int status;
    private final byte[] dataArea;

    private XIAODIBLEDataReceivedAnalyzer(byte command, int status, byte[] dataArea) {
        this.command = command;
        this.status = status;
        this.dataArea = dataArea;
    }

    /**
     * Null when the frame is short, has no FE head, its length field does not match, or its
     * checksum is wrong.
     */
    static XIAODIBLEDataReceivedAnalyzer parse(byte[] frame) {
        if (frame == null || frame.length < 8 || frame[0] != (byte) 0xFE) {
            return null;
        }
        int len = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        if (frame.length != 7 + len
                || !Arrays.equals(Checksum.compute(frame), Arrays.copyOfRange(frame, 5 + len, 7 + len))) {
            return null;
        }
        return new XIAODIBLEDataReceivedAnalyzer(frame[2], frame[5] & 0xFF, Arrays.copyOfRange(frame, 6, 5 + len));
    }

    public byte[] getDataArea() {
        return dataArea;
    }
}
