/*
 * Supplies the service UUID sets that BleCommandSender gives BLEManage: the main pair for
 * OnBLEWriteDataListener writes, and the full set for ResponseReceiver exchanges.
 */
package com.velvatec.xiaodisdk4.blecore.xiaodilock.packet;

import java.util.UUID;

/**
 * 服务UUID
 */
public class ServiceUuids {
    /**
     * 包含全部服务
     *
     * @return 全部服务
     */
    public static UUID[] getAllServiceUuids() {
        // Adds ffe0, ffe4 and the standard 0x2902 client characteristic configuration descriptor
        // to the main pair. Each call builds a fresh array.
        return new UUID[]{
                UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
        };
    }

    /**
     * 小嘀协议数据写入UUID集合
     *
     * @return 数据写入UUID集合
     */
    public static UUID[] getMainServiceUuids() {
        // Each call returns a new two-element array, so a change made by one caller never reaches
        // another.
        return new UUID[]{
                UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"),
        };
    }
}
