/*
 * Hosts the engine from the native "tangram" library and serves it through public static fields
 * and callback methods. onCreate publishes this activity and device facts (display metrics,
 * vibrator, Wi-Fi address, download manager), lets systools build its view into a bare
 * LinearLayout, and starts the TCP service and a UDP receiver thread. Incoming UDP datagrams and
 * TCP data from acceptTCPData are placed into the first free slot of the systools message arrays;
 * key codes are passed the same way through systools fields. Each UDP send runs on a new thread
 * over the one socket opened in onCreate.
 */
package com.norbenex.hubri.none;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import tangram.engine.tools.systools;
import tangram.engine.tools.systoolsex;

/**
 * The main screen: lays the engine surface out, starts the engine's services and answers the
 * calls that systools and systoolsex make back into the app.
 */
public class YayoGameMidlet extends Activity {

    static {
        // Runs once when the class loads, before any instance exists, so the native code is in
        // place before systools is used.
        System.loadLibrary("tangram");
    }

    /**
     * Set in onCreate; the static dialog and toast helpers use it as their context and UI thread.
     */
    public static YayoGameMidlet ygm;
    public static DisplayMetrics dm;
    public static Vibrator vibrator;
    public static String SERVERIP = "203.0.113.10";
    public static boolean saveFile = true;
    public static long isHeadsetInsert = 0;
    public static long lastLaunchAppTime = 0;
    public static String ipStr = "";
    public static DownloadManager manager;
    public static DownloadManager.Query query;
    public static ProgressDialog mProgressDialog;

    private DatagramSocket udpSocket;
    /**
     * Port of the last sendUdp, reused by sendUdpWithIp; it is 0 until sendUdp has been called.
     */
    private int udpSendPort;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The download id defaults to -1 when the extra is missing; only the download whose id
            // equals systoolsex.mDownloadId is queried, and other completions are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == systoolsex.mDownloadId) {
                systoolsex.Download_Query(id);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ygm = this;
        lastLaunchAppTime = System.currentTimeMillis();
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        int ip = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        // WifiManager gives the IPv4 address with the first octet in the lowest byte: 0x0201A8C0
        // reads as 192.168.1.2. A value of 0 (no Wi-Fi address) gives "".
        ipStr = ip == 0 ? "" : (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        query = new DownloadManager.Query();
        mProgressDialog = new ProgressDialog(this);

        LinearLayout layout = new LinearLayout(this);
        setContentView(layout);
        new systools();
        new systoolsex();
        // systools and systoolsex are constructed first; the files path gets a trailing slash
        // before it is passed on.
        systools.initActivityInfo(this, getExternalFilesDir(null) + "/", layout);

        // Paired with unregisterReceiver in onDestroy; the TCP service is stopped in tangramExit.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        startService(new Intent(this, tangramTcpService.class));
        startUdp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        systoolsex.isbackToRepc = true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        if (udpSocket != null) {
            udpSocket.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 with an OK result carries the scanned text in the "result" extra; the
        // camera request refreshes the device list whatever its result.
        if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
            systools.sstl.ORCscan(data.getStringExtra("result"), requestCode);
        } else if (requestCode == systoolsex.EZ_ADD_CAMERA_RESULT_CODE) {
            systoolsex.refreshEZDeviceList();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        systools.kdCode = keyCode;
        // The back key is consumed, so the activity does not close itself; the engine sees it
        // through kdCode, and other keys keep their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        systools.kuCode = keyCode;
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
    }

    public static boolean wifi_isConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only for a connected Wi-Fi network; isNetWorkEnabled below accepts any connected
        // network.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isNetWorkEnabled() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showMsseage(final String msg) {
        // Posted to the UI thread so it can be called from any thread; ygm must already be set by
        // onCreate.
        ygm.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ygm, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The positive button runs the given action; the negative one only closes the dialog.
     */
    private static void ask(String msg, DialogInterface.OnClickListener yes) {
        new AlertDialog.Builder(ygm).setMessage(msg).setPositiveButton("确定", yes)
                .setNegativeButton("取消", null).show();
    }

    public static void onShowHintDialog() {
        ask("确定要退出吗？", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ygm.tangramExit();
            }
        });
    }

    public static void onShowNewVersionDialog(int needUpdate, final String updateUrl) {
        ask("发现新版本，是否更新？", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                systoolsex.GAME_DownloadAPK(updateUrl);
            }
        });
    }

    public static void onShowDownloadSuccessDialog() {
        ask("新版本已下载完成，是否安装？", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                systoolsex.installApk();
            }
        });
    }

    /**
     * Sounds are released and the TCP service is stopped before the activity finishes.
     */
    public void tangramExit() {
        systools.TGRM_releaseSounds(0);
        stopService(new Intent(this, tangramTcpService.class));
        finish();
    }

    public void callPhone(String phoneNo, int type) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call
        // itself.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo)));
    }

    public void callBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void initLocaleLanguage(Locale locale) {
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public void acceptTCPData(byte[] data, int id) {
        // The data goes into the first empty slot; when every slot is taken, nothing is stored.
        for (int i = 0; i < systools.msg_tcp.length; i++) {
            if (systools.msg_tcp[i] == null) {
                systools.tcpID[i] = id;
                systools.msg_tcp[i] = data;
                break;
            }
        }
    }

    private void startUdp() {
        try {
            udpSocket = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[2048];
                // Closing the socket in onDestroy makes receive throw; the exception is caught,
                // and this check then ends the loop.
                while (!udpSocket.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udpSocket.receive(p);
                        // Only the received length is copied, because buf is reused for every
                        // packet.
                        byte[] data = new byte[p.getLength()];
                        System.arraycopy(buf, 0, data, 0, data.length);
                        byte[] ip = p.getAddress().getAddress();
                        queueUdp(data, ((ip[0] & 0xFF) << 24) | ((ip[1] & 0xFF) << 16) | ((ip[2] & 0xFF) << 8) | (ip[3] & 0xFF), p.getPort());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Static and synchronized, so the receiver thread and any other caller do not fill the same
     * free slot.
     */
    private static synchronized void queueUdp(byte[] data, int id, int port) {
        for (int i = 0; i < systools.msg_udp.length; i++) {
            if (systools.msg_udp[i] == null) {
                systools.udpID[i] = id;
                systools.udpPort[i] = port;
                systools.msg_udp[i] = data;
                break;
            }
        }
    }

    public void sendUdpWithIp(byte[] msg, int length, String ip) {
        // No port for a LAN send is given anywhere in the code: it uses the port of the last sendUdp.
        sendUdpTo(msg, length, ip, udpSendPort);
    }

    public void sendUdp(byte[] msg, int length, int port) {
        // The port is remembered for sendUdpWithIp.
        udpSendPort = port;
        sendUdpTo(msg, length, SERVERIP, port);
    }

    private void sendUdpTo(final byte[] msg, final int length, final String ip, final int port) {
        // Each send runs on its own thread, because Android forbids network I/O on the main
        // thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Sends the first length bytes of msg; the host name is resolved on this
                    // thread.
                    udpSocket.send(new DatagramPacket(msg, length, InetAddress.getByName(ip), port));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
