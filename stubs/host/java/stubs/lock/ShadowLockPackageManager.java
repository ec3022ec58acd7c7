// Stand-in for a phone that has Bluetooth LE, as the lock needs (Robolectric's stock package manager shadow,
// extended): every run's package manager reports FEATURE_BLUETOOTH_LE; a test may take it away with setSystemFeature.
package stubs.lock;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowLockPackageManager extends ShadowApplicationPackageManager {
    public ShadowLockPackageManager() {
        setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }
}
