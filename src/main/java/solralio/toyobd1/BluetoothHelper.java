package solralio.toyobd1;

import android.content.Context;

/**
 * The other version's Bluetooth look-ups, answered by the root's LicenseValidator.
 */
public class BluetoothHelper {
    public static boolean isKnownDevice(String address, Context context) {
        return LicenseValidator.IsLicenseValid(address);
    }

    public static int getDeviceType(Context context, String address) {
        return LicenseValidator.GetDeviceType(address);
    }
}
