/*
 * Opens the password settings for a device whose settings arrive as intent extras. onCreate wraps
 * those extras in a DeviceSettingsStore. The reset button turns that store back into a bundle and
 * passes it on to Base2k15DeviceConfigurePassword.
 */
package solralio.toyobd1.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import solralio.toyobd1.R;
import solralio.toyobd1.DeviceSettingsStore;

public class Base2K15DeviceSettings extends BaseActivity {

    /**
     * Filled once in onCreate and read when the reset button is clicked.
     */
    DeviceSettingsStore deviceData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        Intent intent = this.getIntent();
        Bundle data = intent.getExtras();
        deviceData = new DeviceSettingsStore(data);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.toyocom_settings_toyocom);
        setResult(RESULT_CANCELED);


        Button buttonTCreset = (Button) findViewById(R.id.buttonTCreset);

        buttonTCreset.setOnClickListener(resetPasswordListener);

    }

    public View.OnClickListener resetPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Base2K15DeviceSettings.this, Base2k15DeviceConfigurePassword.class);
            // replaceExtras swaps the whole extras set for the store's bundle instead of merging
            // the two.
            intent.replaceExtras(deviceData.toBundle());
            startActivityForResult(intent, 6);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
