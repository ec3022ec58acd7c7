// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
package com.aliyun.alink.linksdk.channel.core.base;

public class AError {
    public final int code;
    public final String msg;

    public AError(int code, String msg) { this.code = code; this.msg = msg; }
}
