/*
 * Exposes one static method per lock operation. Each hands BleCommandSender a device address, a
 * command type string, optional CommandParams and a boolean flag. Except disconnect, each also
 * passes a ResponseReceiver that waits for a single response type byte. Most methods wrap the
 * caller's OnResponseListener through buildResponseHandler, which forwards the reply's data area
 * on success and reports failure as code 1100. openLockEnhanceWithCallback and
 * getSecretKeyWithArgs go through sendCommandWithConnect and pass the extra lockSekey and
 * lockSekeyCipher strings. checkManagePassword uses its own password listener, and disconnect
 * hands a write listener straight to the sender.
 */
package com.velvatec.xiaodisdk4.blecore.xiaodilock;

import com.elrovia.core.writeData.OnBLEWriteDataListener;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.BleCommandSender;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.CommandParams;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.ResponseReceiver;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.callback.ResultListener;
import com.velvatec.xiaodisdk4.listener.OnResponseListener;
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECheckManagePasswordListener;

/**
 * 蓝牙模块命令
 *
 */
public class XiaodiLockCommands {
    public static void syncLockTime(String vAddress, byte[] vTime, OnResponseListener vListener) {
        // Sends the caller's raw time bytes and completes on response type 0x23.
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_SYNCBLELOCKTIME", new CommandParams().setTimeSync(vTime), false,
                buildResponseHandler((byte) 0x23, vListener));
    }

    public static void addMobileAccount(String vAddress, String vMobile, OnResponseListener vListener) {
        // The mobile string goes into CommandParams, and the reply is expected as response type
        // 0x25.
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_ADDBLELOCKMOBILEACCOUNT", new CommandParams().setMobileAccount(vMobile), false,
                buildResponseHandler((byte) 0x25, vListener));
    }

    public static void registerLock(String vAddress, OnResponseListener vListener) {
        // Registration carries no parameters and waits for response type 0x34.
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_REGISTERBLELOCKDEVICE", null, false,
                buildResponseHandler((byte) 0x34, vListener));
    }

    public static void checkManagePassword(String address, OnXIAODIBLECheckManagePasswordListener listener) {
        // Sends the bytes of a fixed password literal in the platform default charset and waits
        // for response type 0x36. The anonymous listener forwards each of its three outcomes,
        // including onClear, to the caller's listener unchanged.
        BleCommandSender.sendCommand(address, "com.velvatec.ble.BLE_CMDTYPE_CHECKBLELOCKMANAGEPASSWORD", new CommandParams().setManagePwd("88888888".getBytes()), false,
                new ResponseReceiver().setResponseTypes(new byte[]{0x36}).setCheckPasswordListener(new OnXIAODIBLECheckManagePasswordListener() {
                    @Override
                    public void onCheckSuccess(XIAODIBLEDataReceivedAnalyzer reader) {
                        listener.onCheckSuccess(reader);
                    }

                    @Override
                    public void onClear(XIAODIBLEDataReceivedAnalyzer reader) {
                        listener.onClear(reader);
                    }

                    @Override
                    public void onCheckFailure(String reason, int ret) {
                        listener.onCheckFailure(reason, ret);
                    }
                }));
    }

    public static void getSoftwareVersion(String vAddress, OnResponseListener vListener) {
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_GETBLELOCKSOFTWAREVERSION", null, false,
                buildResponseHandler((byte) 0x37, vListener));
    }

    public static void openLockEnhance(String vAddress, String vUserId, String vChannelPwd, byte[] vKey,
                                       OnResponseListener vListener) {
        // Combines the user id, channel password and key bytes in one CommandParams and passes
        // true for the flag, unlike the query commands. The reply is expected as response type
        // 0x39.
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_OPENBLELOCKENHANCE",
                new CommandParams().setMobileAccount(vUserId).setChannelPwd(vChannelPwd).setSecretKey(vKey),
                true, buildResponseHandler((byte) 0x39, vListener));
    }

    public static void openLockEnhanceWithCallback(String vAddress, String vUserId, String vChannelPwd, byte[] vKey
            , String lockSekey, String lockSekeyCipher, OnResponseListener vListener) {
        // Same command and 0x39 response as openLockEnhance, but sent through
        // sendCommandWithConnect with lockSekey and lockSekeyCipher passed through.
        BleCommandSender.sendCommandWithConnect(vAddress, "com.velvatec.ble.BLE_CMDTYPE_OPENBLELOCKENHANCE",
                new CommandParams().setMobileAccount(vUserId).setChannelPwd(vChannelPwd).setSecretKey(vKey),
                true, lockSekey, lockSekeyCipher ,buildResponseHandler((byte) 0x39, vListener));
    }

    public static void getSecretKey(String vAddress, OnResponseListener vListener) {
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_GETBLELOCKSECRETKEY", null, false,
                buildResponseHandler((byte) 0x3a, vListener));
    }

    public static void getSecretKeyWithArgs(String vAddress, String lockSekey, String lockSekeyCipher, OnResponseListener vListener) {
        // Same key query and 0x3a response as getSecretKey, but sent through
        // sendCommandWithConnect with the two extra strings.
        BleCommandSender.sendCommandWithConnect(vAddress, "com.velvatec.ble.BLE_CMDTYPE_GETBLELOCKSECRETKEY", null, false, lockSekey,
                lockSekeyCipher,
                buildResponseHandler((byte) 0x3a, vListener));
    }
    public static void getLockSeid(String vAddress, OnResponseListener vListener) {
        // Carries no parameters and waits for response type 0x60.
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_GETLOCKSEID", null, false,
                buildResponseHandler((byte) 0x60, vListener));
    }

    public static void getLockChallenge(String vAddress, OnResponseListener vListener) {
        // Carries no parameters and waits for response type 0x61.
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_GETLOCKCHALLENGE", null, false,
                buildResponseHandler((byte) 0x61, vListener));
    }

    public static void verifyChallengeMac(String vAddress, byte[] vRes, OnResponseListener vListener) {
        // Sends the caller's vRes bytes as the MAC to verify and waits for response type 0x62.
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_VERIFYCHALLENGEMAC", new CommandParams().setVerifyMac(vRes), false,
                buildResponseHandler((byte) 0x62, vListener));
    }

    public static void disconnect(String vAddress, OnBLEWriteDataListener vListener) {
        // No ResponseReceiver is built here, so the caller's OnBLEWriteDataListener goes to the
        // sender directly.
        BleCommandSender.sendCommand(vAddress, "com.velvatec.ble.BLE_CMDTYPE_DISCONNECTBLEDEVICE", null, true, vListener);
    }

    /**
     * vCode is a boxed Byte that is unboxed into the one-element response type array.
     */
    private static ResponseReceiver buildResponseHandler(final Byte vCode, final OnResponseListener vListener) {
        return new ResponseReceiver().setResponseTypes(new byte[]{vCode})
                .setResultListener(new ResultListener() {
                    @Override
                    public void onSuccess(XIAODIBLEDataReceivedAnalyzer reader) {
                        // Only the data area of the parsed reply reaches the caller.
                        vListener.onSuccess(reader.getDataArea());
                    }

                    @Override
                    public void onFailure(String reason, int ret) {
                        // reason and ret are dropped, so every failure reaches the caller as code
                        // 1100.
                        vListener.onFail(1100);
                    }
                });
    }
}
