/*
 * Main menu screen whose buttons open device, Bluetooth, configuration, data management and
 * glossary screens, picking targets from the integer that LicenseValidator.GetDeviceType returns.
 * onCreate shows the saved device, wires each button and enables the device and configuration
 * buttons by license type; choosing a new device in DeviceListActivity repeats that check. For
 * types 2 and 3 the device button only broadcasts CONNECT_PLEASE, and the feature screen opens
 * later, when MyBTConnectionStateReceiver gets a CONNECTION_STATUS broadcast with state 3 while
 * the menu is between onStart and onStop. Results from the management and OBD1READ screens can
 * close this menu with RESULT_OK.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import solralio.toyobd1.UI.Cfg_obd1read;
import solralio.toyobd1.UI.DeviceFeature_FanControler;
import solralio.toyobd1.UI.DeviceListActivity;

public class SplashScreen2k15 extends AbstractSplashScreen {
   
	/**
	 * Created in onCreate before onStart registers it, so the first registration never sees null.
	 */
	MyBTConnectionStateReceiver stateRcv;
	/**
	 * True only between onStart and onStop; being static, it reflects whichever instance last
	 * started or stopped.
	 */
	static public boolean active = false;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts on REQUEST_MANAGE and
	 * REQUEST_DEVICE_FEATURE_OBD1READ, while results for REQUEST_CONFIG and REQUEST_DEVICE_FEATURE
	 * are ignored.
	 */
	private static final int REQUEST_CONFIG = 10;
	private static final int REQUEST_MANAGE = 11;
	private static final int REQUEST_DEVICE_FEATURE_OBD1READ = 12;
	private static final int REQUEST_DEVICE_FEATURE = 13;
	public final static String CONNECT_PLEASE ="Connect_please";
	// Pass this to Broadcast INTENT,
	// use as action to obtain current data for device
	public final static String CONNECTION_STATUS = "connection_status";
	/**
	 * Int extra keys read by MyBTConnectionStateReceiver; a missing key reads as 0, and state 0
	 * does nothing.
	 */
	public final static String TYPE = "device_type";
	public final static String STATE = "state";
	
	/**
	 * Type 1 opens its feature screen at once; types 2 and 3 only ask for a connection, and their
	 * screen is opened by MyBTConnectionStateReceiver on a state 3 broadcast. Type 0 and other
	 * values do nothing, and onUpdateDeviceFeature already disables this button for type 0.
	 */
	public View.OnClickListener mDeviceFeatureListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent serverIntent;
        	switch ( LicenseValidator.GetDeviceType(device_license) ){
        		case 1: // OBD1READ
        			serverIntent = new Intent(SplashScreen2k15.this,DeviceFeature_obd1read.class);
                    startActivityForResult(serverIntent, REQUEST_DEVICE_FEATURE_OBD1READ);
        			break;
        		case 2: // TOYOCOM
        		case 3: // FAN_CONTROLLER
                    Intent myIntent = new Intent(CONNECT_PLEASE);
    				sendBroadcast(myIntent);
        			break;
        		default:
        			break;
            }
        }	
    };
	
    public View.OnClickListener mConfigBTListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent serverIntent = new Intent(SplashScreen2k15.this,DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
        }	
    };
    
	
	/**
	 * Type 2 has its own configuration screen while types 1 and 3 share Cfg_obd1read; both return
	 * under REQUEST_CONFIG, whose result is not acted on.
	 */
	public View.OnClickListener mConfigListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent serverIntent;
        	switch ( LicenseValidator.GetDeviceType(device_license) ){
        		case 2: // TOYOCOM
        			serverIntent = new Intent(SplashScreen2k15.this,Cfg_toyocom.class);
                    startActivityForResult(serverIntent, REQUEST_CONFIG);
        			break;
        		case 1: // OBD1READ
        		case 3: // FAN_CONTROLLER
        			serverIntent = new Intent(SplashScreen2k15.this,Cfg_obd1read.class);
                    startActivityForResult(serverIntent, REQUEST_CONFIG);
        			break;
        		default:
        			break;
            }
        }	
    };
	
    
    /**
     * Every type from 0 to 3 opens the same management screen, so this button works even with no
     * licensed device; other values do nothing.
     */
    public View.OnClickListener mManageListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent serverIntent;
        	switch ( LicenseValidator.GetDeviceType(device_license) ){
        		case 0: // NONE
        		case 1: // OBD1READ
        		case 2: // TOYOCOM
        		case 3: // FAN_CONTROLLER
        			serverIntent = new Intent(SplashScreen2k15.this,ManageData_obd1read.class);
        			// Copies the extras this menu was started with, so the management screen gets
        			// the same launch data.
        			serverIntent.putExtras(getIntent().getExtras());
                    startActivityForResult(serverIntent, REQUEST_MANAGE);
        			break;
        		default:
        			break;
            }
        }	
    };
	
	public View.OnClickListener mGlossaryListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent serverIntent = new Intent(SplashScreen2k15.this,GlossaryActivity.class);
            startActivityForResult(serverIntent, REQUEST_GLOSSARY);
        }	
    };
	
	
	/**
	 * Enables or disables the device and configuration buttons from the type GetDeviceType derives
	 * from info: 0 disables both, any other value enables both. The Bluetooth settings button is
	 * never touched here, so a device can always be chosen.
	 */
	private void onUpdateDeviceFeature(String info) {
		final Button deviceButton = (Button) findViewById(R.id.button2k15DeviceFeature);
		final Button configButton = (Button) findViewById(R.id.button2k15Config);
		
		switch ( LicenseValidator.GetDeviceType(info) ){
    		case 0: // NONE
    			// Disable buttons
    			deviceButton.setEnabled(false);
    			configButton.setEnabled(false);
    			break;
    		default:
    			deviceButton.setEnabled(true);
    			configButton.setEnabled(true);
    			break;
        }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        device_license = "";
		super.onCreate(savedInstanceState);
       
        // Set up the window layout
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.splash_screen_2k15);
 
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        
    	final SharedPreferences myPreferences = this.getSharedPreferences(getString(R.string.app_name), 0);

    	// Device name and MAC are read from preferences named after the app; with nothing saved,
    	// the name falls back to the device string resource and the MAC to an empty string.
    	String device_desc = myPreferences.getString("device_desc", getString(R.string.device));
		String device_mac = myPreferences.getString("device_MAC", "");
    	TextView tview = (TextView) findViewById(R.id.textView2k15device);
    	tview.setText(ApplyLicense(device_mac, device_desc));
    	
    	Button deviceButton = (Button) findViewById(R.id.button2k15DeviceFeature);
    	deviceButton.setOnClickListener(mDeviceFeatureListener);
    	
    	Button configButton = (Button) findViewById(R.id.button2k15BTSetting);
    	configButton.setOnClickListener(mConfigBTListener);
    	
    	Button configDisplayButton = (Button) findViewById(R.id.button2k15Config);
    	configDisplayButton.setOnClickListener(mConfigListener);
    	
    	Button manageButton = (Button) findViewById(R.id.button2k15Manage);
    	manageButton.setOnClickListener(mManageListener);
    	
    	Button glossaryButton = (Button) findViewById(R.id.button2k15Glossary);
    	glossaryButton.setOnClickListener(mGlossaryListener);
    	
    	stateRcv = new MyBTConnectionStateReceiver();
    	// Runs after every listener is set, so the first button state follows the saved device.
    	onUpdateDeviceFeature(device_mac);
    }
	
	@Override
	public void onStart(){
        super.onStart();
        active = true;
        IntentFilter filterList = new IntentFilter();
        filterList.addAction(CONNECTION_STATUS);
        // Only CONNECTION_STATUS passes this filter, so the receiver's action check always
        // matches.
        registerReceiver(stateRcv, filterList);
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
	}
	
	@Override
    public void onStop() {
        super.onStop();
        active = false;
        // Registered again in onStart: a stopped menu opens no screen on a connection
        unregisterReceiver(stateRcv);

	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
            	try {
	            	// If DeviceListActivity returned no data, data or an extra is null; the
	            	// exception is swallowed and the shown device stays unchanged.
	            	Bundle extras = data.getExtras();
	            	String info = extras.get(DeviceListActivity.EXTRA_DEVICE_INFO).toString();
	            	String mac = extras.get(DeviceListActivity.EXTRA_DEVICE_ADDRESS).toString();
	            	
	                TextView tview = (TextView) findViewById(R.id.textView2k15device);
	            	tview.setText(ApplyLicense(mac, info));
	            	// Blocks the calling thread for 250 ms before the buttons are re-evaluated.
	            	SystemClock.sleep(250);
            	}
            	catch (Exception ex){
            		// no device data returned, keep the current one
            	}
            	finally {
	            	// In finally, so the buttons are re-evaluated from device_license even when no
	            	// device came back.
	            	onUpdateDeviceFeature(device_license);
            	}
            	break;
            case REQUEST_MANAGE:
            	// Starting a replay closes the menu without setting a result, so the caller still
            	// sees the RESULT_CANCELED set in onCreate. RESULT_OK is passed on before closing,
            	// and any other code keeps the menu open.
            	if (resultCode == ReplayDataActivity.REPLAY_INTENT_START_REPLAY)
            		this.finish();
            	else if (resultCode == Activity.RESULT_OK) {
            		setResult(Activity.RESULT_OK);
                    // Finish activity
                    finish();
            	}
            	break;
             case REQUEST_DEVICE_FEATURE_OBD1READ:
	            	// Only RESULT_OK closes the menu, passing RESULT_OK on to its caller.
	            	if (resultCode == Activity.RESULT_OK) {
	            		setResult(Activity.RESULT_OK);
	                    // Finish activity
	                    finish();
	            	}
                break;
        }
    }
	
	/**
	 * Opens the feature screen for the reported device type when a CONNECTION_STATUS broadcast
	 * carries state 3; states 0 to 2 and other values do nothing.
	 */
	public class MyBTConnectionStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
			Bundle bdl = intent.getExtras();

			if (intent.getAction().equals(CONNECTION_STATUS)) {
				int type = bdl.getInt(TYPE);
				int state = bdl.getInt(STATE);
				
				switch (state){
				case 0: //didn't work out
					break;
				case 1: // Connection status for device
					break;
					
				case 2: // Connection status for device
					break;
					
				case 3: // Connection status for device
					// Skips opening while the TOYOCOM screen is already active, so repeated state
					// 3 broadcasts don't stack copies of it.
					if (DeviceFeature_toyocom.active == true)
						break;
					// Only types 2 and 3 have a screen to open; both return under
					// REQUEST_DEVICE_FEATURE, which onActivityResult ignores.
					switch(type){
					case 0: // NONE
						break;
					case 1: // OBD1READ
						break;
					case 2: // TOYOCOM
						Intent serverIntent = new Intent(SplashScreen2k15.this,DeviceFeature_toyocom.class);
        				startActivityForResult(serverIntent, REQUEST_DEVICE_FEATURE);
						break;
					case 3: // FAN_CONTROLLER
						serverIntent = new Intent(SplashScreen2k15.this,DeviceFeature_FanControler.class);
        				startActivityForResult(serverIntent, REQUEST_DEVICE_FEATURE);
						break;
					case 4: // UNKNOWN
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
