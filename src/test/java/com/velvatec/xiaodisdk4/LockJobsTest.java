/*
 * Runs the lock jobs through the game's systools entry points and through XiaodiBleFactory against
 * LockStandIn, whose static fields decide how the lock answers (in range, adapter on, passwords,
 * answerData per command) and record what it received. Each test starts from a reset LockStandIn,
 * a new game activity, no open BLE connection and a freshly initialised lock SDK. frames()
 * advances time by 20 ms and lets the engine take queued calls. event() waits for the next
 * eventCallbackWithStr, and run() waits for the outcome of a direct factory call recorded in Rec.
 */
package com.velvatec.xiaodisdk4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elrovia.core.BLEGattCallback;
import com.elrovia.core.BLEManage;
import com.elrovia.core.writeData.OnBLEWriteDataListener;
import com.norbenex.hubri.none.YayoGameMidlet;
import com.velvatec.xiaodisdk4.addlock.DeviceCipherCheck;
import com.velvatec.xiaodisdk4.base.XiaodiBleFactory;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.DesCipherUtil;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer;
import com.velvatec.xiaodisdk4.listener.*;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Consumer;

import stubs.lock.LockStandIn;
import tangram.engine.tools.EngineCalls;
import tangram.engine.tools.systools;

@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    /**
     * A is ACCOUNT left-padded with zeros to 16 digits: five zeros plus the 11 digits of
     * "13800138000".
     */
    static final String ACCOUNT = "13800138000", A = "0000013800138000";
    String mac;

    @Before
    public void start() {
        LockStandIn.reset();
        mac = LockStandIn.address;
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
        // Drops any connection an earlier test left open, so each test connects anew.
        BLEManage.removeConnect(mac);
        systools.hasInitLockSDK = false;
        systools.TGRM_InitLockSDK();
        frames();
        // Clears the calls made during setup so that event() sees only the test's own outcome.
        EngineCalls.clear();
    }

    static void frames() {
        // Runs every main-looper task due within the next 20 ms before TGRM_returnFunNet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        systools.TGRM_returnFunNet();
    }

    /** The first event the engine hears, as "id text". */
    static String event() {
        // Waits up to 1000 frames, about 20 simulated seconds. A hit returns the second and third
        // recorded arguments (the first is the call name), so {"eventCallbackWithStr", 19, ""}
        // gives "19 ". The recorded calls are then cleared so the next event() call waits for a
        // new event.
        for (int i = 0; i < 1000; i++) {
            frames();
            Object[] e = EngineCalls.last("eventCallbackWithStr");
            if (e != null) {
                EngineCalls.clear();
                return e[1] + " " + e[2];
            }
        }
        return "none";
    }

    @Test
    public void registerLock() {
        systools.TGRM_addUserAccount(ACCOUNT, "");   // no MAC: scan for LOCK_
        String e = event();
        // Code 15 reports success and carries the channel password, and the lock now knows the
        // padded account and has had its time set.
        assertEquals("15 " + LockStandIn.channelPwdHex(), e);
        assertTrue(LockStandIn.accounts.contains(A));
        assertNotNull(LockStandIn.time);
        systools.TGRM_addUserAccount(ACCOUNT, mac);
        // Adding the same account again to the known MAC fails with 1103.
        assertEquals("16 添加失败:1103", event());
        systools.TGRM_addUserAccount("1380013800", mac);
        // A 10-digit account is refused with 1107.
        assertEquals("16 添加失败:1107", event());
    }

    @Test
    public void registerFailureCodes() {
        LockStandIn.inRange = false;   // no lock heard until the scan ends
        systools.TGRM_addUserAccount(ACCOUNT, "");
        // The scan ends without finding a lock, which gives 1101. An adapter that is off gives
        // 1102.
        assertEquals("16 添加失败:1101", event());
        LockStandIn.adapterOn = false;
        systools.TGRM_addUserAccount(ACCOUNT, "");
        assertEquals("16 添加失败:1102", event());
        LockStandIn.adapterOn = LockStandIn.inRange = true;
        registered();
        LockStandIn.managePwd = "12345678".getBytes();   // 0x36 answers 01
        systools.TGRM_addUserAccount(ACCOUNT, mac);
        assertEquals("16 添加失败:1100", event());
        LockStandIn.inRange = false;   // out of reach: the disconnect after the failure fails too
        BLEManage.removeConnect(mac);
        systools.TGRM_addUserAccount(ACCOUNT, mac);
        assertEquals("16 添加失败:1100", event());
        LockStandIn.inRange = true;   // a cleared lock lost once the account is added: the time sync fails
        LockStandIn.setRegistered(false);
        systools.TGRM_addUserAccount(ACCOUNT, mac);
        // Tasks run one at a time, stopping right after the account lands, so the lock can drop
        // out of reach before the time sync.
        for (int i = 0; i < 1000 && !LockStandIn.accounts.contains(A); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        LockStandIn.inRange = false;
        BLEManage.removeConnect(mac);
        assertEquals("16 添加失败:1100", event());
        // The time was never set, so the time sync was indeed what failed.
        assertNull(LockStandIn.time);
    }

    /**
     * Puts the lock in the state a successful registration leaves: registered and holding A.
     */
    void registered() {
        LockStandIn.setRegistered(true);
        LockStandIn.accounts.add(A);
    }

    @Test
    public void openLock() {
        registered();
        systools.TGRM_LockOpen(mac, LockStandIn.channelPwdHex(), ACCOUNT);
        // Code 19 with empty text means the door opened. A 7-character channel password fails with
        // 1203.
        assertEquals("19 ", event());
        systools.TGRM_LockOpen(mac, "0A1B2C3", ACCOUNT);
        assertEquals("20 开锁失败:1203", event());
        systools.TGRM_LockOpen(mac, LockStandIn.channelPwdHex(), "13900139000");   // account the lock does not know
        assertEquals("20 开锁失败:1100", event());
        LockStandIn.answerData.put(0x3A, new byte[7]);   // a session key of the wrong length
        systools.TGRM_LockOpen(mac, LockStandIn.channelPwdHex(), ACCOUNT);
        assertEquals("20 开锁失败:1201", event());
    }

    @Test
    public void setOpenPassword() {
        registered();
        systools.TGRM_setLockOpen(mac, "123456");
        assertEquals("17 ", event());
        // The 6-digit password is stored padded with "00" to 8 bytes.
        assertEquals("12345600", new String(LockStandIn.openPwd));
        // A 5-digit password is stopped with a toast and sends no event, so a frame is run only to
        // show the toast.
        systools.TGRM_setLockOpen(mac, "12345");
        frames();
        assertEquals("请输入6位数字密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void temporaryPasswords() throws Exception {
        registered();
        systools.TGRM_generateTempSecretKey(mac);
        String e = event();
        // Code 38 is followed by a JSON array of 10 strings whose concatenation must equal the
        // lock's stored temporary passwords.
        assertTrue(e, e.startsWith("38 "));
        JSONArray a = new JSONArray(e.substring(3));
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < a.length(); i++) all.append(a.getString(i));
        assertEquals(10, a.length());
        assertEquals(new String(LockStandIn.tempPasswords), all.toString());
        // A 6-byte answer to 0x3F makes generation fail with code 37.
        LockStandIn.answerData.put(0x3F, "123456".getBytes());
        systools.TGRM_generateTempSecretKey(mac);
        assertEquals("37 生成临时开锁密码失败:000", event());
    }

    /** Records the outcome of one command, whichever listener kind it takes. */
    static class Rec implements OnResponseListener, OnBLEWriteDataListener, OnXIAODIBLECollectFingerListener,
            OnXIAODIBLEConfigWifiListener, OnXIAODIBLECheckManagePasswordListener {
        /**
         * Holds the outcome, set by whichever callback fires. It stays null while nothing has
         * finished, and onWriteDataSuccess and onTemplateCollectSuccess leave it that way, so
         * run() keeps waiting after them.
         */
        String out;
        /**
         * The payload is shown as hex, so an empty payload reads "ok ".
         */
        public void onSuccess(Object r) { out = "ok " + DesCipherUtil.bytesToHex((byte[]) r, ((byte[]) r).length); }
        public void onFail(int code) { out = "fail " + code; }
        public void onWriteDataSuccess(BluetoothGatt g, BluetoothGattCharacteristic c, int s, BLEGattCallback cb) {}
        public void onWriteDataFinish() { out = "written"; }
        public void onWriteDataFail(String m, int code) { out = "fail " + code; }
        public void onTemplateCollectSuccess(long n, XIAODIBLEDataReceivedAnalyzer a) {}
        public void onCollectSuccess(String id, long n, XIAODIBLEDataReceivedAnalyzer a) { out = "finger " + id; }
        public void onCollectFailure(String m, int code) { out = "fail " + code; }
        public void onConfigSuccess(XIAODIBLEDataReceivedAnalyzer a) { out = "ok"; }
        public void onConfigFailure(String m, int code) { out = "fail " + code; }
        public void onLowBattery(XIAODIBLEDataReceivedAnalyzer a) { out = "low"; }
        public void onCheckSuccess(XIAODIBLEDataReceivedAnalyzer a) { out = "registered"; }
        public void onCheckFailure(String m, int code) { out = "fail " + code; }
        public void onClear(XIAODIBLEDataReceivedAnalyzer a) { out = "cleared"; }
    }

    /**
     * Waits up to 1000 frames for an outcome and returns null if none came.
     */
    static String run(Consumer<Rec> command) {
        Rec r = new Rec();
        command.accept(r);
        for (int i = 0; i < 1000 && r.out == null; i++) frames();
        return r.out;
    }

    /**
     * Pairs a command with the prefix its outcome must start with.
     */
    static Object[] c(Consumer<Rec> command, String want) {
        return new Object[]{command, want};
    }

    @Test
    public void otherCommands() {
        registered();
        XiaodiBleFactory f = XiaodiBleFactory.Companion.getInstance();
        byte[] one = {1}, range = {0x08, 0, 0x18, 0}, key13 = new byte[13];
        // The rows run in order on one lock. The first 0x36 check sees it registered, the two
        // finger inputs get ids 000001 and 000002, the check after 0x35 sees it cleared, and
        // registering again follows. The disconnect comes last, before the cipher row.
        Object[][] table = {
                c(r -> f.checkManagePwd_0x36(mac, r), "registered"),
                c(r -> f.timeSync_0x23(mac, r), "ok "),
                c(r -> f.addModile_0x25(mac, "13900139000", r), "ok "),
                c(r -> f.deleteMobileAccount_0x29(mac, "13900139000", r), "ok "),
                c(r -> f.getConnSecret_0x3A(mac, r), "ok "),
                c(r -> f.openDoor_0x39(mac, ACCOUNT, LockStandIn.channelPwdHex(), LockStandIn.sessionKey, r), "ok 16A8"),
                c(r -> f.getConnSecret_0x3E(mac, r), "ok "),
                c(r -> f.addOpenKey_0x26(mac, key13, LockStandIn.sessionKey, r), "ok "),
                c(r -> f.deleteOpenKey_0x2A(mac, key13, r), "ok "),
                c(r -> f.getLockSeid_0x60(mac, r), "ok 1020304050607080"),
                c(r -> f.loadLockFirewareVersion_0x37(mac, r), "ok " + DesCipherUtil.bytesToHex(LockStandIn.firmware.getBytes(), 17)),
                c(r -> f.updateLockAlarmPwd_0x38(mac, "87654321".getBytes(), r), "ok "),
                c(r -> f.inputFinger_0x24(mac, r), "finger 000001"),
                c(r -> f.inputFinger_0x53(mac, r), "finger 000002"),
                c(r -> f.updateFingerAttribute_0x2B(mac, new byte[]{0, 0, 1}, (byte) 1, (byte) 1, range, r), "ok "),
                c(r -> f.deleteFinger_0x28(mac, new byte[]{0, 0, 1}, r), "ok "),
                c(r -> f.syncLockWilkFingerList_0x57(mac, r), "ok 00000002"),
                c(r -> f.lockWilkFingerAttributeModify_0x59(mac, new byte[]{0, 0, 0, 2}, one, one, range, r), "ok "),
                c(r -> f.lockWilkFingerDelete_0x58(mac, new byte[]{0, 0, 0, 2}, r), "ok "),
                c(r -> f.toggleWifiStatus_0x41(mac, true, r), "ok "),
                c(r -> f.checkWifiStatus_0x40(mac, r), "ok 00"),
                c(r -> f.checkWifiStatusNoResponse_0x40(mac, r), "written"),
                c(r -> f.configLockWifi_0xF5(mac, new byte[32], new byte[64], r), "ok"),
                c(r -> f.configLockWifiPushDomain_0xF7(mac, "push.example", (short) 8080, r), "ok "),
                c(r -> f.toggleFingerOpenRecord_0xF9(mac, one, r), "ok "),
                c(r -> f.getLockChallenge_0x61(mac, r), "ok "),
                c(r -> f.clearDevice_0x35(mac, r), "ok "),
                c(r -> f.checkManagePwd_0x36(mac, r), "cleared"),
                c(r -> f.registerDevice_0x34(mac, r), "ok "),
                c(r -> f.inputFirewareUpdateMode_0xF4(mac, r), "written"),
                c(r -> f.disconnectLockImmediately_0xF0(mac, r), "written"),
                // not connected: the cipher variant checks the lock first, and the hidden cipher key ends it in an error
                c(r -> f.getConnSecretCipher_0x3A(mac, LockStandIn.seKey, r), "fail 6"),
        };
        for (Object[] t : table) {
            @SuppressWarnings("unchecked") String out = run((Consumer<Rec>) t[0]);
            // A prefix check, so "ok " accepts any payload while "ok 16A8" pins its start. The
            // message shows the expected and actual outcome.
            assertTrue(t[1] + " / " + out, out != null && out.startsWith((String) t[1]));
        }
        int sent = LockStandIn.received.size();   // bad params are refused before anything is sent
        // A 2-byte finger page id is one byte short, since 3 are needed.
        assertEquals("fail 6", run(r -> f.deleteFinger_0x28(mac, new byte[2], r)));
        assertEquals(sent, LockStandIn.received.size());
    }

    @Test
    public void deviceCipherCheck() {
        registered();
        String testKey = "00112233445566778899AABBCCDDEEFF";   // a test key of our own, not the hidden one
        // A one-element array lets the anonymous callback hand its result back to the test method.
        String[] out = new String[1];
        DeviceCipherCheck.UnlockCallback cb = new DeviceCipherCheck.UnlockCallback() {
            public void onSuccess() { out[0] = "ok"; }
            public void onError(String msg, int code) { out[0] = "error " + code; }
        };
        // The lock's seKey is encrypted under the test key, and the check receives both the
        // ciphertext and that key.
        new DeviceCipherCheck(mac, encrypt(testKey, LockStandIn.seKey), testKey, cb).start();
        for (int i = 0; i < 1000 && out[0] == null; i++) frames();
        assertEquals("ok", out[0]);
        out[0] = null;
        // A 7-byte answer to the 0x61 challenge makes the check end with error 6.
        LockStandIn.answerData.put(0x61, new byte[7]);
        new DeviceCipherCheck(mac, encrypt(testKey, LockStandIn.seKey), testKey, cb).start();
        for (int i = 0; i < 1000 && out[0] == null; i++) frames();
        assertEquals("error 6", out[0]);
    }

    /**
     * Two-key 3DES: the 32-hex key gets its first 16 hex digits appended, giving 48 digits, or 24
     * bytes laid out as K1 K2 K1. With NoPadding, data must be a multiple of 16 hex digits. Any
     * cipher exception is rethrown unchecked.
     */
    static String encrypt(String key, String data) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(LockRulesTest.hex(key + key.substring(0, 16)), "DESede"));
            byte[] b = c.doFinal(LockRulesTest.hex(data));
            return DesCipherUtil.bytesToHex(b, b.length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
