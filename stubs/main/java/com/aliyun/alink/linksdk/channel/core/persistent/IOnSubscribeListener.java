// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
// A listener that also implements IOnPushListener receives the topic's messages itself (an outside party, e.g. a gateway).
package com.aliyun.alink.linksdk.channel.core.persistent;

import com.aliyun.alink.linksdk.channel.core.base.AError;

public interface IOnSubscribeListener {
    void onSuccess(String topic);
    void onFailed(String topic, AError error);
    boolean needUISafety();
}
