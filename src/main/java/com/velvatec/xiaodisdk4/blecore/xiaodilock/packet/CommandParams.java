/*
 * Carries the optional values a lock command may need; BleCommandSender hands it to
 * CommandPacketBuilder, which reads the fields the command code calls for. Each setter stores its
 * argument and returns this, so calls chain, as in new
 * CommandParams().setChannelPwd(pwd).setSecretKey(key). Fields that are never set stay null, false
 * or 0. toString prints every field but replaces passwords and keys with ***.
 */
package com.velvatec.xiaodisdk4.blecore.xiaodilock.packet;

import java.util.Arrays;

public class CommandParams {

    /**
     * Stored as a String, unlike the byte-array passwords below. toString masks it in every case.
     */
    private String channelPwd;
    private String newChannelPwd;
    /**
     * Shown in clear text by toString, inside single quotes.
     */
    private String mobileAccount;
    /**
     * 开锁方式
     */
    private byte[] openLockType;
    /**
     * 指纹ID
     */
    private byte[] fingerPageId;
    /**
     * 锁昵称
     */
    private byte[] lockName;
    /**
     * 开门密码
     */
    private byte[] openLockPwd;
    /**
     * 关门密码
     */
    private byte[] closeLockPwd;
    /**
     * 管理密码
     */
    private byte[] managePwd;
    /**
     * 恩爱模式开关
     */
    private byte[] loveAlarmFlag;
    /**
     * 时效性使能状态
     */
    private byte[] timeStatus;
    /**
     * 时效性时间段
     */
    private byte[] timeRange;
    /**
     * WiFi账号
     */
    private byte[] wifiSsid;
    /**
     * WiFi密码
     */
    private byte[] wifiPassword;
    /**
     * 告警设置密码
     */
    private byte[] alarmPwd;
    /**
     * 门锁密钥
     */
    private byte[] secretKey;
    /**
     * 日志开关
     */
    private byte[] openLogToggle;
    /**
     * 时间同步
     */
    private byte[] timeSync;
    /**
     * 13字节密钥
     */
    private byte[] secretKey13;
    private String lockMac;
    /**
     * This is a primitive, so it starts as false, and an instance that was never given a value
     * looks the same as one explicitly set to off.
     */
    private boolean enableWifi;
    private byte[] verifyMac;
    private byte[] dateTime;
    private byte[] deviceMac;
    private String pushDomain;
    /**
     * A short holds only -32768 to 32767. A port such as 40000 must be cast to (short) and is
     * stored as -25536, and it keeps that sign when read back unless the reader masks it with
     * 0xFFFF.
     */
    private short pushPort;


    /**
     * Getters return the stored value with no defaulting, so an unset field comes back as null.
     */
    public String getChannelPwd() {
        return channelPwd;
    }

    /**
     * No length or format check is made here. Any limits on the value are applied later, when the
     * packet is built.
     */
    public CommandParams setChannelPwd(String channelPwd) {
        this.channelPwd = channelPwd;
        return this;
    }

    public String getMobileAccount() {
        return mobileAccount;
    }

    public CommandParams setMobileAccount(String mobileAccount) {
        this.mobileAccount = mobileAccount;
        return this;
    }

    public byte[] getFingerPageId() {
        return fingerPageId;
    }

    /**
     * The array is kept by reference, not copied. Changing it after this call changes what gets
     * encoded, and getFingerPageId hands back that same array.
     */
    public CommandParams setFingerPageId(byte[] fingerPageId) {
        this.fingerPageId = fingerPageId;
        return this;
    }

    public byte[] getOpenLockPwd() {
        return openLockPwd;
    }

    /**
     * Lengths.pwdLen is 8 bytes. Nothing here enforces that length; whatever array is passed is
     * stored as given.
     */
    public CommandParams setOpenLockPwd(byte[] openLockPwd) {
        this.openLockPwd = openLockPwd;
        return this;
    }

    public byte[] getManagePwd() {
        return managePwd;
    }

    public CommandParams setManagePwd(byte[] managePwd) {
        this.managePwd = managePwd;
        return this;
    }

    public byte[] getLoveAlarmFlag() {
        return loveAlarmFlag;
    }

    public CommandParams setLoveAlarmFlag(byte[] loveAlarmFlag) {
        this.loveAlarmFlag = loveAlarmFlag;
        return this;
    }

    public byte[] getTimeStatus() {
        return timeStatus;
    }

    public CommandParams setTimeStatus(byte[] timeStatus) {
        this.timeStatus = timeStatus;
        return this;
    }

    public byte[] getTimeRange() {
        return timeRange;
    }

    public CommandParams setTimeRange(byte[] timeRange) {
        this.timeRange = timeRange;
        return this;
    }

    public byte[] getWifiSsid() {
        return wifiSsid;
    }

    public CommandParams setWifiSsid(byte[] wifiSsid) {
        this.wifiSsid = wifiSsid;
        return this;
    }

    public byte[] getWifiPassword() {
        return wifiPassword;
    }

    public CommandParams setWifiPassword(byte[] wifiPassword) {
        this.wifiPassword = wifiPassword;
        return this;
    }

    public byte[] getAlarmPwd() {
        return alarmPwd;
    }

    public CommandParams setAlarmPwd(byte[] alarmPwd) {
        this.alarmPwd = alarmPwd;
        return this;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    /**
     * PacketSpec.KEY_LEN is 8 bytes, but the setter accepts an array of any length, including
     * null.
     */
    public CommandParams setSecretKey(byte[] secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public byte[] getOpenLogToggle() {
        return openLogToggle;
    }

    public CommandParams setOpenLogToggle(byte[] openLogToggle) {
        this.openLogToggle = openLogToggle;
        return this;
    }

    public byte[] getTimeSync() {
        return timeSync;
    }

    /**
     * PacketSpec.SYSTEM_TIME_LEN is 13 bytes. The array is stored as passed, with no length check.
     */
    public CommandParams setTimeSync(byte[] timeSync) {
        this.timeSync = timeSync;
        return this;
    }

    public byte[] getSecretKey13() {
        return secretKey13;
    }

    public CommandParams setSecretKey13(byte[] secretKey13) {
        this.secretKey13 = secretKey13;
        return this;
    }

    public boolean isEnableWifi() {
        return enableWifi;
    }

    /**
     * Returns this like the other setters, so the flag can sit anywhere in a chain.
     */
    public CommandParams setEnableWifi(boolean enableWifi) {
        this.enableWifi = enableWifi;
        return this;
    }

    public byte[] getVerifyMac() {
        return verifyMac;
    }

    public CommandParams setVerifyMac(byte[] verifyMac) {
        this.verifyMac = verifyMac;
        return this;
    }

    public byte[] getDateTime() {
        return dateTime;
    }

    public CommandParams setDateTime(byte[] dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    public byte[] getDeviceMac() {
        return deviceMac;
    }

    public CommandParams setDeviceMac(byte[] deviceMac) {
        this.deviceMac = deviceMac;
        return this;
    }

    public String getPushDomain() {
        return pushDomain;
    }

    public CommandParams setPushDomain(String pushDomain) {
        this.pushDomain = pushDomain;
        return this;
    }

    public short getPushPort() {
        return pushPort;
    }

    /**
     * Returns this for chaining. The value is stored exactly as the short it was given, with no
     * range check.
     */
    public CommandParams setPushPort(short pushPort) {
        this.pushPort = pushPort;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each byte as a signed decimal, so 0xFF shows as -1, not as hex.
        // An unset array prints null, and an unset string prints 'null' in quotes. Passwords and
        // keys print *** whether set or not. The prefix is
        // "XIAODIBLEData", not the class name, so a log search by class name will miss it.
        return "XIAODIBLEData{" +
                "channelpwd=***" +
                ", newchannelpwd=***" +
                ", mobileaccount='" + mobileAccount + '\'' +
                ", openlocktype=" + Arrays.toString(openLockType) +
                ", fingerpageid=" + Arrays.toString(fingerPageId) +
                ", lockname=" + Arrays.toString(lockName) +
                ", openlockpwd=***" +
                ", closelockpwd=***" +
                ", managepwd=***" +
                ", lovealarmflag=" + Arrays.toString(loveAlarmFlag) +
                ", timestatus=" + Arrays.toString(timeStatus) +
                ", timerange=" + Arrays.toString(timeRange) +
                ", wifissid=" + Arrays.toString(wifiSsid) +
                ", wifipassword=***" +
                ", alarmpwd=***" +
                ", secretkey=***" +
                ", openlogtoggle=" + Arrays.toString(openLogToggle) +
                ", timeSync=" + Arrays.toString(timeSync) +
                ", secretkey13=***" +
                ", lockmac='" + lockMac + '\'' +
                ", enbleWifi="+ enableWifi +
                ", verifyMac=" + Arrays.toString(verifyMac) +
                ", dateTime=" + Arrays.toString(dateTime) +
                ", deviceMac=" + Arrays.toString(deviceMac) +
                ", pushDomain='" + pushDomain + '\'' +
                ", pushPort=" + pushPort +
                '}';
    }


}
