/*
 * Offers three password actions for a device whose settings arrive as extras. Each button starts
 * Base2k15DeviceChangePassword with the same settings bundle and an action naming the mode:
 * change, reset to default, or apply. That screen uses the action to pick its layout.
 */
package solralio.toyobd1.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import solralio.toyobd1.R;
import solralio.toyobd1.DeviceSettingsStore;

public class Base2k15DeviceConfigurePassword extends BaseActivity {

    /**
     * Built once from the launching intent's extras and passed on unchanged to every launch.
     */
    DeviceSettingsStore deviceData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();

        deviceData = new DeviceSettingsStore(extras);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.configure_password);
        setResult(RESULT_CANCELED);

        Button change = (Button) findViewById(R.id.buttonPWDrequest);
        Button undefault = (Button) findViewById(R.id.buttonPWDdefault);
        Button apply = (Button) findViewById(R.id.buttonApplyPWD);

        change.setOnClickListener(changePasswordListener);
        undefault.setOnClickListener(defaultPasswordListener);
        apply.setOnClickListener(applyPasswordListener);
        // The apply button is made visible explicitly, whatever its visibility in the layout.
        apply.setVisibility(View.VISIBLE);
    }

    public View.OnClickListener changePasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In change mode, the started screen shows an editable field limited to 5 letters or
            // digits.
            launchPasswordActivity(6);
        }
    };

    public View.OnClickListener defaultPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchPasswordActivity(7);
        }
    };

    public View.OnClickListener applyPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchPasswordActivity(8);
        }
    };

    // type is also used as the request code: 6 change, 7 reset to default, 8 apply
    void launchPasswordActivity(int type) {
        Intent intent = new Intent(Base2k15DeviceConfigurePassword.this, Base2k15DeviceChangePassword.class);
        // replaceExtras gives the started screen exactly the store's bundle, which it rebuilds
        // into its own DeviceSettingsStore.
        intent.replaceExtras(deviceData.toBundle());
        switch (type) {
            case 8:
                intent.setAction("REQUEST_PASSWORD_APPLY");
                break;
            case 6:
                intent.setAction("REQUEST_PASSWORD_CHANGE");
                break;
            case 7:
                intent.setAction("REQUEST_PASSWORD_RESET");
                break;
            default:
                // Any other type returns before starting anything, so no activity is launched
                // without a mode action.
                return;
        }

        startActivityForResult(intent, type);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
