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
public class Cfg_obd1read extends ChildAbstractActivity{
	
	/**
	 * Request codes tell the two child results apart; Cfg_toyocom uses the same values.
	 */
	private static final int REQUEST_CONFIG_DISPLAY = 4;
	private static final int REQUEST_CONFIG_ENGINE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Base-class progress dialogs are built on parentCtx, so it must be set before any is
		// shown.
		parentCtx = this;
        // Show indeterminate progress in the title bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
		// The window feature above must be requested before this call, or Android throws.
		setContentView(R.layout.obd1read_configuration);
		
		// Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        // Initialize the button that opens the display settings
        Button deviceButton = (Button) findViewById(R.id.buttonOBD1READDisplaySettings);
        deviceButton.setOnClickListener(mDisplaySettingsListener);

        // Initialize the button that opens the engine settings
        Button configButton = (Button) findViewById(R.id.buttonOBD1READEngineSpecs);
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
			Intent serverIntent = new Intent(Cfg_obd1read.this, DisplayConfiguration.class);
		    startActivityForResult(serverIntent, REQUEST_CONFIG_DISPLAY);
		}
	};
	
	public View.OnClickListener mEngineSettingsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// we launch the activity as a child and get a result back!!
			Intent serverIntent = new Intent(Cfg_obd1read.this, EngineSpecConfig.class);
		    startActivityForResult(serverIntent, REQUEST_CONFIG_ENGINE);
		}
	};
}
