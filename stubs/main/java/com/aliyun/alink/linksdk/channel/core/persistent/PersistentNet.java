// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
// One connection (the app's device) and its subscriptions. A subscription whose listener is also an IOnPushListener
// belongs to an outside party (e.g. a gateway played by a test) and gets that topic's messages itself; the client's own
// subscriptions hand them to the PersistentEventDispatcher's push listeners. Anyone may publish with asyncSend.
package com.aliyun.alink.linksdk.channel.core.persistent;

import android.content.Context;
import android.util.Log;
import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.core.base.ARequest;
import com.aliyun.alink.linksdk.channel.core.base.AResponse;
import com.aliyun.alink.linksdk.channel.core.base.IOnCallListener;
import com.aliyun.alink.linksdk.channel.core.persistent.event.IOnPushListener;
import com.aliyun.alink.linksdk.channel.core.persistent.event.PersistentEventDispatcher;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttInitParams;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.request.MqttPublishRequest;
import com.aliyun.alink.linksdk.tools.ALog;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistentNet {
    private static final String TAG = "PersistentNet";
    private static final PersistentNet INSTANCE = new PersistentNet();
    private final Map<String, List<IOnSubscribeListener>> subscriptions = new LinkedHashMap<>();
    private boolean connected;

    public static PersistentNet getInstance() { return INSTANCE; }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static PersistentEventDispatcher events() { return PersistentEventDispatcher.getInstance(); }

    public synchronized void init(Context context, MqttInitParams params) {
        if (MqttConfigure.cleanSession) subscriptions.clear();
        // Credentials are not checked against any server: connecting succeeds whenever all three
        // are non-empty, and mqttHost is only logged, never contacted.
        connected = params != null && !empty(params.productKey) && !empty(params.deviceName) && !empty(params.deviceSecret);
        ALog.log(connected ? Log.INFO : Log.WARN, TAG, (connected ? "connected to " : "connect failed: empty credentials, ") + MqttConfigure.mqttHost);
        events().dispatchState(connected ? PersistentEventDispatcher.CONNECTED : PersistentEventDispatcher.CONNECT_FAIL,
                connected ? null : "empty productKey, deviceName or deviceSecret");
    }

    public synchronized void subscribe(final String topic, final IOnSubscribeListener listener) {
        final boolean ok = connected && !empty(topic);
        if (ok) {
            List<IOnSubscribeListener> l = subscriptions.get(topic);
            if (l == null) subscriptions.put(topic, l = new ArrayList<>());
            if (!l.contains(listener)) l.add(listener);
        }
        if (listener != null) PersistentEventDispatcher.runOnMain(() -> {
            if (ok) listener.onSuccess(topic);
            else listener.onFailed(topic, new AError());
        });
    }

    public synchronized void unSubscribe(final String topic, final IOnSubscribeListener listener) {
        List<IOnSubscribeListener> l = subscriptions.get(topic);
        if (l != null && l.remove(listener) && l.isEmpty()) subscriptions.remove(topic);
        if (listener != null) PersistentEventDispatcher.runOnMain(() -> listener.onSuccess(topic));
    }

    /**
     * Publishing reaches only the subscribers held in this object, never a network; qos and isRPC
     * are ignored, and success is reported even when no one is subscribed.
     */
    public void asyncSend(final ARequest request, final IOnCallListener listener) {
        final MqttPublishRequest pub = request instanceof MqttPublishRequest ? (MqttPublishRequest) request : null;
        final List<IOnSubscribeListener> to;
        final AError error;
        synchronized (this) {
            error = !connected || pub == null || empty(pub.topic) ? new AError() : null;
            List<IOnSubscribeListener> l = error == null ? subscriptions.get(pub.topic) : null;
            to = l == null ? new ArrayList<>() : new ArrayList<>(l);
        }
        final String payload = pub == null ? null : pub.payloadObj instanceof byte[]
                ? new String((byte[]) pub.payloadObj, StandardCharsets.UTF_8) : String.valueOf(pub.payloadObj);
        PersistentEventDispatcher.runOnMain(() -> {
            if (listener != null) {
                if (error == null) listener.onSuccess(request, new AResponse());
                else listener.onFailed(request, error);
            }
            boolean toClient = false;
            for (IOnSubscribeListener s : to) {
                if (!(s instanceof IOnPushListener)) toClient = true;
                else if (((IOnPushListener) s).shouldHandle(pub.topic)) ((IOnPushListener) s).onCommand(pub.topic, payload);
            }
            if (toClient) events().dispatchPush(pub.topic, payload);
        });
    }

    public synchronized void destroy() {
        subscriptions.clear();
        events().clearPushListeners();
        if (connected) events().dispatchState(PersistentEventDispatcher.DISCONNECTED, null);
        connected = false;
    }
}
