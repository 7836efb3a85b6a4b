package solralio.toyobd1.UI;

import android.content.Context;
import android.content.Intent;

import solralio.toyobd1.Base2K15DeviceFeature;
import solralio.toyobd1.DeviceSettingsStore;

/**
 * The other version's name for the root Base2K15DeviceFeature (config request, receivers,
 * disconnect and adapter-settings buttons), with the hooks its fan-controller screen implements.
 */
public abstract class ConfigScreenActivity extends Base2K15DeviceFeature {
    public Context context;
    protected DeviceSettingsStore settings;

    protected abstract void onDisconnect();

    protected abstract void onApplyResult(int rc);

    protected abstract void populateScreen();

    protected void hideProgress() {
        DismissStopProgressDialog(null, null);
    }

    @Override
    protected void ExecuteDeviceConfigLogic() {
        settings = new DeviceSettingsStore(deviceConfig.toBundle());
        populateScreen();
    }

    /** Once applied, the configuration is asked for again, as the root fan screen does. */
    @Override
    protected void ExecuteSETCFlogic(int rc) {
        onApplyResult(rc);
        if (rc == 0) sendBroadcast(new Intent(DEVICE_CONFIG_PLEASE));
    }
}
