package tangram.engine.tools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native engine: each native method of systoolsex that the Java side calls is recorded and printed (see EngineCalls). */
@Implements(systoolsex.class)
public class ShadowSystoolsex {
    @Implementation
    protected void ucPaycheck() {
        EngineCalls.record("ucPaycheck");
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
