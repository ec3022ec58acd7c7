/*
 * Robolectric tests of the BLE layer against LockStandIn and the shadow Bluetooth classes. They
 * cover SDK start-up in each adapter state, chunked writes, joining answer pieces into frames,
 * connect error codes and the retry count, and the two ways a disconnect ends. start resets
 * LockStandIn, launches YayoGameMidlet and runs init, so BLELoader holds an adapter in every test.
 * Listener events collect as strings in seen, and most tests compare its whole text in one assert.
 */
package com.elrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elrovia.R;
import com.elrovia.core.connect.BLEConnect;
import com.elrovia.core.connect.OnBLEConnectListener;
import com.elrovia.core.receive.BLEResponseManager;
import com.elrovia.core.receive.OnBLEResponse;
import com.elrovia.core.writeData.OnBLEWriteDataListener;
import com.elrovia.utils.ByteUtils;
import com.norbenex.hubri.none.YayoGameMidlet;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.CommandPacketBuilder;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.CommandParams;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.packet.ServiceUuids;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.lock.LockStandIn;
import tangram.engine.tools.systools;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The order and number of events both count, because each test compares the full toString.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * gatt and callback are filled by connected on success; disconnect needs both to build
     * DisconnectBLE.
     */
    private BluetoothGatt gatt;
    private BLEGattCallback callback;

    @Before
    public void start() {
        LockStandIn.reset();
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
        init();
    }

    private void init() {
        // Clearing hasInitLockSDK makes TGRM_InitLockSDK run its checks again, which the first
        // test relies on when it changes the adapter between calls.
        systools.hasInitLockSDK = false;
        systools.TGRM_InitLockSDK();
    }

    private static void idle() {
        // This runs main-looper tasks due within the next 2 s of fake time, so posted callbacks
        // and short delays complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static byte[] packet(String type, CommandParams params) {
        // The command type is chosen by suffix. The frame length follows from the params: for
        // example, 103 bytes for the Wi-Fi frame below.
        CommandPacketBuilder b = new CommandPacketBuilder("com.velvatec.ble.BLE_CMDTYPE_" + type, params);
        b.build();
        return b.getPacket();
    }

    /**
     * Records each whole frame as hex text, or the error code.
     */
    private final OnBLEResponse response = new OnBLEResponse() {
        @Override public void onReceive(BluetoothGatt gatt, byte[] frame) {
            seen.add(ByteUtils.bytesToHexString(frame));
        }
        @Override public void onError(String message, int code) {
            seen.add("error " + code);
        }
    };

    private final OnBLEConnectListener connected = new OnBLEConnectListener() {
        @Override public void onConnectSuccess(BluetoothGatt g, int status, int newState, BLEGattCallback cb) {
            gatt = g;
            callback = cb;
            seen.add("connected");
        }
        @Override public void onConnectFail(String errorMsg, int code, BluetoothGatt g) {
            seen.add("fail " + code);
        }
    };

    @Test
    public void initLockSdkAsksToEnableAnOffAdapterIsReadyWhenOnAndToastsWithoutLe() {
        LockStandIn.adapterOn = false;
        init();
        // With the adapter off, init asks the user to turn it on through an ACTION_REQUEST_ENABLE
        // activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        LockStandIn.adapterOn = true;
        init();
        // With the adapter on, nothing is started and BLELoader's adapter is enabled.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(BLELoader.bluetoothAdapter.isEnabled());
        BLELoader.bluetoothAdapter = null;
        // Without an adapter and without the LE feature, init shows the not-supported toast and
        // leaves the adapter null.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        init();
        assertEquals(app.getString(R.string.not_support_ble), ShadowToast.getTextOfLatestToast());
        assertNull(BLELoader.bluetoothAdapter);
    }

    @Test
    public void aLongFrameGoesOutIn20ByteChunks() {
        // chunks[0] counts chunk writes that succeed and chunks[1] counts finish calls. An array
        // lets the anonymous listener change them.
        final int[] chunks = {0, 0};
        BLEManage m = new BLEManage();
        m.setTargetDeviceAddress(LockStandIn.address);
        m.setServiceUUIDs(ServiceUuids.getMainServiceUuids());
        // A 32-byte SSID and a 64-byte password give a 103-byte frame.
        byte[] frame = packet("CONFIGBLELOCKWIFIPARAMS", new CommandParams().setWifiSsid(new byte[32]).setWifiPassword(new byte[64]));
        m.setData(frame);
        m.setOnBLEWriteDataListener(new OnBLEWriteDataListener() {
            @Override public void onWriteDataSuccess(BluetoothGatt g, BluetoothGattCharacteristic c, int status, BLEGattCallback cb) {
                chunks[0]++;
            }
            @Override public void onWriteDataFinish() {
                chunks[1]++;
            }
            @Override public void onWriteDataFail(String errorMsg, int code) {
                seen.add("fail " + code);
            }
        });
        m.write();
        idle();
        assertEquals(103, frame.length);
        // 103 bytes in 20-byte chunks makes 5 full chunks plus one of 3 bytes, so 6 writes, one
        // finish and no failures.
        assertEquals("6 1 []", chunks[0] + " " + chunks[1] + " " + seen);
        // The lock's first received entry must equal the whole frame.
        assertEquals(ByteUtils.bytesToHexString(frame), ByteUtils.bytesToHexString(LockStandIn.received.get(0)));
    }

    @Test
    public void answerPiecesAreJoinedIntoWholeFramesAndBytesBeforeTheHeaderDropped() {
        BLEResponseManager joiner = new BLEResponseManager();
        // The bytes 0x11 0x22 before the first 0xFE are dropped, and a null gatt is accepted.
        joiner.receive(null, new byte[]{0x11, 0x22, (byte) 0xFE, 1}, response);
        joiner.receive(null, new byte[]{0x36, 0, 1, 0, (byte) 0xAA}, response);
        // The first two pieces hold only part of a frame, so nothing is reported yet.
        assertEquals(0, seen.size());
        joiner.receive(null, new byte[]{(byte) 0xBB, (byte) 0xFE, 1, 0x37, 0, 2, 0, 1, (byte) 0xCC, (byte) 0xDD}, response);
        // The third piece completes the first frame and carries a whole second one, so both are
        // reported in order from that one call.
        assertEquals("[FE 01 36 00 01 00 AA BB, FE 01 37 00 02 00 01 CC DD]", seen.toString());
    }

    @Test
    public void connectFailsWithCode6OnABadOrLowercaseMacAnd4WithSixLinksAndASuccessResetsTheCount() {
        // A MAC without colons fails with code 6.
        new BLEConnect(BLELoader.bluetoothAdapter, "C8FD194A2B3C", null, null, null, connected).connect();
        // A lowercase MAC fails the same way.
        new BLEConnect(BLELoader.bluetoothAdapter, LockStandIn.address.toLowerCase(), null, null, null, connected).connect();
        idle();
        // Out of range, the connect also fails with code 6 and counts one try.
        LockStandIn.inRange = false;
        BLEConnect link = new BLEConnect(BLELoader.bluetoothAdapter, LockStandIn.address, null, null, null, connected);
        link.connect();
        idle();
        assertEquals(1, link.getCurrentConnectCount());
        LockStandIn.inRange = true;
        // The same BLEConnect then succeeds, and a success sets its count back to 0.
        link.connect();
        idle();
        assertEquals(0, link.getCurrentConnectCount());
        for (int i = 0; i < 6; i++) {
            // Six devices already connected over GATT make the next connect fail with code 4.
            shadowOf(BLELoader.bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                    BLELoader.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:5" + i));
        }
        // This constructor takes the BluetoothDevice instead of an adapter and an address.
        new BLEConnect(BLELoader.bluetoothAdapter.getRemoteDevice(LockStandIn.address), null, null, connected).connect();
        idle();
        assertEquals("[fail 6, fail 6, fail 6, connected, fail 4]", seen.toString());
    }

    @Test
    public void disconnectEndsOnceNormallyOrOnTimeoutWhenTheLockStaysSilent() throws InterruptedException {
        // Shortens the wait for the lock's disconnect answer to 200 ms; finally puts back 3000 for
        // later tests.
        BLEConfig.WAIT_DISCONNECT_INTERVAL = 200;
        try {
            disconnect();
            // A silent lock never answers, so the second round must end by timeout.
            LockStandIn.silent = true;
            disconnect();
        } finally {
            BLEConfig.WAIT_DISCONNECT_INTERVAL = 3000;
        }
        // One message per round: the late callback in disconnect adds no second one.
        assertEquals("[connected, " + app.getString(R.string.disconnect_normal) + ", connected, "
                + app.getString(R.string.disconnect_on_timeout) + "]", seen.toString());
    }

    /** Connects to the lock, asks to disconnect, lets the timeout pass, then a late callback arrives. */
    private void disconnect() throws InterruptedException {
        new BLEConnect(BLELoader.bluetoothAdapter, LockStandIn.address, null, null, null, connected).connect();
        idle();
        DisconnectBLE d = new DisconnectBLE(callback, gatt) {
            @Override public void onDisconnectFinish(String message, BluetoothGatt g) {
                seen.add(message);
            }
        };
        d.requestDisconnect();
        // About 500 ms of real time with the looper idled every 50 ms, well past the 200 ms wait.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        // This arrives after the request has already finished, normally or by timeout.
        d.onDisconnect(gatt);
        idle();
    }
}
