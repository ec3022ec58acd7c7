package com.velvatec.xiaodisdk4.base

import com.velvatec.xiaodisdk4.addlock.LockAddFlow
import com.velvatec.xiaodisdk4.addlock.OpenLockRequest
import com.velvatec.xiaodisdk4.api.Xiaodi4ApiRequest
import com.velvatec.xiaodisdk4.listener.OnAddDeviceListener
import com.velvatec.xiaodisdk4.listener.OnOpenListener

/**
 * Singleton, because the private constructor leaves instance as the only way to get one.
 */
class Xiaodi4ApiRequestFactory private constructor() : Xiaodi4ApiRequest {

    companion object {
        val instance: Xiaodi4ApiRequestFactory = Xiaodi4ApiRequestFactory()
    }

    /* ========== 锁添加 =============================================================*/

    /**
     * 锁注册协议
     *
     * @param lockMacString 门锁MAC字符串
     * @param rootKey 根密钥（有则传）
     * @param gemaltoFlag 是否为金雅拓模块的锁
     * @param onAddDeviceListener 锁注册的协议执行结果监听
     */
    override fun getRegisterLockRequest(lockMacString: String?, rootKey: String?, gemaltoFlag: Boolean, onAddDeviceListener: OnAddDeviceListener?): Xiaodi4Api {
        // Each call builds a new LockAddFlow.
        return LockAddFlow().setLockMac(lockMacString).setRootKey(rootKey).setGemaltoFlag(gemaltoFlag).setListener(onAddDeviceListener)
    }

    /**
     * 开锁
     *
     * @param macAddress Mac地址
     * @param channelPwd 通道密码
     * @param openKey 开锁密钥
     * @param gemaltoFlag 是否是金雅拓的校验
     * @param lockSeKey 锁端SE密钥
     * @param onOpenListener 开锁监听
     */
    override fun getOpenLockRequest(macAddress: String, channelPwd: String, openKey: String, gemaltoFlag: Boolean?, lockSeKey: String?, onOpenListener: OnOpenListener?): Xiaodi4Api {
        // gemaltoFlag goes to setEncrypted and lockSeKey to setLockSeKey, and both may be null.
        return OpenLockRequest().setMacAddress(macAddress).setChannelPwd(channelPwd).setOpenKey(openKey).setEncrypted(gemaltoFlag).setLockSeKey(lockSeKey).setOpenListener(onOpenListener)
    }


}
