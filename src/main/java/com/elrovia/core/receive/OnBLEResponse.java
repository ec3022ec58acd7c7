package com.elrovia.core.receive;

import android.bluetooth.BluetoothGatt;

/**
 * 蓝牙应答监听: gets each whole answer frame (FE, version, command, length(2), payload,
 * checksum(2)) joined by {@link BLEResponseManager}, or the error that ended the request.
 */
public interface OnBLEResponse {
    void onReceive(BluetoothGatt gatt, byte[] frame);

    void onError(String message, int code);
}
