package com.velvatec.xiaodisdk4.blecore.xiaodilock;

/**
 * 帧校验: CRC-16/CCITT (poly 0x1021, init 0xFFFF) over every byte of the frame except its last two
 * (the checksum place), high byte first.
 */
public class Checksum {
    public static byte[] compute(byte[] frame) {
        int crc = 0xFFFF;
        for (int i = 0; i < frame.length - 2; i++) {
            crc ^= (frame[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
