package tangram.engine.tools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native engine: each native method of systoolsex is recorded and printed (see EngineCalls). */
@Implements(systoolsex.class)
public class ShadowSystoolsex {
    @Implementation
    protected void ucsendPhpLogin(String LoginDataStr) {
        EngineCalls.record("ucsendPhpLogin", LoginDataStr);
    }

    @Implementation
    protected void ucPaycheck() {
        EngineCalls.record("ucPaycheck");
    }

    @Implementation
    protected int yayoGetDingdanNum() {
        EngineCalls.record("yayoGetDingdanNum"); return 0;
    }

    @Implementation
    protected void yayoblueToothCallback(byte[] bleMsgBoArray) {
        EngineCalls.record("yayoblueToothCallback", bleMsgBoArray);
    }

    @Implementation
    protected void yayoblueToothLink() {
        EngineCalls.record("yayoblueToothLink");
    }

    @Implementation
    protected void yayoSetInitSdk(boolean inited) {
        EngineCalls.record("yayoSetInitSdk", inited);
    }

    @Implementation
    protected void yoMqttMsgCallback(String msg) {
        EngineCalls.record("yoMqttMsgCallback", msg);
    }

    @Implementation
    protected void getUpdataResourceAllCount(int allcount) {
        EngineCalls.record("getUpdataResourceAllCount", allcount);
    }

    @Implementation
    protected void updataResult(boolean issuccess) {
        EngineCalls.record("updataResult", issuccess);
    }
}
