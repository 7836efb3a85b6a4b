package solralio.toyobd1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public abstract class Base2K15DeviceFeature extends ChildAbstractActivity
{
    // Broadcast actions
    public static final String DEVICE_CONFIG_PLEASE = "DeviceConfigPlease";
    public static final String REQUEST_DISCONNECT = "DisconnectPlease";
    public static final String FAN_CONTROL_SET_FAN = "FanControlSetFan";
    public static final String FAN_CONTROL_SET_CFG = "FanControlSetCfg";    
    

    /** Set configuration result action and its value key */
    public static final String SET_CFG_RESULT   = "result";
    public static final String SET_CFG_RESULT_VALUE  = "outcome_value";

    /** Intent request codes */
    public static final int REQUEST_CONFIG_ADAPTER = 6;

    protected Base2k15DeviceConfig deviceConfig; 
    MyDeviceConfigReceiver configRcv;
    /**
     * Called when the activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Get configure device button and set its listeners
        Button disconnectButton = (Button) findViewById(R.id.button2k15Disconnect);
        disconnectButton.setOnClickListener(mDisconnectListener);

        // Get configure adapter button and set its listeners
        Button adapterSettings = (Button) findViewById(R.id.buttonAdapterSetting);
        adapterSettings.setOnClickListener(mDAdapterListener);
        
    	configRcv = new MyDeviceConfigReceiver();              
    }

    @Override
    protected void onStart() 
    {
        super.onStart();

    	active = true;
    	
    	// Request device configuration
        Intent intent = new Intent(Base2K15DeviceFeature.DEVICE_CONFIG_PLEASE);
        sendBroadcast(intent);
                
    	// Specify what kind of intent this BroadcastReceiver is to handle, and register it.
    	IntentFilter filterList = new IntentFilter();
    	
        filterList.addAction(DEVICE_CONFIGURATION);        
        filterList.addAction(SET_CFG_RESULT);        
    	
        this.registerReceiver(configRcv, filterList);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }    
    
    /**
     * The on-stop method
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	active = false;
        // Unregister broadcast listeners; onStart registers them again and asks for the
        // configuration
        this.unregisterReceiver(configRcv);
    }    
    
    // Execute this whenever right after device config is set
    abstract protected void ExecuteDeviceConfigLogic();
    abstract protected void ExecuteSETCFlogic(int outcome);
        
    
    // Create an anonymous implementation of OnClickListener
    public View.OnClickListener mDisconnectListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
        	{
        		Intent intent = new Intent(REQUEST_DISCONNECT);
        		sendBroadcast(intent);
        		setResult(Activity.RESULT_CANCELED);
    	    	finish();        		
        	}
        }
    };    
    
    public View.OnClickListener mDAdapterListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            Intent serverIntent = new Intent(Base2K15DeviceFeature.this, solralio.toyobd1.UI.Base2K15DeviceSettings.class);
            startActivityForResult(serverIntent, REQUEST_CONFIG_ADAPTER);
        }
    };
    
    // True while the activity is started
	public static boolean active = false;
    
    /**
     * Receives the device configuration and the set configuration results.
     * 
     */
    public class MyDeviceConfigReceiver extends BroadcastReceiver
    {

        /**
         * Called when a registered broadcast is received.
         *  
         * @param context the context
         * @param intent the received intent and its data
         */
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);

            Bundle bdl = intent.getExtras();
            
        	// get name of intent
            if(intent.getAction().equals(DEVICE_CONFIGURATION))
            {
                int type = bdl.getInt("type");

                switch(type)
                {
                	case 2:
                			deviceConfig = new EepromData2K15(bdl);
                			ExecuteDeviceConfigLogic();
                        break;
                    case 3:
                            deviceConfig = new FanControlConfig(bdl);
                            ExecuteDeviceConfigLogic();
                            break;
                }
            }   
            else if(intent.getAction().equals(SET_CFG_RESULT))
            {
                int result = bdl.getInt(SET_CFG_RESULT_VALUE);
                ExecuteSETCFlogic(result);
            }
        }        
    }    
}
