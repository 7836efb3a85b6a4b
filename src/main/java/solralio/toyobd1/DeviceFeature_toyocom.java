/*
 * Menu screen with engine and transmission buttons. The engine button opens Toyocom_feature_engine
 * for a result, passing the cached EEPROM and RAM state words as the CONFIG_WORD and
 * RAM_CONFIG_WORD extras. The transmission handler and both device callbacks do nothing.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class DeviceFeature_toyocom extends Base2K15DeviceFeature {
    public View.OnClickListener mEngineListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent serverIntent = new Intent(DeviceFeature_toyocom.this, Toyocom_feature_engine.class);
            serverIntent.putExtra("CONFIG_WORD", deviceConfig.eeprom_boolean_states_word);
            serverIntent.putExtra("RAM_CONFIG_WORD", deviceConfig.ram_boolean_state_word);
            startActivityForResult(serverIntent, REQUEST_ENGINE_TASK);
        }

    };
    public View.OnClickListener mTransmissionListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    /**
     * Request codes that tell returned results apart; only the engine code is used in this class.
     */
    private static final int REQUEST_ENGINE_TASK = 4;
    private static final int REQUEST_TRANSMISSION_TASK = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and layout come before super.onCreate, and the buttons must exist
        // before their listeners are attached.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.toyocom_features);
        setResult(Activity.RESULT_CANCELED);
        Button enginereadButton = (Button) findViewById(R.id.button2k15_engine);
        enginereadButton.setOnClickListener(mEngineListener);
        Button transmissionreadButton = (Button) findViewById(R.id.button2k15_transmission);
        transmissionreadButton.setOnClickListener(mTransmissionListener);
        parentCtx = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void ExecuteDeviceConfigLogic() {

    }

    @Override
    protected void ExecuteSETCFlogic(int _val) {

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
