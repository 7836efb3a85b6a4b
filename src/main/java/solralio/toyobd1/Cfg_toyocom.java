package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Settings menu with two buttons, each opening a child settings screen for a result.
 */
public class Cfg_toyocom extends ChildAbstractActivity {
	
	/**
	 * Request codes tell the two child results apart; Cfg_obd1read uses the same values.
	 */
	private static final int REQUEST_CONFIG_DISPLAY = 4;
	private static final int REQUEST_CONFIG_ENGINE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Base-class progress dialogs need parentCtx; the window feature below must be requested
		// before setContentView.
		parentCtx = this;
		
        // Show indeterminate progress in the title bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Set up the window layout
        setContentView(R.layout.toyocom_configuration);
		
        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        // Initialize the button that opens the display settings
        Button deviceButton = (Button) findViewById(R.id.button2k15DisplaySettings);
        deviceButton.setOnClickListener(mDisplaySettingsListener);

        // Initialize the button that opens the engine settings
        Button configButton = (Button) findViewById(R.id.button2k15EngineSpecs);
        configButton.setOnClickListener(mEngineSettingsListener);
        
	}

	@Override
    protected void onStart() {
	    super.onStart();
	    
   }
	
	@Override	   
	protected void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Field initializers run at construction, so this listener exists before onCreate attaches it.
	 */
	public View.OnClickListener mDisplaySettingsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// we launch the activity as a child and get a result back!!
			Intent serverIntent = new Intent(Cfg_toyocom.this, DisplayConfiguration.class);
		    startActivityForResult(serverIntent, REQUEST_CONFIG_DISPLAY);
		}
	};
	
	public View.OnClickListener mEngineSettingsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// we launch the activity as a child and get a result back!!
			Intent serverIntent = new Intent(Cfg_toyocom.this, EngineSpecConfig.class);
		    startActivityForResult(serverIntent, REQUEST_CONFIG_ENGINE);
		}
	};
}
