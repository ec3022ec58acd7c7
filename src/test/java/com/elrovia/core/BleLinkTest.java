package com.elrovia.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.elrovia.core.receive.OnBLEResponse;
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

import java.util.ArrayList;
import java.util.List;

import stubs.lock.LockStandIn;
import tangram.engine.tools.systools;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private final List<String> seen = new ArrayList<>();

    @Before
    public void start() {
        LockStandIn.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
        systools.hasInitLockSDK = false;
        systools.TGRM_InitLockSDK();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private static byte[] packet(String type, CommandParams params) {
        CommandPacketBuilder b = new CommandPacketBuilder("com.velvatec.ble.BLE_CMDTYPE_" + type, params);
        b.build();
        return b.getPacket();
    }

    @Test
    public void aWrittenCommandIsAnsweredByTheLock() {
        LockStandIn.setRegistered(true);
        BLEManage m = new BLEManage();
        m.setTargetDeviceAddress(LockStandIn.address);
        m.setServiceUUIDs(ServiceUuids.getAllServiceUuids());
        m.setData(packet("CHECKBLELOCKMANAGEPASSWORD", new CommandParams().setManagePwd("88888888".getBytes())));
        m.setOnBLEResponse(new OnBLEResponse() {
            @Override public void onReceive(BluetoothGatt gatt, byte[] frame) {
                seen.add(String.format("%02X %02X", frame[2], frame[5]));
            }
            @Override public void onError(String message, int code) {
                seen.add("error " + code);
            }
        });
        m.write();
        idle();
        assertEquals("[36 00]", seen.toString());
        assertEquals(1, LockStandIn.received.size());
    }
}
