/*
 * Builds the lock-side protocol requests of the Xiaodi 4.0 SDK, register and open, each returned
 * as a Xiaodi4Api whose request() starts it.
 */
package com.velvatec.xiaodisdk4.api

import com.velvatec.xiaodisdk4.base.Xiaodi4Api
import com.velvatec.xiaodisdk4.listener.OnAddDeviceListener
import com.velvatec.xiaodisdk4.listener.OnOpenListener

/**
 * Both methods take a listener for the outcome; either listener may be null.
 */
interface Xiaodi4ApiRequest {
    /* ========== Xiaodi_4.0门锁注册添加 =============================================================*/
    /**
     * 注册协议 */
    fun getRegisterLockRequest(lockMacString: String?, rootKey: String?, gemaltoFlag: Boolean,onAddDeviceListener:OnAddDeviceListener?): Xiaodi4Api

    /**
     * 开锁协议 openKey 开锁秘钥（用户）*/
    fun getOpenLockRequest(macAddress: String, channelPwd: String, openKey: String, gemaltoFlag: Boolean?, lockSeKey: String?, onOpenListener: OnOpenListener?): Xiaodi4Api


}
