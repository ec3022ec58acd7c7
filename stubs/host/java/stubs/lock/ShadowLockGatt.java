// Stand-in for the lock's GATT server (Robolectric's stock BluetoothGatt shadow, extended): services ffe5/ffe9
// (write) and ffe0/ffe4 with descriptor 2902 (notify). Written chunks go to LockStandIn, which joins them into
// command frames; its answer frames come back in 20-byte notifications through onCharacteristicChanged once 2902
// is on. F0/F4 drop the link; with LockStandIn.silent the lock never reports a disconnect.
package stubs.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {
    static final UUID WRITE_SERVICE = uuid("ffe5"), WRITE = uuid("ffe9"), NOTIFY_SERVICE = uuid("ffe0"),
            NOTIFY = uuid("ffe4"), CCC = uuid("2902");
    @RealObject
    private BluetoothGatt real;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    void offerLock() {
        BluetoothGattService write = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ
                | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        addDiscoverableService(write);
        addDiscoverableService(service);
        allowCharacteristicNotification(notify);
        LockStandIn.connected();
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (notify != null && CCC.equals(descriptor.getUuid())) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        return super.writeDescriptor(descriptor);
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        if (notify == null || !WRITE.equals(c.getUuid())) {
            return super.writeCharacteristic(c);
        }
        if (!isConnected() || c.getValue() == null || c.getValue().length > 20) {
            return false;
        }
        byte[] chunk = c.getValue().clone();
        main.post(() -> getGattCallback().onCharacteristicWrite(real, c, BluetoothGatt.GATT_SUCCESS));
        for (byte[] answer : LockStandIn.write(chunk)) {
            for (int i = 0; i < answer.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20));
                main.post(() -> {
                    if (notifying && isConnected()) {
                        notify.setValue(piece);
                        getGattCallback().onCharacteristicChanged(real, notify, piece);
                    }
                });
            }
        }
        if (LockStandIn.takeDrop()) {
            main.post(() -> notifyDisconnection(real.getDevice().getAddress()));
        }
        return true;
    }

    @Override
    @Implementation
    protected void disconnect() {
        if (notify == null) {
            super.disconnect();
        } else if (!LockStandIn.silent) {
            main.post(() -> notifyDisconnection(real.getDevice().getAddress()));
        }
    }
}
