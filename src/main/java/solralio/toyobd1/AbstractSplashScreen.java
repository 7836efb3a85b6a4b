/*
 * Base splash activity with request codes, intent keys and the preference keys under which the
 * chosen device is stored. onActivityResult shows a toast and finishes when the Bluetooth enable
 * request returns anything but RESULT_OK, and ignores other request codes. ApplyLicense asks
 * LicenseValidator for the device type of an address, then saves or clears the stored name and
 * address and keeps the address in device_license.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class AbstractSplashScreen  extends Activity 
{

	/** Intent request codes */
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	public static final int REQUEST_ENABLE_BT = 3;	
	public static final int REQUEST_CONFIG_DISPLAY = 4;
    public static final int REQUEST_CONFIG_ENGINE = 5;
    public static final int REQUEST_EXPORT_DATA_CFG  = 6;
    public static final int REQUEST_EXPORT_DATA  = 7;
    public static final int REQUEST_GLOSSARY = 8;
    public static final int REQUEST_REPLAY_DATA_CFG = 9;
    /**
     * Shares code 9 with REQUEST_REPLAY_DATA_CFG, so results for either arrive under the same
     * request code.
     */
    public static final int REQUEST_IMPORT_DATA = REQUEST_REPLAY_DATA_CFG;
     
    /** Intent keys */    
    public static final String INTENT_ECUS = "ECUS_LIST";
    public static final String INTENT_REPLAY_RUNNING = "REPLAY_RUNNING";
    public static final String INTENT_SOURCES = "SOURCE_LIST";
    

    /** Preference keys of the stored device */
    public static final String DEVICE_NAME_FIELD = "device_desc";
    public static final String DEVICE_MAC_FIELD = "device_MAC";    
    
    /**
     * Set by ApplyLicense to the stored address, and left empty when the device type is 0.
     */
    protected String device_license;
    
    public AbstractSplashScreen() 
    {
       
    }     
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        switch (requestCode) 
        {
        
        // Any result other than RESULT_OK, including a cancel, ends this activity.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode != Activity.RESULT_OK) 
            {
                // User did not enable Bluetooth
                 Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                // Finish the activity
                finish();
            } 
            break;

        default:
            break;
        }
    }
    
    
    @Override
    protected void onDestroy() 
    {
      super.onDestroy();
    }    

    /**
     * Updates the device license and the stored device
     * @param _address
     * @param _desc
     * @return the device description
     */
    protected String ApplyLicense(String _address, String _desc)
    {
    	// Device type 0 clears the stored device
    	if(LicenseValidator.GetDeviceType(_address) == 0)
        {
        	// Type 0 blanks both values, so empty strings are saved, returned and kept in
        	// device_license.
        	_address = _desc = "";
            SharedPreferences myPreferences = getSharedPreferences(this.getString(R.string.app_name), 0);            
            SharedPreferences.Editor editor = myPreferences.edit();

            editor.putString(DEVICE_NAME_FIELD, _desc);
            editor.putString(DEVICE_MAC_FIELD, _address);
            // commit() writes synchronously before it returns.
            editor.commit();            	
        }
    	else
        {
    		SharedPreferences myPreferences = getSharedPreferences(this.getString(R.string.app_name), 0);
    		SharedPreferences.Editor editor = myPreferences.edit();
            
    		// Otherwise the given name and address are written under the same keys when this
    		// comparison with the stored values holds.
    		if( myPreferences.getString(DEVICE_NAME_FIELD, "") != _desc || 
    			myPreferences.getString(DEVICE_MAC_FIELD, "") != _address)
            {
                editor.putString(DEVICE_NAME_FIELD, _desc);
                editor.putString(DEVICE_MAC_FIELD, _address);
                editor.commit();
            }
        }
    		
        device_license = _address;
        return _desc;
    }
    
    
}
