package com.elrovia.core.writeData;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.elrovia.core.BLEGattCallback;

/**
 * 写数据监听: onWriteDataSuccess for each chunk written, onWriteDataFinish after the last one.
 */
public interface OnBLEWriteDataListener {
    void onWriteDataSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BLEGattCallback bleGattCallback);

    void onWriteDataFinish();

    void onWriteDataFail(String errorMsg, int loglevel);
}
