/*
 * Builds a lock command packet from a command code and CommandParams, wraps it in a BLEManage
 * aimed at one device, and writes it. sendCommand writes at once. sendCommandWithConnect first
 * reads the connection state and, if the device is not connected, runs DeviceCipherCheck before
 * building. Both paths go through createManage, which validates the listener, adapter and address,
 * picks the service UUID set and encodes the packet. Any setup failure goes through
 * notifyWriteFailure, which dispatches on the listener's runtime type.
 */
package com.velvatec.xiaodisdk4.blecore.xiaodilock.packet;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.elrovia.R;
import com.elrovia.core.BLELoader;
import com.elrovia.core.BLEManage;
import com.elrovia.core.BLEUtil;
import com.elrovia.core.writeData.OnBLEWriteDataListener;
import com.elrovia.utils.ByteUtils;
import com.velvatec.xiaodisdk4.addlock.DeviceCipherCheck;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.ResponseReceiver;

public class BleCommandSender {

    private static final String TAG = BleCommandSender.class.getSimpleName();

    /**
     * 小嘀管家命令发送
     */
    public static void sendCommand(String deviceAttribute, String code, CommandParams params, Boolean isDisconnect, Object onBLEWriteDataListener) {
        // A null or unsupported listener makes createManage throw IllegalArgumentException to this
        // caller. Adapter, address and packet failures are reported to the listener instead, and
        // they yield null.
        BLEManage manage = createManage(deviceAttribute, code, params, isDisconnect, onBLEWriteDataListener);
        // Null means the listener has already been told of the failure, so returning is all that
        // is left.
        if (manage == null)
            return;
        manage.write();
    }

    /**
     * 连接设备并发送指令
     */
    public static void sendCommandWithConnect(final String deviceAttribute, final String code, CommandParams params, final Boolean isDisconnect, String lockSekey, String lockSekeyCipher, final Object onBLEWriteDataListener) {
        // A device that is not connected must pass DeviceCipherCheck first. The packet is built
        // only inside onSuccess, and check errors go to the listener.
        boolean isConnect = BLEManage.checkConnectStatus(deviceAttribute);
        if (!isConnect) {
            //未连接：先校验设备后再发送
            new DeviceCipherCheck(deviceAttribute, lockSekey, lockSekeyCipher,new DeviceCipherCheck.UnlockCallback() {
                @Override
                public void onSuccess() {
                    // This runs inside the check's callback, so a bad listener's
                    // IllegalArgumentException is thrown from onSuccess rather than from
                    // sendCommandWithConnect.
                    BLEManage manage = createManage(deviceAttribute, code, params, isDisconnect, onBLEWriteDataListener);
                    if (manage == null)
                        return;
                    manage.write();
                }

                @Override
                public void onError(String msg, int code) {
                    // Here code is the error code from the check. It shadows the command code that
                    // onSuccess uses.
                    notifyWriteFailure(onBLEWriteDataListener, msg, code);
                }

            }).start();
        } else {
            //已连接：直接发送
            BLEManage manage = createManage(deviceAttribute, code, params, isDisconnect, onBLEWriteDataListener);
            if (manage == null)
                return;
            manage.write();
        }
    }

    /*------------------------------------------------------------私有方法-----------------------------------------------------------*/

    /**
     * 创建基础管理类
     */
    @Nullable
    private static BLEManage createManage(String deviceAttribute, String code, CommandParams params, Boolean isDisconnect, Object onBLEWriteDataListener) {
        BLEManage manage = null;
        // The listener's type decides which callback is registered on the manager. It also decides
        // the UUID set chosen below: the two main UUIDs for OnBLEWriteDataListener, and all five
        // for ResponseReceiver.
        if (onBLEWriteDataListener != null) {
            if (onBLEWriteDataListener instanceof OnBLEWriteDataListener) {
                manage = new BLEManage();
                manage.setOnBLEWriteDataListener((OnBLEWriteDataListener) onBLEWriteDataListener);
            } else if (onBLEWriteDataListener instanceof ResponseReceiver) {
                manage = new BLEManage();
                manage.setOnBLEResponse((ResponseReceiver) onBLEWriteDataListener);
            } else {
                throw new IllegalArgumentException("not found action listener");
            }
        } else {
            // Throwing here, before any notifyWriteFailure call, means that method only receives
            // one of the two supported types, so its cast cannot fail.
            throw new IllegalArgumentException("not found action listener");
        }

        //蓝牙适配器异常
        if (BLELoader.bluetoothAdapter == null) {
            // With no adapter the write is dropped before the address is examined. Every setup
            // failure in this method reports code 6.
            notifyWriteFailure(onBLEWriteDataListener, BLELoader.application.getString(R.string.on_bluetooth_adapter_exception), 6);
            return null;
        }

        //属性合法性校验
        if (TextUtils.isEmpty(deviceAttribute) || !BLEUtil.checkAddress(deviceAttribute)) {
            notifyWriteFailure(onBLEWriteDataListener, BLELoader.application.getString(R.string.device_attribute_validate_failure), 6);
            return null;
        }
        //设置目标设备
        if (BLEUtil.checkAddress(deviceAttribute)) {
            manage.setTargetDeviceAddress(deviceAttribute);
        } else {
            manage.setTargetDeviceName(deviceAttribute);
        }
        //设置服务UUID集合
        if (onBLEWriteDataListener instanceof OnBLEWriteDataListener) {
            manage.setServiceUUIDs(ServiceUuids.getMainServiceUuids());
        } else {
            manage.setServiceUUIDs(ServiceUuids.getAllServiceUuids());
        }


        //写入的数据为空或解析不正确
        CommandPacketBuilder packetHandler = new CommandPacketBuilder(code, params);
        // build() returning false means this code and params pair could not be encoded. getPacket
        // is read only after a successful build.
        if (!packetHandler.build()) {
            notifyWriteFailure(onBLEWriteDataListener, "write data error", 6);
            return null;
        }
        byte[] buildData = packetHandler.getPacket();

        manage.setData(buildData);
        // isDisconnect is forwarded unchanged and decides whether the link is dropped once the
        // write finishes.
        manage.setDisconnectOnFinish(isDisconnect);

        // Logs the target and the encoded packet as a hex string just before the manager is handed
        // back for write().
        LogUtils.e(TAG,"小嘀管家发送协议数据,准备发送数据,设备属性=" + deviceAttribute +
                ",待发送的数据=" + ByteUtils.bytesToHexString(buildData));
        return manage;
    }

    /**
     * 写数据失败
     */
    private static void notifyWriteFailure(Object onBLEWriteDataListener, String message, int code) {
        // An OnBLEWriteDataListener receives the given message and code. Any other object is cast
        // to ResponseReceiver and always receives the text "write data error" with code 6,
        // whatever the arguments were.
        if (onBLEWriteDataListener instanceof OnBLEWriteDataListener) {
            ((OnBLEWriteDataListener) onBLEWriteDataListener).onWriteDataFail(message, code);
        } else {
            ((ResponseReceiver) onBLEWriteDataListener).onError("write data error", 6);
        }
    }

}
