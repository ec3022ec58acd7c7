/*
 * Opens a lock, addressed by MAC address, in two asynchronous steps: the caller chains the setters
 * and calls request(), which checks that time bytes can be built and that the channel password has
 * 8 characters, then asks the lock for a secret key. keyListener stores an 8-byte key and calls
 * sendOpen, and openResponseListener turns the reply into a voltage for openSuccess. Each failure
 * reaches the OnOpenListener as a numeric code. macAddress, channelPwd and openKey are lateinit
 * and openListener is dereferenced with !!, so all four must be set before request().
 */
package com.velvatec.xiaodisdk4.addlock

import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.elrovia.utils.ByteUtils
import com.velvatec.xiaodisdk4.base.Xiaodi4Api
import com.velvatec.xiaodisdk4.blecore.xiaodilock.XiaodiLockCommands
import com.velvatec.xiaodisdk4.listener.OnOpenListener
import com.velvatec.xiaodisdk4.listener.OnResponseListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class OpenLockRequest : Xiaodi4Api {

    private lateinit var macAddress:String
    private lateinit var channelPwd:String
    private lateinit var openKey:String
    /**
     * Defaults to false; setEncrypted(null) leaves the current value unchanged.
     */
    private var encrypted:Boolean = false
    private var lockSeKey:String?=null
    /**
     * Set only by keyListener after an 8-byte reply, then read by sendOpen.
     */
    private var key:ByteArray? = null
    private var openListener:OnOpenListener?=null

    fun setMacAddress(macAddress:String):OpenLockRequest{
        this.macAddress = macAddress
        return this
    }

    fun setChannelPwd(channelPwd:String):OpenLockRequest{
        this.channelPwd = channelPwd
        return this
    }

    fun setOpenKey(openKey:String):OpenLockRequest{
        this.openKey = openKey
        return this
    }

    fun setEncrypted(encrypted:Boolean?):OpenLockRequest{
        encrypted?.apply {
            this@OpenLockRequest.encrypted = this
        }
        return this
    }

    fun setLockSeKey(lockSeKey:String?):OpenLockRequest{
        this.lockSeKey = lockSeKey
        return this
    }

    fun setOpenListener(openListener: OnOpenListener?):OpenLockRequest{
        this.openListener = openListener
        return this
    }

    companion object{
        private val TAG = OpenLockRequest::class.java.simpleName
        /**
         * Lives in the companion object, so all instances share it; it is updated on each
         * successful open.
         */
        private var lastOpenTime = 0L
    }

    override fun request() {
        requestKey()
    }

    private fun requestKey(){

        // Null only when formatting or parsing the current time fails, which reports 1202.
        val timeBytes = buildTimeBytes()
        if (timeBytes == null){
            openListener!!.openFail(1202)
            return
        }
        val content = ByteArray(4)
        LogUtils.i("信道密码字符串=$channelPwd")
        // A null, empty or non-8-character password falls through to the elvis branch and reports
        // 1203 without contacting the lock.
        channelPwd.takeIf { !TextUtils.isEmpty(it) && it.length == 8 }?.also { pwdStr ->
            (0 until content.size).forEach {
                // Takes characters 2i and 2i+1 as one hex byte, so "0A1B2C3D" gives 0x0A, 0x1B,
                // 0x2C, 0x3D. Non-hex characters make parseInt throw instead of reporting 1203.
                val subStr = pwdStr.substring(it + it, it + it + 2)
                content[it] = Integer.parseInt(subStr, 16).toByte()
            }
            LogUtils.i("信道密码数据=${ByteUtils.bytesToHexString(content)!!}")
            if (encrypted){
                XiaodiLockCommands.getSecretKeyWithArgs(macAddress, lockSeKey,getFixedKey(),keyListener)
            }else{
                XiaodiLockCommands.getSecretKey(macAddress, keyListener)
            }
        }?: openListener!!.openFail(1203)
    }

    private val keyListener = object : OnResponseListener{
        override fun onSuccess(response: Any?) {
            // The cast throws if the reply is null or not a ByteArray.
            response as ByteArray
            LogUtils.i(TAG, "设备返回的密钥=${ByteUtils.bytesToHexString(response)}")
            LogUtils.i(TAG, "数据区长度=${response.size}")
            // Any other length reports 1201 and no open command is sent.
            if (response.size == 8){
                LogUtils.i(TAG, "密钥获取成功,秘钥=${ByteUtils.bytesToHexString(response)}")
                //保存密钥，发送开锁命令
                key = response
                this@OpenLockRequest.sendOpen()
            }else
                this@OpenLockRequest.openListener?.openFail(1201)
        }
        override fun onFail(errorCode: Int) {
            // The lock's errorCode is dropped and every key-request failure reports 1100.
            openListener!!.openFail(1100)
        }
    }

    private fun sendOpen(){
        // The same encrypted flag that chose the key command picks the open command, so the SE key
        // and fixed key go to both or neither.
        if (encrypted){
            XiaodiLockCommands.openLockEnhanceWithCallback(macAddress, openKey, channelPwd, key, lockSeKey,getFixedKey(),openResponseListener)
        }else{
            XiaodiLockCommands.openLockEnhance(macAddress, openKey, channelPwd, key, openResponseListener)
        }
    }

    //加密模式下使用的固定密钥
    private fun getFixedKey():String{
        return "REPLACE_WITH_FIXED_KEY_HEX"
    }


    private val openResponseListener = object : OnResponseListener{
        override fun onSuccess(response: Any?) {
            response as ByteArray
            LogUtils.i(TAG, "开锁成功，返回的数据区数据：${ByteUtils.bytesToHexString(response)}")
            // The reply bytes are converted by ByteUtils.lessThan4bytesInt, and that value is
            // passed to openSuccess as the voltage.
            val voltage = ByteUtils.lessThan4bytesInt(response)
            LogUtils.i(TAG, "当前设备电压：$voltage")
            lastOpenTime = System.currentTimeMillis()
            this@OpenLockRequest.openListener!!.openSuccess(voltage)
        }
        override fun onFail(errorCode: Int) {
            // Reports the same 1100 as a failed key request, so the caller cannot tell which step
            // failed.
            this@OpenLockRequest.openListener!!.openFail(1100)
        }
    }

    /**
     * Builds 7 bytes in the order year, month, day, weekday, hour, minute, second, each taken from
     * a two-digit string. The current time is formatted and parsed back into a Calendar first.
     */
    private fun buildTimeBytes(): ByteArray? {
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val dateStr = format.format(Date(now))
        return dateStr.takeUnless { TextUtils.isEmpty(it) }?.let {
            val cal = Calendar.getInstance()
            try {
                cal.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateStr)
            } catch (e: ParseException) {
                e.printStackTrace()
                return null
            }

            val timeBytes = ByteArray(7)
            val strArr = arrayOfNulls<String>(timeBytes.size)
            // Keeps the last two digits of the four-digit year.
            strArr[0] = "" + Calendar.getInstance().get(Calendar.YEAR).toString().substring(2)
            strArr[1] = "" + (cal.get(Calendar.MONTH) + 1)
            strArr[2] = "" + cal.get(Calendar.DAY_OF_MONTH)
            // Calendar numbers Sunday 1 through Saturday 7; this maps Monday (2) to 1, Saturday
            // (7) to 6 and Sunday to 7.
            strArr[3] = if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) "7" else "" + (cal.get(Calendar.DAY_OF_WEEK) - 1)
            strArr[4] = "" + cal.get(Calendar.HOUR_OF_DAY)
            strArr[5] = "" + cal.get(Calendar.MINUTE)
            strArr[6] = "" + cal.get(Calendar.SECOND)

            // Pads single digits, so a time of 9:05:07 gives "09", "05", "07".
            strArr.indices.forEach {
                if (strArr[it]?.length == 1)
                    strArr[it] = "0" + strArr[it]
            }
            timeBytes.indices.forEach {
                // A null conversion throws NullPointerException rather than returning null.
                timeBytes[it] = ByteUtils.parseTenDescToDescByte(strArr[it])?: throw NullPointerException()
            }
            timeBytes
        }
    }
}
