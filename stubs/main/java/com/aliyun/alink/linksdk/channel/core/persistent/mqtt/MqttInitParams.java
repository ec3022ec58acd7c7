// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
package com.aliyun.alink.linksdk.channel.core.persistent.mqtt;

public class MqttInitParams {
    public final String productKey, deviceName, deviceSecret;

    public MqttInitParams(String productKey, String deviceName, String deviceSecret) {
        this.productKey = productKey; this.deviceName = deviceName; this.deviceSecret = deviceSecret;
    }
}
