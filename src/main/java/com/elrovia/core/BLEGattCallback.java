/*
 * Routes the GATT events of one link to whoever registered for them. The gatt field is set only on
 * a successful connect, and it is how the code tells a refused connect from a lost link, and how
 * BLEManage.write decides whether to reuse this link. The register methods can be called again at
 * any time. BLEManage.attach calls them each time a held link is reused, so service, write and
 * notification events go to whichever BLEManage attached last.
 */
package com.elrovia.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.blankj.utilcode.util.LogUtils;
import com.elrovia.core.connect.BLEConnect;
import com.elrovia.core.receive.BLEResponseManager;
import com.elrovia.core.receive.OnBLEResponse;

/**
 * 蓝牙回调: one per connection. Passes connection events to BLEConnect's listener (until the
 * link is up) and to DisconnectBLE, service, write and descriptor events to the BLEManage that
 * writes now, and notifications through BLEResponseManager to OnBLEResponse.
 */
public class BLEGattCallback extends BluetoothGattCallback {
    private static final String TAG = BLEGattCallback.class.getSimpleName();
    private BLEResponseManager bleResponseManager;
    private OnBLEResponse onBLEResponse;
    private BLEConnect.OnGattBLEConnectListener onGattConnectListener;
    private DisconnectBLE disconnectBLE;
    private BLEManage bleManage;
    /**
     * The link, once connected.
     */
    BluetoothGatt gatt;

    public void registerBleResponse(BLEResponseManager bleResponseManager) {
        this.bleResponseManager = bleResponseManager;
    }

    public void registerOnBLEResponseListener(OnBLEResponse onBLEResponse) {
        this.onBLEResponse = onBLEResponse;
    }

    public void registerOnGattConnectListener(BLEConnect.OnGattBLEConnectListener onGattConnectListener) {
        this.onGattConnectListener = onGattConnectListener;
    }

    void registerDisconnectBLE(DisconnectBLE disconnectBLE) {
        this.disconnectBLE = disconnectBLE;
    }

    void unRegisterDisconnectBLE() {
        this.disconnectBLE = null;
    }

    void registerBLEManage(BLEManage bleManage) {
        this.bleManage = bleManage;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtils.i(TAG, "onConnectionStateChange status=" + status + ", newState=" + newState);
        // Both conditions must hold: a STATE_CONNECTED report with an error status falls through
        // to the disconnect or failure branches below.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // Kept for the life of the link; a non-null value makes the link reusable by later
            // writes and turns a later drop into a "connection lost" failure.
            this.gatt = gatt;
            if (onGattConnectListener != null) {
                onGattConnectListener.onConnectSuccss(gatt, status, newState, this);
            }
        } else if (disconnectBLE != null) {
            disconnectBLE.onDisconnect(gatt);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Lost or refused without a disconnect request: the link is dropped and whoever waits is told.
            gatt.close();
            // Dropping the address from the shared map makes the next write to this device open a
            // new connection instead of reusing the closed one.
            BLEManage.removeConnect(gatt.getDevice().getAddress());
            // A null gatt means the link never came up, so the connect listener is told; otherwise
            // the request now running on that link fails through bleManage.
            if (this.gatt == null) {
                if (onGattConnectListener != null) {
                    onGattConnectListener.onConnectFail("connect fail, status=" + status, 6, gatt);
                }
            } else if (bleManage != null) {
                bleManage.fail("connection lost, status=" + status, 6);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (bleManage != null) {
            bleManage.onServicesDiscovered(gatt, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (bleManage != null) {
            bleManage.onDescriptorWrite(gatt, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (bleManage != null) {
            bleManage.onCharacteristicWrite(gatt, characteristic, status, this);
        }
    }

    /**
     * Android 13 and later deliver notifications here; earlier ones through the two-argument form.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        receive(gatt, value);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        receive(gatt, characteristic.getValue());
    }

    /**
     * Joins both notification entry points; a null value is dropped before it reaches the frame
     * joiner.
     */
    private void receive(BluetoothGatt gatt, byte[] value) {
        // With no manager registered, notifications are dropped; a null onBLEResponse still lets
        // BLEResponseManager join frames, but it hands none on.
        if (bleResponseManager != null && value != null) {
            bleResponseManager.receive(gatt, value, onBLEResponse);
        }
    }
}
