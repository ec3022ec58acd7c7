// Stand-in for the smart lock itself (a BLE device, not served): its state and its answers to the command frames
// written to it, as stubs/host/java/stubs/lock/ANSWERS.md lays them out. The BLE transport is in ShadowLock* (same package).
package stubs.lock;

import com.velvatec.xiaodisdk4.blecore.xiaodilock.Checksum;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.DesCipherUtil;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LockStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Payload length each command must have; -1: any. A command not listed is unknown. */
    private static final Map<Integer, Integer> LENGTHS = new HashMap<>();

    static {
        int[][] l = {{0x23, 13}, {0x24, 0}, {0x25, 8}, {0x26, 13}, {0x28, 3}, {0x29, 8}, {0x2A, -1}, {0x2B, 9},
                {0x30, 8}, {0x34, 0}, {0x35, 4}, {0x36, 8}, {0x37, 0}, {0x38, 8}, {0x39, 24}, {0x3A, 0},
                {0x3E, 0}, {0x3F, 0}, {0x40, 0}, {0x41, 1}, {0x53, 0}, {0x57, 0}, {0x58, 2}, {0x59, 8}, {0x60, 0},
                {0x61, 0}, {0x62, 8}, {0xF0, 0}, {0xF4, 0}, {0xF5, 96}, {0xF7, 32}, {0xF9, 1}};
        for (int[] e : l) LENGTHS.put(e[0], e[1]);
    }

    // The lock's state; tests read it and set it.
    public static String address, serial, firmware, seKey;
    public static boolean registered, inRange, adapterOn, silent, batteryLow, wifiOn;
    public static byte[] channelPwd, managePwd, sessionKey, openPwd, alarmPwd, seid, challenge, time, tempPasswords;
    public static int voltage, nextFinger;
    public static final Set<String> accounts = new HashSet<>(), smartKeys = new HashSet<>();
    /** Test knob: a command held here is answered 00 + these bytes, whatever the state. */
    public static final Map<Integer, byte[]> answerData = new HashMap<>();
    public static final List<Integer> fingers = new ArrayList<>();
    /** Every whole command frame the lock received. */
    public static final List<byte[]> received = new ArrayList<>();
    private static byte[] buffer = new byte[0];
    private static boolean drop;

    private LockStandIn() {}

    /** A cleared lock in range, the phone's adapter on. */
    public static synchronized void reset() {
        address = "C8:FD:19:4A:2B:3C";
        serial = "XD2024000000051";
        firmware = "XDL_FW_V01.02.003";
        seKey = "0123456789ABCDEFFEDCBA9876543210";
        seid = new byte[]{0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80};
        registered = silent = batteryLow = wifiOn = drop = false;
        inRange = adapterOn = true;
        channelPwd = sessionKey = openPwd = alarmPwd = challenge = time = tempPasswords = null;
        managePwd = "88888888".getBytes();
        voltage = 5800;
        nextFinger = 1;
        answerData.clear();
        accounts.clear();
        smartKeys.clear();
        fingers.clear();
        received.clear();
        buffer = new byte[0];
        ShadowLockAdapter.powered = null;
    }

    static {
        reset();
    }

    /** Registered (as 0x34 leaves it, with a channel password) or cleared (as 0x35 leaves it). */
    public static synchronized void setRegistered(boolean on) {
        if (on) {
            registered = true;
            channelPwd = random(4);
        } else {
            clear();
        }
    }

    /** The name the lock advertises: LOCK_ and its MAC without colons. */
    public static String name() {
        return "LOCK_" + address.replace(":", "").toUpperCase();
    }

    /** The channel password as the app keeps it: 8 hex characters. */
    public static String channelPwdHex() {
        return hex(channelPwd);
    }

    static synchronized void connected() {
        buffer = new byte[0];
        sessionKey = null;
    }

    /** Whether the last frame asked the lock to drop the link (F0, F4). */
    static synchronized boolean takeDrop() {
        boolean d = drop;
        drop = false;
        return d;
    }

    /** Takes one written chunk and gives the answer frames of every command frame it completes. */
    static synchronized List<byte[]> write(byte[] chunk) {
        byte[] b = Arrays.copyOf(buffer, buffer.length + chunk.length);
        System.arraycopy(chunk, 0, b, buffer.length, chunk.length);
        List<byte[]> out = new ArrayList<>();
        while (true) {
            int s = 0;
            while (s < b.length && b[s] != (byte) 0xFE) s++;
            b = Arrays.copyOfRange(b, s, b.length);
            if (b.length < 5 || b.length < 7 + u16(b, 3)) break;
            byte[] f = Arrays.copyOf(b, 7 + u16(b, 3));
            b = Arrays.copyOfRange(b, f.length, b.length);
            received.add(f);
            out.addAll(answer(f));
        }
        buffer = b;
        return out;
    }

    private static List<byte[]> answer(byte[] f) {
        int cmd = f[2] & 0xFF, len = u16(f, 3);
        byte[] p = Arrays.copyOfRange(f, 5, 5 + len);
        List<byte[]> out = new ArrayList<>();
        Integer want = LENGTHS.get(cmd);
        if (!Arrays.equals(Checksum.compute(f), Arrays.copyOfRange(f, 5 + len, 7 + len))) {
            out.add(frame(cmd, 0xFE));
        } else if (want == null) {
            out.add(frame(cmd, 0xFF));
        } else if (want >= 0 && want != len) {
            out.add(frame(cmd, 0xFE));
        } else if (cmd == 0x24 || cmd == 0x53) {
            int id = nextFinger++;
            fingers.add(id);
            out.add(frame(cmd, 1, new byte[]{1}));
            out.add(frame(cmd, 1, new byte[]{2}));
            out.add(frame(cmd, 0, new byte[]{(byte) (id >> 16), (byte) (id >> 8), (byte) id, 3}));
        } else if (cmd == 0xF0 || cmd == 0xF4) {
            drop = true;
        } else {
            out.add(run(cmd, p));
        }
        return out;
    }

    private static byte[] run(int cmd, byte[] p) {
        if (answerData.containsKey(cmd)) return frame(cmd, 0, answerData.get(cmd));
        switch (cmd) {
            case 0x23: time = p; return frame(cmd, 0);
            case 0x25: accounts.add(hex(p)); return frame(cmd, 0);
            case 0x26: smartKeys.add(hex(sessionKey == null ? p : xor(p, sessionKey))); return frame(cmd, 0);
            case 0x28: return frame(cmd, fingers.remove((Integer) u24(p)) ? 0 : 1);
            case 0x29: return frame(cmd, accounts.remove(hex(p)) ? 0 : 1);
            case 0x2A: return frame(cmd, smartKeys.remove(hex(p)) ? 0 : 1);
            case 0x30: openPwd = p; return frame(cmd, 0);
            case 0x38: alarmPwd = p; return frame(cmd, 0);
            case 0x34:
                if (registered) return frame(cmd, 1);
                setRegistered(true);
                return frame(cmd, 0, serial.getBytes(), mac(), channelPwd);
            case 0x35:
                if (!Arrays.equals(p, new byte[]{0x25, (byte) 0x87, 0x45, 0x10})) return frame(cmd, 1);
                clear();
                return frame(cmd, 0);
            case 0x36: return frame(cmd, !registered ? 2 : Arrays.equals(p, managePwd) ? 0 : 1);
            case 0x37: return frame(cmd, 0, firmware.getBytes());
            case 0x39: return frame(cmd, open(p) ? 0 : 1, new byte[]{(byte) (voltage >> 8), (byte) voltage});
            case 0x3A:
            case 0x3E: sessionKey = random(8); return frame(cmd, 0, sessionKey);
            case 0x3F:
                StringBuilder d = new StringBuilder();
                while (d.length() < 60) d.append(RANDOM.nextInt(10));
                tempPasswords = d.toString().getBytes();
                return frame(cmd, 0, tempPasswords);
            case 0x40: return frame(cmd, 0, new byte[]{(byte) (wifiOn ? 0 : 0x11)});
            case 0x41: wifiOn = p[0] == 0; return frame(cmd, 0);
            case 0x57:
                ByteArrayOutputStream ids = new ByteArrayOutputStream();
                for (int id : fingers) ids.write(new byte[]{(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id}, 0, 4);
                return frame(cmd, 0, ids.toByteArray());
            case 0x58: return frame(cmd, fingers.remove(wildFinger(p)) ? 0 : 1);
            case 0x59: return frame(cmd, wildFinger(p) != null ? 0 : 1);
            case 0x60: return frame(cmd, 0, seid);
            case 0x61: challenge = random(8); return frame(cmd, 0, challenge);
            case 0x62:
                boolean ok = challenge != null && hex(p).equalsIgnoreCase(
                        DesCipherUtil.encryptWithMac(seKey, hex(challenge) + "0808080808080808"));
                return frame(cmd, ok ? 0 : 1);
            case 0xF5: return frame(cmd, batteryLow ? 3 : 0);
            default: return frame(cmd, 0); // 0x2B, 0xF7, 0xF9: taken
        }
    }

    /** 0x39: three blocks K, A, random, each XOR the session key. */
    private static boolean open(byte[] p) {
        if (sessionKey == null || channelPwd == null) return false;
        byte[] plain = new byte[24];
        for (int i = 0; i < 24; i++) plain[i] = (byte) (p[i] ^ sessionKey[i % 8]);
        byte[] k = new byte[8];
        for (int i = 0; i < 4; i++) {
            k[i] = channelPwd[i];
            k[i + 4] = (byte) ~channelPwd[i];
        }
        return Arrays.equals(Arrays.copyOf(plain, 8), k) && accounts.contains(hex(Arrays.copyOfRange(plain, 8, 16)));
    }

    private static Integer wildFinger(byte[] p) {
        for (Integer id : fingers) if ((id & 0xFFFF) == u16(p, 0)) return id;
        return null;
    }

    private static void clear() {
        registered = false;
        channelPwd = sessionKey = null;
        accounts.clear();
        smartKeys.clear();
        fingers.clear();
    }

    /** FE 01 cmd len(2) status data checksum(2). */
    static byte[] frame(int cmd, int status, byte[]... data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] d : data) b.write(d, 0, d.length);
        int len = 1 + b.size();
        byte[] f = new byte[7 + len];
        f[0] = (byte) 0xFE;
        f[1] = 1;
        f[2] = (byte) cmd;
        f[3] = (byte) (len >> 8);
        f[4] = (byte) len;
        f[5] = (byte) status;
        System.arraycopy(b.toByteArray(), 0, f, 6, len - 1);
        System.arraycopy(Checksum.compute(f), 0, f, 5 + len, 2);
        return f;
    }

    private static byte[] mac() {
        byte[] m = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) m[i] = (byte) Integer.parseInt(parts[i], 16);
        return m;
    }

    private static byte[] xor(byte[] p, byte[] key) {
        byte[] r = p.clone();
        for (int i = 0; i < r.length; i++) r[i] ^= key[i % 8];
        return r;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private static int u24(byte[] b) {
        return ((b[0] & 0xFF) << 16) | u16(b, 1);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }
}
