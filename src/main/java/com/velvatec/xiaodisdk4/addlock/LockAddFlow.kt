/*
 * Runs the steps that add a lock over Bluetooth Low Energy and reports the outcome through an
 * OnAddDeviceListener. request checks the root key, then either scans for a lock or uses the given
 * MAC address. The flow is a chain of asynchronous callbacks: password check, registration, an
 * optional SEID read, adding the mobile account, time sync and a firmware read, each step starting
 * only from the previous step's success. The steps share state through the fields, which collect
 * the serial, MAC, channel password and SEID that addSuccess finally receives. Failures after a
 * lock is chosen go through notifyFailure, which disconnects before calling addFailure.
 */
package com.velvatec.xiaodisdk4.addlock

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.text.TextUtils

import com.blankj.utilcode.util.LogUtils
import com.elrovia.core.BLEGattCallback
import com.elrovia.core.BLEManage
import com.elrovia.core.BLEUtil
import com.elrovia.core.scan.OnBLEScanListener
import com.elrovia.core.writeData.OnBLEWriteDataListener
import com.elrovia.utils.ByteUtils
import com.velvatec.xiaodisdk4.base.Statics
import com.velvatec.xiaodisdk4.base.Xiaodi4Api
import com.velvatec.xiaodisdk4.blecore.xiaodilock.LockCrypto
import com.velvatec.xiaodisdk4.blecore.xiaodilock.XiaodiLockCommands
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer
import com.velvatec.xiaodisdk4.listener.OnAddDeviceListener
import com.velvatec.xiaodisdk4.listener.OnResponseListener
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECheckManagePasswordListener

import java.nio.charset.Charset

/**
 * The primary constructor's arguments are copied into the mutable fields by the init block, so the
 * chained setters can later replace them before request is called.
 */
class LockAddFlow(lockMac: String?, rootKey: String?, gemaltoFlag: Boolean?, listener: OnAddDeviceListener?) : Xiaodi4Api {

    private var lockMac: String?
    private var rootKey: String?
    private var gemaltoFlag: Boolean?
    private var listener: OnAddDeviceListener?
    private var lockSn: String? = null
    @Suppress("SpellCheckingInspection")
    private var lockChannelPwd: String? = null
    @Suppress("SpellCheckingInspection")
    private var lockSeid: String? = null

    /**
     * Created in syncTime and sent to the lock whole; keyHex holds the hex of the same bytes with
     * index 3 removed.
     */
    private var keyBytes: ByteArray? = null

    private var keyHex: String? = null

    /**
     * Reset at each scan start; the first matching device sets it so later scan callbacks return
     * early.
     */
    private var deviceFound = false
    private var firmwareVersion: String? = null

    /**
     * With these defaults request fails with 1107 unless setRootKey supplies an 11-character key
     * first.
     */
    constructor(): this("", "", false, null)

    fun setLockMac(lockMac: String?): LockAddFlow {
        this.lockMac = lockMac
        return this
    }

    fun setRootKey(rootKey: String?): LockAddFlow {
        this.rootKey = rootKey
        return this
    }

    /**
     * A null argument is ignored, so the previous flag stays in place.
     */
    fun setGemaltoFlag(gemaltoFlag: Boolean?): LockAddFlow {
        if (gemaltoFlag != null) {
            this.gemaltoFlag = gemaltoFlag
        }
        return this
    }

    fun setListener(listener: OnAddDeviceListener?): LockAddFlow {
        this.listener = listener
        return this
    }

    init {
        this.lockMac = lockMac
        this.rootKey = rootKey
        this.gemaltoFlag = gemaltoFlag
        this.listener = listener
    }

    override fun request(){
        // Null, empty or any length other than 11 all fail here, for example a 10-character key,
        // and no Bluetooth work starts.
        if (TextUtils.isEmpty(this.rootKey)||(rootKey?.length!=11)){
            listener?.addFailure(1107)
            return
        }

        // A MAC that fails validation is replaced by the address of the first matching lock found
        // in a scan.
        if (isMacInvalid()) {
            startScan()
        } else {
            checkPassword()
        }
    }

    /**
     * 判断mac是否有效有
     *
     * @return  flase=有效的 true=无效的
     */
    private fun isMacInvalid(): Boolean {
        // Returns true when BLEUtil.checkAddress rejects lockMac, including when it is null or
        // empty if checkAddress rejects those.
        return !BLEUtil.checkAddress(this.lockMac)
    }

    //扫描名称以 REGLOCK_ 或 LOCK_ 开头的锁，取第一个的mac
    private fun startScan() {
        // A new BLEManage is created for each scan, and the listener keeps it in scope so it can
        // stop the scan.
        val bleManage = BLEManage() ;
        deviceFound = false
        bleManage.setOnBLEScanListener(object : OnBLEScanListener {
            override fun onFoundDevice(bluetoothDevice: BluetoothDevice?, rssi: Int, scanRecord: ByteArray) {
                // Locking on the shared TAG string together with the deviceFound check lets only
                // one found device continue the flow, even if found callbacks overlap.
                synchronized(LockAddFlow.TAG){
                    if (this@LockAddFlow.deviceFound) {
                        return
                    }
                    if (bluetoothDevice == null||TextUtils.isEmpty(bluetoothDevice.name)) {
                        return
                    }
                    val isLock = bluetoothDevice.name.startsWith(Statics.DESSMANN_REGLOCKNAME_PREFIX) || bluetoothDevice.name.startsWith(Statics.DESSMANN_LOCKNAME_PREFIX)
                    if (!isLock) {
                        return
                    }
                    this@LockAddFlow.deviceFound = true
                    bleManage.stopScan()
                    // The scanned address overwrites any invalid lockMac before the password check
                    // uses it.
                    this@LockAddFlow.lockMac = bluetoothDevice.address
                    checkPassword()
                }

            }

            // Scan-level outcomes call addFailure directly, without the disconnect that
            // notifyFailure performs.
            override fun onScanFinish(bluetoothDeviceList: List<Map<String, Any>>) {
                if (listener != null) {
                    listener!!.addFailure(1101)
                }
            }

            override fun onScanFail(errorMsg: String, loglevel: Int) {
                if (listener != null) {
                    listener!!.addFailure(1102)
                }
            }
        })
        bleManage.startScan()
    }

    /**
     * 验证管理员密码
     */
    private fun checkPassword() {
        // Only the cleared result continues to registration; an already registered lock ends with
        // 1103 and an error ends with 1100.
        XiaodiLockCommands.checkManagePassword(lockMac, object :OnXIAODIBLECheckManagePasswordListener{
            override fun onCheckSuccess(analyzer: XIAODIBLEDataReceivedAnalyzer) {
                LogUtils.i(LockAddFlow.TAG, "验证锁上管理面密码返回00，表示锁已注册")
                notifyFailure(1103)
            }

            override fun onClear(analyzer: XIAODIBLEDataReceivedAnalyzer) {
                LogUtils.i(LockAddFlow.TAG, "验证锁上管理面密码返回02，表示锁已被硬清空")
                registerDevice()
            }

            override fun onCheckFailure(errorMsg: String, loglevel: Int) {
                LogUtils.i(LockAddFlow.TAG, "验证锁上管理密码,$errorMsg")
                notifyFailure(1100)
            }
        })

    }

    private fun registerDevice(){
        XiaodiLockCommands.registerLock(this.lockMac, object :OnResponseListener{
            override fun onSuccess(response: Any?) {
                try {
                    // The response is read as bytes 0 to 14 for the serial text and bytes 15 to 20
                    // for the MAC; the spaces in the hex string become colons to form the address.
                    val locksnBytes = ByteUtils.getSubbytes(response as ByteArray?, 0, 15)
                    lockSn = String(locksnBytes)
                    val macBytes = ByteUtils.getSubbytes(response, 15, 6)
                    lockMac = ByteUtils.bytesToHexString(macBytes)
                        .replace(" ", ":")
                    // The channel password needs bytes 21 to 24, so the response must be longer
                    // than 24 bytes: a 25-byte response gives those four bytes as hex, while a
                    // 21-byte one yields "00000000".
                    lockChannelPwd = if (response is ByteArray && response.size > 24) {
                        ByteUtils.bytesToHexString(ByteUtils.getSubbytes(response, 21, 4))
                            .replace(" ", "")
                    } else {
                        "00000000"
                    }
                    LogUtils.i(LockAddFlow.TAG, "0x34,蓝牙操作成功, locksn=$lockSn,lockMacString=$lockMac,lockchannelpwd=$lockChannelPwd")
                } catch (e: Exception) {
                    e.printStackTrace()
                    notifyFailure(1104)
                    return
                }
                // Only when the flag is true is the SEID read before the account is added;
                // otherwise lockSeid stays null.
                if(gemaltoFlag!!){
                    readLockSeid()
                }else{
                    addUser()
                }
            }

            override fun onFail(errorCode: Int) {
                LogUtils.i(LockAddFlow.TAG, "蓝牙上执行注册设备指令失败")
                notifyFailure(1100)
            }
        })
    }

    private fun readLockSeid() {
        XiaodiLockCommands.getLockSeid(this.lockMac, object : OnResponseListener{
            override fun onSuccess(response: Any?) {
                // An empty hex result ends the flow with 1105 instead of storing a blank SEID.
                val lockSeidString = ByteUtils.bytesToHexString(response as ByteArray?)
                if(TextUtils.isEmpty(lockSeidString)){
                    notifyFailure(1105)
                    return;
                }

                lockSeid = lockSeidString.replace(" ", "")
                addUser()
            }

            override fun onFail(errorCode: Int) {
                notifyFailure(1100)
            }
        })
    }

    private fun addUser(){
        // The validated 11-character root key is sent with the account command.
        XiaodiLockCommands.addMobileAccount(lockMac,rootKey,object : OnResponseListener{
            override fun onSuccess(response: Any?) {
                LogUtils.i(LockAddFlow.TAG, "0x25,蓝牙添加用户成功")
                syncTime()
            }

            override fun onFail(errorCode: Int) {
                LogUtils.i(LockAddFlow.TAG, "蓝牙上执行添加用户指令失败")
                notifyFailure(1100)
            }
        })
    }

    private fun syncTime(){
        keyBytes = LockCrypto.createKeyBytes()
        val byteslen = keyBytes!!.size - 1
        val b = ByteArray(byteslen)
        var i = 0
        val length = keyBytes!!.size
        // 复制时跳过下标为3的字节
        while (i < length) {
            if (i < 3) {
                b[i] = keyBytes!![i]
                i++
            } else {
                if (i > 3) {
                    b[i - 1] = keyBytes!![i]
                    i++
                } else {
                    i++
                }
            }
        }
        keyHex = ByteUtils.bytesToHexString(b)
        // The full keyBytes array is sent, not the shortened copy.
        XiaodiLockCommands.syncLockTime(lockMac,keyBytes,object :OnResponseListener{
            override fun onSuccess(response: Any?) {
                readFirmwareVersion()
            }

            override fun onFail(errorCode: Int) {
                LogUtils.i(LockAddFlow.TAG, "设备添加成功，蓝牙同步时间失败")
                notifyFailure(1100)
            }
        })
    }

    private fun readFirmwareVersion() {
        XiaodiLockCommands.getSoftwareVersion(lockMac,object :OnResponseListener{
            override fun onSuccess(response: Any?) {
                try {
                    // Decoded with the platform default charset; a null or non-ByteArray response
                    // throws and is caught below.
                    val dataArea = String(response as ByteArray, Charset.defaultCharset())

                    LogUtils.i(LockAddFlow.TAG, "mDataReceived.getDataArea()=$dataArea")
                    // substring throws if the text has fewer than 17 characters, which leads to
                    // failure code 1106 instead of success.
                    firmwareVersion = dataArea.substring(0, 17)
                    LogUtils.i(LockAddFlow.TAG, "lockFirewareVersion=" + firmwareVersion!!)
                    if (listener != null) {
                        // addSuccess is the flow's only success exit and carries every value
                        // collected along the chain.
                        listener!!.addSuccess(lockMac, rootKey, lockSn, lockChannelPwd, dataArea, lockSeid)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtils.i(LockAddFlow.TAG, "设备添加成功，获取版本号蓝牙返回数据解析失败")
                    notifyFailure(1106)
                    return
                }
            }

            override fun onFail(errorCode: Int) {
                LogUtils.i(LockAddFlow.TAG, "设备添加成功，获取版本号失败")
                notifyFailure(1100)
            }
        })

    }

    /**
     * Disconnects the lock at lockMac. addFailure is called once that disconnect write finishes
     * or fails.
     */
    private fun notifyFailure(errorCode: Int?) {
        // Used for every failure after a lock address is chosen, so the lock is disconnected
        // before the listener hears of it.
        XiaodiLockCommands.disconnect(lockMac,object :OnBLEWriteDataListener{
            // The listener is not called here; it is called from the finish or fail callbacks
            // below.
            override fun onWriteDataSuccess(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int, mDeviceCallback: BLEGattCallback?) {

            }

            override fun onWriteDataFinish() {
                if (listener != null) {
                    listener!!.addFailure(errorCode)
                }
            }

            override fun onWriteDataFail(errorMsg: String?, loglevel: Int) {
                if (listener != null) {
                    listener!!.addFailure(errorCode)
                }
            }
        })
    }

    companion object {
        /**
         * Besides tagging log lines, this string is the lock object for the scan callback.
         */
        private val TAG = "ContentValues"
    }
}
