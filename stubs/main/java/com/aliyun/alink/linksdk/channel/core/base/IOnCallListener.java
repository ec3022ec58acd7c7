// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
package com.aliyun.alink.linksdk.channel.core.base;

public interface IOnCallListener {
    void onSuccess(ARequest request, AResponse response);
    void onFailed(ARequest request, AError error);
    boolean needUISafety();
}
