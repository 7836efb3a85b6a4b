package solralio.toyobd1.UI;

import android.content.Context;

import solralio.toyobd1.AbstractSplashScreen;

/** The other version's name for the root AbstractSplashScreen and its licence-applying device label. */
public class BluetoothBaseActivity extends AbstractSplashScreen {
    public Context context;
    protected String deviceAddress;

    /** Stores the device when licensed (clears it when not) and gives its label. */
    public String buildDeviceLabel(Context context, String address, String desc) {
        String label = ApplyLicense(address, desc);
        deviceAddress = device_license;
        return label;
    }
}
