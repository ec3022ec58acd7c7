/*
 * Runs a challenge-response check with a lock over BLE. start asks the lock for an 8-byte
 * challenge, pads it to 16 bytes and hex-encodes it. computeOpenLockMac then derives a MAC from
 * the stored key strings and that hex, and sendUnlockCommand sends the MAC back for verification.
 * Failures reach the UnlockCallback through onError, with code 6 for data problems and 2 for BLE
 * failures.
 */
package com.velvatec.xiaodisdk4.addlock;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.elrovia.utils.ByteUtils;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.DesCipherUtil;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.XiaodiLockCommands;
import com.velvatec.xiaodisdk4.listener.OnResponseListener;

import org.jetbrains.annotations.Nullable;

public class DeviceCipherCheck {
    private String deviceMac;
    private String lockSekey;
    private String lockSekeyCipher;
    private UnlockCallback callback;

    public interface UnlockCallback {
        void onSuccess();

        void onError(String msg, int errorCode);
    }


    public DeviceCipherCheck(String deviceMac, String lockSekey, String lockSekeyCipher, UnlockCallback callback) {
        this.deviceMac = deviceMac;
        this.lockSekey = lockSekey;
        this.lockSekeyCipher = lockSekeyCipher;
        this.callback = callback;
    }

    public void start() {
        requestChallenge(deviceMac, callback);
    }

    /**
     * A response that is not exactly 8 bytes, an empty hex string or a null MAC ends the flow with
     * error 6, and no verify command is sent.
     */
    private void requestChallenge(final String mac, final UnlockCallback unlockCallback) {
        XiaodiLockCommands.getLockChallenge(mac, new OnResponseListener() {
            @Override
            public void onSuccess(@Nullable Object t) {
                byte[] challengeData = (byte[]) t;
                if (challengeData == null || challengeData.length != 8) {
                    LogUtils.e("CheckDeviceCipher", "challengeData == null || challengeData.length != 8");
                    unlockCallback.onError("data check error", 6);
                    return;
                }
                // 挑战数据补齐到 16 字节，补位填 8
                byte[] paddedChallenge = new byte[challengeData.length * 2];
                System.arraycopy(challengeData, 0, paddedChallenge, 0, challengeData.length);
                // Only indexes 8 to 15 are written, because the first 8 already hold the copied
                // challenge. For example, challenge 01 to 08 becomes those bytes followed by eight
                // 0x08 bytes.
                for (int i = 0; i < paddedChallenge.length; i++) {
                    if (i > challengeData.length - 1) {
                        paddedChallenge[i] = 8;
                    }
                }

                String challengeString = ByteUtils.bytesToHexString(paddedChallenge);
                if (TextUtils.isEmpty(challengeString)) {
                    LogUtils.e("CheckDeviceCipher", "challengeString is empty");
                    unlockCallback.onError("data check error", 6);
                    return;
                }

                // Spaces are stripped so the challenge reaches encryptWithMac as plain hex.
                byte[] lockOpenMac = computeOpenLockMac(lockSekeyCipher, lockSekey, challengeString.replace(" ", ""));
                LogUtils.i("CheckDeviceCipher", "lockOpenMac=" + ByteUtils.bytesToHexString(lockOpenMac));
                if (lockOpenMac == null) {
                    unlockCallback.onError("data check error", 6);
                    return;
                }

                sendUnlockCommand(mac, lockOpenMac, unlockCallback);
            }

            @Override
            public void onFail(int errorCode) {
                unlockCallback.onError("ble error", 2);
            }

        });
    }


    /**
     * A successful verify response counts as success whatever its payload, and any failure maps to
     * error 2.
     */
    private static void sendUnlockCommand(final String mac, final byte[] data, final UnlockCallback unlockCallback) {
        XiaodiLockCommands.verifyChallengeMac(mac, data, new OnResponseListener() {
            @Override
            public void onSuccess(@Nullable Object o) {
                unlockCallback.onSuccess();
            }

            @Override
            public void onFail(int errorCode) {
                unlockCallback.onError("ble error", 2);
            }
        });
    }

    /**
     * Static and independent of instance state. Returns null when either key string is empty or
     * when the decryption, MAC or hex-parsing step throws.
     */
    public static byte[] computeOpenLockMac(String lockSekeyCipher, String lockSekey, String lockChallenge) {
        System.out.println("lockChallenge = " + lockChallenge);

        if (TextUtils.isEmpty(lockSekeyCipher) || TextUtils.isEmpty(lockSekey)) {
            return null;
        }

        try {
            // DESede decryption of the two stored strings yields the plaintext key, which
            // encryptWithMac combines with the challenge hex.
            String plainLockSekey = DesCipherUtil.decryptDesEde(lockSekeyCipher, lockSekey);
            String openLockMac = DesCipherUtil.encryptWithMac(plainLockSekey, lockChallenge);
            System.out.println("Open Lock MAC = " + openLockMac);

            // The MAC comes back as a hex string and is parsed in base 16 into the bytes sent to
            // the lock.
            return ByteUtils.parseRadixStringToBytes(openLockMac, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
