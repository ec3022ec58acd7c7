// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
package com.aliyun.alink.linksdk.channel.core.persistent.mqtt.request;

import com.aliyun.alink.linksdk.channel.core.base.ARequest;

public class MqttPublishRequest extends ARequest {
    public boolean isRPC;
    public String topic;
    public Object payloadObj;
    public int qos;
}
