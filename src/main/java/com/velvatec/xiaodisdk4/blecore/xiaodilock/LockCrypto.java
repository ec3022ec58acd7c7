package com.velvatec.xiaodisdk4.blecore.xiaodilock;

import java.security.SecureRandom;
import java.util.Calendar;

/**
 * 载荷编码: time-sync key, channel password key, account and random blocks (8 bytes each, see
 * PacketSpec), and the 1-byte fingerprint flags.
 */
public class LockCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 13 bytes: the time as BCD yy MM dd week(1-7, Sunday 7) HH mm ss, then 6 random bytes.
     */
    public static byte[] createKeyBytes() {
        Calendar c = Calendar.getInstance();
        int week = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
        int[] t = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), week,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        byte[] key = new byte[13];
        RANDOM.nextBytes(key);
        for (int i = 0; i < t.length; i++) {
            key[i] = (byte) ((t[i] / 10 << 4) | (t[i] % 10));
        }
        return key;
    }

    /**
     * The 8-hex-character channel password as its 4 bytes followed by their complement; null when
     * it is not 8 hex characters.
     */
    public static byte[] encryptKey(String channelPwd) {
        if (channelPwd == null || !channelPwd.matches("[0-9a-fA-F]{8}")) {
            return null;
        }
        byte[] key = new byte[8];
        for (int i = 0; i < 4; i++) {
            key[i] = (byte) Integer.parseInt(channelPwd.substring(i * 2, i * 2 + 2), 16);
            key[i + 4] = (byte) ~key[i];
        }
        return key;
    }

    /**
     * The account digits as 8 BCD bytes, left-padded with 0; null when not 1 to 16 digits.
     */
    public static byte[] encryptAccount(String account) {
        if (account == null || !account.matches("[0-9]{1,16}")) {
            return null;
        }
        String digits = "0000000000000000".substring(account.length()) + account;
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static byte[] randomBytes() {
        byte[] data = new byte[8];
        RANDOM.nextBytes(data);
        return data;
    }

    public static boolean isWarningFlagValid(byte[] flag) {
        return isFlag(flag);
    }

    public static boolean isTimeSwitchValid(byte[] flag) {
        return isFlag(flag);
    }

    // One byte, 00 (off) or 01 (on).
    private static boolean isFlag(byte[] flag) {
        return flag != null && flag.length == 1 && (flag[0] == 0 || flag[0] == 1);
    }
}
