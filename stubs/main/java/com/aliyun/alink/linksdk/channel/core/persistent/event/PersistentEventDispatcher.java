// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
// Callbacks run on the main looper (android.os.Handler), whatever the needUISafety flags say.
package com.aliyun.alink.linksdk.channel.core.persistent.event;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PersistentEventDispatcher {
    public static final int CONNECTED = 0, CONNECT_FAIL = 1, DISCONNECTED = 2;
    private static final PersistentEventDispatcher INSTANCE = new PersistentEventDispatcher();
    private final List<IConnectionStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<IOnPushListener> pushListeners = new CopyOnWriteArrayList<>();

    public static PersistentEventDispatcher getInstance() { return INSTANCE; }

    public static void runOnMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public void registerOnTunnelStateListener(IConnectionStateListener l, boolean needUISafety) {
        if (l != null && !stateListeners.contains(l)) stateListeners.add(l);
    }

    public void unregisterOnTunnelStateListener(IConnectionStateListener l) { stateListeners.remove(l); }

    public void registerOnPushListener(IOnPushListener l, boolean needUISafety) {
        if (l != null && !pushListeners.contains(l)) pushListeners.add(l);
    }

    /** The client is destroyed: its push listeners go with it (a new client registers its own). */
    public void clearPushListeners() { pushListeners.clear(); }

    /** Tells the listeners registered when it runs (so a listener registered right after init still hears it). */
    public void dispatchState(final int state, final String reason) {
        runOnMain(() -> {
            for (IConnectionStateListener l : stateListeners) {
                if (state == CONNECTED) l.onConnected();
                else if (state == CONNECT_FAIL) l.onConnectFail(reason);
                else l.onDisconnect();
            }
        });
    }

    /** Hands a message of a topic the client subscribed to every push listener that wants it (runs on the main looper). */
    public void dispatchPush(String topic, String data) {
        for (IOnPushListener l : pushListeners) if (l.shouldHandle(topic)) l.onCommand(topic, data);
    }
}
