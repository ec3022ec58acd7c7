/*
 * Maps each lock command of the XiaodiBle interface to one BleCommandSender call. The command type
 * string is a fixed prefix plus an upper-case name. A ResponseReceiver accepts only answer frames
 * whose command byte equals the hex suffix of the method name. Most methods go through send, which
 * adapts the receiver's ResultListener to OnResponseListener. The two cipher methods go through
 * sendCipher with the lock's SE key. The fingerprint and Wi-Fi setup commands attach their own
 * listeners. The firmware-mode command and the no-response Wi-Fi check pass a write listener, so
 * no answer frame is matched. The factory holds no state of its own.
 */
package com.velvatec.xiaodisdk4.base

import com.elrovia.core.writeData.OnBLEWriteDataListener
import com.velvatec.xiaodisdk4.api.XiaodiBle
import com.velvatec.xiaodisdk4.blecore.xiaodilock.LockCrypto
import com.velvatec.xiaodisdk4.blecore.xiaodilock.XiaodiLockCommands
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.BleCommandSender
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.CommandParams
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.ResponseReceiver
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.callback.ResultListener
import com.velvatec.xiaodisdk4.listener.OnResponseListener
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECheckManagePasswordListener
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECollectFingerListener
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLEConfigWifiListener

/**
 * Singleton like Xiaodi4ApiRequestFactory. Each command is built by CommandPacketBuilder from its
 * command type and params; params it refuses never leave the phone and reach the listener as
 * onFail(6). A lock answer with status 00 gives onSuccess(data area), any other status onFail(status).
 */
class XiaodiBleFactory private constructor() : XiaodiBle {

    companion object {
        /**
         * Created eagerly with the companion object; the private constructor keeps this the only
         * instance.
         */
        val instance: XiaodiBleFactory = XiaodiBleFactory()
    }

    /**
     * Example: the name SYNCBLELOCKTIME becomes com.velvatec.ble.BLE_CMDTYPE_SYNCBLELOCKTIME.
     */
    private fun type(name: String) = "com.velvatec.ble.BLE_CMDTYPE_$name"

    /**
     * disconnect defaults to false; among the callers of send, only openDoor_0x39 passes true.
     * code becomes the single answer command byte the receiver waits for.
     */
    private fun send(mac: String, name: String, code: Int, params: CommandParams?, listener: OnResponseListener, disconnect: Boolean = false) =
        BleCommandSender.sendCommand(mac, type(name), params, disconnect, receiver(code, listener))

    // The cipher variants pass the lock's SE key and the shared cipher key to DeviceCipherCheck.
    private fun sendCipher(mac: String, name: String, code: Int, params: CommandParams?, deviceSekey: String, listener: OnResponseListener, disconnect: Boolean) =
        BleCommandSender.sendCommandWithConnect(mac, type(name), params, disconnect, deviceSekey, Statics.LOCK_CIPHER_KEY_VALUE, receiver(code, listener))

    /**
     * toByte keeps the low 8 bits, so 0xF7 becomes the signed byte -9, which matches the byte 0xF7
     * in a received frame.
     */
    private fun receiver(code: Int, listener: OnResponseListener) = ResponseReceiver().setResponseTypes(byteArrayOf(code.toByte()))
        .setResultListener(object : ResultListener() {
            // The data area is the answer payload that follows the status byte, and it may be
            // empty.
            override fun onSuccess(receivedAnalyzer: XIAODIBLEDataReceivedAnalyzer) = listener.onSuccess(receivedAnalyzer.dataArea)
            // Only the error code is passed on to the caller; the message text is dropped.
            override fun onFailure(errorString: String?, errorCode: Int) = listener.onFail(errorCode)
        })

    /**
     * Handled by XiaodiLockCommands rather than send, so the answer goes to the check-password
     * listener instead of an OnResponseListener.
     */
    override fun checkManagePwd_0x36(macAddress: String, onXIAODIBLECheckManagePasswordListener: OnXIAODIBLECheckManagePasswordListener) =
        XiaodiLockCommands.checkManagePassword(macAddress, onXIAODIBLECheckManagePasswordListener)

    override fun deleteOpenKey_0x2A(macAddress: String, openKeyData: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "DELETESMARTKEY", 0x2A, CommandParams().setSecretKey13(openKeyData), onResponseListener)

    override fun addModile_0x25(macAddress: String, openKey: String, onResponseListener: OnResponseListener) =
        send(macAddress, "ADDBLELOCKMOBILEACCOUNT", 0x25, CommandParams().setMobileAccount(openKey), onResponseListener)

    override fun addOpenKey_0x26(macAddress: String, openKeyData: ByteArray, openAuthKey: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "ADDSMARTKEYAUTH", 0x26, CommandParams().setSecretKey13(openKeyData).setSecretKey(openAuthKey), onResponseListener)

    /**
     * The params carry 13 bytes from LockCrypto.createKeyBytes, taken when the command is built.
     * They are the phone's local time in BCD followed by 6 random bytes. For example, 14:05:09 is
     * encoded as 0x14 0x05 0x09.
     */
    override fun timeSync_0x23(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "SYNCBLELOCKTIME", 0x23, CommandParams().setTimeSync(LockCrypto.createKeyBytes()), onResponseListener)

    /**
     * Sends null params, so the command carries no payload fields; the answer arrives in the data
     * area.
     */
    override fun getLockChallenge_0x61(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "GETLOCKCHALLENGE", 0x61, null, onResponseListener)

    override fun verifyLockEncryptMac_0x62(macAddress: String, verifyMac: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "VERIFYCHALLENGEMAC", 0x62, CommandParams().setVerifyMac(verifyMac), onResponseListener)

    override fun getLockSeid_0x60(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "GETLOCKSEID", 0x60, null, onResponseListener)

    override fun loadLockFirewareVersion_0x37(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "GETBLELOCKSOFTWAREVERSION", 0x37, null, onResponseListener)

    /**
     * Passes disconnect = true, unlike every other caller of send in this class.
     */
    override fun openDoor_0x39(macAddress: String, mobile: String, channelPwd: String, connSecret: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "OPENBLELOCKENHANCE", 0x39, CommandParams().setMobileAccount(mobile).setChannelPwd(channelPwd).setSecretKey(connSecret), onResponseListener, true)

    /**
     * Same params and answer byte as openDoor_0x39, but sent through sendCipher with the lock's SE
     * key, again with disconnect true.
     */
    override fun openDoorCipher_0x39(macAddress: String, openKey: String, channelPwd: String, connSecret: ByteArray, deviceSekey: String, onResponseListener: OnResponseListener) =
        sendCipher(macAddress, "OPENBLELOCKENHANCE", 0x39, CommandParams().setMobileAccount(openKey).setChannelPwd(channelPwd).setSecretKey(connSecret), deviceSekey, onResponseListener, true)

    /**
     * Cipher form of getConnSecret_0x3A: same command type and answer byte 0x3A, but it passes
     * disconnect false.
     */
    override fun getConnSecretCipher_0x3A(macAddress: String, deviceSekey: String, onResponseListener: OnResponseListener) =
        sendCipher(macAddress, "GETBLELOCKSECRETKEY", 0x3A, null, deviceSekey, onResponseListener, false)

    /**
     * Differs from getConnSecret_0x3A in its command type and in waiting for answer byte 0x3E
     * instead of 0x3A.
     */
    override fun getConnSecret_0x3E(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "REGISTERSMARTKEYGETSECRETKEY", 0x3E, null, onResponseListener)

    override fun getConnSecret_0x3A(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "GETBLELOCKSECRETKEY", 0x3A, null, onResponseListener)

    override fun registerDevice_0x34(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "REGISTERBLELOCKDEVICE", 0x34, null, onResponseListener)

    override fun clearDevice_0x35(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "CLEARBLELOCKMOBILEACCOUNT", 0x35, null, onResponseListener)

    override fun updateLockOpenPwd_0x30(macAddress: String, lockOpenPwd: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "UPDATEBLELOCKOPENLOCKPASSWORD_SIMPLE", 0x30, CommandParams().setOpenLockPwd(lockOpenPwd), onResponseListener)

    override fun updateLockAlarmPwd_0x38(macAddress: String, alarmPwd: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "CONFIGBLELOCKALARMPWD", 0x38, CommandParams().setAlarmPwd(alarmPwd), onResponseListener)

    /**
     * Built directly rather than through send because the collect-finger listener gets the
     * answers. ResponseReceiver calls it for each template taken (status 01) and again when the
     * fingerprint is stored (status 00).
     */
    override fun inputFinger_0x24(macAddress: String, onXIAODIBLECollectFingerListener: OnXIAODIBLECollectFingerListener) =
        BleCommandSender.sendCommand(macAddress, type("ADDBLELOCKFINGER"), null, false,
            ResponseReceiver().setResponseTypes(byteArrayOf(0x24)).setCollectFingerListener(onXIAODIBLECollectFingerListener))

    /**
     * Same flow as inputFinger_0x24 with another command type, waiting for answer byte 0x53.
     */
    override fun inputFinger_0x53(macAddress: String, onXIAODIBLECollectFingerListener: OnXIAODIBLECollectFingerListener) =
        BleCommandSender.sendCommand(macAddress, type("ADDBLELOCKFINGER_BETTER"), null, false,
            ResponseReceiver().setResponseTypes(byteArrayOf(0x53)).setCollectFingerListener(onXIAODIBLECollectFingerListener))

    override fun deleteFinger_0x28(macAddress: String, fingerPageID: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "DELETEBLELOCKFINGER", 0x28, CommandParams().setFingerPageId(fingerPageID), onResponseListener)

    /**
     * toByte is needed because 0xF5 lies outside the signed byte range accepted by byteArrayOf.
     * The Wi-Fi listener tells apart success, low battery (status 03) and any other failure.
     */
    override fun configLockWifi_0xF5(macAddress: String, wifissid: ByteArray, wifipwd: ByteArray, onXIAODIBLEConfigWifiListener: OnXIAODIBLEConfigWifiListener) =
        BleCommandSender.sendCommand(macAddress, type("CONFIGBLELOCKWIFIPARAMS"), CommandParams().setWifiSsid(wifissid).setWifiPassword(wifipwd), false,
            ResponseReceiver().setResponseTypes(byteArrayOf(0xF5.toByte())).setConfigWifiListener(onXIAODIBLEConfigWifiListener))

    /**
     * deviceAttr is passed to send in the same place as the MAC address of the other methods.
     */
    override fun configLockWifiPushDomain_0xF7(deviceAttr: String, pushDomain: String, pushPort: Short, onResponseListener: OnResponseListener) =
        send(deviceAttr, "CONFIG_WIFI_PUSH_DOMAIN", 0xF7, CommandParams().setPushDomain(pushDomain).setPushPort(pushPort), onResponseListener)

    /**
     * No ResponseReceiver is attached, so no answer frame is matched for this command; disconnect
     * is passed as true.
     */
    override fun inputFirewareUpdateMode_0xF4(macAddress: String, onBLEWriteDataListener: OnBLEWriteDataListener) =
        BleCommandSender.sendCommand(macAddress, type("UPDATEBLEDEVICEPROGRAMMINGMODEL"), null, true, onBLEWriteDataListener)

    override fun disconnectLockImmediately_0xF0(macAddress: String, onBLEWriteDataListener: OnBLEWriteDataListener) =
        XiaodiLockCommands.disconnect(macAddress, onBLEWriteDataListener)

    override fun checkWifiStatus_0x40(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "WIFISTATUSCHECK", 0x40, null, onResponseListener)

    /**
     * Same command type as checkWifiStatus_0x40, but with a write listener instead of a receiver,
     * so no answer is matched.
     */
    override fun checkWifiStatusNoResponse_0x40(macAddress: String, onBLEWriteDataListener: OnBLEWriteDataListener) =
        BleCommandSender.sendCommand(macAddress, type("WIFISTATUSCHECK"), null, false, onBLEWriteDataListener)

    override fun toggleWifiStatus_0x41(macAddress: String, enable: Boolean, onResponseListener: OnResponseListener) =
        send(macAddress, "WIFISTATUSTOGGLE", 0x41, CommandParams().setEnableWifi(enable), onResponseListener)

    /**
     * enable is a byte array here, unlike the Boolean of toggleWifiStatus_0x41; it reaches
     * CommandParams without any check in this class.
     */
    override fun toggleFingerOpenRecord_0xF9(macAddress: String, enable: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "OPENLOGUPLOADTOGGLE", 0xF9, CommandParams().setOpenLogToggle(enable), onResponseListener)

    override fun syncLockWilkFingerList_0x57(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "SYNCLOCKWILKFINGERLIST", 0x57, null, onResponseListener)

    /**
     * Reuses setFingerPageId to carry the lock-side finger id.
     */
    override fun lockWilkFingerDelete_0x58(macAddress: String, fingerLockIdBytes: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "LOCKWILKFINGERDELETE", 0x58, CommandParams().setFingerPageId(fingerLockIdBytes), onResponseListener)

    /**
     * The three flag and range arrays are passed through as given; no length or value check
     * happens in this class.
     */
    override fun lockWilkFingerAttributeModify_0x59(macAddress: String, fingerLockIdBytes: ByteArray, loveAlarmFlag: ByteArray, timeStatusFlag: ByteArray, timeRange: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "LOCKWILKFINGERATTRIBUTEMODIFY", 0x59, CommandParams().setFingerPageId(fingerLockIdBytes)
            .setLoveAlarmFlag(loveAlarmFlag).setTimeStatus(timeStatusFlag).setTimeRange(timeRange), onResponseListener)

    /**
     * Wraps each single-byte flag in a one-byte array. This is the shape
     * lockWilkFingerAttributeModify_0x59 takes, so both methods feed the same CommandParams
     * setters.
     */
    override fun updateFingerAttribute_0x2B(macAddress: String, fingerPageID: ByteArray, loveAlarmFlag: Byte, timeRangeFlag: Byte, timeRange: ByteArray, onResponseListener: OnResponseListener) =
        send(macAddress, "UPDATEBLELOCKFINGERATTRIBUTE", 0x2B, CommandParams().setFingerPageId(fingerPageID)
            .setLoveAlarmFlag(byteArrayOf(loveAlarmFlag)).setTimeStatus(byteArrayOf(timeRangeFlag)).setTimeRange(timeRange), onResponseListener)

    override fun generateTempSecretKey_0x3F(macAddress: String, onResponseListener: OnResponseListener) =
        send(macAddress, "GENERATETEMPSECRETKEY", 0x3F, null, onResponseListener)

    /**
     * Counterpart of addModile_0x25: same setMobileAccount param, but it waits for answer byte
     * 0x29.
     */
    override fun deleteMobileAccount_0x29(macAddress: String, openKey: String, onResponseListener: OnResponseListener) =
        send(macAddress, "DELETEBLELOCKMOBILEACCOUNT", 0x29, CommandParams().setMobileAccount(openKey), onResponseListener)
}
