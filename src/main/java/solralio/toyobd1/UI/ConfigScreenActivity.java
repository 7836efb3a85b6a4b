package solralio.toyobd1.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import solralio.toyobd1.DeviceSettingsStore;
import solralio.toyobd1.R;

/**
 * The other version's name for the root Base2K15DeviceFeature: asks for the device configuration,
 * shows it when it comes, passes on the apply results (asking again once applied), and wires the
 * disconnect and adapter-settings buttons.
 */
public abstract class ConfigScreenActivity extends BaseActivity {
    protected DeviceSettingsStore settings;

    protected abstract void onDisconnect();

    protected abstract void onApplyResult(int rc);

    protected abstract void populateScreen();

    protected void hideProgress() {
        handleResult(null, null);
    }

    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(DEVICE_CONFIGURATION)) {
                settings = new DeviceSettingsStore(intent.getExtras());
                populateScreen();
            } else {
                int rc = intent.getIntExtra("outcome_value", 3);
                onApplyResult(rc);
                if (rc == 0) sendBroadcast(new Intent("DeviceConfigPlease"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.button2k15Disconnect).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendBroadcast(new Intent("DisconnectPlease"));
                onDisconnect();
            }
        });
        findViewById(R.id.buttonAdapterSetting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ConfigScreenActivity.this, Base2K15DeviceSettings.class);
                if (settings != null) intent.replaceExtras(settings.toBundle());
                startActivityForResult(intent, 6);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(DEVICE_CONFIGURATION);
        filter.addAction("result");
        registerReceiver(configReceiver, filter);
        sendBroadcast(new Intent("DeviceConfigPlease"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(configReceiver);
        super.onDestroy();
    }
}
