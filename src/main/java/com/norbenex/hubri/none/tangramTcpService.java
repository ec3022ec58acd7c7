/*
 * Keeps a TCP connection to YayoGameMidlet.SERVERIP on port 8200 inside a sticky Android service
 * and hands received bytes to YayoGameMidlet.ygm.acceptTCPData. onCreate stores the instance in
 * tTs, registers a connectivity receiver and starts a reader thread that is held in tcpSev. The
 * reader connects, loads a four-byte user id from saveuserid.dat and then polls the socket every
 * 100 ms. The static socket, tcpSev and nolink are shared by the reader, the network receiver,
 * sendTcpMsg and onDestroy. sendTcpMsg restarts the reader through tTs, so onCreate must have run
 * first.
 */
package com.norbenex.hubri.none;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.norbenex.njadzn.R;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;

public class tangramTcpService extends Service {
    /**
     * Set in onCreate; the reader uses it as the Context for openFileInput, and sendTcpMsg uses it
     * to reach the reader Runnable.
     */
    public static tangramTcpService tTs = null;
    /**
     * The reader clears this while it connects and sets it again just before its loop; the
     * receiver clears it when no network is available, which ends the loop.
     */
    private static boolean nolink = true;
    /**
     * A 22-byte frame whose bytes are filled in onCreate.
     */
    private static byte[] xtdata = new byte[22];
    private static Intent messageIntent = null;
    private static PendingIntent messagePendingIntent = null;
    private static int messageNotificationID = 1000;
    private static Notification messageNotification = null;
    private static NotificationManager messageNotificatioManager = null;

    /**
     * Stays four zeros unless the reader finds a saved id file of exactly four bytes.
     */
    public static byte[] userid = {0, 0, 0, 0};
    /**
     * Each reader assigns a new socket here, and sendTcpMsg, the receiver and onDestroy all act on
     * whichever socket was assigned last.
     */
    public static Socket tangramTcpSocket;
    private NetworkInfo netInfo;
    private ConnectivityManager mConnectivityManager;
    /**
     * Volatile so that each reader's loop check sees a replacement or a null written by another
     * thread.
     */
    private static volatile Thread tcpSev;
    private static boolean iswrite = true;
    private static boolean testtuisong = false;

    private Runnable runXintiao = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * The loop below runs while nolink is set and this thread is still tcpSev. A new reader, a lost
     * network or onDestroy replaces or clears tcpSev, so the older reader ends.
     */
    private Runnable tangramTcpMsg = new Runnable() {
        @Override
        public void run() {
            nolink = false;
            try {
                // If the connection fails, the exception is only printed and the field keeps its
                // earlier socket or null, so each loop pass below then throws and prints.
                tangramTcpSocket = new Socket(YayoGameMidlet.SERVERIP, 8200);
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FileInputStream in;
            try {
                in = tTs.openFileInput("saveuserid.dat");
                // available() is used as the file length, and the whole file is read in a single
                // call.
                int lenght = in.available();
                byte[] tuserid = new byte[lenght];
                in.read(tuserid);
                in.close();
                // Only a four-byte file replaces userid, and any other length leaves it unchanged;
                // a missing file throws here and is printed.
                if (tuserid == null || tuserid.length != 4) {
                } else {
                    userid[0] = tuserid[0];
                    userid[1] = tuserid[1];
                    userid[2] = tuserid[2];
                    userid[3] = tuserid[3];
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            byte[] tdata;
            int len;
            nolink = true;
            // A reader keeps polling only while it is the thread in tcpSev, so starting a new
            // reader ends the older one at its next check.
            while (nolink && tcpSev == Thread.currentThread()) {
                len = 0;
                tdata = null;
                try {
                    Thread.sleep(100);
                    InputStream inputStream = tangramTcpSocket.getInputStream();
                    // Reads only what is already waiting; when nothing is waiting, len is 0 and
                    // the pass only sleeps again.
                    len = inputStream.available();
                    tdata = new byte[len];
                    inputStream.read(tdata);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (len > 0) {
                    // Packets that start with 'T','T' and have 0 and 3 at bytes 8 and 9 are
                    // dropped, and everything else is forwarded; for example, a 5-byte packet is
                    // forwarded, while a 12-byte packet with that header is not.
                    if (tdata.length < 10 || tdata[0] != 'T' || tdata[1] != 'T' || tdata[8] != 0 || tdata[9] != 3) {
                        try {
                            YayoGameMidlet.ygm.acceptTCPData(tdata, 1);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @SuppressLint("tangramTcpService")
    @Override
    public void onCreate() {
        super.onCreate();
        nolink = true;
        tTs = this;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(myNetReceiver, mFilter);
        xtdata[0] = 'T';
        xtdata[1] = 'T';
        xtdata[2] = 'E';
        xtdata[3] = 'G';
        xtdata[4] = 0;
        xtdata[5] = 22;
        xtdata[6] = 0;
        xtdata[7] = 0;
        xtdata[8] = 0;
        xtdata[9] = 2;
        xtdata[10] = 0;
        xtdata[11] = 0;
        xtdata[12] = 0;
        xtdata[13] = 0;
        xtdata[14] = 1;
        xtdata[15] = 3;
        xtdata[16] = 0;
        xtdata[17] = 1;
        xtdata[18] = 0;
        xtdata[19] = 0x55;
        xtdata[20] = (byte) 0xd4;
        xtdata[21] = 0x35;

        // Builds a notification that plays the default sound and gets the notification manager.
        messageNotification = new Notification();
        messageNotification.icon = R.drawable.ic_launcher;
        messageNotification.tickerText = "";
        messageNotification.defaults = Notification.DEFAULT_SOUND;
        messageNotificatioManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        tcpSev = new Thread(tangramTcpMsg);
        tcpSev.start();

        Thread td = new Thread(runXintiao);
        td.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and starts a new reader.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(myNetReceiver);
        // Clearing tcpSev ends the reader loop; closing a null or already closed socket only lands
        // in the empty catch.
        tcpSev = null;
        try {
            tangramTcpSocket.close();
        } catch (Exception ee) {

        }
        super.onDestroy();
    }

    public static void showNotification(String title, String content, String url) {
    }

    /**
     * This writes the whole array on the shared socket, and null is ignored. Any write failure,
     * including on a socket that never connected, starts a new reader thread in place of the old one.
     */
    public static void sendTcpMsg(byte[] sendMsg) {
        if (sendMsg == null) {
            return;
        }
        if (sendMsg.length != 18 && sendMsg.length != 0x38) {
        }
        DataOutputStream dos = null;
        try {
            // A new DataOutputStream wraps the socket's output stream on each call; a null socket
            // throws here and takes the restart path.
            dos = new DataOutputStream(tangramTcpSocket.getOutputStream());
            dos.write(sendMsg);
            dos.flush();
        } catch (Exception e) {
            // reconnect on write failure
            tcpSev = new Thread(tTs.tangramTcpMsg);
            tcpSev.start();
            e.printStackTrace();
        }
    }

    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each time a WiFi, Ethernet or mobile network becomes available, the current socket
            // is closed and a new reader thread connects again. Other network types only close the
            // socket. When no network is available, nolink and tcpSev are cleared so reader loops end.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                netInfo = mConnectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isAvailable()) {
                    /////////////网络连接
                    try {
                        // The old socket is closed before any new reader replaces the shared
                        // field, including when the network type starts no new reader.
                        tangramTcpSocket.close();
                    } catch (Exception ee) {

                    }
                    netInfo.getTypeName();
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        /////WiFi网络
                        tcpSev = new Thread(tangramTcpMsg);
                        tcpSev.start();
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        /////有线网络
                        tcpSev = new Thread(tangramTcpMsg);
                        tcpSev.start();
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        /////////3g网络
                        tcpSev = new Thread(tangramTcpMsg);
                        tcpSev.start();
                    }
                } else {
                    nolink = false;
                    tcpSev = null;
                }
            }
        }
    };
}
