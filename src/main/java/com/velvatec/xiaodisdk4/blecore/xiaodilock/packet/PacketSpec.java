package com.velvatec.xiaodisdk4.blecore.xiaodilock.packet;

/**
 * TIMEOUT_MS is 8000 ms. Lengths are byte counts: pubKeyLen 33 is one prefix byte plus 32,
 * uncompressedKeyLen 65 adds another 32, and tailLen equals macLen (8). None of these fields is
 * final.
 */
public class PacketSpec {
    /**
     * 响应超时时间
     */
    public static long TIMEOUT_MS = 1000 * 8;

    /**
     * 载荷长度 read by CommandPacketBuilder, taken from Lengths where they mean the same thing.
     * INFO_LEN is the 0x39 payload: key 8 + account 8 + random 8.
     */
    public static int KEY_LEN = Lengths.keyLen, ACCOUNT_LEN = 8, SYSTEM_TIME_LEN = Lengths.timeSyncLen,
            FINGERPRINT_COORDINATE_LEN = 1, TIME_INTERVAL_LEN = 4, UPDATE_LOCK_SIMPLE_PASSWORD_LEN = Lengths.pwdLen,
            MANAGE_PASSWORD_LEN = Lengths.pwdLen, ALARM_PASSWORD_LEN = Lengths.pwdLen, INFO_LEN = 24,
            INFO_LEN_8BYTE = Lengths.keyLen, WILDFINGERID_DELETE_LEN = Lengths.idLen, SSID_LEN = 32, WIFI_PWD_LEN = 64,
            LOG_UPLOAD_LEN = Lengths.flagLen;

    /**
     * 长度信息
     */
    public static final class Lengths {

        //头部长度
        static int headerLen = 4;
        //帧长度
        public static int frameLen = 13;
        //日期时间长度
        static int timeLen = 7;
        //ID长度
        static int idLen = 4;
        //MAC长度
        static int macLen = 8;
        //密码长度
        static int pwdLen = 8;
        //密钥长度
        static int keyLen = 8;
        //时间同步
        static int timeSyncLen = 13;
        //公钥长度
        static int pubKeyLen = 1 + 32;
        //解压缩公钥长度
        static int uncompressedKeyLen = 1 + 32 + 32;
        //随机数长度
        static int nonceLen = 24;
        //尾部长度
        static int tailLen = macLen;
        //标志长度
        static int flagLen = 1;
        //IV长度
        static int ivLen = 12;
        //校验长度
        static int checksumLen = 6;
    }
}
