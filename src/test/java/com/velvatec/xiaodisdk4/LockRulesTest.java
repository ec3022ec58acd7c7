/*
 * Checks the lock protocol rules directly, with no lock connected: request packet layout and
 * checksum, how passwords are masked inside packets, refusal of parameters of the wrong length,
 * how the answer receiver filters frames and rejects a bad checksum, and the DesCipherUtil 3DES
 * and MAC helpers against the JDK ciphers. build() turns a command type name into a packet, or
 * null when it is refused, and frame() builds answers the way the lock sends them.
 */
package com.velvatec.xiaodisdk4;

import static org.junit.Assert.*;

import com.velvatec.xiaodisdk4.blecore.xiaodilock.Checksum;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.DesCipherUtil;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.CommandPacketBuilder;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.CommandParams;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.ResponseReceiver;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer;
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECheckManagePasswordListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    static CommandParams p() { return new CommandParams(); }

    static byte[] build(String type, CommandParams params) {
        // The builder takes the full command type name, and a false result from build() becomes
        // null here so refused params can be asserted with assertNull.
        CommandPacketBuilder b = new CommandPacketBuilder("com.velvatec.ble.BLE_CMDTYPE_" + type, params);
        return b.build() ? b.getPacket() : null;
    }

    /** An answer frame as the lock sends it: FE 01 cmd len(2) status data crc(2). */
    public static byte[] frame(int cmd, int status, byte... data) {
        // Six header bytes, the data and two checksum bytes. f[3] stays 0, and the length in f[4]
        // counts the status byte too, so frame(0x37, 0) is 8 bytes with length 1. compute() is
        // given the whole frame, as packetLayoutAndChecksum does with a built packet, and its two
        // bytes fill the last two slots.
        byte[] f = new byte[8 + data.length];
        f[0] = (byte) 0xFE; f[1] = 1; f[2] = (byte) cmd; f[4] = (byte) (data.length + 1); f[5] = (byte) status;
        System.arraycopy(data, 0, f, 6, data.length);
        System.arraycopy(Checksum.compute(f), 0, f, f.length - 2, 2);
        return f;
    }

    @Test
    public void packetLayoutAndChecksum() throws Exception {
        byte[] pkt = build("CHECKBLELOCKMANAGEPASSWORD", p().setManagePwd("88888888".getBytes()));
        // A request has no status byte: FE 01, command 0x36, a two-byte length of 8 for the
        // password, then the password and the checksum, 15 bytes in all.
        assertArrayEquals(new byte[]{(byte) 0xFE, 1, 0x36, 0, 8}, Arrays.copyOf(pkt, 5));
        assertEquals("88888888", new String(pkt, 5, 8));
        assertArrayEquals(Checksum.compute(pkt), Arrays.copyOfRange(pkt, 13, 15));
        byte[] key = build("GETBLELOCKSECRETKEY", null);
        // 0x3A takes no params: 5 header bytes plus 2 checksum bytes.
        assertEquals(7, key.length);
        assertEquals(0x3A, key[2]);
        // 0x39: three 8-byte blocks (channel key, account, random) each XOR the session key
        byte[] session = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] open = build("OPENBLELOCKENHANCE", p().setChannelPwd("0A1B2C3D").setMobileAccount("13800138000").setSecretKey(session));
        // Three 8-byte blocks make 24 data bytes.
        assertEquals(24, open[4]);
        byte[] plain = new byte[16];
        // Only the first two blocks are checked, since the third is random.
        for (int i = 0; i < 16; i++) plain[i] = (byte) (open[5 + i] ^ session[i % 8]);
        // The channel block is the 4 password bytes followed by their complement (0x0A^0xFF =
        // 0xF5). The account block is A's 16 digits packed two per byte: 00 00 01 38 00 13 80 00.
        assertArrayEquals(new byte[]{0x0A, 0x1B, 0x2C, 0x3D, (byte) 0xF5, (byte) 0xE4, (byte) 0xD3, (byte) 0xC2,
                0, 0, 0x01, 0x38, 0, 0x13, (byte) 0x80, 0}, plain);
        String shown = p().setChannelPwd("0A1B2C3D").setSecretKey(session).setWifiPassword("wifi-pass".getBytes()).toString();
        // The params' toString must not reveal the channel password, the session key or the WiFi
        // password.
        assertFalse(shown, shown.contains("0A1B2C3D") || shown.contains(Arrays.toString(session)) || shown.contains(Arrays.toString("wifi-pass".getBytes())));
    }

    @Test
    public void openPasswordSitsWhereItsFlagSays() {
        byte[] pwd = "123456".getBytes(), mac = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60}, time = {0x24, 5, 6, 7, 8, 9};
        for (int n = 0; n < 50; n++) {   // the flag's position is random, 0 to 6
            byte[] pkt = build("UPDATEBLELOCKOPENLOCKPASSWORD", p().setOpenLockPwd(pwd).setDeviceMac(mac).setDateTime(time));
            // The low nibble of byte 17 gives the offset, so a nibble of 3 puts the password at
            // bytes 8 to 13. Each byte is masked with the matching MAC and time bytes, and XORing
            // both again recovers it.
            int at = 5 + (pkt[17] & 0x0F);
            for (int i = 0; i < 6; i++) assertEquals(pwd[i], (byte) (pkt[at + i] ^ mac[i] ^ time[i]));
        }
    }

    @Test
    public void paramsOfWrongLengthAreRefused() {
        byte[] one = {0}, range = new byte[4];
        // Each row has one field off by length, value or format. Examples are a 12-byte time, an
        // account containing a letter or 17 digits, a 7-byte session key, a flag value of 2, a
        // 31-character push domain, an empty domain, null params and an unknown type.
        Object[][] refused = {
                {"SYNCBLELOCKTIME", p().setTimeSync(new byte[12])},
                {"SYNCBLELOCKTIME", null},
                {"ADDBLELOCKMOBILEACCOUNT", p().setMobileAccount("1380013800x")},
                {"DELETEBLELOCKMOBILEACCOUNT", p().setMobileAccount("12345678901234567")},
                {"ADDSMARTKEYAUTH", p().setSecretKey13(new byte[13]).setSecretKey(new byte[7])},
                {"ADDSMARTKEYAUTH", p().setSecretKey13(new byte[12]).setSecretKey(new byte[8])},
                {"DELETEBLELOCKFINGER", p().setFingerPageId(new byte[2])},
                {"UPDATEBLELOCKFINGERATTRIBUTE", p().setFingerPageId(new byte[3]).setLoveAlarmFlag(new byte[]{2}).setTimeStatus(one).setTimeRange(range)},
                {"UPDATEBLELOCKFINGERATTRIBUTE", p().setFingerPageId(new byte[3]).setLoveAlarmFlag(one).setTimeStatus(new byte[2]).setTimeRange(range)},
                {"UPDATEBLELOCKFINGERATTRIBUTE", p().setFingerPageId(new byte[3]).setLoveAlarmFlag(one).setTimeStatus(one).setTimeRange(new byte[3])},
                {"UPDATEBLELOCKOPENLOCKPASSWORD_SIMPLE", p().setOpenLockPwd(new byte[6])},
                {"UPDATEBLELOCKMANAGEPASSWORD", p().setManagePwd(new byte[7])},
                {"CHECKBLELOCKMANAGEPASSWORD", p().setManagePwd(new byte[9])},
                {"CONFIGBLELOCKALARMPWD", p().setAlarmPwd(new byte[6])},
                {"OPENBLELOCK", p().setChannelPwd("0A1B2C3").setMobileAccount("1")},
                {"OPENBLELOCKENHANCE", p().setChannelPwd("0A1B2C3D").setMobileAccount("1").setSecretKey(new byte[7])},
                {"OPENBLELOCKENHANCE", p().setChannelPwd("0A1B2C3G").setMobileAccount("1").setSecretKey(new byte[8])},
                {"LOCKWILKFINGERDELETE", p().setFingerPageId(new byte[3])},
                {"LOCKWILKFINGERATTRIBUTEMODIFY", p().setFingerPageId(new byte[4]).setLoveAlarmFlag(one).setTimeStatus(one).setTimeRange(new byte[5])},
                {"VERIFYCHALLENGEMAC", p().setVerifyMac(new byte[7])},
                {"CONFIGBLELOCKWIFIPARAMS", p().setWifiSsid(new byte[31]).setWifiPassword(new byte[64])},
                {"CONFIGBLELOCKWIFIPARAMS", p().setWifiSsid(new byte[32]).setWifiPassword(new byte[63])},
                {"CONFIG_WIFI_PUSH_DOMAIN", p().setPushDomain("abcdefghij.abcdefghij.abcdefghi")},
                {"CONFIG_WIFI_PUSH_DOMAIN", p().setPushDomain("")},
                {"OPENLOGUPLOADTOGGLE", p().setOpenLogToggle(new byte[2])},
                {"NOSUCHCOMMAND", p()},
        };
        // The label shows the type and the params' text when a row is wrongly accepted.
        for (Object[] r : refused) assertNull(r[0] + " " + r[1], build((String) r[0], (CommandParams) r[1]));
        // the same shapes at their right lengths pass
        assertNotNull(build("UPDATEBLELOCKFINGERATTRIBUTE", p().setFingerPageId(new byte[3]).setLoveAlarmFlag(one).setTimeStatus(one).setTimeRange(range)));
        // A 30-character domain passes where 31 fails, and a 32-byte SSID with a 64-byte password
        // passes where one byte less fails.
        assertNotNull(build("CONFIG_WIFI_PUSH_DOMAIN", p().setPushDomain("abcdefghij.abcdefghij.abcdefgh")));
        assertNotNull(build("CONFIGBLELOCKWIFIPARAMS", p().setWifiSsid(new byte[32]).setWifiPassword(new byte[64])));
    }

    @Test
    public void manageCheckIgnoresOtherAnswersAndFailsOnABadChecksum() {
        List<String> seen = new ArrayList<>();
        // The receiver waits only for 0x36 answers.
        ResponseReceiver rr = new ResponseReceiver().setResponseTypes(new byte[]{0x36}).setCheckPasswordListener(new OnXIAODIBLECheckManagePasswordListener() {
            public void onCheckSuccess(XIAODIBLEDataReceivedAnalyzer a) { seen.add("registered"); }
            public void onClear(XIAODIBLEDataReceivedAnalyzer a) { seen.add("cleared"); }
            public void onCheckFailure(String m, int code) { seen.add("fail " + code); }
        });
        rr.onReceive(null, frame(0x37, 0));   // not waited for: ignored
        byte[] bad = frame(0x36, 0);
        // Bumping the last checksum byte breaks the check, which must be reported as exactly one
        // failure with code 6.
        bad[bad.length - 1]++;
        rr.onReceive(null, bad);
        assertEquals(Arrays.asList("fail 6"), seen);
    }

    @Test
    public void desCipherUtil() throws Exception {
        // The third key third repeats the first, so 3DES with all 48 digits equals the two-key
        // form that DesCipherUtil builds from the first 32.
        String k = "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF";
        byte[] key = hex(k), plain = hex("00112233445566778899AABBCCDDEEFF");
        Cipher ede = Cipher.getInstance("DESede/ECB/NoPadding");
        ede.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        String cipherHex = DesCipherUtil.bytesToHex(ede.doFinal(plain), 16);
        // a 32-hex key is extended with its first half
        assertEquals("00112233445566778899AABBCCDDEEFF", DesCipherUtil.decryptDesEde(k.substring(0, 32), cipherHex));
        // MAC: DES-CBC with the first key over all but the last block, XOR the last block, 3DES
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        // DES-CBC uses an all-zero IV. Over one block, that is plain DES of the first 8 bytes.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"), new IvParameterSpec(new byte[8]));
        byte[] last = des.doFinal(Arrays.copyOf(plain, 8));
        for (int i = 0; i < 8; i++) last[i] ^= plain[8 + i];
        // The MAC is 8 bytes, shown as 16 hex digits.
        assertEquals(DesCipherUtil.bytesToHex(ede.doFinal(last), 8), DesCipherUtil.encryptWithMac(k.substring(0, 32), "00112233445566778899AABBCCDDEEFF"));
        // decryptDesEde must throw IllegalStateException for this key string, and fail() is
        // reached only if it returns.
        try {
            DesCipherUtil.decryptDesEde("LOCK_CIPHER_KEY_PLACEHOLDER", cipherHex);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Each pair of hex digits becomes one byte, so "0A1B" gives {0x0A, 0x1B}. Values above 0x7F
     * wrap to negative bytes, a trailing odd digit is dropped, and a non-hex digit throws
     * NumberFormatException.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
