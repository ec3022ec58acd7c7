// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
package com.aliyun.alink.linksdk.channel.core.persistent.mqtt;

public class MqttConfigure {
    public static String mqttHost;
    /** true: a new connection starts without the subscriptions of the last one. */
    public static boolean cleanSession = true;
}
