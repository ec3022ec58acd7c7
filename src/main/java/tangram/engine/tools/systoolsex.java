/*
 * Connects a native game layer to Android services for a smart-home client. It opens an MQTT cloud
 * channel and accepts UDP text, parses device messages as JSON, merges them into the shared static
 * AllDevices model mAllDevices, and pushes that model's string form back through
 * systools.sstl.callBackWithStr. It also runs camera-account operations through the videogo open
 * SDK, resource-file and APK downloads with progress, a reachability check, and device and package
 * queries. Nearly all state is static and is touched by callers, by SDK listener callbacks and by
 * the worker threads it starts. The native methods and the MQTT subscribe and push listeners
 * belong to an instance reached through sstl_ex, which the constructor sets, so an instance must
 * exist before connecting MQTT or handling messages.
 */
package tangram.engine.tools;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.core.base.ARequest;
import com.aliyun.alink.linksdk.channel.core.base.AResponse;
import com.aliyun.alink.linksdk.channel.core.base.IOnCallListener;
import com.aliyun.alink.linksdk.channel.core.persistent.IOnSubscribeListener;
import com.aliyun.alink.linksdk.channel.core.persistent.PersistentNet;
import com.aliyun.alink.linksdk.channel.core.persistent.event.IConnectionStateListener;
import com.aliyun.alink.linksdk.channel.core.persistent.event.IOnPushListener;
import com.aliyun.alink.linksdk.channel.core.persistent.event.PersistentEventDispatcher;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttInitParams;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.request.MqttPublishRequest;
import com.aliyun.alink.linksdk.tools.ALog;
import com.norbenex.hubri.none.YayoGameMidlet;
import com.norbenex.hubri.none.tangramTcpService;
import com.norbenex.hubri.none.zbjApplication;
import com.norbenex.njadzn.R;
import com.norbenex.utils.AllDevices;
import com.norbenex.utils.TTEGLogger;
import com.norbenex.zxing.activity.CaptureActivity;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.ui.realplay.EZRealPlayActivity;
import com.videogo.ui.util.EZUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields except the two MQTT listener fields are static, so every caller shares one copy of
 * device, download and camera state.
 */
public class systoolsex{

    public static int dingnum = 0;

    /**
     * Read and cleared in one step by GAME_isBackstageToRece_ex, so each time it is set true the
     * game sees it once.
     */
    public static boolean isbackToRepc = false;
    public static int userID = 0;
    public static String qudaoname;
    private static LinearLayout layout;
    private static MqttConnectOptions option;
    private static boolean mEnableCustomStyle = true;
    private static String PATH = "custom_config_dark.txt";
    private static String topic = "mylinks/s";
    private static String imei = "";
    public static String httpJsonReslut = null;
    /**
     * Seed for handleUdpMessage: while it is null, UDP device messages only reach the native
     * callback and are not merged into mAllDevices; the first merge copies it into localDevice.
     */
    public static String allLocalDeviceLast = null;
    /**
     * Registers the newest instance as sstl_ex; static code uses it for native calls and MQTT
     * subscription, so constructing another instance redirects those calls.
     */
    public systoolsex() {

        sstl_ex = this;
    }

    //sdk初始化，空实现
    public static void SDK_Init(int type){
    }

    //sdk登录接口，空实现
    public static void SDK_Login(int user){
    }

    //sdk用户信息，空实现
    public static String SDK_GetUser(int user){
        return null;
    }

    //设置用户数据
    public static void GAME_InitUserData(int userid,int dingdannum) {
        userID = userid;
        dingnum = dingdannum;
    }

    public static void GAME_GetUserMessage(String juesename, int jueselv, int fuID, String funame) {

    }

    //获取渠道名称
    public static String GAME_GetQudao(int reserve) {
        return qudaoname;
    }

    /**
     * Native entry points; being instance methods, static code here calls them through sstl_ex.
     */
    public native void ucsendPhpLogin(String LoginDataStr);

    //悬浮窗
    public static void SDK_Float(boolean show){

    }

    public native void ucPaycheck();

    public native int yayoGetDingdanNum();

    public native void yayoblueToothCallback(byte[] bleMsgBoArray);

    public native void yayoblueToothLink();

    public native void yayoSetInitSdk(boolean inited);

    /**
     * Receives the raw JSON text of single device messages from handleMQTTData and
     * handleUdpMessage, called before handelDeviceState merges the same message into mAllDevices.
     */
    public native void yoMqttMsgCallback(String msg);

    /**
     * Current instance, set by the constructor and null until one is built; the connection
     * listener, message handling, MQTT teardown and resource-update reporting all dereference it.
     */
    public static systoolsex sstl_ex;

    //通知资源更新总数
    public native  void getUpdataResourceAllCount(int allcount);

    public native  void updataResult(boolean issuccess);

    private static String httpUrl_ex = null;

    private static String putXml_ex = null;

    /**
     * Stores the URL and request body in static fields, then posts what=10 to systools_ex_Handler;
     * the stored arguments last only until the next call overwrites them.
     */
    public static void GAME_HttpGet_ex(String httpUrl,String putXml) {
        httpUrl_ex = httpUrl;
        putXml_ex = putXml;

        Message m = new Message ();
        m.what = 10;
        systools_ex_Handler.sendMessage(m);
    }

    public static void SDK_ExitGame_ex() {
        YayoGameMidlet.ygm.tangramExit();
    }

    //App进入后台后，返回到手游

    public static boolean GAME_isBackstageToRece_ex() {
        // Read-and-clear: returns true once after isbackToRepc was set, then false until it is set
        // again.
        boolean isToRece = false;
        if(isbackToRepc){
            isbackToRepc = false;
            isToRece = true;
        }
        return isToRece;
    }

    //删除文件resource文件夹
    private static void deleteDir_ex(File dirFile) {
        // Deletes depth-first, children before their directory, because File.delete cannot remove
        // a non-empty directory; a missing path returns at once.
        if (!dirFile.exists()){
            return;
        }
        if (dirFile.isFile()){
            dirFile.delete();
        }else if (dirFile.isDirectory()){
            File[] files = dirFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteDir_ex(files[i]);
            }
        }
        dirFile.delete();
    }

    /**
     * Clears cached resources only when the resource folder exists, deleting its resource, img and
     * dat subfolders while leaving txt, raw and resourceVersion.txt in place.
     */
    public static void GAME_deleteDir() {
        File dirFile = new File(systools.tt_tfPath + "resource");
        if (!dirFile.exists()) {
            return;
        }
        dirFile = new File(systools.tt_tfPath + "resource/resource");
        deleteDir_ex(dirFile);

        dirFile = new File(systools.tt_tfPath + "resource/img");
        deleteDir_ex(dirFile);

        dirFile = new File(systools.tt_tfPath + "resource/dat");
        deleteDir_ex(dirFile);
    }

    public static boolean isUpDataResource = false;

    public static boolean apkDownloading = false;

    /**
     * Sets the server address that getHttpResourceFileVersion puts into its request URL.
     */
    public static void setIp(String ip){
        YayoGameMidlet.SERVERIP = ip;
    }

    /**
     * Reads a PEM file as text, drops empty lines and boundary lines that start with '-', and
     * joins the rest with '\r', leaving only the Base64 body for getPrivateKey.
     */
    private static String getPem(String path) throws Exception {
        FileInputStream fin = new FileInputStream(path);
        BufferedReader br = new BufferedReader(new InputStreamReader(fin));

        String readLine = null;
        StringBuilder sb = new StringBuilder();
        while ((readLine = br.readLine()) != null) {
            if (readLine.isEmpty() || readLine.charAt(0) == '-') {
                continue;
            } else {
                sb.append(readLine);
                sb.append('\r');
            }
        }
        fin.close();
        return sb.toString();
    }

    /**
     * Decodes the PEM body and builds an RSA private key from it, so the file must hold a PKCS#8
     * key; any read, decode or key error propagates as an exception.
     */
    public static PrivateKey getPrivateKey(String path) throws Exception {
        String pem = getPem(path);
        byte[] buffer = Base64.decode(pem, Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * Builds an SSL socket factory that trusts the certificates in the BKS trust store held as raw
     * resource cacert and opened with the given password; any failure is rethrown wrapped in
     * MqttSecurityException.
     */
    private static SSLSocketFactory getSSLSocketFactory(Context context, String certificatePassword) throws MqttSecurityException {
        try {
            InputStream trustStore;
            // client: load the trust store
            trustStore = YayoGameMidlet.ygm.getResources().openRawResource(R.raw.cacert);
            KeyStore ts = KeyStore.getInstance("BKS");
            ts.load(trustStore, certificatePassword.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(ts);
            // init ssl socket factory
            SSLContext ctx = SSLContext.getInstance("SSL");
            // Null key managers mean the factory presents no client certificate; only verification
            // of the server is configured.
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new MqttSecurityException(e);
        }
    }

    /**
     * Tracks the MQTT tunnel: on connect it subscribes to the device's data topic and reports
     * eventCallback(1,1,1), on failure it reports eventCallback(1,0,1), and a disconnect is only
     * logged.
     */
    private static IConnectionStateListener connectionStateListener = new IConnectionStateListener() {

        @Override
        public void onConnected() {
            TTEGLogger.d("ContentValues", "connection onConnected ");
            // Builds the topic from the current product key and device name and calls through
            // sstl_ex, so connectToMqtt must have stored them and an instance must exist.
            sstl_ex.subscribe("/" + mProductKey + "/" + mDeviceName + "/data");
            systools.sstl.eventCallback(1,1,1);
        }

        @Override
        public void onDisconnect() {
            TTEGLogger.d("ContentValues", "connection onDisconnect ");
        }

        @Override
        public void onConnectFail(String reason) {
            TTEGLogger.d("ContentValues", "connection onConnectFail " + reason);
            systools.sstl.eventCallback(1,0,1);
        }
    };

    /**
     * Stores the three credentials in static fields first, because the connection listener and the
     * topic builders read them later. It then sets the host, a clean session and the init
     * parameters, starts the persistent channel, and registers connectionStateListener.
     */
    public static void connectToMqtt(String produrKey,String deviceName,String deviceSecret){
        mProductKey = produrKey;
        mDeviceName = deviceName;
        mDeviceSecret = deviceSecret;
        ALog.setLevel((byte) 4);
        // The broker host is derived from the product key under an ssl scheme, so a different key
        // means a different endpoint.
        MqttConfigure.mqttHost = "ssl://" + mProductKey + ".iot-as-mqtt.cn-shanghai.aliyuncs.com:1883";
        MqttConfigure.cleanSession = true;
        MqttInitParams initParams = new MqttInitParams(mProductKey, mDeviceName, mDeviceSecret);
        PersistentNet.getInstance().init(YayoGameMidlet.ygm,initParams);
        // Connection results arrive through connectionStateListener, not through a return value.
        PersistentEventDispatcher.getInstance().registerOnTunnelStateListener(connectionStateListener,false);

    }

    /**
     * Returns 14 random bytes as lowercase hex in groups of 8-4-4-12 characters; each byte comes
     * from nextInt(255), so it lies in 0..254.
     */
    public static String getClienID() {
        Random ran = new Random();
        return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255), ran.nextInt(255));
    }

    //返回当前包名的版本号

    public static String getcurrVersion(){
        //获取packagemanager的实例
        PackageManager packageManager = YayoGameMidlet.ygm.getPackageManager();
        // Stays an empty string when the package lookup fails.
        String version = "";
        try {
            version = packageManager.getPackageInfo(YayoGameMidlet.ygm.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Opens the QR scanner activity with request code 10; its result comes back through the
     * activity's onActivityResult.
     */
    public static void GAME_ORCscan() {
        Intent intent1 = new Intent();
        intent1.setClass(YayoGameMidlet.ygm, CaptureActivity.class);
        YayoGameMidlet.ygm.startActivityForResult(intent1, 10);
    }

    /**
     * Request codes for the camera activities started by monitorEZDevice and addEZDevice, so
     * onActivityResult can tell their results apart.
     */
    public static final int EZ_REQUEST_CODE = 10000;
    public static final int EZ_RESULT_CODE = 10001;
    public static final int EZ_ADD_CAMERA_RESULT_CODE = 10002;
    /**
     * MQTT credentials set by connectToMqtt and read whenever a topic string is built.
     */
    public static String mProductKey = "";
    public static String mDeviceName = "";
    public static String mDeviceSecret = "";
    /**
     * Evaluated once at class load, while both keys are still empty, so this holds "//get" and
     * pubTopic holds "//update"; they do not follow connectToMqtt, and the methods below build
     * their topics inline from the current keys instead.
     */
    public static String subTopic = "/" + mProductKey + "/" + mDeviceName + "/get";
    public static String pubTopic = "/" + mProductKey + "/" + mDeviceName + "/update";
    /**
     * Publishes the text as a QoS 1 message to the device's update topic, rebuilt from the current
     * keys on every send; success or failure is only logged, and nothing is reported to the game.
     */
    public static void sendMqtt(String mminfo,String payUrl){
        // With saveFile on, appends a timestamped app->host line to systools.mBleMsgList before
        // sending.
        if (YayoGameMidlet.saveFile){
            systools.mBleMsgList.add(dff.format(new Date()) + ":app->host:" + mminfo);
        }
            final MqttPublishRequest publishRequest = new MqttPublishRequest();
            publishRequest.isRPC = false;
            publishRequest.topic = "/" + mProductKey + "/" + mDeviceName + "/update";
            publishRequest.payloadObj = mminfo;
            publishRequest.qos = 1;

            PersistentNet.getInstance().asyncSend(publishRequest, new IOnCallListener() {
                @Override
                public void onSuccess(ARequest request, AResponse response) {
                    TTEGLogger.d("ContentValues", "send , onSuccess");

                }

                @Override
                public void onFailed(ARequest request, AError error) {
                    TTEGLogger.d("ContentValues", "send , onFailed");

                }

                @Override
                public boolean needUISafety() {
                    return false;
                }
            });
    }

    /**
     * Shared by subscribe and cancelSubscribe; it only logs the outcome.
     */
    private IOnSubscribeListener subscribeListener = new IOnSubscribeListener() {

        @Override
        public void onSuccess(String topic) {
            TTEGLogger.d("ContentValues", "subscribeListener , success");
        }

        @Override
        public void onFailed(String topic, AError error) {
            TTEGLogger.d("ContentValues", "subscribeListener , failed");
        }

        @Override
        public boolean needUISafety() {
            return false;
        }
    };

    /**
     * Routes pushed messages to handleMQTTData only when they arrive on this device's data topic;
     * shouldHandle accepts every topic, so the filtering happens in onCommand.
     */
    private IOnPushListener onPushListener = new IOnPushListener() {
        @Override
        public void onCommand(String topic, String sdata) {
            if(topic != null && topic.equals("/" + mProductKey + "/" + mDeviceName + "/data")){
                final String dataString = sdata.toString();
                handleMQTTData(dataString);
            }
        }
        @Override
        public boolean shouldHandle(String topic) {
            return true;
        }
    };

    /**
     * Subscribes to the topic and registers onPushListener; connectionStateListener calls this
     * once the tunnel is up.
     */
    public void subscribe(String subTopic){
        PersistentNet.getInstance().subscribe(subTopic, subscribeListener);
        PersistentEventDispatcher.getInstance().registerOnPushListener(onPushListener, true);
    }

    public void cancelSubscribe(String subTopic){
        PersistentNet.getInstance().unSubscribe(subTopic, subscribeListener);
    }

    /**
     * Tears down in reverse order of setup: unsubscribes the data topic, stops listening for
     * tunnel state, then destroys the persistent channel; connectToMqtt must run again before
     * anything more is sent.
     */
    public void deinitMqtt(){
        TTEGLogger.d("ContentValues", "disconnect ");
        sstl_ex.cancelSubscribe("/" + mProductKey + "/" + mDeviceName + "/data");
        PersistentEventDispatcher.getInstance().unregisterOnTunnelStateListener(connectionStateListener);
        PersistentNet.getInstance().destroy();
    }

    /**
     * Static entry point that forwards to the instance teardown through sstl_ex.
     */
    public static void disconnectMqtt(){
        sstl_ex.deinitMqtt();
    }

    /**
     * Dispatches one inbound message by shape. An AllDevices message with a DeviceStatus is one
     * fragment of a set to reassemble, any other message with a DeviceStatus is a single-device
     * update, and a message with DeviceType but no DeviceStatus is a packed heartbeat. Any parse
     * or lookup error is printed and the message is dropped.
     */
    public void handleMQTTData(String dataString){
        if (dataString != null){
            try {
                JSONObject rootDic = new JSONObject(dataString);
                if (YayoGameMidlet.saveFile){
                    systools.mBleMsgList.add(dff.format(new Date()) + ":host->app:" + dataString);
                }
                if (rootDic.has("DeviceType") && rootDic.has("DeviceStatus")){
                    final String DeviceType = rootDic.getString("DeviceType");
                    final String stausValue = rootDic.getString("DeviceStatus");
                    // An empty or literal "null" status, or a type other than AllDevices, goes to
                    // the single-device path below; an AllDevices message whose status is not
                    // exactly five characters is ignored.
                    if (stausValue != null && !stausValue.equals("") && !stausValue.equals("null") && DeviceType.equals("AllDevices")){
                        // The five-character status holds the fragment count in its first two
                        // characters and the one-based fragment number in its last two, and the
                        // middle character is not read; a status starting "03" and ending "02" is
                        // fragment 2 of 3.
                        if (stausValue.length() == 5){
                            currMqttMsgTime = System.currentTimeMillis();
                            // A gap of more than 30000 ms since the last fragment discards a
                            // partial set, so fragments of an abandoned set cannot mix into a new
                            // one.
                            if (currMqttMsgTime - lastMqttMsgTime > 30000){
                                if (mqttDataArr != null){
                                    mqttDataArr = null;
                                }
                            }
                            lastMqttMsgTime = System.currentTimeMillis();
                            totalLen = Integer.parseInt(stausValue.substring(0,2));
                            if (mqttDataArr == null){
                                // Only the first fragment of a set sizes the buffer; later
                                // fragments that report a different count do not resize it.
                                mqttDataArr = new JSONObject[totalLen];
                            }
                            // Converted to a zero-based slot; a slot beyond the buffer is dropped,
                            // and a repeated fragment overwrites its own slot.
                            currIndex = Integer.parseInt(stausValue.substring(3)) - 1;
                            if (mqttDataArr.length > currIndex){
                                mqttDataArr[currIndex] = rootDic;
                            }
                            // The set is complete only when every slot is filled, whatever order
                            // the fragments arrived in.
                            boolean fullArray = true;
                            for (JSONObject tempDic : mqttDataArr){
                                if (tempDic == null){
                                    fullArray = false;
                                    break;
                                }
                            }
                            // Merges the full set, then clears the buffer so the next fragment
                            // starts a fresh set.
                            if (fullArray){
                                setMqttDataArray(mqttDataArr);
                                if (mqttDataArr != null){
                                    mqttDataArr = null;
                                }
                            }
                        }
                    } else {
                        // Single-device path: the native side sees the raw text first, then the
                        // same message updates mAllDevices.
                        sstl_ex.yoMqttMsgCallback(dataString);
                        handelDeviceState(dataString);
                    }
                } else if (rootDic.has("DeviceType") && !rootDic.has("DeviceStatus")){
                    String newAlldevice = handleByteHeartBeat(dataString);
                    if ( newAlldevice != null ){
                        systools.sstl.callBackWithStr(101,newAlldevice,1);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles device JSON received over UDP. Only messages with both DeviceType and DeviceStatus
     * are processed, and every exception is swallowed without a log.
     */
    public void handleUdpMessage(String dataString){
        if (dataString != null){
            try {
                JSONObject rootDic = new JSONObject(dataString);
                if (YayoGameMidlet.saveFile){
                    systools.mBleMsgList.add(dff.format(new Date()) + ":host->app:" + dataString);
                }
                if (rootDic.has("DeviceType") && rootDic.has("DeviceStatus")){
                    final String DeviceType = rootDic.getString("DeviceType");
                    final String stausValue = rootDic.getString("DeviceStatus");

                    // The first time the seed is available, localDevice is taken from
                    // allLocalDeviceLast; after that, localDevice holds the last pushed snapshot.
                    if (allLocalDeviceLast != null){
                        if (localDevice == null){
                            localDevice = allLocalDeviceLast;
                        }
                        if (mAllDevices == null){
                            mAllDevices = new AllDevices();
                        }
                        // Re-applies the last snapshot to mAllDevices before merging, so the merge
                        // starts from the last pushed state.
                        getAllDeviceJson(localDevice);
                        if (DeviceType != null && DeviceType.equals("AllDevices")){
                            handleUdpAllDevice(rootDic);
                        } else {
                            sstl_ex.yoMqttMsgCallback(dataString);
                            handelDeviceState(dataString);
                        }
                    } else {
                        // Without a seed there is no list to merge into, so the raw message only
                        // goes to the native callback.
                        sstl_ex.yoMqttMsgCallback(dataString);
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Merges a UDP AllDevices report into the existing entries: for each known device, the first
     * incoming entry with the same DeviceId has all its keys copied over. Incoming devices that
     * are not already known are not added, and one push with code 101 follows only if at least one
     * device matched.
     */
    public void handleUdpAllDevice(JSONObject rootDic){
        try {
            JSONArray currList = rootDic.getJSONObject("state").getJSONArray("reported");
            boolean needRefresh = false;
            if (mAllDevices != null && currList != null){
                List<JSONObject> reportedList = mAllDevices.getReported();
                for (int i = 0; i < reportedList.size(); i++){
                    JSONObject tempDevice = reportedList.get(i);
                    String tempDeviceId = tempDevice.getString("DeviceId");
                    for (int j = 0; j < currList.length(); j++){
                        JSONObject currDict = currList.getJSONObject(j);
                        String currDeviceId = currDict.getString("DeviceId");
                        if (currDeviceId.equals(tempDeviceId)){
                            for (Iterator<String> it = currDict.keys(); it.hasNext(); ){
                                String  key = it.next();
                                tempDevice.put(key, currDict.get(key));
                            }
                            reportedList.set(i, tempDevice);
                            mAllDevices.setReported(reportedList);
                            needRefresh = true;
                            break;
                        }
                    }
                }
                // localDevice is updated together with the push, so the next UDP message starts
                // from this state.
                if (needRefresh){
                    localDevice = mAllDevices.toString();
                    systools.sstl.callBackWithStr(101,mAllDevices.toString(),1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //十六进制字符串（大写）转字节数组
    public static byte[] hexStringToByte(String hex) {
        // Converts pairs of uppercase hex digits to bytes and ignores an odd trailing digit;
        // "1F0A" gives {31, 10}, since '1'<<4 | 'F' is 16 | 15 = 31.
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

    /**
     * Maps an uppercase hex digit to its value by its position in the digit string; callers such
     * as handleByteHeartBeat uppercase their input first.
     */
    private static int toByte(char c) {
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b & 0xff;
    }

    /**
     * Formats bytes as uppercase two-digit hex, each followed by a space; {10, -1} becomes "0A FF
     * " with a trailing space.
     */
    public static String byte2HexStr(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 0xff);
            sb.append(stmp.length() == 1 ? "0" + stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Joins a complete fragment set into one AllDevices message. The first fragment's header is
     * kept, the reported arrays of all fragments are concatenated in slot order, and the model is
     * rebuilt from scratch keeping only its cnNames. Errors are swallowed.
     */
    public void setMqttDataArray(JSONObject[] mqttDataArr){
        if (mqttDataArr != null && mqttDataArr.length > 0){
            try {
                // The first fragment object itself becomes the result, so its state.reported array
                // is replaced in place.
                totalDic = mqttDataArr[0];
                List<JSONObject> tempJsonList = new ArrayList<>();
                for (JSONObject object : mqttDataArr) {
                    JSONObject tempState = object.getJSONObject("state");
                    JSONArray tempDevArr = tempState.getJSONArray("reported");
                    for (int ji = 0; ji < tempDevArr.length(); ji++){
                        tempJsonList.add(tempDevArr.getJSONObject(ji));
                    }
                }
                JSONArray totalListArray = new JSONArray();
                for (int i = 0; i < tempJsonList.size(); i++){
                    totalListArray.put(i,tempJsonList.get(i));
                }
                JSONObject tempState = totalDic.getJSONObject("state");
                tempState.put("reported",totalListArray);
                totalDic.put("state", tempState);
                // A fresh model drops devices that are missing from this complete list; carrying
                // over cnNames keeps the display names.
                if (mAllDevices != null){
                    JSONObject cnNames = mAllDevices.getCnNames();
                    mAllDevices = new AllDevices();
                    mAllDevices.setCnNames(cnNames);
                }
                // getAllDeviceJson fills the new model; a null result, caused by a missing header
                // field, means nothing is pushed.
                final String newAlldevice = getAllDeviceJson(totalDic.toString());
                if (TTEGLogger.LOG_ENABLE){
                    systools.logLongStr("handleMQTTData", newAlldevice);
                }
                if (newAlldevice != null){
                    systools.sstl.callBackWithStr(101,newAlldevice,1);
                }
                if (YayoGameMidlet.saveFile){
                    systools.mBleMsgList.add(dff.format(new Date()) + ":host->app合包:" + totalDic.toString());
                }
                // Resets request tracking once a set has been merged.
                lastRequestId = null;
                currLen = 0;
            } catch (Exception ex){

            }
        }
    }

    /**
     * Applies one device's update to mAllDevices, only for the listed device types and only when a
     * stored device has the same DeviceId. The fields come from state.reported, or from
     * state.desired when reported is absent, and each key overwrites the stored value. The first
     * match is merged, saved in localDevice and pushed with code 101, then the method returns.
     */
    private void handelDeviceState(String dataString){
        try {
            JSONObject rootDic = new JSONObject(dataString);
            String DeviceType = rootDic.getString("DeviceType");
            // Types outside this list, including AllDevices and HeartBeat, change nothing.
            if (DeviceType != null && ( DeviceType.equals("LightSwitch") || DeviceType.equals("Light") || DeviceType.equals("Curtain") ||
                    DeviceType.equals("AirConditioner") || DeviceType.equals("SmartSocket") || DeviceType.equals("FloorHeating") ||
                    DeviceType.equals("FreshAir") || DeviceType.equals("BackMusic") ||
                    DeviceType.equals("Reedswitch") || DeviceType.equals("Bodyswitch") || DeviceType.equals("H2oswitch")
                    || DeviceType.equals("SOSswitch") || DeviceType.equals("Gasswitch") || DeviceType.equals("Air")
                    )){
                String currDeviceId = rootDic.getString("DeviceId");
                if (mAllDevices != null){
                    List<JSONObject> reportedList = mAllDevices.getReported();
                    for (int i = 0; i < reportedList.size(); i++){
                        JSONObject tempDevice = reportedList.get(i);
                        String tempDeviceId = tempDevice.getString("DeviceId");
                        if (currDeviceId.equals(tempDeviceId)){
                            JSONObject reported = rootDic.getJSONObject("state");
                            if (reported.has("reported")){
                                reported = reported.getJSONObject("reported");
                            } else {
                                reported = reported.getJSONObject("desired");
                            }
                            for (Iterator<String> it = reported.keys(); it.hasNext(); ){
                                String  key = it.next();
                                tempDevice.put(key, reported.get(key));
                            }
                            reportedList.set(i, tempDevice);
                            mAllDevices.setReported(reportedList);
                            if (TTEGLogger.LOG_ENABLE){
                                systools.logLongStr("handelDeviceState", mAllDevices.toString());
                            }
                            localDevice = mAllDevices.toString();
                            systools.sstl.callBackWithStr(101,mAllDevices.toString(),1);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a HeartBeat message whose state.reported is a hex string packing the status of every
     * known device in the order of mAllDevices' list. The byte count is first checked against the
     * per-type widths below. A mismatch, a missing model, another message type or a JSON error
     * returns null. On success the decoded fields are written into the stored devices and the
     * model's string form is returned.
     */
    private static String handleByteHeartBeat(String dataString){
        try {
            JSONObject rootDic = new JSONObject(dataString);
            String DeviceType = rootDic.getString("DeviceType");
            if (DeviceType != null && DeviceType.equals("HeartBeat")){
                String DeviceId = rootDic.getString("DeviceId");
                // Uppercased because hexStringToByte maps only uppercase digits.
                String reported = rootDic.getJSONObject("state").getString("reported").toUpperCase();
                int curReportedByteLen = reported.length() / 2;
                int allDeviceReportedByteLen = 0;
                if (mAllDevices == null){
                    return null;
                }
                List<JSONObject> reportedList = mAllDevices.getReported();
                // Widths in bytes: 1 for each switch-like type, Curtain and Light; 2 for
                // FloorHeating, FreshAir and BackMusic; 3 for AirConditioner; 8 for Air; other
                // types take none. A list of LightSwitch, AirConditioner and Air needs 1+3+8 = 12
                // bytes, which is 24 hex characters.
                for (int i = 0; i < reportedList.size(); i++) {
                    JSONObject tempReported = reportedList.get(i);
                    String deviceType = tempReported.getString("DeviceType");
                    if (deviceType.equals("LightSwitch")){
                        allDeviceReportedByteLen += 1;
                    } else if (deviceType.equals("SmartSocket")){
                        allDeviceReportedByteLen += 1;
                    }  else if (deviceType.equals("Reedswitch")){
                        allDeviceReportedByteLen += 1;
                    } else if (deviceType.equals("Bodyswitch")){
                        allDeviceReportedByteLen += 1;
                    }  else if (deviceType.equals("H2oswitch")){
                        allDeviceReportedByteLen += 1;
                    }   else if (deviceType.equals("SOSswitch")){
                        allDeviceReportedByteLen += 1;
                    } else if (deviceType.equals("Gasswitch")){
                        allDeviceReportedByteLen += 1;
                    } else if (deviceType.equals("AirConditioner")){
                        allDeviceReportedByteLen += 3;
                    } else if(deviceType.equals("FloorHeating")){
                        allDeviceReportedByteLen += 2;
                    } else if(deviceType.equals("FreshAir")){
                        allDeviceReportedByteLen += 2;
                    }  else if(deviceType.equals("Air")){
                        allDeviceReportedByteLen += 8;
                    } else if(deviceType.equals("BackMusic")){
                        allDeviceReportedByteLen += 2;
                    } else if(deviceType.equals("Curtain")){
                        allDeviceReportedByteLen += 1;
                    } else if(deviceType.equals("Light")){
                        allDeviceReportedByteLen += 1;
                    }
                }
                // A length mismatch means the packet does not fit the stored list, so nothing is
                // decoded rather than shifting every field.
                if (curReportedByteLen != allDeviceReportedByteLen){
                    return null;
                }
                byte[] tempRreportedByte = hexStringToByte(reported);
                // Widened with & 0xff so the shifts and masks below see 0..255 instead of
                // sign-extended negatives.
                int[] reportedByte = new int[tempRreportedByte.length];
                for (int i = 0; i < tempRreportedByte.length; i++){
                    reportedByte[i] = tempRreportedByte[i] & 0xff;
                }
                // Cursor into the packet; each branch advances it by exactly the width counted
                // above, which keeps the two loops in step.
                int curPosition = 0;
                for (int i = 0; i < reportedList.size(); i++) {
                    JSONObject device = reportedList.get(i);
                    String deviceType = device.getString("DeviceType");
                    if (deviceType.equals("LightSwitch")){
                        // The low two bits carry the switch state: 1 writes close, 2 writes open,
                        // and 0 or 3 leave the stored value as it was.
                        int Switch = reportedByte[curPosition] & 0b00000011;
                        if (Switch == 1){//close
                            device.put("Switch", "close");
                        } else if (Switch == 2){//open
                            device.put("Switch", "open");
                        }
                        curPosition += 1;
                    } else if  (deviceType.equals("SmartSocket")){
                        int SmartSocket = reportedByte[curPosition] & 0b00000011;
                        if (SmartSocket == 1){//close
                            device.put("SmartSocket", "close");
                        } else if (SmartSocket == 2){//open
                            device.put("SmartSocket", "open");
                        }
                        curPosition += 1;
                    } else if  (deviceType.equals("Reedswitch")){
                        int Switch = reportedByte[curPosition] & 0b00000011;
                        if (Switch == 1){//close
                            device.put("Switch", "close");
                        } else if (Switch == 2){//open
                            device.put("Switch", "open");
                        }
                        curPosition += 1;
                    } else if  (deviceType.equals("Bodyswitch")){
                        int Switch = reportedByte[curPosition] & 0b00000011;
                        if (Switch == 1){//close
                            device.put("Switch", "close");
                        } else if (Switch == 2){//open
                            device.put("Switch", "open");
                        }
                        curPosition += 1;
                    } else if  (deviceType.equals("H2oswitch")){
                        int Switch = reportedByte[curPosition] & 0b00000011;
                        if (Switch == 1){//close
                            device.put("Switch", "close");
                        } else if (Switch == 2){//open
                            device.put("Switch", "open");
                        }
                        curPosition += 1;
                    } else if  (deviceType.equals("SOSswitch")){
                        int Switch = reportedByte[curPosition] & 0b00000011;
                        if (Switch == 1){//close
                            device.put("Switch", "close");
                        } else if (Switch == 2){//open
                            device.put("Switch", "open");
                        }
                        curPosition += 1;
                    } else if  (deviceType.equals("Gasswitch")){
                        int Switch = reportedByte[curPosition] & 0b00000011;
                        if (Switch == 1){//close
                            device.put("Switch", "close");
                        } else if (Switch == 2){//open
                            device.put("Switch", "open");
                        }
                        curPosition += 1;
                    } else if (deviceType.equals("AirConditioner")){
                        // AirConditioner uses bytes b0 b1 b2: b2 holds the switch (bits 0-1) and
                        // the mode (bits 2-6), b0 bits 1-6 hold the set temperature, and the
                        // current temperature and fan speed cross byte boundaries. For "34B106":
                        // switch 6&3 = 2 open, mode 6>>2 = 1 Cool, set 0x34>>1 = 26, current
                        // 0x34B1>>3 & 63 = 22, speed 0xB106>>7 & 15 = 2 SpeedMid.
                        int AirConditioner = reportedByte[curPosition + 2] & 0b00000011;
                        if (AirConditioner == 1){//close
                            device.put("AirConditioner", "close");
                        } else if (AirConditioner == 2){//open
                            device.put("AirConditioner", "open");
                        }
                        // Mode and speed are single-bit flags (1, 2, 4, 8, 16); any other value
                        // leaves the stored field as it was.
                        int CurrentModel = reportedByte[curPosition + 2] >> 2 & 0b00011111;
                        if (CurrentModel == 1){//制冷
                            device.put("CurrentModel", "Cool");
                        } else if(CurrentModel == 2){//除湿
                            device.put("CurrentModel", "Dehumidify");
                        } else if(CurrentModel == 4){//换气
                            device.put("CurrentModel", "Ventilate");
                        } else if(CurrentModel == 8){//制热
                            device.put("CurrentModel", "Hot");
                        } else if(CurrentModel == 16){//自动
                            device.put("CurrentModel", "Auto");
                        }
                        int CurrentAirSpeed = (reportedByte[curPosition + 1] << 8 | reportedByte[curPosition + 2]) >> 7 & 0b00001111;
                        if (CurrentAirSpeed == 1){//低风
                            device.put("CurrentAirSpeed", "SpeedLow");
                        } else if(CurrentAirSpeed == 2){//中风
                            device.put("CurrentAirSpeed", "SpeedMid");
                        } else if(CurrentAirSpeed == 4){//高风
                            device.put("CurrentAirSpeed", "SpeedHigh");
                        } else if(CurrentAirSpeed == 8){//自动风
                            device.put("CurrentAirSpeed", "SpeedAuto");
                        }
                        // Temperatures are stored as plain integers and are always written, unlike
                        // the enumerated fields.
                        int SettingTempValue = reportedByte[curPosition] >> 1 & 0b00111111;
                        device.put("SettingTempValue",SettingTempValue);
                        int CurrentTempValue = (reportedByte[curPosition] << 8 | reportedByte[curPosition + 1]) >> 3 & 0b00111111;
                        device.put("CurrentTempValue",CurrentTempValue);
                        curPosition += 3;
                    } else if (deviceType.equals("FloorHeating")){
                        // FloorHeating: the second byte holds the state (bits 0-1) and the level
                        // (bits 2-7), and the first byte's low six bits hold the set level; bytes
                        // 0x14 0x0A give SettingTempLevel 20, TempLevel 2 and CurrentState open.
                        int CurrentState = reportedByte[curPosition + 1] & 0b00000011;
                        if (CurrentState == 1){//close
                            device.put("CurrentState", "close");
                        } else if (CurrentState == 2){//open
                            device.put("CurrentState", "open");
                        }
                        int TempLevelValue = reportedByte[curPosition + 1] >> 2 & 0b00111111;
                        device.put("TempLevel",TempLevelValue);
                        int SettingTempLevelValue = reportedByte[curPosition] & 0b00111111;
                        device.put("SettingTempLevel",SettingTempLevelValue);
                        curPosition += 2;
                    } else if (deviceType.equals("FreshAir")){
                        // FreshAir: the second byte's bits 0-1 are the state and bits 2-5 a
                        // one-hot fan speed, written with lowercase names unlike AirConditioner's;
                        // the first byte is not read.
                        int CurrentState = reportedByte[curPosition + 1] & 0b00000011;
                        if (CurrentState == 1){//close
                            device.put("CurrentState", "close");
                        } else if (CurrentState == 2){//open
                            device.put("CurrentState", "open");
                        }
                        int CurrentAirSpeed = reportedByte[curPosition + 1] >> 2 & 0b00001111;
                        if (CurrentAirSpeed == 1){//低风
                            device.put("CurrentAirSpeed", "speedlow");
                        } else if(CurrentAirSpeed == 2){//中风
                            device.put("CurrentAirSpeed", "speedmid");
                        } else if(CurrentAirSpeed == 4){//高风
                            device.put("CurrentAirSpeed", "speedhigh");
                        } else if(CurrentAirSpeed == 8){//自动风
                            device.put("CurrentAirSpeed", "speedauto");
                        }
                        curPosition += 2;
                    } else if(deviceType.equals("Air")){
                        // Air packs four 12-bit readings and two smaller ones into eight bytes.
                        // Co2Level is the top 12 bits of bytes 0-1, PM25Level the low 12 bits of
                        // bytes 1-2, HumiLevel bits 1-7 of byte 3, CH2OLevel and VOCLevel repeat
                        // the 12-bit pattern over bytes 4-6, and TemperLevel is bits 2-7 of byte
                        // 7. Bytes 0x12 0x34 0x56 give Co2Level 291 and PM25Level 1110.
                        int Co2LevelValue = (reportedByte[curPosition] << 8 | reportedByte[curPosition + 1]) >> 4 & 0b111111111111;
                        device.put("Co2Level",Co2LevelValue);
                        int PM25LevelValue = (reportedByte[curPosition + 1] << 8 | reportedByte[curPosition + 2]) & 0b111111111111;
                        device.put("PM25Level",PM25LevelValue);
                        int HumiLevelValue = reportedByte[curPosition + 3] >> 1 & 0b01111111;
                        device.put("HumiLevel",HumiLevelValue);
                        int CH2OLevelValue = (reportedByte[curPosition + 4] << 8 | reportedByte[curPosition + 5]) >> 4 & 0b111111111111;
                        device.put("CH2OLevel",CH2OLevelValue);
                        int VOCLevelValue = (reportedByte[curPosition + 5] << 8 | reportedByte[curPosition + 6]) & 0b111111111111;
                        device.put("VOCLevel",VOCLevelValue);
                        int TemperLevelValue = reportedByte[curPosition + 7] >> 2 & 0b00111111;
                        device.put("TemperLevel",TemperLevelValue);
                        curPosition += 8;
                    } else if(deviceType.equals("BackMusic")){
                        // BackMusic: the volume is the low five bits of byte 0, and byte 1 holds
                        // two-bit fields for play state (bits 6-7), play mode (4-5), source (2-3)
                        // and switch (0-1); a play state of 3 sets nothing. Byte 1 = 0x96 gives
                        // play, Singleloop, MP3 and open.
                        int voiceValue = reportedByte[curPosition + 0] & 0b00011111;
                        device.put("voice",voiceValue);
                        int StateModeValue = reportedByte[curPosition + 1] >> 6 & 0b00000011;//00,01,10
                        if (StateModeValue == 0){
                            device.put("StateMode", "pause");
                        } else if (StateModeValue == 1){
                            device.put("StateMode", "stop");
                        } else if (StateModeValue == 2){
                            device.put("StateMode", "play");
                        }
                        int PlayModeValue = reportedByte[curPosition + 1] >> 4 & 0b00000011;//00,01,10,11
                        if (PlayModeValue == 0){
                            device.put("PlayMode", "Random");
                        } else if (PlayModeValue == 1){
                            device.put("PlayMode", "Singleloop");
                        } else if (PlayModeValue == 2){
                            device.put("PlayMode", "Single");
                        } else if (PlayModeValue == 3){
                            device.put("PlayMode", "Sequenceloop");
                        }
                        int ModeValue = reportedByte[curPosition + 1] >> 2 & 0b00000011;//00,01,10,11
                        if (ModeValue == 0){
                            device.put("Mode", "Bluetooth");
                        } else if (ModeValue == 1){
                            device.put("Mode", "MP3");
                        } else if (ModeValue == 2){
                            device.put("Mode", "radio");
                        } else if (ModeValue == 3){
                            device.put("Mode", "other");
                        }
                        int SwitchValue = reportedByte[curPosition + 1] & 0b00000011;
                        if (SwitchValue == 1){//close
                            device.put("Switch", "close");
                        } else if (SwitchValue == 2){//open
                            device.put("Switch", "open");
                        }
                        curPosition += 2;
                    } else if (deviceType.equals("Curtain")){
                        // Curtain uses a single switch bit, where 0 means close and 1 means open,
                        // unlike the two-bit switch fields; bits 1-7 give CurtainLevel, so 0x65
                        // gives level 50 and open.
                        int CurtainLevelValue = reportedByte[curPosition] >> 1 & 0b01111111;
                        device.put("CurtainLevel",CurtainLevelValue);
                        int SwitchValue = reportedByte[curPosition] & 0b00000001;
                        if (SwitchValue == 0){//close
                            device.put("Switch", "close");
                        } else if (SwitchValue == 1){//open
                            device.put("Switch", "open");
                        }
                        curPosition += 1;
                    } else if (deviceType.equals("Light")){
                        // Light keeps the low seven bits as LightLevel (0..127), and the top bit
                        // is ignored.
                        int LightLevelValue = reportedByte[curPosition] & 0b01111111;
                        device.put("LightLevel",LightLevelValue);
                        curPosition += 1;
                    }
                    reportedList.set(i,device);
                }
                // Stores the updated list back and returns the refreshed model, which
                // handleMQTTData pushes.
                mAllDevices.setReported(reportedList);
                return mAllDevices.toString();
            }
        } catch (JSONException e) {

        }
        return null;
    }

    public static String getWifi() {
        return "";
    }
    /**
     * The single device model that every message handler merges into. Its toString output is
     * pushed to the game and kept in localDevice, and getAllDeviceJson later parses that text
     * back, so it must be JSON carrying the fields that method requires.
     */
    public static AllDevices mAllDevices = new AllDevices();
    /**
     * Last pushed snapshot of mAllDevices, replayed by handleUdpMessage before each UDP merge.
     */
    private static String localDevice = null;

    /**
     * Millisecond timestamp format for the message log lines in systools.mBleMsgList.
     */
    public static SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /**
     * Loads a full AllDevices message into mAllDevices and returns the model's string form. All
     * nine header fields and state.reported must be present; a missing one throws before the model
     * changes, and null is returned. Each reported device gets a CHname and then either replaces
     * the stored device with the same non-empty DeviceId or is appended; stored devices absent
     * from the message remain.
     */
    private static String getAllDeviceJson(String jsonData){
        String DevicesList = null;
        try{
            JSONObject rootDic = new JSONObject(jsonData);
            String RequestId = rootDic.getString("RequestId");
            int Success = rootDic.getInt("Success");
            String DeviceId = rootDic.getString("DeviceId");
            String DeviceName = rootDic.getString("DeviceName");
            String DeviceType = rootDic.getString("DeviceType");
            String DeviceSecret = rootDic.getString("DeviceSecret");
            String DeviceStatus = rootDic.getString("DeviceStatus");
            String ErrorMessage = rootDic.getString("ErrorMessage");
            String method = rootDic.getString("method");
            JSONArray reported = rootDic.getJSONObject("state").getJSONArray("reported");
            if (mAllDevices == null){
                mAllDevices = new AllDevices();
            }
            mAllDevices.setRequestId(RequestId);
            mAllDevices.setSuccess(Success);
            mAllDevices.setDeviceId(DeviceId);
            mAllDevices.setDeviceName(DeviceName);
            mAllDevices.setDeviceType(DeviceType);
            mAllDevices.setDeviceSecret(DeviceSecret);
            mAllDevices.setDeviceStatus(DeviceStatus);
            mAllDevices.setErrorMessage(ErrorMessage);
            mAllDevices.setMethod(method);
            List<JSONObject> reportedList = mAllDevices.getReported();
            if (reportedList == null){
                reportedList = new ArrayList<>();
            }
            JSONObject cnNames = mAllDevices.getCnNames();
            for (int i = 0; i < reported.length(); i++) {
                JSONObject newDevice = reported.getJSONObject(i);
                String newDeviceId = newDevice.getString("DeviceId");
                String newDeviceType = newDevice.getString("DeviceType");
                String deviceName = newDevice.getString("DeviceName");
                // CHname defaults to DeviceName unless the message already carries one.
                if (!newDevice.has("CHname")){
                    newDevice.put("CHname",deviceName);
                }
                // A name from cnNames, looked up by type and then by DeviceId, overrides the
                // default; when cnNames has no entry for the type, the "Anfang" table is tried by
                // DeviceId instead. Failed lookups are ignored and keep the default.
                if (cnNames != null){
                    try {
                        if (cnNames.has(newDeviceType)){
                            try {
                                String newCnName = cnNames.getJSONObject(newDeviceType).getString(newDeviceId);
                                if (newCnName != null){
                                    try {
                                        newDevice.put("CHname",newCnName);
                                    } catch (JSONException e) {
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        } else {
                            try {
                                JSONObject anfangCname = cnNames.getJSONObject("Anfang");
                                if (anfangCname != null && anfangCname.has(newDeviceId)){
                                    try {
                                        newDevice.put("CHname",anfangCname.getString(newDeviceId));
                                    } catch (JSONException e) {

                                    }
                                }
                            } catch (JSONException e) {

                            }
                        }
                    } catch (Exception e) {

                    }
                }
                boolean hasDevice = false;
                for (int j = 0; j < reportedList.size(); j++){
                    JSONObject oldDevice = reportedList.get(j);
                    String oldDeviceId = oldDevice.getString("DeviceId");
                    if(!TextUtils.isEmpty(newDeviceId) && !TextUtils.isEmpty(oldDeviceId) && TextUtils.equals(newDeviceId, oldDeviceId)){
                        hasDevice = true;
                        reportedList.set(j,newDevice);
                        break;
                    }
                }
                if (!hasDevice){
                    reportedList.add(newDevice);
                }
            }
            mAllDevices.setReported(reportedList);
            DevicesList = mAllDevices.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return DevicesList;
    }

    public static void sendBluetooth(byte[] msg, int length){
    }

    /**
     * The UDP and TCP senders hand the bytes straight to the activity or to tangramTcpService;
     * nothing is queued or retried here.
     */
    public static void TGRM_sendUDP(byte[] msg, int length,String serverIp) {
        YayoGameMidlet.ygm.sendUdpWithIp(msg,length,serverIp);
    }

    public static void sendUDP(byte[] msg, int length, int port) {
        YayoGameMidlet.ygm.sendUdp(msg,length,port);
    }

    public static void sendTCP(byte[] msg, int length){
        tangramTcpService.sendTcpMsg(msg);
    }

    /**
     * Created with the no-argument constructor during class initialization, so it is bound to the
     * Looper of the thread that first uses this class.
     */
    public static Handler systools_ex_Handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 消息不做处理
        }
    };

    public static void GAME_inMoregame() {
    }

    /**
     * Posts what=11 to systools_ex_Handler.
     */
    public static void GAME_sysExitGame() {
        Message m = new Message ();
        m.what = 11;
        systools_ex_Handler.sendMessage(m);
    }

    public static boolean GAME_IsMusicEnabled() {
        return true;
    }

    //通用接口
    public static void GAME_echoLog(int type) {
        Log.e("mwl",String.valueOf(type));
    }

    /**
     * Posts what=6 to the systools handler only when a text view exists and input is showing, so a
     * call while the input is hidden does nothing.
     */
    public static void GAME_hideInput() {
        if ( systools.mTextView!=null && systools.inputIsShow ) {
            Message m=systools.sstl.systools_Handler.obtainMessage();
            m.what = 6;
            systools.sstl.systools_Handler.sendMessage(m);
        }
    }

    /**
     * Returns the activity's headset field as a long.
     */
    private static long GAME_HeadSerIsInsert() {
        return YayoGameMidlet.isHeadsetInsert;
    }

    public static String accessTokenStr = null;//授权access token
    public static String accountIdStr = null;//授权的账号ID，一般对应App的一个账号系统
    public static String subTokenStr = null;//子账号access token
    /**
     * Keeps both tokens and the account ID, makes the SDK use the sub-account token, then fetches
     * the first page of up to 20 devices synchronously on the caller's thread. Any failure sets
     * cameraList to null; each method that indexes cameraList checks for null first.
     */
    public static void setEZToken(String accessToken, String accountId, String subToken) {
        accessTokenStr = accessToken;
        accountIdStr = accountId;
        subTokenStr = subToken;
        zbjApplication.getOpenSDK().setAccessToken(subTokenStr);
        
        try {
            cameraList =  zbjApplication.getOpenSDK().getDeviceList(0, 20);
        } catch (Exception e) {

            cameraList = null;       
            
        }
    }

    /**
     * Captures a picture from the device at the zero-based index on a new thread, keeping the
     * network call off the caller's thread; an out-of-range index does nothing.
     */
    public static void refreshEZPic(final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cameraList != null && cameraList.size() > index && index >= 0){
                    EZDeviceInfo deviceInfo = cameraList.get(index);
                    getCurrentImageAtHome(deviceInfo);
                }
            }
        }).start();
    }

    /**
     * Captures from the device's first camera and sends the result string with callBackWithStr(1,
     * ..., 15); an empty result or a BaseException sends "1" instead. A device without a camera
     * list returns silently.
     */
    public static void getCurrentImageAtHome(EZDeviceInfo deviceInfo) {

        if (deviceInfo == null  || deviceInfo.getCameraInfoList() == null) {
            return;
        }
        String result = "";
        EZCameraInfo cameraInfo = deviceInfo.getCameraInfoList().get(0);
        try {
            result =  zbjApplication.getOpenSDK().captureCamera(deviceInfo.getDeviceSerial(),cameraInfo.getCameraNo());
            if (result != null && !result.equals("")) {
                systools.sstl.callBackWithStr(1, result,15);
            } else {
                systools.sstl.callBackWithStr(1, "1",15);
            }
        } catch (BaseException e) {
            systools.sstl.callBackWithStr(1, "1",15);
        }
    }

    /**
     * Opens the live-view activity for the first camera of the device at the index, passing the
     * camera and device info as extras under EZ_REQUEST_CODE; an out-of-range index or a missing
     * camera does nothing.
     */
    public static void monitorEZDevice(int index){
        if (cameraList != null && cameraList.size() > index && index >= 0){

            final int camera_index = 0;//根据需求确定用几路播放
            EZCameraInfo cameraInfo = EZUtils.getCameraInfoFromDevice(cameraList.get(index), camera_index);
            if (null == cameraInfo) {
                return;
            }
            Intent intent = new Intent(YayoGameMidlet.ygm, EZRealPlayActivity.class);
            intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", cameraInfo);
            intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", cameraList.get(index));
            YayoGameMidlet.ygm.startActivityForResult(intent, systoolsex.EZ_REQUEST_CODE);
        }
    }
    /**
     * Camera devices from the last successful fetch, replaced and read from several threads; the
     * camera methods take indexes into this list.
     */
    public static List<EZDeviceInfo> cameraList = new ArrayList<>();
    public static int pageindex = 0;
    public static int cameraNum = 0;
    public static int EZCameraListPageSize = 10;
    /**
     * Reloads the first page of cameras (EZCameraListPageSize entries) on a new thread and sends
     * {"cameraList":[{deviceName, Status}, ...]} with callBackWithStr(2, ..., 15). A failed fetch
     * sends "{}" and keeps the previous list.
     */
    public static void refreshEZDeviceList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cameraList == null){
                    cameraList = new ArrayList<>();
                }
                pageindex = 0;
                JSONObject cameraJson = new JSONObject();
                JSONArray cameraArray = new JSONArray();
                try {
                    // pageindex is reset to 0 and post-incremented, so page 0 is requested and
                    // pageindex is left at 1.
                    cameraList= zbjApplication.getOpenSDK().getDeviceList(pageindex++, EZCameraListPageSize);
                    for (int i = 0; i < cameraList.size(); i++) {
                        JSONObject camera = new JSONObject();
                        camera.put("deviceName",cameraList.get(i).getDeviceName());
                        camera.put("Status",cameraList.get(i).getStatus());
                        cameraArray.put(camera);
                    }
                    cameraJson.put("cameraList",cameraArray);
                    systools.sstl.callBackWithStr(2,cameraJson.toString(),15);
                } catch (Exception e) {
                    systools.sstl.callBackWithStr(2,cameraJson.toString(),15);
                }
            }
        }).start();
    }

    /**
     * Renames a camera on a new thread. The index here is one-based, unlike in the other camera
     * methods: index n renames cameraList entry n-1. Success reports eventCallback(1,1,85) and
     * reloads the list; an out-of-range index, a false result from the SDK or an exception reports
     * eventCallback(1,0,85).
     */
    public static void TGRM_setEZDeviceName(final int index,final String deviceName){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Index 0 passes this check, then fails in get(-1) and is reported as a failure by
                // the catch.
                if (cameraList != null && cameraList.size() >= index){
                    String DeviceSerial = "";
                    boolean result = false;
                    try {
                        DeviceSerial = cameraList.get(index - 1).getDeviceSerial();
                        result =  zbjApplication.getOpenSDK().setDeviceName(DeviceSerial,deviceName);
                        if (result){
                            systools.sstl.eventCallback(1,1,85);
                            refreshEZDeviceList();//更新可视对讲列表
                        } else {
                            systools.sstl.eventCallback(1,0,85);
                        }
                    } catch (Exception e) {
                        systools.sstl.eventCallback(1,0,85);
                    }
                } else {
                    systools.sstl.eventCallback(1,0,85);
                }
            }
        }).start();
    }

    /**
     * Sets the SDK to the main account token before opening the device-add scanner, whose result
     * returns under EZ_ADD_CAMERA_RESULT_CODE; the main token stays active after this call.
     */
    public static void addEZDevice(){
        zbjApplication.getOpenSDK().setAccessToken(accessTokenStr);
        Intent intent = new Intent(YayoGameMidlet.ygm, com.videogo.scan.main.CaptureActivity.class);
        YayoGameMidlet.ygm.startActivityForResult(intent, systoolsex.EZ_ADD_CAMERA_RESULT_CODE);
    }

    /**
     * Deletes a camera on a new thread using the main account token and reports
     * eventCallback(4,1,15) or eventCallback(4,0,15); a BaseException also shows a message with
     * the SDK error code.
     */
    public static void deleteEZDevice(final int index){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cameraList != null && cameraList.size() > index && index >= 0){
                    zbjApplication.getOpenSDK().setAccessToken(accessTokenStr);
                    EZDeviceInfo deviceInfo = cameraList.get(index);
                    boolean deleteResult = false;
                    try {
                        deleteResult = zbjApplication.getOpenSDK().deleteDevice(deviceInfo.getDeviceSerial());
                        if (deleteResult){
                            systools.sstl.eventCallback(4,1,15);
                        } else {
                            systools.sstl.eventCallback(4,0,15);
                        }
                    } catch (BaseException e) {
                        YayoGameMidlet.showMsseage("删除失败，错误码：" + e.getErrorCode());
                        systools.sstl.eventCallback(4,0,15);
                    }
                    // Returns the SDK to the sub-account token after the attempt, whether it
                    // succeeded or threw BaseException.
                    zbjApplication.getOpenSDK().setAccessToken(subTokenStr);
                }
            }
        }).start();
    }

    /**
     * Derives a device identifier as the MD5 hex of ANDROID_ID followed by Build.SERIAL, so the
     * same inputs always give the same 32-character string.
     */
    public static String getDeviceSerialId(){
        String ANDROID_ID = Settings.System.getString(YayoGameMidlet.ygm.getContentResolver(), Settings.System.ANDROID_ID);
        String SerialNumber = Build.SERIAL;
        return md5(ANDROID_ID + SerialNumber);
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the text, or "" for null or empty input; "abc"
     * gives 900150983cd24fb0d6963f7d28e17f72.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text is hashed as that
            // encoding's bytes.
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                // Pads single-digit values so each byte adds exactly two characters.
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }

    /**
     * Width and height are read from the default display's metrics at call time.
     */
    public static int getDeviceScreenResolutionW(){
        DisplayMetrics dm = new DisplayMetrics();
        YayoGameMidlet.ygm.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getDeviceScreenResolutionH(){
        DisplayMetrics dm = new DisplayMetrics();
        YayoGameMidlet.ygm.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Install time in milliseconds since the epoch, or 0 when the package lookup fails;
     * getLastInstallTime returns the last update time the same way.
     */
    public static long getFirstInstallTime(){
        PackageManager packageManager = null;
        PackageInfo packageInfo = null;
        try {
            packageManager = YayoGameMidlet.ygm.getApplicationContext().getPackageManager();
            packageInfo = packageManager.getPackageInfo(YayoGameMidlet.ygm.getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static long getLastInstallTime(){
        PackageManager packageManager = null;
        PackageInfo packageInfo = null;
        try {
            packageManager = YayoGameMidlet.ygm.getApplicationContext().getPackageManager();
            packageInfo = packageManager.getPackageInfo(YayoGameMidlet.ygm.getPackageName(), 0);
            return packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static long getLastLaunchAppTime(){
        return YayoGameMidlet.lastLaunchAppTime;
    }

    /**
     * versionCode from the package info, or 0 when the lookup fails; getVersionName returns "" in
     * that case.
     */
    public static int getVersionCode(){
        int versionCode=0;
        try {
            PackageManager packageManager = YayoGameMidlet.ygm.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(YayoGameMidlet.ygm.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(){
        String verName = "";
        try {
            PackageManager packageManager = YayoGameMidlet.ygm.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(YayoGameMidlet.ygm.getPackageName(), 0);
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Reassembly state shared by handleMQTTData and setMqttDataArray: the slot buffer, the
     * fragment count and slot of the latest fragment, and the arrival times used for the 30-second
     * reset.
     */
    private static String lastRequestId = null;
    private static String currRequestId = null;
    static long lastMqttMsgTime = 0;
    static long currMqttMsgTime = 0;
    public static int currIndex = 0;
    public static int totalLen = 0;
    public static int currLen = 0;
    public static JSONObject totalDic = null;
    public static JSONObject[] mqttDataArr = null;

    /**
     * Returns 1 at once, and the real answer arrives later from a new thread. The first call runs
     * ping and later calls reuse its outcome. When isUDP is set, eventCallback(5,0,4) is sent;
     * otherwise eventCallback(5,1,4) is sent, followed by the push registration ID with code 200
     * when one exists.
     */
    public static int getNetworkStatus(){
        new Thread(new Runnable()
        {
            public void run()
            {
                if (hasCheckUdp != 666){
                    ping();
                    hasCheckUdp = 666;
                }
                if (isUDP){
                    systools.sstl.eventCallback(5,0,4);
                    ceshi1 = true;
                } else {
                    systools.sstl.eventCallback(5,1,4);
                    String RegistrationID = JPushInterface.getRegistrationID(YayoGameMidlet.ygm.getApplicationContext());
                    if (RegistrationID != null){
                        systools.sstl.callBackWithStr(200,RegistrationID,1);
                    }
                }
            }
        }).start();
        return 1;
    }

    public static boolean hasCheckVersion = false;

    /**
     * 666 marks that ping has run; any other value makes getNetworkStatus run it.
     */
    public static int hasCheckUdp = 0;
    public static boolean isUDP = false;
    public static boolean ceshi1 = false;
    public static boolean ceshi2 = false;

    /**
     * Exposes isUDP to native callers as 1 or 0.
     */
    public static int TGRM_isUDP(){
        if (isUDP){
            return 1;
        } else {
            return 0;
        }
    }

    public static String pingHost = "www.baidu.com";

    /**
     * Decides isUDP: it becomes true when the activity reports no network, when ping exits nonzero
     * or when it throws, and false only when ping exits 0, in which case the method returns true.
     * It blocks until the ping process ends, which is why getNetworkStatus calls it on a worker
     * thread.
     */
    public static boolean ping() {

        if (!YayoGameMidlet.ygm.isNetWorkEnabled()){
            hasCheckUdp = 666;
            isUDP = true;
            return false;
        }
        String result = null;
        try {
            // Sends three echo requests through the system ping command and waits for its exit
            // status.
            Process p = Runtime.getRuntime().exec("ping -c 3 " + pingHost);//ping3次
            int status = p.waitFor();

            if (status == 0) {
                result = "success";
                hasCheckUdp = 666;
                isUDP = false;
                return true;
            } else {
                result = "failed";
                hasCheckUdp = 666;
                isUDP = true;
            }
        } catch (Exception e) {
            result = "IOException";
        } finally {
            TTEGLogger.d("----result---", "result = " + result);
        }
        // Reached after a nonzero exit or an exception; both count as unreachable.
        hasCheckUdp = 666;
        isUDP = true;
        return false;
    }

    /**
     * Returns the address held by the activity, or the all-ones broadcast address when that
     * address is unset or empty.
     */
    public static String TGRM_getIpStr(){
        String ip = getIp(YayoGameMidlet.ygm.getApplicationContext());
        if (ip == null){
            ip = "255.255.255.255";
        }
        return ip;
    }
    /**
     * An empty stored address is reported as null, the same as an unset one.
     */
    public static String getIp(Context context) {
        if (YayoGameMidlet.ipStr != null && YayoGameMidlet.ipStr.equals("")){
            return null;
        }
        return YayoGameMidlet.ipStr;
    }

    /**
     * Returns the first non-loopback IPv4 address across all interfaces, or null when there is
     * none or enumeration fails.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()&& inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void TGRM_checkLocalResource(){
        crateResourceFileDirectory();
    }

    /**
     * Creates resource and its dat, img, txt and raw subfolders only when external storage is
     * mounted; mkdirs also creates missing parents, and existing folders are left alone.
     */
    private static void crateResourceFileDirectory(){
        try {
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                File path = new File(systools.tt_tfPath+"resource/");
                if (!path.exists()) {
                    path.mkdirs();
                }
                path = new File(systools.tt_tfPath+"resource/dat");
                if (!path.exists()) {
                    path.mkdirs();
                }
                path = new File(systools.tt_tfPath+"resource/img");
                if (!path.exists()) {
                    path.mkdirs();
                }
                path = new File(systools.tt_tfPath+"resource/txt");
                if (!path.exists()) {
                    path.mkdirs();
                }
                path = new File(systools.tt_tfPath+"resource/raw");
                if (!path.exists()) {
                    path.mkdirs();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the app's version to the server's version-update endpoint on port 8080 of SERVERIP
     * through YayoNetwork.postStr and marks isUpDataResource.
     */
    public static void getHttpResourceFileVersion(){
        PackageManager pm = YayoGameMidlet.ygm.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(
                    YayoGameMidlet.ygm.getPackageName(), 0);

            app_versionName = packageInfo.versionName;
            isUpDataResource = true;
            JSONObject jsonObject = new JSONObject();
            // The versionCode key carries the versionName string.
            jsonObject.put("versionCode", app_versionName);
            jsonObject.put("system", 0);
            jsonObject.put("project","njadzn");
            YayoNetwork.postStr(jsonObject.toString(), "http://" + YayoGameMidlet.SERVERIP + ":8080/file/versionUpdate", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String app_versionName = "1.0";
    /**
     * Decides from the server reply whether to download resources. A result of 0, unmounted
     * storage, a matching resourceVersion.txt or any error reports a count of 0 to the native
     * side. Otherwise the file count, otherList plus the main dat file, is reported first, and the
     * downloads start on a new thread.
     */
    public static void analyticHttpResourceJson(String jsonstr){
        try {
            JSONObject jsonObject = new JSONObject(jsonstr);
            if (jsonObject.getInt("result") == 0){//没升级 or not match
                sstl_ex.getUpdataResourceAllCount(0);
                return;
            } else {
                String newResourceVersion = jsonObject.getString("newVersion");
                boolean isneedUpdata = true;
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                    File resVerFile = new File(systools.tt_tfPath + "resource/resourceVersion.txt");
                    if (resVerFile.exists()) {
                        InputStream in = new FileInputStream(resVerFile);
                        InputStreamReader inputreader = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(inputreader);
                        // Only the first line of resourceVersion.txt is compared.
                        String srcVersion = br.readLine();
                        br.close();
                        inputreader.close();
                        in.close();
                        // An empty version file reads as null and counts as current, so no update
                        // starts; a missing file forces an update.
                        if (srcVersion != null && (!srcVersion.equals(newResourceVersion))) {
                            isneedUpdata = true;
                        } else {
                            isneedUpdata = false;
                        }
                    } else {
                        isneedUpdata = true;
                    }
                } else {
                    sstl_ex.getUpdataResourceAllCount(0);
                    return;
                }
                if (!isneedUpdata){
                    sstl_ex.getUpdataResourceAllCount(0);
                    return;
                }

                JSONArray otherResourceArray = jsonObject.getJSONArray("otherList");
                // One more for the main dat file that updataResource handles before the list, so
                // three otherList entries give 4.
                int allcount = otherResourceArray.length();
                allcount ++;

                sstl_ex.getUpdataResourceAllCount(allcount);

                final JSONObject finaljsonObject = jsonObject;
                new Thread(){
                    public void run(){
                        updataResource(finaljsonObject);
                    }
                }.start();
            }
        } catch (Exception ex){
            ex.printStackTrace();
            sstl_ex.getUpdataResourceAllCount(0);
        }
    }

    /**
     * Records one file's outcome in the first free slot (value 0) of systools.updataResult,
     * marking it 1 and storing the flag in systools.isSuccessUpdata at the same index. Only the
     * first 100 slots are scanned, and when all are taken the outcome is dropped.
     */
    private static void updataResourceCallback(boolean issuccess){
        for (int i = 0; i < 100; i++){
            if (systools.updataResult[i] == 0){
                systools.updataResult[i] = 1;
                systools.isSuccessUpdata[i] = issuccess;
                return;
            }
        }
    }

    /**
     * Downloads the main dat file and then each otherList entry in order, recording one outcome
     * per file; the first failure records false and stops the run. resourceVersion.txt is written
     * only after every file succeeded or was already current, so an interrupted run is repeated in
     * full by the next version check. An exception records one more false.
     */
    public static void updataResource(JSONObject jsonObject){
        try {
            JSONArray otherResourceArray = jsonObject.getJSONArray("otherList");
            int allcount = otherResourceArray.length() + 1;
            String datUrl = jsonObject.getString("datUrl");
            int datVersion = jsonObject.getInt("datVersion");
            String filename = "resource/yayoeve0.dat";

            // An empty URL or a matching .v version file counts as success without downloading.
            if (datUrl.equals("") || isEqualVersion(filename,datVersion)){
                updataResourceCallback(true);
            } else if(!updataResourceEx(datUrl,datVersion,filename)) {
                updataResourceCallback(false);
                return;
            } else {
                updataResourceCallback(true);
            }
            for (int i = 1; i < allcount; i++){
                JSONObject otherjsonObject = otherResourceArray.getJSONObject(i - 1);
                String datUrl1 = otherjsonObject.getString("updateUrl");
                int datVersion1 = otherjsonObject.getInt("updateVersion");
                String filename1 = otherjsonObject.getString("updateType");
                filename1 = "resource/" + filename1;
                // updateType becomes a path under resource; a name that resolves outside it, such
                // as one using "..", fails the run before anything is fetched for it.
                if (!isInResourceDir(filename1)){
                    updataResourceCallback(false);
                    return;
                }

                if (datUrl1.equals("") || isEqualVersion(filename1,datVersion1)){
                    updataResourceCallback(true);
                } else if(!updataResourceEx(datUrl1,datVersion1,filename1)) {
                    updataResourceCallback(false);
                    return;
                }else {
                    updataResourceCallback(true);
                }
            }
            // Written last, so resourceVersion.txt names the new version only when all files are
            // in place.
            String newResourceVersion = jsonObject.getString("newVersion");
            File resVerFile = new File(systools.tt_tfPath + "resource/resourceVersion.txt");
            FileOutputStream out = new FileOutputStream(resVerFile);
            out.write(newResourceVersion.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            updataResourceCallback(false);
        }
    }

    /**
     * Compares canonical paths, with a separator appended to the base so a sibling such as
     * resourceX does not count as inside resource; "resource/../a.dat" resolves outside and
     * returns false. Any path error returns false.
     */
    private static boolean isInResourceDir(String filename){
        try {
            String base = new File(systools.tt_tfPath + "resource").getCanonicalPath() + File.separator;
            String target = new File(systools.tt_tfPath + filename).getCanonicalPath();
            return target.startsWith(base);
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Compares the first line of the file's .v sidecar with the decimal version, such as "7"
     * against 7; a missing or unreadable sidecar counts as different.
     */
    private static boolean isEqualVersion(String filename, int newverion){
        try {
            File resVerFile = new File(systools.tt_tfPath + filename + ".v");
            if (!resVerFile.exists()){
                return false;
            }
            InputStream in = new FileInputStream(resVerFile);
            InputStreamReader inputreader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(inputreader);
            String srcVersion = br.readLine();
            br.close();
            inputreader.close();
            in.close();
            String newverionStr = String.valueOf(newverion);
            if (srcVersion != null && srcVersion.equals(newverionStr)){
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Downloads urlStr fully into memory, then writes it to the file and the version to the .v
     * sidecar. It returns false without writing the file when the length is unknown or zero, when
     * fewer bytes arrive than announced, or on any exception, including more bytes arriving than
     * the buffer holds.
     */
    private static boolean updataResourceEx(String urlStr, int newVersion,String filename){
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Requests an uncompressed body so Content-Length matches the bytes read; with
            // transparent gzip the length would not be available.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            int allfilelenth = conn.getContentLength();
            if (allfilelenth <= 0){
                return false;
            }
            InputStream is = conn.getInputStream();
            if (is == null){
                return false;
            }
            byte[] buffer = new byte[1024];
            int numread;
            int downLoadFileSize = 0;
            // The whole file is buffered at its announced size, so memory use equals the file
            // size.
            byte[] allData = new byte[allfilelenth];

            File file = new File(systools.tt_tfPath + filename);
            if (!file.exists()) {
                file.createNewFile();
            }
            try {
                while((numread = is.read(buffer)) != -1) {
                    System.arraycopy(buffer, 0, allData, downLoadFileSize, numread);
                    downLoadFileSize = downLoadFileSize + numread;
                }
            } finally {
                is.close();
            }
            // The file is written only when the byte count matches, so a short download leaves any
            // previous contents as they were.
            if (downLoadFileSize == allfilelenth){
                FileOutputStream output = new FileOutputStream(file);
                output.write(allData);
                output.flush();
                output.close();
                // The sidecar is written after the data, so a crash between the two makes
                // isEqualVersion treat the file as stale and fetch it again.
                File resVerFile = new File(systools.tt_tfPath + filename + ".v");
                if (!resVerFile.exists()){
                    resVerFile.createNewFile();
                }
                FileOutputStream outputVersion = new FileOutputStream(resVerFile);
                String tempverion = String.valueOf(newVersion);
                outputVersion.write(tempverion.getBytes());
                outputVersion.flush();
                outputVersion.close();
            } else {
                return false;
            }
        } catch (Exception e){
            return false;
        }
        return true;
    }

    private static String apkName;
    /**
     * Starts an APK download through the system DownloadManager into systools.tt_tfPath, named
     * after the last URL segment. If that file already exists and no download is running, the
     * success dialog is shown instead. The download ID is kept for progress queries, and a
     * progress thread starts.
     */
    public static void GAME_DownloadAPK(String url){
        // Progress restarts from 0 for each request.
        queryValue = 0;
        // A URL ending in "/app-2.apk" saves as "app-2.apk"; a URL ending in "/" gives an empty
        // name.
        apkName = url.substring(url.lastIndexOf("/") + 1);
        File saveFile = new File(systools.tt_tfPath + apkName);
        if (saveFile.exists() && !apkDownloading){
            YayoGameMidlet.ygm.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    YayoGameMidlet.onShowDownloadSuccessDialog();
                }
            });
            return;
        }
        // Set before enqueueing and cleared by Download_Query, which also ends the progress loop;
        // an unparseable URL resets it at once.
        apkDownloading = true;
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(Uri.parse(url));
        }catch (Exception ex){
            ex.printStackTrace();
            apkDownloading = false;
            return;
        }

        String applicationName;

        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = YayoGameMidlet.ygm.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(YayoGameMidlet.ygm.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        request.setTitle(apkName);
        request.setDescription(YayoGameMidlet.ygm.getPackageName());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationUri(Uri.fromFile(saveFile));
        // The returned ID is what queryState filters on.
        mDownloadId = YayoGameMidlet.manager.enqueue(request);
        new Thread(DownloadProcess).start();
    }

    /**
     * Shows a non-cancellable progress dialog, refreshes its percentage text once a second on the
     * UI thread until apkDownloading turns false, then dismisses it. Chinese text is used when
     * systools.currLanguageId is 0 and English otherwise.
     */
    private static Runnable DownloadProcess =new Runnable()
    {
        public void run()
        {
            //下载前
            YayoGameMidlet.ygm.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if (systools.currLanguageId == 0){
                        YayoGameMidlet.mProgressDialog.setMessage("已下载..." + queryState() + "%");
                        YayoGameMidlet.mProgressDialog.setCancelable(false);
                        YayoGameMidlet.mProgressDialog.setCanceledOnTouchOutside(false);
                        YayoGameMidlet.mProgressDialog.show();
                    } else {
                        YayoGameMidlet.mProgressDialog.setMessage("Downloading..." + queryState() + "%");
                        YayoGameMidlet.mProgressDialog.setCancelable(false);
                        YayoGameMidlet.mProgressDialog.setCanceledOnTouchOutside(false);
                        YayoGameMidlet.mProgressDialog.show();
                    }
                }
            });
            //下载中
            while (true){
                YayoGameMidlet.ygm.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if (systools.currLanguageId == 0){
                            YayoGameMidlet.mProgressDialog.setMessage("已下载..." + queryState() + "%");
                        } else {
                            YayoGameMidlet.mProgressDialog.setMessage("Downloading..." + queryState() + "%");
                        }
                    }
                });
                // The stop check runs after an update is queued, so one last refresh is posted
                // before the dialog closes.
                if (!apkDownloading){
                    YayoGameMidlet.mProgressDialog.dismiss();
                    return;
                }
                try{
                    Thread.sleep(1000);
                }catch(Exception ex){

                }
            }
        }
    };

    private static double queryValue = 0;
    /**
     * Marks the download finished, which ends DownloadProcess within about a second, and shows the
     * success dialog on the UI thread.
     */
    public static void Download_Query(long downId){
        apkDownloading = false;
        //下载完成
        YayoGameMidlet.ygm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YayoGameMidlet.onShowDownloadSuccessDialog();
            }
        });
    }

    public static long mDownloadId = 0;

    /**
     * Opens the saved APK with the package installer through a file URI in a new task; failures
     * are only printed.
     */
    public static void installApk(){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            File apkFile = new File(systools.tt_tfPath + apkName);
            i.setDataAndType(Uri.parse("file://" + apkFile), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            YayoGameMidlet.ygm.startActivity(i);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the last known percentage unless a row for mDownloadId reports a positive total
     * size, in which case the percentage is recomputed and rounded half-up to two decimals. The
     * cursor is closed whether or not a row was found.
     */
    private static String queryState(){
        if(mDownloadId == 0){
            return queryValue + "";
        }
        Cursor c = YayoGameMidlet.manager.query(YayoGameMidlet.query.setFilterById(mDownloadId));
        if (c == null) {
            return queryValue + "";
        } else {
            if (!c.moveToFirst()) {
                if (!c.isClosed()) {
                    c.close();
                }
                return queryValue + "";
            } else {
                int mDownload_so_far = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int mDownload_all = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                if (mDownload_all > 0){
                    // 1 of 3 bytes gives 33.333..., stored as 33.33; 512 of 2048 gives 25.0.
                    queryValue = new BigDecimal(mDownload_so_far*100.0/mDownload_all).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
                    if (!c.isClosed()) {
                        c.close();
                    }
                    return queryValue + "";
                } else {
                    if (!c.isClosed()) {
                        c.close();
                    }
                    return queryValue + "";
                }
            }
        }
    }

    /**
     * Parses the name table that getAllDeviceJson uses for CHname and stores it in mAllDevices;
     * setMqttDataArray carries it over when it rebuilds the model. Malformed JSON is ignored and
     * leaves the previous table.
     */
    public static void TGRM_setCNNames(String deviceName){
        try {
            JSONObject deviceNames = new JSONObject(deviceName);
            if (mAllDevices == null){
                mAllDevices = new AllDevices();
            }
            mAllDevices.setCnNames(deviceNames);
        } catch (Exception e) {
        }
    }
}
