// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
package com.aliyun.alink.linksdk.channel.core.base;

public class AError {
}
