package com.elrovia.core.connect;

import android.bluetooth.BluetoothGatt;

import com.elrovia.core.BLEGattCallback;

/**
 * 连接结果监听. loglevel is an android.util.Log level (see BLEUtil#getLogTag).
 */
public interface OnBLEConnectListener {
    void onConnectSuccess(BluetoothGatt bluetoothGatt, int status, int newState, BLEGattCallback bleGattCallback);

    void onConnectFail(String errorMsg, int loglevel, BluetoothGatt bluetoothGatt);
}
