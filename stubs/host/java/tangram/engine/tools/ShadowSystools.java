/*
 * Each shadowed native method of systools only records its name and arguments in EngineCalls, so
 * no engine code runs.
 */
package tangram.engine.tools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native engine: each native method of systools that the Java side calls is recorded and printed (see EngineCalls). */
@Implements(systools.class)
public class ShadowSystools {
    @Implementation
    protected void yayoInitMidlet(int width, int height) {
        EngineCalls.record("yayoInitMidlet", width, height);
    }

    @Implementation
    protected void yayoRsetWindows(int width, int height) {
        EngineCalls.record("yayoRsetWindows", width, height);
    }

    @Implementation
    protected void yayoGetFileprec(int param) {
        EngineCalls.record("yayoGetFileprec", param);
    }

    @Implementation
    protected void eventCallback(int eventId, int modelIndex, int skillId) {
        EngineCalls.record("eventCallback", eventId, modelIndex, skillId);
    }

    @Implementation
    protected void eventCallbackWithStr(int eventId, String eventStr, int eventatk) {
        EngineCalls.record("eventCallbackWithStr", eventId, eventStr, eventatk);
    }

    @Implementation
    protected void yayoNetMessage(String paramString, byte[] paramArrayOfByte) {
        EngineCalls.record("yayoNetMessage", paramString, paramArrayOfByte);
    }

    @Implementation
    protected void yayoMouseDown(int xx, int yy) {
        EngineCalls.record("yayoMouseDown", xx, yy);
    }

    @Implementation
    protected void yayoMouseDown2(int xx, int yy) {
        EngineCalls.record("yayoMouseDown2", xx, yy);
    }

    @Implementation
    protected void yayoMouseMove(int xx, int yy) {
        EngineCalls.record("yayoMouseMove", xx, yy);
    }

    @Implementation
    protected void yayoMouseMove2(int xx, int yy) {
        EngineCalls.record("yayoMouseMove2", xx, yy);
    }

    @Implementation
    protected void yayoMouseUp(int xx, int yy) {
        EngineCalls.record("yayoMouseUp", xx, yy);
    }

    @Implementation
    protected void yayoMouseUp2(int xx, int yy) {
        EngineCalls.record("yayoMouseUp2", xx, yy);
    }

    @Implementation
    protected void yayoKeyPress(int i) {
        EngineCalls.record("yayoKeyPress", i);
    }

    @Implementation
    protected void yayoKeyRelease(int i) {
        EngineCalls.record("yayoKeyRelease", i);
    }

    @Implementation
    protected void yayoInput(String instr, int inputtype) {
        EngineCalls.record("yayoInput", instr, inputtype);
    }

    @Implementation
    protected void yayoUdpOut(byte[] data, int id, int port) {
        EngineCalls.record("yayoUdpOut", data, id, port);
    }

    @Implementation
    protected void ORCscan(String path, int id) {
        EngineCalls.record("ORCscan", path, id);
    }

    @Implementation
    protected void yayoHttpOut(String instr) {
        EngineCalls.record("yayoHttpOut", instr);
    }

    @Implementation
    protected void yayoTCPOut(byte[] data, int id) {
        EngineCalls.record("yayoTCPOut", data, id);
    }

    @Implementation
    protected void yayoBLEOut(byte[] data, int id) {
        EngineCalls.record("yayoBLEOut", data, id);
    }

    @Implementation
    protected void yayoSetStateH(int height) {
        EngineCalls.record("yayoSetStateH", height);
    }

    @Implementation
    protected void yayoSetInputHight(int Height) {
        EngineCalls.record("yayoSetInputHight", Height);
    }

    @Implementation
    protected void yayoDownloadResult(boolean result, int id) {
        EngineCalls.record("yayoDownloadResult", result, id);
    }
}
