/*
 * Drives the MQTT side of systoolsex inside Robolectric. Each test connects, pushes gateway JSON
 * onto the device's data topic through PersistentNet, and runs the paused main looper. It then
 * checks what EngineCalls recorded, mostly through lists(), which drains the event-101 strings so
 * each check sees only fresh output. Shared static state is reset before every test and the
 * connection is closed after it.
 */
package tangram.engine.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.core.persistent.IOnSubscribeListener;
import com.aliyun.alink.linksdk.channel.core.persistent.PersistentNet;
import com.aliyun.alink.linksdk.channel.core.persistent.event.IOnPushListener;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.request.MqttPublishRequest;
import com.norbenex.hubri.none.YayoGameMidlet;
import com.norbenex.utils.AllDevices;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Cloud smart home: the test plays the home gateway on the Aliyun stand-in broker. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    /**
     * Device-list message template. The first %s is the DeviceStatus part label, such as 01-01.
     * The second is the comma-joined device objects that become the state.reported array; publish
     * turns its single quotes into double quotes.
     */
    static final String LIST = "{'RequestId':'r','Success':1,'DeviceId':'g','DeviceName':'gw','DeviceType':'AllDevices',"
            + "'DeviceSecret':'s','DeviceStatus':'%s','ErrorMessage':'','method':'m','state':{'reported':[%s]}}";
    /**
     * Holds each command the Gateway listener got, as topic, a space, then payload. JUnit builds a
     * new instance per test, so it starts empty.
     */
    final List<String> gateway = new ArrayList<>();

    /**
     * Plays the gateway's subscriber: subscribe outcomes are ignored, every topic is accepted, and
     * each pushed command goes into gateway.
     */
    class Gateway implements IOnSubscribeListener, IOnPushListener {
        public void onSuccess(String topic) {}
        public void onFailed(String topic, AError error) {}
        public boolean needUISafety() { return false; }
        public void onCommand(String topic, String data) { gateway.add(topic + " " + data); }
        public boolean shouldHandle(String topic) { return true; }
    }

    /**
     * These are static fields, so they are cleared before the activity is built. Otherwise
     * devices, lists or logged messages from an earlier test could carry into this one.
     */
    @Before
    public void start() {
        EngineCalls.clear();
        Arrays.fill(systools.eventStr, null);
        systoolsex.mAllDevices = new AllDevices();
        systoolsex.mqttDataArr = null;
        systools.mBleMsgList.clear();
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
    }

    @After
    public void stop() {
        systoolsex.disconnectMqtt();
        idle();
    }

    /**
     * Runs the tasks already queued on the main looper. Posted work does not run on its own here,
     * so the tests call this after each connect, publish or send.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Uses product pk and device dn, the pair that publish's topic repeats. An empty secret is how
     * failedConnectionIsReported gets a failed connection.
     */
    static void connect(String secret) {
        systoolsex.connectToMqtt("pk", "dn", secret);
        idle();
    }

    /**
     * Sends json on /pk/dn/data as if the gateway sent it. Every apostrophe becomes a double
     * quote, so test JSON written with single quotes cannot hold an apostrophe inside a value.
     */
    static void publish(String json) {
        MqttPublishRequest r = new MqttPublishRequest();
        r.topic = "/pk/dn/data";
        r.payloadObj = json.replace('\'', '"');
        PersistentNet.getInstance().asyncSend(r, null);
        idle();
    }

    static String dev(String id, String type) {
        return "{'DeviceId':'" + id + "','DeviceType':'" + type + "','DeviceName':'n" + id + "'}";
    }

    static void list(String status, String... devs) { publish(String.format(LIST, status, String.join(",", devs))); }

    /** The event-101 lists the engine got this frame. */
    static List<String> lists() {
        // Calls the engine's frame hook ten times before reading. It keeps only
        // eventCallbackWithStr calls for event 101, then clears the record, so a second call
        // returns only lists made after the first.
        for (int i = 0; i < 10; i++) systools.TGRM_returnFunNet();
        List<String> out = new ArrayList<>();
        for (Object[] c : EngineCalls.CALLS) if (c[0].equals("eventCallbackWithStr") && c[1].equals(101)) out.add((String) c[2]);
        EngineCalls.clear();
        return out;
    }

    static JSONObject device(String list, int i) throws Exception {
        return new JSONObject(list).getJSONObject("state").getJSONArray("reported").getJSONObject(i);
    }

    @Test
    public void connectSubscribesToTheDataTopic() {
        connect("ds");
        // A good connect must end with eventCallback 1, 1, 1; the failed case below differs only
        // in the middle value, 0.
        assertArrayEquals(new Object[]{"eventCallback", 1, 1, 1}, EngineCalls.last("eventCallback"));
        publish("{'DeviceType':'Scene','DeviceStatus':'on'}");
        assertNotNull(EngineCalls.last("yoMqttMsgCallback"));
    }

    @Test
    public void failedConnectionIsReported() {
        connect("");
        assertArrayEquals(new Object[]{"eventCallback", 1, 0, 1}, EngineCalls.last("eventCallback"));
    }

    @Test
    public void listInPartsGivesOneListWithAllDevices() throws Exception {
        connect("ds");
        // Part 02-01 alone must give no list. After 02-02, exactly one list holds all three
        // devices in arrival order, so index 2 is id 3.
        list("02-01", dev("1", "LightSwitch"), dev("2", "Curtain"));
        assertEquals(0, lists().size());
        list("02-02", dev("3", "Light"));
        List<String> got = lists();
        assertEquals(1, got.size());
        assertEquals("3", device(got.get(0), 2).getString("DeviceId"));
        assertEquals("n1", device(got.get(0), 0).getString("CHname"));
    }

    @Test
    public void partsMoreThan30sApartStartOver() {
        connect("ds");
        list("02-01", dev("1", "LightSwitch"));
        // Advances the clock 31 seconds, one past the 30-second gap in the test name, so the first
        // part should no longer count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        list("02-02", dev("2", "Light"));
        assertEquals(0, lists().size());
        list("02-01", dev("1", "LightSwitch"));
        assertEquals(1, lists().size());
    }

    @Test
    public void singleDeviceStateUpdatesTheList() throws Exception {
        connect("ds");
        list("01-01", dev("1", "LightSwitch"), dev("2", "Curtain"));
        lists();
        // Here state.reported is an object, not an array. The message must reach yoMqttMsgCallback
        // unchanged and set CurtainLevel 40 on device index 1, the Curtain.
        String msg = "{\"DeviceType\":\"Curtain\",\"DeviceId\":\"2\",\"DeviceStatus\":\"online\",\"state\":{\"reported\":{\"CurtainLevel\":40}}}";
        publish(msg);
        assertArrayEquals(new Object[]{"yoMqttMsgCallback", msg}, EngineCalls.last("yoMqttMsgCallback"));
        List<String> got = lists();
        assertEquals(1, got.size());
        assertEquals(40, device(got.get(0), 1).getInt("CurtainLevel"));
    }

    /**
     * Order matters: loadKinds uses each index as the DeviceId, and the heartbeat test checks
     * want[i] against device i.
     */
    static final String[] KINDS = {"LightSwitch", "AirConditioner", "FloorHeating", "FreshAir", "Air", "BackMusic", "Curtain", "Light"};

    static void loadKinds() {
        String[] devs = new String[KINDS.length];
        for (int i = 0; i < KINDS.length; i++) devs[i] = dev("" + i, KINDS[i]);
        list("01-01", devs);
        lists();
    }

    static void heartBeat(String hex) { publish("{'DeviceType':'HeartBeat','DeviceId':'g','state':{'reported':'" + hex + "'}}"); }

    @Test
    public void heartBeatIsDecodedIntoEachDevice() throws Exception {
        connect("ds");
        loadKinds();
        // The segments join into 40 hex digits, 20 bytes. The wrong-length test below sends 4
        // bytes and expects no list.
        heartBeat("02" + "34c106" + "144a" + "0011" + "1f40235a00500a64" + "0ca6" + "65" + "50");
        List<String> got = lists();
        assertEquals(1, got.size());
        String[] want = {
            "Switch=open",
            "AirConditioner=open CurrentModel=Cool CurrentAirSpeed=SpeedMid SettingTempValue=26 CurrentTempValue=24",
            "CurrentState=open TempLevel=18 SettingTempLevel=20",
            "CurrentState=close CurrentAirSpeed=speedhigh",
            "Co2Level=500 PM25Level=35 HumiLevel=45 CH2OLevel=5 VOCLevel=10 TemperLevel=25",
            "voice=12 StateMode=play PlayMode=Single Mode=MP3 Switch=open",
            "CurtainLevel=50 Switch=open",
            "LightLevel=80"};
        for (int i = 0; i < want.length; i++) {
            JSONObject d = device(got.get(0), i);
            for (String kv : want[i].split(" ")) {
                String[] p = kv.split("=");
                assertEquals(KINDS[i] + " " + p[0], p[1], d.getString(p[0]));
            }
        }
    }

    @Test
    public void heartBeatOfTheWrongLengthIsIgnored() {
        connect("ds");
        loadKinds();
        heartBeat("0234c106");
        assertEquals(0, lists().size());
    }

    @Test
    public void chineseNamesShowInTheNextList() throws Exception {
        connect("ds");
        // The names are set before the list arrives. The Reedswitch device, id 2, is expected to
        // take its name from the Anfang group, not from a group named after its type.
        systoolsex.TGRM_setCNNames("{\"LightSwitch\":{\"1\":\"客厅灯\"},\"Anfang\":{\"2\":\"门磁\"}}");
        list("01-01", dev("1", "LightSwitch"), dev("2", "Reedswitch"));
        String got = lists().get(0);
        assertEquals("客厅灯", device(got, 0).getString("CHname"));
        assertEquals("门磁", device(got, 1).getString("CHname"));
    }

    @Test
    public void sendMqttReachesTheGatewayAndTheLogIsSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connect("ds");
        PersistentNet.getInstance().subscribe("/pk/dn/update", new Gateway());
        systoolsex.sendMqtt("{\"cmd\":\"on\"}", "");
        idle();
        assertEquals(Arrays.asList("/pk/dn/update {\"cmd\":\"on\"}"), gateway);
        publish("{'DeviceType':'Scene','DeviceStatus':'on'}");
        systools.saveBleMsg();
        byte[] file = Files.readAllBytes(new File(systools.tt_tfPath, "ttmsg.txt").toPath());
        // The log must start with the UTF-8 byte order mark EF BB BF. The rest, read as UTF-8,
        // must log the sent command as app->host and the received message as host->app.
        assertArrayEquals(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, Arrays.copyOf(file, 3));
        String text = new String(file, 3, file.length - 3, "UTF-8");
        assertTrue(text, text.contains(":app->host:{\"cmd\":\"on\"}\n") && text.contains(":host->app:{\"DeviceType\":\"Scene\""));
    }
}
