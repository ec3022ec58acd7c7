/*
 * Robolectric tests of the app's network paths over real loopback sockets. They cover UDP in both
 * directions, what the TCP service forwards or drops, its reader threads, the fixed-size TCP
 * queue, and how getNetworkStatus picks LAN or internet mode. Incoming data lands in
 * systools.msg_udp, msg_tcp or eventStr, and TGRM_returnFunNet hands it to the engine, recorded in
 * EngineCalls for the asserts. These arrays and systoolsex's mode flags are static, so they are
 * reset around every test.
 */
package com.norbenex.hubri.none;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;
import com.norbenex.utils.AllDevices;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import tangram.engine.tools.EngineCalls;
import tangram.engine.tools.systools;
import tangram.engine.tools.systoolsex;

@RunWith(RobolectricTestRunner.class)
public class NetLinksTest {
    private YayoGameMidlet app;

    @Before
    public void start() {
        resetMode();
        EngineCalls.clear();
        Arrays.fill(systools.msg_udp, null);
        Arrays.fill(systools.msg_tcp, null);
        Arrays.fill(systools.eventStr, null);
        // This is set before the activity is built; the TCP test expects the service it starts to
        // connect to a ServerSocket on this address.
        YayoGameMidlet.SERVERIP = "127.0.0.1";
        app = Robolectric.buildActivity(YayoGameMidlet.class).setup().get();
    }

    @After
    public void resetMode() {
        systoolsex.hasCheckUdp = 0;
        // Static flags outlive the activity; the two network-status tests set or wait on them.
        systoolsex.isUDP = systoolsex.hasCheckVersion = systoolsex.ceshi1 = systoolsex.ceshi2 = false;
    }

    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Polls up to 50 times 100 ms, 5 s in all, idling the looper each time, then fails if the
        // condition is still false.
        for (int i = 0; i < 50 && !c.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.getAsBoolean());
    }

    private static String receive(DatagramSocket s) throws Exception {
        // 64 bytes is enough for these short messages; receive blocks until a datagram arrives or
        // the socket timeout fires.
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        s.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }

    @Test
    public void udpSendsFirstBytesAndQueuesDatagramsForTheEngine() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 picks a free port, and the 5 s timeout stops a lost datagram from hanging the
            // test.
            peer.setSoTimeout(5000);
            int port = peer.getLocalPort();
            // Length 5 of the six bytes sends only "hello" to the peer's port.
            systoolsex.sendUDP("hello!".getBytes(), 5, port);
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            peer.receive(p);
            assertEquals("hello", new String(p.getData(), 0, p.getLength()));
            // Replies to the sender's own address, so the answer reaches the app's socket.
            peer.send(new DatagramPacket("pong".getBytes(), 4, p.getSocketAddress()));
            // The reader puts the datagram in slot 0; one frame hands it to yayoUdpOut and frees
            // the slot.
            waitFor(() -> systools.msg_udp[0] != null);
            systools.TGRM_returnFunNet();
            Object[] out = EngineCalls.last("yayoUdpOut");
            assertEquals("pong", new String((byte[]) out[1]));
            assertArrayEquals(new Object[]{0x7F000001, port}, Arrays.copyOfRange(out, 2, 4));
            assertNull(systools.msg_udp[0]);
            // LAN send: the address given, at the port of the last sendUDP
            systoolsex.TGRM_sendUDP("lan?".getBytes(), 3, "127.0.0.1");
            assertEquals("lan", receive(peer));
        }
    }

    @Test
    public void tcpServiceForwardsChunksButDropsTTChunksWith0And3AtBytes8And9() throws Exception {
        // Port 8200 with a backlog of 1; the service must connect within the 5 s accept timeout.
        try (ServerSocket server = new ServerSocket(8200, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            // The activity started tangramTcpService; the test creates it by hand from that
            // intent.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(tangramTcpService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(tangramTcpService.class, started).create();
            Socket c = server.accept();
            OutputStream o = c.getOutputStream();
            // A plain "TT" chunk is forwarded into slot 0.
            o.write("TT".getBytes());
            waitFor(() -> systools.msg_tcp[0] != null);
            byte[] keep = "TTEG\0\0\0\0\0\2yy".getBytes();
            // Byte 8 is 0 and byte 9 is 3, so this chunk is dropped, while keep has 2 at byte 9
            // and lands in slot 1.
            o.write("TTEG\0\0\0\0\0\3xx".getBytes());
            // The pause makes the dropped chunk and keep arrive as separate reads.
            Thread.sleep(500);
            o.write(keep);
            waitFor(() -> systools.msg_tcp[1] != null);
            // Leaves time for any late chunk to reach slot 2 before the test asserts that slot is
            // empty.
            Thread.sleep(300);
            assertArrayEquals("TT".getBytes(), systools.msg_tcp[0]);
            assertNull(systools.msg_tcp[2]);
            systools.TGRM_returnFunNet();
            // A frame hands out the highest filled slot only, here slot 1 with keep.
            assertArrayEquals(new Object[]{"yayoTCPOut", keep, 1}, EngineCalls.last("yayoTCPOut"));
            systoolsex.sendTCP("ping".getBytes(), 4);
            byte[] in = new byte[4];
            // The 4 bytes sent through the service's socket are read back on the server side.
            new DataInputStream(c.getInputStream()).readFully(in);
            assertEquals("ping", new String(in));
        }
    }

    private static long tcpReaders() {
        // Counts live threads whose stack holds a run method of tangramTcpService or its inner
        // classes, matched by class-name prefix.
        return Thread.getAllStackTraces().values().stream().filter(t -> Arrays.stream(t).anyMatch(
                e -> e.getClassName().startsWith(tangramTcpService.class.getName()) && e.getMethodName().equals("run"))).count();
    }

    @Test
    public void tcpReconnectsAndFailedSendsKeepOneReaderThatStopsWhenTheServiceIsDestroyed() throws Exception {
        ServiceController<tangramTcpService> service = Robolectric.buildService(tangramTcpService.class).create();
        Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        app.sendBroadcast(net);
        // Two connectivity broadcasts and two sends with no server to reach must still leave
        // exactly one reader thread.
        app.sendBroadcast(net);
        shadowOf(Looper.getMainLooper()).idle();
        tangramTcpService.sendTcpMsg("a".getBytes());
        tangramTcpService.sendTcpMsg("b".getBytes());
        Thread.sleep(500);
        assertEquals(1, tcpReaders());
        service.destroy();
        // After destroy, a further broadcast starts no reader, and the old one ends within 500 ms.
        app.sendBroadcast(net);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(0, tcpReaders());
    }

    @Test
    public void tcpQueueFillsFreeSlotsAndFramesHandOutTheHighestFirst() {
        // Values 0 to 9 fill slots 0 to 9 in order; value 10 is not kept, since the frame then
        // hands out 9 as the highest filled slot.
        for (int i = 0; i < 11; i++) app.acceptTCPData(new byte[]{(byte) i}, 1);
        assertEquals(9, systools.msg_tcp[9][0]);
        systools.TGRM_returnFunNet();
        assertArrayEquals(new byte[]{9}, (byte[]) EngineCalls.last("yayoTCPOut")[1]);
        // Only slot 9 was freed, so 11 goes there: each frame hands out a single slot.
        app.acceptTCPData(new byte[]{11}, 1);
        assertEquals(11, systools.msg_tcp[9][0]);
    }

    @Test
    public void withoutNetworkLanModeMergesTheStoredDeviceListKeepingUnheardDevices() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        systoolsex.getNetworkStatus();
        waitFor(() -> systoolsex.ceshi1);
        // With no active network, the check must report LAN mode, 0 where internet mode gives 1,
        // and set ceshi1.
        assertArrayEquals(new Object[]{"eventCallback", 5, 0, 4}, EngineCalls.last("eventCallback"));

        systoolsex.mAllDevices = new AllDevices();
        Field local = systoolsex.class.getDeclaredField("localDevice");
        local.setAccessible(true);
        // localDevice is private, so reflection clears it; with a fresh AllDevices the merge
        // starts from nothing.
        local.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first %s takes the id and the second the type, giving names such as AirConditioner1;
        // %2$s repeats the type as DeviceType and as a key whose state is close.
        String dev = "{\"DeviceId\":\"%s\",\"DeviceName\":\"%s1\",\"DeviceType\":\"%2$s\",\"%2$s\":\"close\"}";
        String list = "{\"RequestId\":\"r\",\"Success\":1,\"DeviceId\":\"g\",\"DeviceName\":\"g\",\"DeviceType\":\"AllDevices\","
                + "\"DeviceSecret\":\"s\",\"DeviceStatus\":\"01-01\",\"ErrorMessage\":\"\",\"method\":\"control\",\"state\":{\"reported\":["
                + String.format(dev, "0001010C00000001", "AirConditioner") + "," + String.format(dev, "0001019900000001", "Curtain") + "]}}";
        Files.write(new File(systools.tt_tfPath, "AllDevices.txt").toPath(), list.getBytes());
        systools.TGRM_ReadTFStr("AllDevices.txt", 0, 0);
        systools.TGRM_returnFunNet();
        systools.TGRM_returnFunNet();
        Object[] ev = EngineCalls.last("eventCallbackWithStr");
        assertEquals(101, ev[1]);
        JSONArray got = new JSONObject((String) ev[2]).getJSONObject("state").getJSONArray("reported");
        assertEquals(2, got.length());
        // AirConditioner comes out open although the file said close, while Curtain keeps its
        // stored close, so unheard devices survive the merge.
        assertEquals("open", got.getJSONObject(0).getString("AirConditioner"));
        assertEquals("close", got.getJSONObject(1).getString("Curtain"));
    }

    @Test
    public void answeredPingMeansInternetModeAndThePushIdAsEvent200() throws Exception {
        // A loopback ping host answers, so the check must choose internet mode and queue the push
        // registration id for event 200.
        systoolsex.pingHost = "127.0.0.1";
        systoolsex.hasCheckVersion = true;
        systoolsex.getNetworkStatus();
        waitFor(() -> systools.eventStr[0] != null);
        // Restores the default ping host right after the wait, before any assert can fail.
        systoolsex.pingHost = "www.baidu.com";
        assertArrayEquals(new Object[]{"eventCallback", 5, 1, 4}, EngineCalls.last("eventCallback"));
        systools.TGRM_returnFunNet();
        assertArrayEquals(new Object[]{"eventCallbackWithStr", 200, JPushInterface.getRegistrationID(app), 1},
                EngineCalls.last("eventCallbackWithStr"));
    }
}
