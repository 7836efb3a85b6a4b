/*
 * Screen with two toggle buttons that ask, by broadcast, to switch an OBD1 data stream and a CEL
 * output on or off. Their current states come from two integer words, first from the launching
 * intent's extras and later from DEVICE_CONFIGURATION broadcasts. Each button sends the opposite
 * of bit 0 of its word. MyEngineStateConfigReceiver shows the outcome of the matching result
 * broadcast, then broadcasts DeviceConfigPlease to ask for the configuration again. The receiver
 * is registered in onCreate and unregistered in onDestroy, so results and updates arrive during
 * the whole life of the screen.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class Toyocom_feature_engine extends ChildAbstractActivity {

	MyEngineStateConfigReceiver configRcv;
	public final static String STATE = "state";
	public final static String OBD1_INTENT = "OBD1Intent";
	public final static String OBD1_INTENT_RESULT = "OBD1IntentResult";
	public final static String CEL_INTENT = "CELIntent";
	public final static String CEL_INTENT_RESULT = "CELIntentResult";
	public final static String INTENT_OUTCOME = "return_value";
	/**
	 * Bit 0 of each word is the state its button inverts; both words are overwritten by every
	 * DEVICE_CONFIGURATION broadcast.
	 */
	int eepromBooleanStates;
    int ramBS;
	
	public View.OnClickListener mLogListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent myIntent = new Intent(OBD1_INTENT);
        	Boolean state;
        	// Example: with eepromBooleanStates 0x3, bit 0 is 1 and false is sent; with 0x2, bit 0
        	// is 0 and true is sent. The other bits are ignored.
        	if ((eepromBooleanStates & 0x1) == 1)
        		state = false;
        	else
        		state = true;
        	
        	myIntent.putExtra("state", state ); // just to make things more human readable
        	sendBroadcast(myIntent);	
        }	
    };
    
    public View.OnClickListener mCELListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent myIntent = new Intent(CEL_INTENT);
        	Boolean state;
        	// Same rule on ramBS: true is sent when bit 0 is clear and false when it is set.
        	if ((ramBS & 0x1) == 1)
        		state = false;
        	else
        		state = true;
        	
        	myIntent.putExtra("state", state ); // just to make things more human readable
        	sendBroadcast(myIntent);	
        }	
    };
    
    @Override
	public void DismissStopProgressDialog(Context context, android.content.Intent intent) {
    	// Nulled after dismissing, so a second call finds nothing to dismiss.
    	if (pd != null) {
    		pd.dismiss();
    		pd = null;
    	}
    	
    	// results are handled by MyEngineStateConfigReceiver
    	if ((intent != null) && intent.getAction().equals(OBD1_INTENT_RESULT)) {
    	}
    	else if ((intent != null) && intent.getAction().equals(CEL_INTENT_RESULT)) {
    	}
    }
	
	public class MyEngineStateConfigReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
			Bundle bdl = intent.getExtras();

			// Check for configuration info sent by the device
			if ((intent != null) && 
					intent.getAction().equals("DEVICE_CONFIGURATION")) {
				// Missing keys read as 0, so the next press of either button would send true.
				eepromBooleanStates = bdl.getInt("CONFIG_WORD");
				ramBS  = bdl.getInt("RAM_CONFIG_WORD");
			}
			
			
			if ((intent != null) && intent.getAction().equals(OBD1_INTENT_RESULT)) {
	            // Outcome 1 reports a wrong password, and 5 or 6 report the new stream state; any
	            // other value, including 0 for a missing key, shows no toast.
	            int outcome = bdl.getInt(INTENT_OUTCOME);
	            switch(outcome){
	            case 1:
	            	Toast.makeText(getApplicationContext(), "wrong device password",Toast.LENGTH_SHORT).show();
	            break;
	            case 5:{
	            	Toast.makeText(getApplicationContext(), "OBD1 stream ON",Toast.LENGTH_SHORT).show();
	            	break;
	            }
	            case 6:{
	            	Toast.makeText(getApplicationContext(), "OBD1 stream OFF",Toast.LENGTH_SHORT).show();
	            	break;
	            }
	            }
	            // Sent after every result, whatever the outcome; a DEVICE_CONFIGURATION reply
	            // updates the words the buttons read.
	            Intent myIntent = new Intent("DeviceConfigPlease");
	    		sendBroadcast(myIntent);
	    	}
			
			if ((intent != null) && intent.getAction().equals(CEL_INTENT_RESULT)) {
	            // Same outcome codes as the OBD1 result, with CEL messages.
	            int outcome = bdl.getInt(INTENT_OUTCOME);
	            switch(outcome){
	            case 1:
	            	Toast.makeText(getApplicationContext(), "wrong device password",Toast.LENGTH_SHORT).show();
	            break;
	            case 5:{
	            	Toast.makeText(getApplicationContext(), "CEL output ON",Toast.LENGTH_SHORT).show();
	            	break;
	            }
	            case 6:{
	            	Toast.makeText(getApplicationContext(), "CEL output OFF",Toast.LENGTH_SHORT).show();
	            	break;
	            }
	            }
	            Intent myIntent = new Intent("DeviceConfigPlease");
	    		sendBroadcast(myIntent);
	    	}
			
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentCtx = this;
		Intent intent = getIntent();
        
		// The launching intent must carry extras, otherwise getExtras returns null and this
		// throws; a missing key reads as 0.
		eepromBooleanStates = intent.getExtras().getInt("CONFIG_WORD");
		ramBS = intent.getExtras().getInt("RAM_CONFIG_WORD");
		
		// Set up the window layout
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.toyocom_engine_task);
 
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        
    	Button dataButton = (Button) findViewById(R.id.button2k15obd1_data);
    	dataButton.setOnClickListener(mLogListener);
    	
    	Button celButton = (Button) findViewById(R.id.button2k15pull_codes);
    	celButton.setOnClickListener(mCELListener);
    	
    	configRcv = new MyEngineStateConfigReceiver();
    	// Registered once, until onDestroy
        IntentFilter filterList = new IntentFilter();
        // Covers the two result actions and configuration updates, which are the only actions
        // onReceive handles.
        filterList.addAction(OBD1_INTENT_RESULT);
        filterList.addAction(CEL_INTENT_RESULT);
        filterList.addAction("DEVICE_CONFIGURATION");
        registerReceiver(configRcv, filterList);
    }
	
	 @Override
    protected void onStart() {
		super.onStart();
	}
	
	 @Override
	protected void onDestroy() {
		unregisterReceiver(configRcv);
        super.onDestroy();
	}
}
