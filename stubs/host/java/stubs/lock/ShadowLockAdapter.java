// Stand-in for the phone's Bluetooth adapter as the lock meets it (Robolectric's stock shadow, extended): present
// and on unless LockStandIn.adapterOn is false. The lock itself is LockStandIn; the transport is ShadowLockGatt.
package stubs.lock;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowLockAdapter extends ShadowBluetoothAdapter {
    /** The adapter last switched on; a new one (a new test) is switched on at first sight. */
    static BluetoothAdapter powered;

    @Implementation
    protected static BluetoothAdapter getDefaultAdapter() {
        BluetoothAdapter a = ShadowBluetoothAdapter.getDefaultAdapter();
        if (a != null && a != powered) {
            powered = a;
            ((ShadowBluetoothAdapter) org.robolectric.shadow.api.Shadow.extract(a)).setState(BluetoothAdapter.STATE_ON);
        }
        return a;
    }

    @Override
    @Implementation
    protected boolean isEnabled() {
        return LockStandIn.adapterOn && super.isEnabled();
    }
}
