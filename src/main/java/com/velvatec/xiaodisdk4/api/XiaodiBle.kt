/*
 * Declares the Bluetooth commands a Xiaodi lock accepts, one method per command, with the protocol
 * command code as the method-name suffix. Each method takes a callback for the outcome. Most
 * report through the generic OnResponseListener. Password check, fingerprint collection and Wi-Fi
 * setup use their own listeners carrying an XIAODIBLEDataReceivedAnalyzer. A few take an
 * OnBLEWriteDataListener instead of a response listener. All commands target a lock by its MAC
 * address except configLockWifiPushDomain_0xF7, which takes deviceAttr.
 */
package com.velvatec.xiaodisdk4.api

import com.elrovia.core.writeData.OnBLEWriteDataListener
import com.velvatec.xiaodisdk4.listener.OnResponseListener
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECheckManagePasswordListener
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECollectFingerListener
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLEConfigWifiListener

/**
 * Some codes appear twice with different inputs: 0x39 open takes a mobile value in the plain form
 * and an openKey plus deviceSekey in the cipher form. 0x3A appears for both connection-secret
 * methods.
 */
interface XiaodiBle {
    //0x36 门锁校验管理员密码
    fun checkManagePwd_0x36(macAddress: String, onXIAODIBLECheckManagePasswordListener: OnXIAODIBLECheckManagePasswordListener)

    // 0x2A 门锁删除开锁卡
    fun deleteOpenKey_0x2A(macAddress: String,openKeyData:ByteArray,onResponseListener:OnResponseListener)

    // 0x25 门锁添加手机开锁钥匙
    fun addModile_0x25(macAddress: String, openKey:String,onResponseListener:OnResponseListener)

    // 0x26门锁添加开锁卡
    fun addOpenKey_0x26(macAddress: String, openKeyData:ByteArray,openAuthKey:ByteArray,onResponseListener:OnResponseListener)

    // 0x23 门锁同步时间
    fun timeSync_0x23(macAddress: String,onResponseListener:OnResponseListener)

    // 0x61 门锁生成挑战随机数
    fun getLockChallenge_0x61(macAddress: String,onResponseListener:OnResponseListener)
    // 0x62 校验锁端秘钥对
    fun verifyLockEncryptMac_0x62(macAddress: String,verifyMac:ByteArray,onResponseListener:OnResponseListener)
    // 0x60 获取认证模块的秘钥ID
    fun getLockSeid_0x60(macAddress: String,onResponseListener:OnResponseListener)

    //0x37 读取门锁固件版本号
    fun loadLockFirewareVersion_0x37(macAddress: String,onResponseListener:OnResponseListener)

    //0x39 开门
    fun openDoor_0x39(macAddress: String,mobile:String,channelPwd:String,connSecret:ByteArray,onResponseListener:OnResponseListener)

    //0x39 开门(加密)
    fun openDoorCipher_0x39(macAddress: String,openKey:String,channelPwd:String,connSecret:ByteArray,deviceSekey:String,onResponseListener:OnResponseListener)

    //0x3A 获得链接秘钥(加密)
    fun getConnSecretCipher_0x3A(macAddress: String,deviceSekey:String,onResponseListener:OnResponseListener)

    //0x3E 获得链接秘钥(明文)
    fun getConnSecret_0x3E(macAddress: String,onResponseListener:OnResponseListener)

    //0x3A 获得链接秘钥(明文)
    fun getConnSecret_0x3A(macAddress: String,onResponseListener:OnResponseListener)

    // 0x34 门锁登记设备
    fun registerDevice_0x34(macAddress: String, onResponseListener: OnResponseListener)

    // 0x35 门锁清除全部设备
    fun clearDevice_0x35(macAddress: String,onResponseListener:OnResponseListener)

    // 0x30 门锁管理员修改门锁密码
    fun updateLockOpenPwd_0x30(macAddress: String, lockOpenPwd: ByteArray,onResponseListener:OnResponseListener)

    // 0x38 门锁修改报警开锁密码
    fun updateLockAlarmPwd_0x38(macAddress: String, alarmPwd: ByteArray,onResponseListener:OnResponseListener)

    // 0x24 门锁采集指纹
    fun inputFinger_0x24(macAddress: String, onXIAODIBLECollectFingerListener: OnXIAODIBLECollectFingerListener)

    // 0x53 门锁采集指纹
    fun inputFinger_0x53(macAddress: String, onXIAODIBLECollectFingerListener: OnXIAODIBLECollectFingerListener)

    // 0x28 门锁删除指纹
    fun deleteFinger_0x28(macAddress: String,fingerPageID:ByteArray,onResponseListener:OnResponseListener)

    // 0xF5 门锁配置WIFI
    fun configLockWifi_0xF5(macAddress: String, wifissid:ByteArray,wifipwd:ByteArray, onXIAODIBLEConfigWifiListener: OnXIAODIBLEConfigWifiListener)

    // 0xF7 门锁配置WIFI推送域名
    fun configLockWifiPushDomain_0xF7(deviceAttr:String,pushDomain:String,pushPort:Short, onResponseListener: OnResponseListener)

    // 0xF4 门锁进入升级模式
    fun inputFirewareUpdateMode_0xF4(macAddress: String, onBLEWriteDataListener: OnBLEWriteDataListener)

    // 0xF0 门锁立即断开蓝牙
    fun disconnectLockImmediately_0xF0(macAddress: String, onBLEWriteDataListener: OnBLEWriteDataListener)

    /**
     * 0x40 Wi-Fi status query, with the result delivered through onResponseListener.
     */
    fun checkWifiStatus_0x40(macAddress: String,onResponseListener:OnResponseListener)

    /**
     * Sends the same 0x40 command but reports through a write listener rather than a response
     * listener.
     */
    fun checkWifiStatusNoResponse_0x40(macAddress: String,onBLEWriteDataListener: OnBLEWriteDataListener)

    //  0x41 门锁WIFI功能开关
    fun toggleWifiStatus_0x41(macAddress: String, enable: Boolean, onResponseListener: OnResponseListener)

    // 0xF9 门锁手机解锁报警-指纹开关
    fun toggleFingerOpenRecord_0xF9(macAddress: String,enable:ByteArray,onResponseListener:OnResponseListener)

    /**
     * 0x57, no parameters beyond the MAC address, with results through onResponseListener.
     */
    fun syncLockWilkFingerList_0x57(macAddress: String,onResponseListener:OnResponseListener)

    /**
     * 0x58 identifies its target by fingerLockIdBytes, whereas deleteFinger_0x28 takes a
     * fingerPageID.
     */
    fun lockWilkFingerDelete_0x58(macAddress: String, fingerLockIdBytes: ByteArray,onResponseListener:OnResponseListener)

    /**
     * 0x59 takes every flag and the time range as byte arrays, keyed by fingerLockIdBytes.
     */
    fun lockWilkFingerAttributeModify_0x59(macAddress: String, fingerLockIdBytes: ByteArray, loveAlarmFlag: ByteArray, timeStatusFlag: ByteArray, timeRange: ByteArray,onResponseListener:OnResponseListener)

    /**
     * 0x2B passes the alarm and time-range flags as single bytes and keys by fingerPageID, like
     * deleteFinger_0x28.
     */
    fun updateFingerAttribute_0x2B(macAddress: String, fingerPageID: ByteArray, loveAlarmFlag: Byte, timeRangeFlag: Byte, timeRange: ByteArray,onResponseListener:OnResponseListener)

    /**
     * 0x3F, with the outcome reported through onResponseListener.
     */
    fun generateTempSecretKey_0x3F(
        macAddress: String,
        onResponseListener: OnResponseListener
    )

    /**
     * 0x29 takes the openKey string, the same input type that addModile_0x25 uses to add a phone
     * key.
     */
    fun deleteMobileAccount_0x29(macAddress: String, openKey: String,onResponseListener:OnResponseListener)
}
