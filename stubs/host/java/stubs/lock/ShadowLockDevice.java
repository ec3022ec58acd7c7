// Stand-in for the remote end of a GATT connection (Robolectric's stock device shadow, extended): the lock
// (LockStandIn) answers a connection while in range and offers its services; any other device never answers
// and the attempt fails with GATT error 133, as a phone reports it.
package stubs.lock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowLockDevice extends ShadowBluetoothDevice {
    @Override
    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        String address = gatt.getDevice().getAddress();
        Handler main = new Handler(Looper.getMainLooper());
        if (LockStandIn.inRange && LockStandIn.address.equals(address)) {
            ShadowLockGatt link = Shadow.extract(gatt);
            link.offerLock();
            main.postDelayed(() -> link.notifyConnection(address), 50);
        } else {
            main.postDelayed(() -> callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 1000);
        }
        return gatt;
    }
}
