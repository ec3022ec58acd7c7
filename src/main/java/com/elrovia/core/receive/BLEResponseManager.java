package com.elrovia.core.receive;

import android.bluetooth.BluetoothGatt;

import com.blankj.utilcode.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 应答拼包: joins notification pieces into whole answer frames. A frame starts at 0xFE and is
 * 7 + length bytes long (FE, version, command, length(2, big-endian), payload, checksum(2)).
 * Bytes before a 0xFE header are dropped; a frame's tail is awaited in later pieces.
 */
public class BLEResponseManager {
    private static final String TAG = BLEResponseManager.class.getSimpleName();
    private static final byte HEADER = (byte) 0xFE;
    private byte[] buffer = new byte[0];

    /**
     * Adds a piece and hands each frame it completes to onBLEResponse.
     */
    public synchronized void receive(BluetoothGatt gatt, byte[] piece, OnBLEResponse onBLEResponse) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(buffer, 0, buffer.length);
        out.write(piece, 0, piece.length);
        buffer = out.toByteArray();
        while (true) {
            int start = 0;
            while (start < buffer.length && buffer[start] != HEADER) {
                start++;
            }
            if (start > 0) {
                LogUtils.w(TAG, "dropped " + start + " bytes before the header");
                buffer = Arrays.copyOfRange(buffer, start, buffer.length);
            }
            if (buffer.length < 5) {
                return;
            }
            int total = 7 + (((buffer[3] & 0xFF) << 8) | (buffer[4] & 0xFF));
            if (buffer.length < total) {
                return;
            }
            byte[] frame = Arrays.copyOf(buffer, total);
            buffer = Arrays.copyOfRange(buffer, total, buffer.length);
            if (onBLEResponse != null) {
                onBLEResponse.onReceive(gatt, frame);
            }
        }
    }
}
