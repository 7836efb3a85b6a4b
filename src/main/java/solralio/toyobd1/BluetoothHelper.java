package solralio.toyobd1;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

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

    /** The device type of the stored device, as the connection broadcast carries it. */
    public static int getConnectionState(Context context, String address) {
        return LicenseValidator.GetDeviceType(address);
    }

    /** Asks the user to switch Bluetooth on, as TOYOBD1Activity does. */
    public static void ensureBluetoothEnabled(Activity activity) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), AbstractSplashScreen.REQUEST_ENABLE_BT);
    }
}
