// Stand-in for the air between phone and lock (Robolectric's stock LE scanner shadow, extended): a scan started
// while the lock (LockStandIn) is in range hears its advertisement, named LOCK_ plus its MAC, shortly after.
package stubs.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ShadowLockScanner extends ShadowBluetoothLeScanner {
    @Override
    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (LockStandIn.inRange && getScanCallbacks().contains(callback)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
            }
        }, 100);
    }

    /** Flags, then the complete local name. */
    static ScanResult advertisement() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LockStandIn.address);
        String name = LockStandIn.name();
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        byte[] record = new byte[5 + name.length()];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = (byte) (name.length() + 1);
        record[4] = 9;
        System.arraycopy(name.getBytes(), 0, record, 5, name.length());
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }
}
