/*
 * Main dashboard of the app: it holds the Bluetooth link service, receives decoded ECU frames,
 * analog-input frames, knock data and device replies through mHandler, and draws them in one of
 * four layouts (old text table, graph, new text, trip computer). UpdateLayout rereads every
 * display and engine setting from the shared preferences and swaps the content view, so it has to
 * run before frames arrive for units, metering and injector values to be current. Other screens of
 * the app reach this activity only through broadcast intents; the three receivers registered in
 * onCreate turn them into BTComService calls, and the service's answers come back as Handler
 * messages that are rebroadcast as result intents. Each live frame is matched against five ECU
 * families, which can rewrite the metering setting and the title.
 */
package solralio.toyobd1;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import solralio.toyobd1.UI.Base2k15DeviceChangePassword;

/**
 * Fields and constants such as ctx, LightingMode, flagInvertion, fanState, the sound pool,
 * ectAlarmTrigger, the heartbeat colors and the REQUEST_ and MESSAGE_ codes are not declared here
 * and come from the parent class.
 */
public class TOYOBD1Activity extends MainActivity {
    // Key names received from the BluetoothService Handler
    public static final String DEVICE_MAC = "device_MAC";
    /**
     * Bundle key under which the service puts the remote device name in a MESSAGE_DEVICE_NAME
     * message; mHandler reads it with this key.
     */
    public static final String DEVICE_NAME = "device_name";

    // Graph
    public static final int GRAPHVIEW_RESOLUTION = 48;
	/**
	 * The knock scope history uses the same cap as the graph, so UpdateKSDisplay keeps at most 48
	 * samples.
	 */
	public static final int KNOCKVIEW_RESOLUTION = GRAPHVIEW_RESOLUTION;
    /**
     * The three display views are built once in onCreate and reused; UpdateLayout only changes
     * which one is the content view.
     */
    GraphView graphView;
    KSView knockView;
    textDisplayView texDisplay;
    TripComputerView tripView;
    // Name of the connected device
    private String mConnectedDeviceName = null;
    
	/**
	 * Conversion curves for the eight analog inputs, filled by UpdateLayout only when the saved
	 * device is of type 2; a null curve makes updateUI(LogEntry2K15unit) leave that input's row
	 * untouched.
	 */
	Curve an0_curve;
	Curve an1_curve;
	Curve an2_curve;
	Curve an3_curve;
	Curve an4_curve;
	Curve an5_curve;
	Curve an6_curve;
	Curve an7_curve;
	
	/**
	 * File paths of the curves, read from the AN0_PATH to AN7_PATH preferences.
	 */
	String an0path;
	String an1path;
	String an2path;
	String an3path;
	String an4path;
	String an5path;
	String an6path;
	String an7path;
	
	/**
	 * The five ECU families built in onCreate; updateUI tries them in a fixed order and stops at
	 * the first whose id list holds the frame's ECU id.
	 */
	Ecufamily ljet_i4;
	Ecufamily ljet_v6;
	Ecufamily map_i4;
	Ecufamily map_i6;
	Ecufamily karm_vortex;
	
	/**
	 * Last configuration read from the device; null until the first
	 * MESSAGE_2K15_UNIT_RECEIVE_EEPROM_CONFIG, and getSystemPSWD in the receiver reads its
	 * password from it.
	 */
	Base2k15DeviceConfig deviceConfig;
	
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the services
    private BTComService mBTService = null;
    /**
     * Loaded in onCreate from AUTO_CONNECTION_STARTUP; onStart and the power receiver connect on
     * their own only when it is true.
     */
    private Boolean connectionAtStartup = true;
    /**
     * When true, the power receiver ties the wake lock and the connection to the charger state.
     */
    Boolean carputerMode;
    private String deviceMACaddress = "";
    
    /**
     * The wake lock keeps the screen on from onCreate; onDestroy, or a power loss in carputer
     * mode, releases it.
     */
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    
	/**
	 * Modal spinner shown between MESSAGE_PROCESSING_NOW and MESSAGE_PROCESSING_FINISHED.
	 */
	private ProgressDialog pd;
	/**
	 * ECU id of the last live frame, passed to tripView.Run; UpdateUITitle sets it back to 0 while
	 * a replay is shown.
	 */
	private int mLastConnectedECUID = 0;
	/**
	 * True once this app turned Bluetooth on itself, so onDestroy turns it off again and leaves it
	 * alone otherwise.
	 */
	private Boolean closeBTAtClosure = false;
    //Preferences
    private int displayMode = DisplayConfiguration.DEFAULT_DISPLAY_MODE;
    /**
     * Car name shown in the title for a live frame whose ECU matched no family.
     */
    private String carName = "";
    
    //Heartbeat
    private Boolean useHeartbeat = false;
    
    // Preferences updated by updateLayout
    private int mInjDisplay = 0;
    /**
     * These unit and engine settings are reloaded by each UpdateLayout call and read by the
     * decoders in UpdateOldTextDisplay and by the display views.
     */
    private Boolean useFahren = false;
    private Boolean useMPH = false;
    /**
     * Multiplies the decoded speed; 1 leaves it as decoded.
     */
    private float speedCorrection = 1;
    private Boolean useUKGallon = false;
    private int meteringSystem = 0;
    private int fuelMode = 0;
    private int tpsType = 0;
    /**
     * Injector size, count and events feed set_fuel_volume on every live frame.
     */
    private float injectorSize= 0;
    private int injectorCount = 0;
    private int injectorEvents = 1;
	/**
	 * Added to the decoded ignition value before it is displayed.
	 */
	private  int distr_offset = 0;
    
    /**
     * The receivers are kept in fields because onDestroy has to hand the same instances to
     * unregisterReceiver.
     */
    private My2K15Receiver OBD1READ2K15rcvr;
    private MyDBManageReceiver DBManageRcv;
    private PowerBCReceiver myPowerReceiver;
    
    /**
     * Applies the ECU family settings if the ECU id belongs to it.
     * Returns true when the family matched.
     */
    Boolean EnforceECUconfiguration(Ecufamily _fam, int _ecuID){
    	// Only a family whose id list holds the ECU id is applied; any other returns false,
    	// changes nothing and leaves the caller to try the next family.
    	if(_fam.IsSupported(_ecuID)){
    		// Bit 0x100 of flagInvertion is passed to the family as 0 or 1, alongside the
    		// metering, injector and TPS settings, so it can compare them with its own.
    		Boolean useOX2 = (flagInvertion & 0x100) != 0;
    		// Settings are rewritten only when they differ from the family's; without this check
    		// each frame would run UpdateLayout, which rereads the preferences and resets the
    		// content view.
    		if(!_fam.IsfamilyApplied(meteringSystem, injectorCount, injectorEvents, useOX2 ? 1 : 0,
    				tpsType, flagInvertion)){
    			// Applyfamily takes the current metering and returns the value to use;
    			// UpdateLayout then reloads every setting, meteringSystem included, from the
    			// preferences.
    			meteringSystem = _fam.Applyfamily(ctx, meteringSystem);
    			UpdateLayout();
    		}
    		// Starts from the action bar's current title as returned by htmlToString and appends a
    		// space and the family name.
    		String title = htmlToString(getSupportActionBar());
    		title += " ";
    		title += _fam.System_name;
    		WriteTitle(title);
    		// Returning true stops updateUI from trying the remaining families.
    		return true;
    	}
    	return false;
    }
    
    /**
     * Builds the ECU families, the views, the wake lock and the broadcast receivers; connecting
     * and choosing the layout happen later, in onStart and UpdateLayout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Cleared here so getSystemPSWD can only use a configuration received during this activity's
	// life.
	deviceConfig = null;
	
	// Metering codes each family accepts; the list goes to the Ecufamily constructor with the
	// family's ECU ids.
	List<Integer> vz_metering = new ArrayList<Integer>();
	vz_metering.add(0);
	vz_metering.add(5);
	vz_metering.add(3);
	vz_metering.add(1);
	
	List<Integer> vaf_metering = new ArrayList<Integer>();
	vaf_metering.add(0);
	
	List<Integer> mapna_metering = new ArrayList<Integer>();
	mapna_metering.add(1);
	
	List<Integer> map_metering = new ArrayList<Integer>();
	map_metering.add(1);
	map_metering.add(2);
	map_metering.add(6);
	
	List<Integer> karman_metering = new ArrayList<Integer>();
	karman_metering.add(0);
	karman_metering.add(3);
	
	// ECU ids that select each family; one id per list except the speed density family, which has
	// two.
	List<Integer> vaf_4cylarray = new ArrayList<Integer>();
	vaf_4cylarray.add(0xC1);
	List<Integer> vaf_v6array = new ArrayList<Integer>();
	vaf_v6array.add(0x41);
	
	List<Integer> map_4cylarray = new ArrayList<Integer>();
	map_4cylarray.add(0x16);
	map_4cylarray.add(0x50);
	List<Integer> map_6cyl_array = new ArrayList<Integer>();
	map_6cyl_array.add(0x71);
	
	List<Integer> karm_array = new ArrayList<Integer>();
	karm_array.add(0x61);
	
	// Creation order does not matter; the lookup order is fixed in updateUI, which tries ljet_v6
	// first and karm_vortex last.
	ljet_i4 = new Ecufamily(vaf_4cylarray,"ND L-Jetronic",vaf_metering,4,1,0,0,0);
	ljet_v6 = new Ecufamily(vaf_v6array,"6 Cylinders",vz_metering,6,1,-1,0,0);
	map_i4 = new Ecufamily(map_4cylarray,"Speed density",mapna_metering,4,1,0,0,0);
	map_i6 = new Ecufamily(map_6cyl_array,"Turbo Speed density",map_metering,6,1,0,0,0);
	karm_vortex = new Ecufamily(karm_array,"Karman vortex",karman_metering,8,1,1,0,-1);
	
	super.onCreate(savedInstanceState);

	// ctx must be set before the views below are built, since each constructor takes it; the
	// progress dialog and Applyfamily use it too.
	ctx = this;
	
	// All settings live in one private preferences file named after the app, opened the same way
	// in every method that reads or writes them.
	SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
	
	carputerMode = myPreferences.getBoolean("CARPUTER_MODE",false);
	connectionAtStartup = myPreferences.getBoolean("AUTO_CONNECTION_STARTUP",false);
	
    // Defaults to NIGHTTIME when nothing was saved; the backlight menu item stores the other
    // value.
    LightingMode = myPreferences.getInt("LIGHTING",NIGHTTIME);

    // The graph view starts hidden and serves only as the first content view; UpdateLayout chooses
    // the visible layout.
    graphView  = new GraphView(ctx,GRAPHVIEW_RESOLUTION);
	graphView.setVisibility(View.GONE);

	// The text view gets mHandler, the same handler the Bluetooth service reports to.
	texDisplay =  new textDisplayView(ctx, mHandler);
	texDisplay.setLayoutParams (new ViewGroup.LayoutParams(
            	ViewGroup.LayoutParams.MATCH_PARENT,
            	ViewGroup.LayoutParams.MATCH_PARENT         
	));	
	
	tripView =  new TripComputerView(ctx);
	tripView.setLayoutParams (new ViewGroup.LayoutParams(
            	ViewGroup.LayoutParams.MATCH_PARENT,
            	ViewGroup.LayoutParams.MATCH_PARENT         
	));	
	
	// FULL_WAKE_LOCK keeps the screen on at full brightness; ON_AFTER_RELEASE keeps it lit for a
	// short time after the lock is released.
	mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	
	mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
			PowerManager.ON_AFTER_RELEASE
			, "TAG");
	// Taken at start whatever the carputer setting, so in carputer mode the power receiver's first
	// connect event finds it already held and does nothing until a power loss has released it.
	if(mWakeLock != null && !mWakeLock.isHeld()){
        mWakeLock.acquire();
    }
	
	// Something has to be on screen before the first UpdateLayout call.
	setContentView(graphView);
	
    // Get local Bluetooth adapter
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	// The receivers stay registered until onDestroy so requests from the child screens still
	// arrive while this activity is stopped behind them.
	myPowerReceiver = new PowerBCReceiver();
	DBManageRcv = new MyDBManageReceiver();
	OBD1READ2K15rcvr = new My2K15Receiver();
	// Registered once here and released in onDestroy: the child screens send their requests
	// while this activity is stopped behind them.
	//Power events
	IntentFilter PowerfilterList = new IntentFilter();
	// Charger plug and unplug events drive the carputer behaviour in PowerBCReceiver.
	PowerfilterList.addAction("android.intent.action.ACTION_POWER_CONNECTED");
	PowerfilterList.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
	registerReceiver(myPowerReceiver,PowerfilterList);
	//Manage db(IO & replay) events
	IntentFilter ManagefilterList = new IntentFilter();
	// Database export, erase, import and replay requests, handled by MyDBManageReceiver.
	ManagefilterList.addAction("ExportDataIntent");
	ManagefilterList.addAction("ManageDestroyIntent");
	ManagefilterList.addAction("ImportDataIntent");
	ManagefilterList.addAction("ReplayDataIntent");
	ManagefilterList.addAction("ReplayStopIntent");
	// Other apps' broadcasts of these actions are not delivered
	Base2k15DeviceChangePassword.registerAppReceiver(this,DBManageRcv,ManagefilterList);
	//2K15 requests
	IntentFilter filterList = new IntentFilter();
	// Password, CEL, OBD1, connect, disconnect and configuration requests, handled by
	// My2K15Receiver.
	filterList.addAction("PWDRequestIntent");
	filterList.addAction("PWDConfirmIntent");
	filterList.addAction("CELIntent");
	filterList.addAction("OBD1Intent");
	filterList.addAction("Connect_please");
	filterList.addAction("DisconnectPlease");
	filterList.addAction("DeviceConfigPlease");
	//Fan control requests
	filterList.addAction("FanControlSetCfg");
	filterList.addAction("FanControlSetFan");
	filterList.addAction("FanControlSetWRN");
	filterList.addAction("FanControlSetOBD");
	filterList.addAction("FanControlSetTS");
	filterList.addAction("FanControlSetTC");
	filterList.addAction("FanControlSetVF2");
	filterList.addAction("PANIC_INTENT");
	Base2k15DeviceChangePassword.registerAppReceiver(this,OBD1READ2K15rcvr,filterList);
    // If the adapter is null, then Bluetooth is not supported
    if (mBluetoothAdapter == null) {
        // This check runs after the receivers are registered, so finish() still reaches onDestroy
        // with each unregister call matched by a registration.
        Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
        finish();
        return;
    }
   }
    
    /**
     * Returns true only if Bluetooth is already on; otherwise it opens the system enable dialog,
     * whose answer reaches onActivityResult as REQUEST_ENABLE_BT, and returns false so the caller
     * waits.
     */
    private Boolean RequestBTEnabling(){
    	Boolean BTalreadyEnabled = true;
    	// If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()){
        	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            //Handling BT state at closure
            closeBTAtClosure = true;
            // The flag is set before the user answers, so it stays true even when they refuse.
            BTalreadyEnabled = false;
        }
        else{
        	BTalreadyEnabled = true;
        }
        return BTalreadyEnabled;
    }
    
    /**
     * Used for connecting without the menu: it tries to switch Bluetooth on with no dialog and
     * polls isEnabled at most 20 times, 100 ms apart, which is 2 s in all.
     */
    private Boolean AutoBTEnabling(){
    	Boolean BTalreadyEnabled = true;
    	// If BT is not on, turn it on directly
        if (!mBluetoothAdapter.isEnabled()){
        	// Turning on runs in the background and can fail: wait 2 s at most, then ask the user
        	if(mBluetoothAdapter.enable())
        		for(int i = 0; i < 20 && !mBluetoothAdapter.isEnabled(); i++) SystemClock.sleep(100);
        	// If enable() was refused or the adapter is still off after the polling, the dialog is
        	// used and the method returns false.
        	if(!mBluetoothAdapter.isEnabled()) return RequestBTEnabling();
        	// A further 100 ms pause after the adapter reports on, before the caller connects; all
        	// these sleeps block the calling thread, which from onStart is the main thread.
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
        	//Handling BT state at closure
            closeBTAtClosure = true;
            // Reaching this point means the app switched the adapter on, so closeBTAtClosure is
            // set just above.
            BTalreadyEnabled = true;
        }
        else{
        	BTalreadyEnabled = true;
        }
        return BTalreadyEnabled;
    }
    /**
     * Opens the splash menu only when Bluetooth is on; if the enable dialog is shown instead,
     * onActivityResult calls this again once the user accepts.
     */
    public void launchSplashScreen(){
        // The service is created on the first call and reused afterwards; its existence is also
        // what stops onStart from reopening the menu.
        if (RequestBTEnabling()) {
       	 if (mBTService == null) {
       		 // Initialize the service to perform bluetooth connections
       	     mBTService =  new BTComService(this,mHandler);
       	 }
       	 //We avoid multi start of the splash screen
	     if( SplashScreen2k15.active != true){
	        // The static active flag keeps a second splash screen from opening when the menu key
	        // and onStart both ask for one.
	        Intent serverIntent = new Intent(this, SplashScreen2k15.class);
	        // The splash screen is told whether a database replay is running.
	        serverIntent.putExtra("REPLAY_RUNNING",mBTService.GetReplayDataState());//Tell splash rep data is on
	        startActivityForResult(serverIntent, REQUEST_SPLASH_SCREEN);
	     }
        }
    }
    
    /**
     * Connects to the saved device without the menu; called from onStart and when the charger is
     * plugged in.
     */
    public void AutoConnection(){
        // A false result means the enable dialog is showing; nothing is connected now, and a
        // successful dialog later leads to the splash menu.
        if (AutoBTEnabling()) {
       	 	if (mBTService == null) {
       	 		// Initialize the service to perform bluetooth connections
       	     	mBTService =  new BTComService(this,mHandler);
       	 	}
       	 
       		// The service is never null here since it was created just above; the state check
       		// keeps an open link from being reconnected.
       		if(mBTService != null){
       			// 3: connected
       			if(BTComService.getState() != 3){
       				connectDevice();
       			}
       		}
       		// Reloads settings and layout so the display matches the stored preferences once
       		// connecting has started.
       		UpdateLayout();
        }
    }
    
    @Override
    public void onStart() {
        // Runs each time the activity becomes visible, including on return from child screens.
        super.onStart();
       	SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
    	String device_mac =  myPreferences.getString("device_MAC","");
        // Auto-connect needs the startup option and a saved MAC; otherwise the menu opens only
        // while no service exists, so returning from the splash screen does not reopen it.
        if(connectionAtStartup && device_mac != ""){
        	AutoConnection();
        }else{
           if(mBTService == null){
             launchSplashScreen();
           }
        }
    }

    /**
     * Synchronized only on the activity; it just calls the parent.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
    }
    

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
    	// Teardown order: stop any replay, give Bluetooth back to the state it had, free the
    	// sounds, unregister the receivers, then release the wake lock and stop the service.
    	if(mBTService != null)mBTService.StopReplayData(this);
        // Bluetooth is turned off only if this app turned it on.
        if(closeBTAtClosure)mBluetoothAdapter.disable();
        stopSound(soundStream);
        
        // Sound map and pool are checked for null because they may never have been created.
        if(soundPoolMap != null){
	        soundPoolMap.clear();
        }
        
	    if(soundPool != null){
	        soundPool.release();
	        soundPool = null;
	    }
	    
	    //Receivers
        unregisterReceiver(DBManageRcv);
        // Each unregister matches a registerReceiver or registerAppReceiver call in onCreate.
        unregisterReceiver(myPowerReceiver);
        unregisterReceiver(OBD1READ2K15rcvr);
        
        super.onDestroy();
        // The lock is checked first because a power loss in carputer mode may have released it
        // already.
        if(mWakeLock.isHeld())mWakeLock.release();
        // The service is stopped last, after any replay was ended at the top of the method.
        if(mBTService != null) mBTService.stop();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The hardware menu key opens the same splash menu as the action bar menu item.
        switch(keycode) {
        case KeyEvent.KEYCODE_MENU:
           launchSplashScreen();
           return true;

        }

        return super.onKeyDown(keycode, e);
    }
    
    /**
     * Called by the menu, the receivers, the password reset and a power loss; each caller checks
     * mBTService is not null first.
     */
    private void Disconnect(){
    	// Histories are cleared before stopping so the next connection or replay does not start
    	// with frames from this one; fanState goes back to 0 as well.
    	Toast.makeText(ctx, "Disconnecting...", Toast.LENGTH_SHORT).show();
    	//Clears all different displays last values
    	ClearGraphViewHistory();
    	//Reset fan state
    	fanState = 0;
  	  	//Disconnect
  	  	mBTService.stop();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar menu item opens the splash menu, the same as the menu key.
        case R.id.action_menu: {
        	launchSplashScreen();
            return true;
        }
        // Swaps between DAYTIME and NIGHTTIME; any value other than DAYTIME becomes DAYTIME.
        case R.id.action_backlight: {
        	//light mode switch
        	if(LightingMode == DAYTIME)LightingMode = NIGHTTIME;
        	else LightingMode = DAYTIME;
            // The new mode is committed before UpdateLayout because UpdateLayout reloads
            // LightingMode from the LIGHTING preference and would otherwise undo the toggle.
            SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = myPreferences.edit();
            prefsEditor.putInt("LIGHTING",LightingMode);
            prefsEditor.commit();
        	UpdateLayout();
            return true;
        }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // The ECU chooser returns the chosen ECU id as its result code; 0 means no choice and
        // leaves the trip computer alone.
        case REQUEST_CHOOSE_ECU:
			// When ChooseECUActivity returns with an ECU id
			if(resultCode != 0){
				//Start trip real calc
				tripView.OuterCancel();
				// The running trip calculation is cancelled before a new one starts with the
				// chosen id.
				tripView.Run(resultCode);
			}
        break;
        case REQUEST_SPLASH_SCREEN:
        	// The layout is rebuilt on every return from the splash screen, before the result is
        	// checked, since settings may have been changed there.
        	UpdateLayout();
            // When the splash screen returns
            if (resultCode == RESULT_OK) {
            	//Pause audio
            	pauseSound(soundStream);
                // RESULT_OK works as a toggle: with no link (state 0 or 1) it connects, and with
                // any other state it disconnects.
                if(mBTService != null){
                	// 0: none, 1: listen
                	if(BTComService.getState() == 0
                			|| BTComService.getState() == 1){
                		//We erase last data if it was from a replay
                		if( mBTService.GetReplayDataState())mBTService.StopReplayData(this);
               			//Clears all different displays last values
                		ClearGraphViewHistory();
                		// A replay still showing is stopped and the histories cleared first, so
                		// replayed frames do not mix with live ones.
                		connectDevice();
                		}
                    else{
                    	Disconnect();
                    }	
                }
            }
            break;
        // When the user declines to turn Bluetooth on, the app cannot work, so it shows the error
        // and closes.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == RESULT_OK) {
                // Bluetooth is now enabled, launch the splash screen menu.
            	launchSplashScreen(); 
            } else {
                // User did not enable Bluetooth or an error occurred
                for(int i=0;i<2;i++)
            	Toast.makeText(getBaseContext(),
                		getString(R.string.error_bt_off),
                		Toast.LENGTH_LONG).show();
                // The long toast is shown twice in a row to keep the message on screen longer,
                // then the activity ends.
                finish();
            }
        }
    }

	/**
	 * Opens the ECU chooser; the chosen id comes back under REQUEST_CHOOSE_ECU.
	 */
	public void AskForECUID() {
		Intent serverIntent = new Intent(this, ChooseECUActivity.class);
		startActivityForResult(serverIntent, REQUEST_CHOOSE_ECU); 
	}
    
    /**
     * Builds the bit mask of values to show from the display presets, ORing one
     * CustomDisplayView.USE_ bit per enabled value; with only INJ and RPM enabled the result is
     * USE_INJ | USE_RPM.
     */
    private int BuildVariableVisibilityMask(){
		//Preferences
		SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
		int mask = 0x00;
    	// As a side effect it also refreshes carputerMode and the coolant alarm threshold, which
    	// defaults to 100.
    	carputerMode = myPreferences.getBoolean("CARPUTER_MODE",false);
		ectAlarmTrigger  = myPreferences.getInt("ECT_AUDIO_ALARM",100);
		
        Boolean useINJ = myPreferences.getBoolean(displayPreset.INJ_PRESET,displayPreset.INJ_PRESET_def);
        Boolean useIGN = myPreferences.getBoolean(displayPreset.IGN_PRESET,displayPreset.IGN_PRESET_def);
        Boolean useIAC = myPreferences.getBoolean(displayPreset.IAC_PRESET,displayPreset.IAC_PRESET_def);
        Boolean useRPM = myPreferences.getBoolean(displayPreset.RPM_PRESET,displayPreset.RPM_PRESET_def);
        Boolean useVAF = myPreferences.getBoolean(displayPreset.VAF_PRESET,displayPreset.VAF_PRESET_def);

        Boolean useECT = myPreferences.getBoolean(displayPreset.ECT_PRESET,displayPreset.ECT_PRESET_def);
        Boolean useTPS = myPreferences.getBoolean(displayPreset.TPS_PRESET,displayPreset.TPS_PRESET_def);
        Boolean useSPD = myPreferences.getBoolean(displayPreset.SPDDATA_PRESET,displayPreset.SPDDATA_PRESET_def);

        Boolean useOX = myPreferences.getBoolean(displayPreset.OX_PRESET,displayPreset.OX_PRESET_def);
        Boolean useOX2 = myPreferences.getBoolean(EngineSpecConfig.OXDEUX_PRESET,EngineSpecConfig.OXDEUX_PRESET_def);
        // The second oxygen value is shown only together with the first, whatever its own preset
        // says.
        if(!useOX) useOX2 = false;
        
		Boolean useSFT1 = myPreferences.getBoolean(displayPreset.SFT_PRESET,displayPreset.SFT_PRESET_def);
		Boolean useSFT2 = myPreferences.getBoolean(EngineSpecConfig.SFT2_PRESET,EngineSpecConfig.SFT2_PRESET_def);
		// The same rule holds for the second SFT value, which needs the first.
		if(!useSFT1) useSFT2 = false;
		
        Boolean useMPG = myPreferences.getBoolean(displayPreset.MPG_PRESET,displayPreset.MPG_PRESET_def);
        Boolean useMisc = myPreferences.getBoolean(displayPreset.MISC_PRESET,displayPreset.MISC_PRESET_def);
        
        if(useINJ)mask = mask|CustomDisplayView.USE_INJ;
        if(useIGN)mask = mask|CustomDisplayView.USE_IGN;
        if(useIAC)mask = mask|CustomDisplayView.USE_IAC;
        if(useRPM)mask = mask|CustomDisplayView.USE_RPM;
        if(useVAF)mask = mask|CustomDisplayView.USE_VAF;
        if(useECT)mask = mask|CustomDisplayView.USE_ECT;
        if(useTPS)mask = mask|CustomDisplayView.USE_TPS;
        if(useSPD)mask = mask|CustomDisplayView.USE_SPD;
        if(useOX)mask = mask|CustomDisplayView.USE_OX1;
        if(useOX2)mask = mask|CustomDisplayView.USE_OX2;
        if(useMPG)mask = mask|CustomDisplayView.USE_MPG;
        if(useMisc)mask = mask|CustomDisplayView.USE_MISC;
        if(useSFT1)mask = mask|CustomDisplayView.USE_SFT1;
        if(useSFT2)mask = mask|CustomDisplayView.USE_SFT2;
       
        return mask;
    }
    
    /**
     * Applies the visibility mask to the rows and status icons of the old text layout; only the
     * mask is read here.
     */
    public void setDisplayedData(int _metering,
								Boolean _useMPH,
								Boolean _useFahr,
								int _visibilityMask,
								Boolean _useUKGallon,
								int _mpgMode,
								int _tpsType,
								float _speedCorrection,
								int _InjDisplay,
								int _flagInvert,
								int _distr_offset
								){
       	//INJ        
    	int textUI_visibility = View.VISIBLE;
        // Must run after setContentView(R.layout.old_text_display), since the rows and icons are
        // looked up in the current content view.
        TableRow trowINJ = (TableRow) findViewById(R.id.tableRowINJ);
        // Hiding the injection row also hides the ASE, WU and AE icons, and showing it shows them
        // again.
        if((_visibilityMask & CustomDisplayView.USE_INJ) == 0x00){
        	trowINJ.setVisibility(View.GONE);
        	//Some images also
        	ImageView aseView = (ImageView) findViewById(R.id.ivASE);
        	aseView.setVisibility(View.GONE); 
        	ImageView wuView = (ImageView) findViewById(R.id.ivWU);
        	wuView.setVisibility(View.GONE); 
        	ImageView aeView = (ImageView) findViewById(R.id.ivAE);
        	aeView.setVisibility(View.GONE); 
        }
        else {
        	trowINJ.setVisibility(textUI_visibility);
        	//Some images also
        	ImageView aseView = (ImageView) findViewById(R.id.ivASE);
        	aseView.setVisibility(textUI_visibility); 
        	ImageView wuView = (ImageView) findViewById(R.id.ivWU);
        	wuView.setVisibility(textUI_visibility); 
        	ImageView aeView = (ImageView) findViewById(R.id.ivAE);
        	aeView.setVisibility(textUI_visibility); 
        }
         
        //IGN
        TableRow trowIGN = (TableRow) findViewById(R.id.tableRowIGN);
        // The KNK icon follows the ignition row.
        if((_visibilityMask & CustomDisplayView.USE_IGN) == 0x00){
        	trowIGN.setVisibility(View.GONE);
        	ImageView knkView = (ImageView) findViewById(R.id.ivKNK);
        	knkView.setVisibility(View.GONE);
        }
        else{
        	trowIGN.setVisibility(textUI_visibility);
        	//Some images also
        	ImageView knkView = (ImageView) findViewById(R.id.ivKNK);
        	knkView.setVisibility(textUI_visibility); 
        }

        //IAC
        TableRow trowIAC = (TableRow) findViewById(R.id.tableRowIAC);
        if((_visibilityMask & CustomDisplayView.USE_IAC) == 0x00){
        	trowIAC.setVisibility(View.GONE);
        }
        else{
        	trowIAC.setVisibility(textUI_visibility);
        }
             
        //RPM
        TableRow trowRPM = (TableRow) findViewById(R.id.tableRowRPM);
        // The STA icon follows the RPM row.
        if((_visibilityMask & CustomDisplayView.USE_RPM) == 0x00){
        	trowRPM.setVisibility(View.GONE);
        	ImageView staView = (ImageView) findViewById(R.id.ivSTA);
        	staView.setVisibility(View.GONE);

        }
        else{
        	trowRPM.setVisibility(textUI_visibility);
        	//Some images also
        	ImageView staView = (ImageView) findViewById(R.id.ivSTA);
        	staView.setVisibility(textUI_visibility); 
        }

        //VAF (CFM / MAP / MAF)
        TableRow trowVAF = (TableRow) findViewById(R.id.tableRowVAF);
        if((_visibilityMask & CustomDisplayView.USE_VAF) == 0x00){
        	trowVAF.setVisibility(View.GONE);
        }
        else{
        	trowVAF.setVisibility(textUI_visibility);
        }
         
        //ECT
        TableRow trowECT = (TableRow) findViewById(R.id.tableRowECT);
        if((_visibilityMask & CustomDisplayView.USE_ECT) == 0x00){
        	trowECT.setVisibility(View.GONE);
        }
        else{
            trowECT.setVisibility(textUI_visibility);
        }
    
       //TPS
       TableRow trowTPS = (TableRow) findViewById(R.id.tableRowTPS);
       // The IDL and OL icons follow the TPS row.
       if((_visibilityMask & CustomDisplayView.USE_TPS) == 0x00){
        	trowTPS.setVisibility(View.GONE);
        	ImageView idlView = (ImageView) findViewById(R.id.ivIDL);
        	idlView.setVisibility(View.GONE);
        	ImageView olView = (ImageView) findViewById(R.id.ivOL);
        	olView.setVisibility(View.GONE);
       }
       else{
        	trowTPS.setVisibility(textUI_visibility);
        	//Some images also
        	ImageView idlView = (ImageView) findViewById(R.id.ivIDL);
        	idlView.setVisibility(textUI_visibility); 
        	ImageView olView = (ImageView) findViewById(R.id.ivOL);
        	olView.setVisibility(textUI_visibility); 
       }

       //SPD
       TableRow trowSPD = (TableRow) findViewById(R.id.tableRowSPD);
       if((_visibilityMask & CustomDisplayView.USE_SPD) == 0x00){
        	trowSPD.setVisibility(View.GONE);
       }
       else{
        	trowSPD.setVisibility(textUI_visibility);
       }
		
       //OX1
       TableRow trowOX1 = (TableRow) findViewById(R.id.tableRowOX1);
       //OX2
       TableRow trowOX2 = (TableRow) findViewById(R.id.tableRowOX2);
       
       // With the OX1 bit clear both oxygen rows and icons are hidden, whatever the USE_OX2 bit
       // says.
       if((_visibilityMask & CustomDisplayView.USE_OX1) == 0x00){
        	trowOX1.setVisibility(View.GONE);
        	ImageView ox1View = (ImageView) findViewById(R.id.ivOX1);
        	ox1View.setVisibility(View.GONE);
       	
        	trowOX2.setVisibility(View.GONE);
        	ImageView ox2View = (ImageView) findViewById(R.id.ivOX2);
        	ox2View.setVisibility(View.GONE);
       }
       else{
        	trowOX1.setVisibility(textUI_visibility);
        	ImageView ox1View = (ImageView) findViewById(R.id.ivOX1);
        	ox1View.setVisibility(textUI_visibility);
        	
       	   // With OX1 shown, the second row depends on its own bit.
       	   if((_visibilityMask & CustomDisplayView.USE_OX2) != 0x00){
            	trowOX2.setVisibility(textUI_visibility);
            	ImageView ox2View = (ImageView) findViewById(R.id.ivOX2);
            	ox2View.setVisibility(textUI_visibility);
           }else{
            	trowOX2.setVisibility(View.GONE);
            	ImageView ox2View = (ImageView) findViewById(R.id.ivOX2);
            	ox2View.setVisibility(View.GONE);
           }
       }
       
        //Fuel
        TableRow trowMPG = (TableRow) findViewById(R.id.tableRowFRM);
        if((_visibilityMask & CustomDisplayView.USE_MPG) == 0x00){
            trowMPG.setVisibility(View.GONE);
        }
        else{
            trowMPG.setVisibility(textUI_visibility);
        }

        
        //MISC
        TableRow trowMISC = (TableRow) findViewById(R.id.tableRowMISC);
        // The misc row carries the AC, NSW, TE1/E1 and B112, B113, B117 and B126 icons, all hidden
        // or shown together.
        if((_visibilityMask & CustomDisplayView.USE_MISC) == 0x00){
            trowMISC.setVisibility(View.GONE);
            ImageView acView = (ImageView) findViewById(R.id.ivAC);
            acView.setVisibility(View.GONE);
            ImageView nswView = (ImageView) findViewById(R.id.ivNSW);
            nswView.setVisibility(View.GONE);
            ImageView te1e1View = (ImageView) findViewById(R.id.ivTE1E1);
            te1e1View.setVisibility(View.GONE);
            
            ImageView b112View = (ImageView) findViewById(R.id.ivb112);
            b112View.setVisibility(View.GONE);
            ImageView b113View = (ImageView) findViewById(R.id.ivb113);
            b113View.setVisibility(View.GONE);
            ImageView b117View = (ImageView) findViewById(R.id.ivb117);
            b117View.setVisibility(View.GONE);
            ImageView b126View = (ImageView) findViewById(R.id.ivb126);
            b126View.setVisibility(View.GONE);
            
        }
        else{
            trowMISC.setVisibility(textUI_visibility);
            
            ImageView acView = (ImageView) findViewById(R.id.ivAC);
            acView.setVisibility(textUI_visibility);
            ImageView nswView = (ImageView) findViewById(R.id.ivNSW);
            nswView.setVisibility(textUI_visibility);
            ImageView te1e1View = (ImageView) findViewById(R.id.ivTE1E1);
            te1e1View.setVisibility(textUI_visibility);
            
            ImageView b112View = (ImageView) findViewById(R.id.ivb112);
            b112View.setVisibility(textUI_visibility);
            ImageView b113View = (ImageView) findViewById(R.id.ivb113);
            b113View.setVisibility(textUI_visibility);
            ImageView b117View = (ImageView) findViewById(R.id.ivb117);
            b117View.setVisibility(textUI_visibility);
            ImageView b126View = (ImageView) findViewById(R.id.ivb126);
            b126View.setVisibility(textUI_visibility);
        }
    }
	
	/**
	 * Activity specific lighting hook, nothing to do here
	 */
	protected void SetLightingMode(int _mode){
	}
	
	 /**
	   * Rebuilds the view depending on the last parameters changes
	   */
    private void UpdateLayout(){
		  // Every setting is reread from the preferences here, so changes made in other screens
		  // show up on the next call.
		  SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
		  LightingMode = myPreferences.getInt("LIGHTING", NIGHTTIME);
		  //Car Mode
		  carputerMode = myPreferences.getBoolean("CARPUTER_MODE", false);
		  //Alarms (now audio only)
		  ectAlarmTrigger = myPreferences.getInt("ECT_AUDIO_ALARM", 100);
		  
		  //Analog inputs states
		  Boolean LightSwitchState = false ;
		  Boolean RoofLightSwitchState = false ;
		  Boolean DoorSwitchState = false ;
		  Boolean CarRunningSwitchState = false;
		  Boolean ClutchSwitchState = false;
		  Boolean DatatransmissionSwitchState = false;
		  Boolean ParkingBrakeSwitchState = false;
		  Boolean NSWSwitchState = false;

		  // The saved MAC decides the device type; only type 2 loads the analog input states and
		  // curves.
		  String deviceMAC = myPreferences.getString("device_MAC", "");
		  deviceMACaddress = deviceMAC;
		  switch(LicenseValidator.GetDeviceType(deviceMAC)){
		  case 2:
			  {
			   // These input states are read into locals of this method.
			   LightSwitchState = myPreferences.getBoolean("AN0", false);
			   RoofLightSwitchState = myPreferences.getBoolean("AN1", false);
			   DoorSwitchState = myPreferences.getBoolean("AN2", false);
			   NSWSwitchState = myPreferences.getBoolean("AN3", false);
			   CarRunningSwitchState = myPreferences.getBoolean("AN4", false);
			   ClutchSwitchState = myPreferences.getBoolean("AN5", false);
			   DatatransmissionSwitchState = myPreferences.getBoolean("AN6", false);
			   ParkingBrakeSwitchState = myPreferences.getBoolean("AN7", false);
			  
			     // Paths default to empty when no curve was chosen for an input.
			     an0path = myPreferences.getString("AN0_PATH", "");
			     an1path = myPreferences.getString("AN1_PATH", "");
			     an2path = myPreferences.getString("AN2_PATH", "");
			     an3path = myPreferences.getString("AN3_PATH", "");
			     an4path = myPreferences.getString("AN4_PATH", "");
			     an5path = myPreferences.getString("AN5_PATH", "");
			     an6path = myPreferences.getString("AN6_PATH", "");
			     an7path = myPreferences.getString("AN7_PATH", "");
			     //build curves
			     if(an0path != null && an0path != "" && new File(an0path).exists()){
			     // A curve is loaded only when its path is set and the file exists, and only the
			     // first curve parsed from the file is kept; otherwise the earlier curve stays in
			     // place.
			     DomCurveParser an0Parser = new DomCurveParser(an0path);
			     an0_curve = an0Parser.parse().get(0);
			     }
			     
			     if(an1path != null && an1path != "" && new File(an1path).exists()){
			     DomCurveParser an1Parser = new DomCurveParser(an1path);
			     an1_curve = an1Parser.parse().get(0);
			     }
			     
			     if(an2path != null && an2path != "" && new File(an2path).exists()){
			     DomCurveParser an2Parser = new DomCurveParser(an2path);
			     an2_curve = an2Parser.parse().get(0);
			     }
			     
			     if(an3path != null && an3path != "" && new File(an3path).exists()){
			     DomCurveParser an3Parser = new DomCurveParser(an3path);
			     an3_curve = an3Parser.parse().get(0);
			     }
			     
			     if(an4path != null && an4path != "" && new File(an4path).exists()){
			     DomCurveParser an4Parser = new DomCurveParser(an4path);
			     an4_curve = an4Parser.parse().get(0);
			     }
			     
			     if(an5path != null && an5path != "" && new File(an5path).exists()){
			     DomCurveParser an5Parser = new DomCurveParser(an5path);
			     an5_curve = an5Parser.parse().get(0);
			     }
			     
			     if(an6path != null && an6path != "" && new File(an6path).exists()){
			     DomCurveParser an6Parser = new DomCurveParser(an6path);
			     an6_curve = an6Parser.parse().get(0);
			     }
			     
			     if(an7path != null && an7path != "" && new File(an7path).exists()){
			     DomCurveParser an7Parser = new DomCurveParser(an7path);
			     an7_curve = an7Parser.parse().get(0);
			     }
			   // Any other device type leaves the paths and curves as they were.
			   break;
			   }
		  default:break;
		  }
		  
		  
		  
		  //mask for visibility
		  int mask = BuildVariableVisibilityMask();
		  
		  //Display mode handling
		  displayMode = myPreferences.getInt("DisplayModeUsed",DisplayConfiguration.DEFAULT_DISPLAY_MODE);
		  //Heartbeat
		  useHeartbeat = myPreferences.getBoolean("Heartbeat",false);
	      //Engine data presets
		  flagInvertion = myPreferences.getInt(EngineSpecConfig.FLAG_PRESET,EngineSpecConfig.FLAG_PRESET_def); 
	      // mInjDisplay 0 shows injection time, any other value shows duty cycle in
	      // UpdateOldTextDisplay.
	      mInjDisplay = myPreferences.getInt(EngineSpecConfig.INJ_PRESET,EngineSpecConfig.INJ_PRESET_def);
	      carName = myPreferences.getString(EngineSpecConfig.NAME_PRESET,"");
	      tpsType = myPreferences.getInt(EngineSpecConfig.TPS_PRESET,EngineSpecConfig.TPS_PRESET_def);
	      // Reloading meteringSystem here overwrites whatever an ECU family assigned before it
	      // called this method.
	      meteringSystem = myPreferences.getInt(EngineSpecConfig.METERING_PRESET,EngineSpecConfig.METERING_PRESET_def);
		   //Misc
		  useMPH = myPreferences.getBoolean("spdMPH",false);
	      // Unit choices feed both the views and UpdateOldTextDisplay.
	      useFahren = myPreferences.getBoolean("fahrenheit", false);
		  speedCorrection = myPreferences.getFloat("SEEDOCORR_PRESET", 1.0f);
		  fuelMode = myPreferences.getInt("FuelMode",DisplayConfiguration.FUEL_MODE_def);
		  useUKGallon = myPreferences.getBoolean("gallon", false);
		  //Fuel calc
	      injectorSize = myPreferences.getInt(EngineSpecConfig.SIZE_PRESET,EngineSpecConfig.SIZE_PRESET_def);
	      injectorCount = myPreferences.getInt(EngineSpecConfig.CYL_PRESET,EngineSpecConfig.CYL_PRESET_def);
	      injectorEvents = myPreferences.getInt(EngineSpecConfig.EVENTS_PRESET,EngineSpecConfig.EVENTS_PRESET_def);
	      //ign deduction
	      distr_offset = myPreferences.getInt(EngineSpecConfig.DISTRIBUTOR_OFFSET,EngineSpecConfig.DISTRIBUTOR_OFFSET_def);
		  //Title
	      String text = htmlToString(getSupportActionBar());
		  // The title is rewritten from the current action bar title in HTML form.
		  WriteTitle(text);
		  
		  // Full screen and the background colors are applied on every rebuild.
		  setFullScreen();
		  
		  //Main backgrounds (tripview is always set)
		  tripView.setBackgroundColor(background_color);
		  
		  //With the heartbeat, the background is handled by the heartbeat runnable
		  if(!useHeartbeat){
			  // When the heartbeat is on these backgrounds are left to the heartbeat runnable,
			  // which repaints them in a sequence.
			  graphView.setBackgroundColor(background_color);
			  texDisplay.setBackgroundColor(background_color);
		  }
		  
		  //Also set depending on lighting mode
		  SetLightingMode(LightingMode);
		  
		  //Sets to all REQUIRED views
		  graphView.SetLightingMode(LightingMode);
		  // Lighting goes to each of the three views, including the ones not on screen, so a later
		  // mode switch does not show stale colors.
		  tripView.SetLightingMode(LightingMode);
		  texDisplay.SetLightingMode(LightingMode);
		  
		  // The view chosen below is invalidated at the end so it redraws with the new settings.
		  View Actual_view = null;
		  //Regardless of the displayMode, both text and graph mode can use this mask filter
		  switch(displayMode){
		  // The old text layout is inflated anew on each call, so the visibility mask is applied
		  // after setContentView, to the new widgets.
		  case DisplayConfiguration.OLD_TEXT_DISPLAY:
			  Actual_view = findViewById(R.layout.old_text_display);
			  setContentView(R.layout.old_text_display);
			  
			  //We need to make the composites invisible
			  graphView.setVisibility(View.GONE);
			  tripView.setVisibility(View.GONE);
			  // Leaving the trip mode cancels any trip calculation, in this case and in the graph
			  // and new text cases.
			  tripView.OuterCancel();
			  setDisplayedData(meteringSystem,
					  				useMPH,
					  				useFahren,
					  				mask,
					  				useUKGallon, 
					  				fuelMode, 
					  				tpsType,
					  				speedCorrection,
									mInjDisplay,
									flagInvertion,
									distr_offset);
			  break;
		  case DisplayConfiguration.GRAPH_DISPLAY:
			  // The graph gets its settings before it becomes the content view.
			  graphView.setDisplayedData(meteringSystem, 
						  				useMPH,
						  				useFahren, 
						  				mask,
						  				useUKGallon, 
						  				fuelMode,
						  				tpsType, 
						  				speedCorrection,
										mInjDisplay,
										flagInvertion,
										distr_offset);
			  //We need to make the composites invisible
			  graphView.setVisibility(View.VISIBLE);
			  tripView.setVisibility(View.GONE);
			  tripView.OuterCancel();
			  Actual_view = graphView;

			  setContentView(graphView);
			  break;
		  case DisplayConfiguration.NEW_TEXT_DISPLAY:
			  //We need to make the composites invisible
			  graphView.setVisibility(View.GONE);
			  tripView.setVisibility(View.GONE);
			  tripView.OuterCancel();
			  //Display first
			  texDisplay.setDisplayedData(meteringSystem,
		  				useMPH,
		  				useFahren,
		  				mask,
		  				useUKGallon, 
		  				fuelMode, 
		  				tpsType,
		  				speedCorrection,
						mInjDisplay,
						flagInvertion,
						distr_offset);
			  setContentView(texDisplay);
			  Actual_view = texDisplay;
			  break;
		  // The trip computer is only cancelled here; updateUI starts it again on the next live
		  // frame with the last ECU id.
		  case DisplayConfiguration.TRIP_COMPUTER_DISPLAY:
			  //We need to make the composites invisible
			  graphView.setVisibility(View.GONE);
			  tripView.setVisibility(View.VISIBLE);
			  tripView.OuterCancel();
			  Actual_view = tripView;
			  setContentView(tripView);
			  break;
		  // An unknown displayMode keeps the current content view and nothing is invalidated.
		  default:
			  break;
		  }

		  if(Actual_view != null)Actual_view.invalidate();
    }
     
	private void connectDevice() {
		// Connecting runs in the service; progress comes back as MESSAGE_STATE_CHANGE messages to
		// mHandler.
		Toast.makeText(getApplicationContext(), "Connecting...", Toast.LENGTH_LONG).show();
        // Get the device MAC address
    	SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
        // The same saved MAC that onStart checks is read again here.
        String device_mac =  myPreferences.getString("device_MAC","");
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(device_mac);
        // Attempt to connect to the device
        mBTService.connect(device);
	}
		
    /**
     * Turns a password string into an int array at least SYSTEM_PASSWORD_LENGTH long; each
     * character position gets the matching byte of the string's default-charset encoding and the
     * remaining slots stay 0.
     */
    public int[] getPSWD(String pswd){
    	// A longer password gives a longer array; for "abc" with a length of at least 3 the result
    	// starts 97, 98, 99 and the rest is 0.
    	int password[] = new int[Math.max(Base2k15DeviceConfig.SYSTEM_PASSWORD_LENGTH, pswd.length())];
    	for(int i=0;i<pswd.length();i++){
        	// Bytes are signed, so a byte above 0x7F is stored as a negative int.
        	password[i] = (pswd.getBytes()[i]);
    	}
		return password;	
	}
	
    /**
     * Passwords are stored per device under the MAC followed by "password"; a fixed default is
     * returned when none was saved.
     */
    public String GetDevicePassword(){
    	SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
    	String deviceMAC = myPreferences.getString("device_MAC", "");
    	String password = myPreferences.getString(deviceMAC + "password", "admin");
    	return password;
    }
	
    /**
     * Wraps the action bar title in a SpannableString and returns Html.toHtml's output, so the
     * result is HTML markup rather than the plain title text.
     */
    public static String htmlToString(ActionBar textview){ 
    	SpannableString contentText = new SpannableString(textview.getTitle());  
    	return Html.toHtml(contentText).toString();  
    	}
    
    /**
     * Builds the title from a link state code sent with MESSAGE_STATE_CHANGE; a code not listed
     * below gives just the "TOYOBD1 " prefix.
     */
    private void UpdateTitleStatus(int _status){
        String title = "TOYOBD1 ";
        switch (_status) {
        // A new connection is also broadcast to the UI screens with the state and the device type.
        case 3: // connected
        	title += getString(R.string.title_connected_to);
        	title += mConnectedDeviceName;
        	// We send an intent to warn we got a connection (menu)
        	SendConnectedIntentUI();
            break;
        case 2: // connecting
        	title += getString(R.string.title_connecting);
            break;
        case 1: // listen
        case 0: // none
        	// Clearing the name is what makes UpdateUITitle treat the next frames as a replay.
        	mConnectedDeviceName = null;
        	title += getString(R.string.title_not_connected);
            break;
    }
    WriteTitle(title);   
    }
    
    /**
     * Chooses between a replay title and a live one by whether a device name is set, since only a
     * live link leaves mConnectedDeviceName non-null.
     */
    private void UpdateUITitle(BaseLogEntry data,Boolean _found_something){
    	String title = "TOYOBD1 ";
    	if(mConnectedDeviceName == null){//DB replay
    		// A replay title reads prefix, "Replay", the description if any, and the current and
    		// total frames, such as "Replay <desc> 12-300".
    		title += "Replay ";
    		if(data.getDescMAC() != null){//In case there is no description
        		title += data.getDescMAC();
        		title += " ";
    		}
    		title += Integer.toString(data.currentFrame);
    		title += "-";
    		title += Integer.toString(data.totalFrame);
    		// During a replay the trip computer gets ECU id 0.
    		mLastConnectedECUID = 0;
    	}else{//Live connection
    		// On a live link the frame's ECU id is kept for the trip computer.
    		mLastConnectedECUID = data.ecu;
        	// Only when no family matched does the title show the car name and the ECU id in
        	// decimal.
        	if(!_found_something){
            	title = "TOYOBD1 ";
            	//Car name within the title
            	title +=  carName;
            	title +=  "  ";
            	title += getString(R.string.main_ecu_desc);
            	title +=  ":";
            	title += Integer.toString(data.ecu);
            	
    	    	WriteTitle(title);  
        	}
    	}
    	// For a live frame whose family matched, the title stays at its "TOYOBD1 " prefix here.
    	WriteTitle(title);   
    }

    /**
     * Empties every frame history shown on screen: graph, text view, knock scope and the OX1
     * button memory.
     */
    private void ClearGraphViewHistory(){
    	//Clear the graph history
        if(graphView != null){
        	// The graph is redrawn at once so it shows empty rather than the old curve.
        	graphView.mState.clear();
        	graphView.invalidate();
        }
    	//Clear the text display history
        if(texDisplay != null){
        	texDisplay.mState.clear();
        	//Also for KS display
        	if(texDisplay.genPurposeScope != null){
        		texDisplay.genPurposeScope.mState.clear();
        	}
            CustomImageButton   ox1BTN = texDisplay.findButton(CustomDisplayView.USE_OX1);
            if(ox1BTN != null)ox1BTN.mAFRMemory.clear();
        }

    }
    
    /**
     * Fills the old text table from one frame; updateUI calls it only in OLD_TEXT_DISPLAY mode,
     * when these widgets are part of the content view.
     */
    private void UpdateOldTextDisplay(LogEntryInt data){
      	float	injector_time = -1;
    	// With mInjDisplay 0 the row shows injection time with its unit; any other value shows
    	// duty cycle with the IAC unit string.
    	if(mInjDisplay == 0){
    		// Injector time
    		injector_time = data.get_decoded_inj();
	    	TextView injView = (TextView) findViewById(R.id.tvINJ);
	    	injView.setText(fmt(injector_time));
	
	    	TextView injUnitTimeView = (TextView) findViewById(R.id.tvINJUNIT);
	    	injUnitTimeView.setText(getString(R.string.main_inj_unit));
    	}
    	else{
    		// injector duty cycle
    		float	injector_dc = data.get_decoded_inj_duty_cycle();
	    	TextView injView = (TextView) findViewById(R.id.tvINJ);
	    	injView.setText(fmt(injector_dc));
	
	    	TextView injUnitView = (TextView) findViewById(R.id.tvINJUNIT);
	    	injUnitView.setText(getString(R.string.main_iac_unit));
    	}

    	// IGN
		float ign = data.get_decoded_ign();
		// The distributor offset is added before display; a decoded 8 with an offset of 2 shows
		// "+" followed by 10, and a result of 0 or below has no plus sign.
		ign += distr_offset;
		TextView ignView = (TextView) findViewById(R.id.tvIGN);
		if (ign > 0) {
			ignView.setText("+" + fmt(ign));
		} else {
			ignView.setText(fmt(ign));
		}

    	// IAC
        float iac_PW = data.get_decoded_iac();
    	String sziac = fmt(iac_PW);
    	TextView iacView = (TextView) findViewById(R.id.tvIAC);
    	iacView.setText(sziac);

    	// RPM
    	int rpm = data.get_decoded_rpm();
    	String szrpm = Integer.toString(rpm);
    	TextView rpmView = (TextView) findViewById(R.id.tvRPM);
    	rpmView.setText(szrpm);

    	// VAF/MAP/MAF/CFM
    	switch(meteringSystem){
        // meteringSystem picks both the decoder argument and the unit; a value not listed leaves
        // the previous text in place.
        case LogEntryInt.VAF_METERING:
        	float vaf = data.get_decoded_vaf(LogEntryInt.VAF_METERING);
        	String szVafFlow = fmt(vaf);
	    	TextView vafFlowView = (TextView) findViewById(R.id.tvVAF);
	    	vafFlowView.setText(szVafFlow);
	
	    	TextView vafFlowUnitView = (TextView) findViewById(R.id.tvVAFUNIT);
	    	vafFlowUnitView.setText(getString(R.string.main_vaf_unit));
        	break;
        case LogEntryInt.MAP_METERING:
        	float map = data.get_decoded_vaf(LogEntryInt.MAP_METERING);
        	String szvaf = fmt(map);
	    	TextView vafView = (TextView) findViewById(R.id.tvVAF);
	    	vafView.setText(szvaf);
	
	    	TextView vafUnitView = (TextView) findViewById(R.id.tvVAFUNIT);
	    	vafUnitView.setText(getString(R.string.main_map_unit));
        	break;
        case LogEntryInt.MAPTB_METERING: 
        	float pressure = data.get_decoded_vaf(LogEntryInt.MAPTB_METERING);
        	String szpressure = fmt(pressure);
	    	TextView boostView = (TextView) findViewById(R.id.tvVAF);
	    	boostView.setText(szpressure);
	
	    	TextView boostUnitView = (TextView) findViewById(R.id.tvVAFUNIT);
	    	boostUnitView.setText(getString(R.string.main_map_unit));
        	break;
        case LogEntryInt.MAF_METERING: 
        	float maf = data.get_decoded_vaf(LogEntryInt.MAF_METERING);
        	String szMaf = fmt(maf);
	    	TextView mafView = (TextView) findViewById(R.id.tvVAF);
	    	mafView.setText(szMaf);
	
	    	TextView mafUnitView = (TextView) findViewById(R.id.tvVAFUNIT);
	    	mafUnitView.setText(getString(R.string.main_maf_unit));
        	break;
        case LogEntryInt.VAF_3VZFE:
        	maf = data.get_decoded_vaf(LogEntryInt.VAF_3VZFE);
        	String szStkMaf = fmt(maf);
	    	TextView mafView_stk1 = (TextView) findViewById(R.id.tvVAF);
	    	mafView_stk1.setText(szStkMaf);
	    	 
	    	TextView mafUnitView2 = (TextView) findViewById(R.id.tvVAFUNIT);
	    	mafUnitView2.setText(getString(R.string.main_cfm_unit));
        	break;
        default:
        	break;
    	}

    	// Temperature ECT

		Boolean invClt = (flagInvertion & engineConfig.invCoolant) == engineConfig.invCoolant;

		// The coolant decoder gets the invCoolant bit of flagInvertion and the chosen unit.
		if (useFahren) {
			float fahrenheit = data.get_decoded_ect(LogEntryInt.FAHR, invClt);
			String szect = fmt(fahrenheit);
			TextView ectView = (TextView) findViewById(R.id.tvECT);
			ectView.setText(szect);

			TextView ectFUnitView = (TextView) findViewById(R.id.tvECTUNIT);
			ectFUnitView.setText(getString(R.string.main_ect_f));
		} else {
			float celsius = data.get_decoded_ect(LogEntryInt.CELSIUS, invClt);
			String szect = fmt(celsius);
			TextView ectView = (TextView) findViewById(R.id.tvECT);
			ectView.setText(szect);

			TextView ectUnitView = (TextView) findViewById(R.id.tvECTUNIT);
			ectUnitView.setText(getString(R.string.main_ect_c));
		}

    	// TPS
    	String sztps = "---";
    	// Only the analog TPS type shows a number; any other type shows "---".
    	if(tpsType == LogEntryInt.TPS_ANALOG) {
    		float tps = data.get_decoded_tps(tpsType);
	    	sztps = fmt(tps);
    	}
    	TextView tpsView = (TextView) findViewById(R.id.tvTPS);
    	tpsView.setText(sztps);

    	// Speedometer

    	TextView spdView = (TextView) findViewById(R.id.tvSPD);
    	// kmh and mph values
    	int kmh = (int) data.get_decoded_spd(LogEntryInt.KMH, speedCorrection);
    	// Both speeds are computed with the correction factor and truncated to whole numbers, so
    	// 88.9 shows as 88.
    	int mph = (int) data.get_decoded_spd(LogEntryInt.MPH, speedCorrection);

    	if (useMPH) {
    		spdView.setText(Integer.toString(mph));
    		TextView spdMphUnitView = (TextView) findViewById(R.id.tvSPDUNIT);
    		spdMphUnitView.setText(getString(R.string.main_mph_unit));
    	} else {
    		spdView.setText(Integer.toString(kmh));
    		TextView spdUnitView = (TextView) findViewById(R.id.tvSPDUNIT);
    		spdUnitView.setText(getString(R.string.main_kmh_unit));
    	}
    	//Average fuel ratio
    	float fuel_ratio = data.get_decoded_fuel_ratio(fuelMode,useUKGallon);
    	// The fuel ratio uses the chosen fuel mode and gallon type; a mode not listed keeps the
    	// previous unit text.
    	TextView mpgView = (TextView) findViewById(R.id.tvMPG);
    	mpgView.setText(fmt(fuel_ratio));
      	TextView mpgUnitView = (TextView) findViewById(R.id.tvMPGUNIT);
      	switch(fuelMode){
      	case DisplayConfiguration.MPG:
      		mpgUnitView.setText(getString(R.string.main_mpg_unit));
      		break;
      	case DisplayConfiguration.L100KM:
      		mpgUnitView.setText(getString(R.string.main_l100km_unit));
      		break;
      	case DisplayConfiguration.KM1L:
      		mpgUnitView.setText(getString(R.string.main_kml_unit));
      		break;
      	}

    	
    	// oxygen ratio 1 and 2
        float ox1 = data.get_decoded_ox1();
        String szox1 = fmt(ox1);
    	TextView ox1View = (TextView) findViewById(R.id.tvOX1);
    	ox1View.setText(szox1);

        float ox2 = data.get_decoded_ox2();
        String szox2 = fmt(ox2);
    	TextView ox2View = (TextView) findViewById(R.id.tvOX2);
    	ox2View.setText(szox2);

    	// ASE
    	Boolean bASE = data.getASEstate();
 		// Each status bit shows its icon when set and the empty drawable when clear.
 		ImageView imageView = (ImageView) findViewById(R.id.ivASE);
		if (bASE) 
			imageView.setImageResource(R.drawable.ase);
		else
			imageView.setImageResource(R.drawable.vide);

    	// WU
    	Boolean bWU = data.getWUstate();
    	imageView = (ImageView) findViewById(R.id.ivWU);
		if (bWU) 
			imageView.setImageResource(R.drawable.wu);
		else
			imageView.setImageResource(R.drawable.vide);

    	// B112
		Boolean invB112 = (flagInvertion & engineConfig.invB112)
				== engineConfig.invB112;
		// An inversion flag counts only when every bit of its mask is set in flagInvertion; a set
		// flag flips the raw state before the icon is chosen.
		Boolean invB113 = (flagInvertion & engineConfig.invB113)
				== engineConfig.invB113;
		Boolean invB117 = (flagInvertion & engineConfig.invB117)
				== engineConfig.invB117;
		Boolean invAC = (flagInvertion & engineConfig.invAC) == engineConfig.invAC;
		Boolean invNSW = (flagInvertion & engineConfig.invNSW) == engineConfig.invNSW;
		Boolean invB126 = (flagInvertion & engineConfig.invB126) == engineConfig.invB126;

		Boolean b112 = data.getB112state();
		if (invB112)
			b112 = !b112;

		imageView = (ImageView) findViewById(R.id.ivb112);
		if (b112)
			imageView.setImageResource(R.drawable.b112);
		else
			imageView.setImageResource(R.drawable.vide);

    	// B113
    	Boolean b113 = data.getB113state();
    	if(invB113)b113 = !b113;
    	
    	imageView = (ImageView) findViewById(R.id.ivb113);
		if (b113)
			imageView.setImageResource(R.drawable.b113);
		else
			imageView.setImageResource(R.drawable.vide);

    	// KNK
    	Boolean bKNK = data.getKNKstate();
    	imageView = (ImageView) findViewById(R.id.ivKNK);
		if (bKNK) 
			imageView.setImageResource(R.drawable.knk);
		else
			imageView.setImageResource(R.drawable.vide);

    	// OL
    	Boolean bOL = data.getOLstate();
    	imageView = (ImageView) findViewById(R.id.ivOL);
		if (bOL) 
			imageView.setImageResource(R.drawable.ol);
		else
			imageView.setImageResource(R.drawable.vide);

    	// AE
    	Boolean bAE = data.getAEstate();
    	imageView = (ImageView) findViewById(R.id.ivAE);
		if (bAE) 
			imageView.setImageResource(R.drawable.ae);
		else
			imageView.setImageResource(R.drawable.vide);

    	// B117
    	Boolean b117 = data.getB117state();
    	if(invB117)b117 = !b117;
    	
    	imageView = (ImageView) findViewById(R.id.ivb117);
		if (b117) 
			imageView.setImageResource(R.drawable.b117);
		else
			imageView.setImageResource(R.drawable.vide);

    	// STA
    	Boolean bSTA = data.getSTAstate();
    	imageView = (ImageView) findViewById(R.id.ivSTA);
		if (bSTA) 
			imageView.setImageResource(R.drawable.sta);
		else
			imageView.setImageResource(R.drawable.vide);

    	// IDL
    	Boolean bIDL = data.getIDLstate();
    	imageView = (ImageView) findViewById(R.id.ivIDL);
		if (bIDL) 
			imageView.setImageResource(R.drawable.idl);
		else
			imageView.setImageResource(R.drawable.vide);

    	// AC
    	Boolean bAC = data.getACstate();
    	if(invAC)bAC = !bAC;
    	
    	imageView = (ImageView) findViewById(R.id.ivAC);
		if (bAC) 
			imageView.setImageResource(R.drawable.ac);
		else
			imageView.setImageResource(R.drawable.vide);

    	// NSW
    	Boolean bNSW = data.getNSWstate();
    	if(invNSW)bNSW = !bNSW;
    	
    	imageView = (ImageView) findViewById(R.id.ivNSW);
		if (bNSW) 
			imageView.setImageResource(R.drawable.nsw);
		else
			imageView.setImageResource(R.drawable.vide);

    	// OX1
    	Boolean bOX1 = data.getOX1state();
    	imageView = (ImageView) findViewById(R.id.ivOX1);
		// The oxygen icons never go blank: a false state shows oxl and a true one oxr.
		if (!bOX1) 
			imageView.setImageResource(R.drawable.oxl);
       	else
      		imageView.setImageResource(R.drawable.oxr);

    	// OX2
    	Boolean bOX2 = data.getOX2state();
    	imageView = (ImageView) findViewById(R.id.ivOX2);
		if (!bOX2) 
			imageView.setImageResource(R.drawable.oxl);
		else
			imageView.setImageResource(R.drawable.oxr);

    	// B126
    	Boolean b126 = data.getB126state();
    	if(invB126)b126 = !b126;
    	
    	imageView = (ImageView) findViewById(R.id.ivb126);
		if (b126) 
			imageView.setImageResource(R.drawable.b126);
		else
			imageView.setImageResource(R.drawable.vide);

    	// TE1/E1
    	Boolean bTE1E1 = data.getTE1E1state();
    	imageView = (ImageView) findViewById(R.id.ivTE1E1);
		if (bTE1E1) 
			imageView.setImageResource(R.drawable.te1e1);
		else
			imageView.setImageResource(R.drawable.vide);
    }
    
    /**
     * Pushes a knock sample at the front of the scope history and drops the oldest beyond 48, so
     * the 49th sample removes the first.
     */
    private void UpdateKSDisplay(KSData _bData){
    	//Graphs here are updates in any case for KS
		if(texDisplay.genPurposeScope != null){
			texDisplay.genPurposeScope.mState.addFirst(_bData);
			// we chop off any too old data
			if(texDisplay.genPurposeScope.mState.size() > KNOCKVIEW_RESOLUTION){
				texDisplay.genPurposeScope.mState.removeLast();
			}
			texDisplay.genPurposeScope.invalidate();
		}
    }
    
    /**
     * Both histories are fed on every live frame whatever the mode, so switching modes shows
     * recent data at once.
     */
    private void UpdateWidgetsArrays(LogEntryInt data){
    	int currentState;
    	//Graphs here are updates in any case
    	graphView.mState.addFirst(data);
    	// we chop off any too old data
    	if(graphView.mState.size() > GRAPHVIEW_RESOLUTION){
			// Newest first; when the 49th frame arrives the size hits 49 and the oldest one is
			// removed, which keeps the cap at 48.
			graphView.mState.removeLast();
    	}
    	texDisplay.mState.addFirst(data);
    	if(texDisplay.mState.size() > GRAPHVIEW_RESOLUTION){
    		texDisplay.mState.removeLast();
    	}
		// Data memory updates
		CustomImageButton   ox1BTN = texDisplay.findButton(CustomDisplayView.USE_OX1);
		// The OX buttons exist only in the new text view; each frame adds a 1 or 0 for the sensor
		// state, trimmed to the button's memory_size.
		if(ox1BTN != null){
			currentState = 0x00;
			if(data.getOX1state())currentState = 0x01;
			ox1BTN.mAFRMemory.addFirst(currentState);
			// we chop up any too old data
			if(ox1BTN.mAFRMemory.size() > ox1BTN.memory_size){
				ox1BTN.mAFRMemory.removeLast();
			}

		}

		CustomImageButton   ox2BTN = texDisplay.findButton(CustomDisplayView.USE_OX2);
		if(ox2BTN != null){
			currentState = 0x00;
			if(data.getOX2state())currentState = 0x01;
			ox2BTN.mAFRMemory.addFirst(currentState);
			// we chop up any too old data
			if(ox2BTN.mAFRMemory.size() > ox2BTN.memory_size){
				ox2BTN.mAFRMemory.removeLast();
			}
		}
    }
    
	/**
	 * Starts the heartbeat color sequence if enabled
	 */
    private void UpdateHeartbeat(){
		//Heartbeat init (its a sequence now)
        if(useHeartbeat){
          	// Each frame sets the counter back to its maximum and posts a new run after 100 ms,
          	// which restarts the color sequence.
          	repetitionCnt = maxRepetition;
            // Schedule the task to repeat after 100 ms
            heartbeatHandler.postDelayed(runnableHeartbeat, 100);
        }
    }
    
	 /**
	  * Live frame path: compute fuel volume, check alarms, start the heartbeat, match the ECU
	  * family, update the title, feed the histories, then redraw for the current mode.
	  */
	 private void updateUI(LogEntryInt data){
		 try{
			 data.id = -2;
			 // Fuel volume comes from the injector events, count, size and speed correction, and
			 // is set before the alarms and views read the frame.
			 data.set_fuel_volume( injectorEvents,injectorCount,(int)injectorSize,speedCorrection );//Instant
			 UpdateSoundAlarms(data);
			 //Hb
			 UpdateHeartbeat();
			 Boolean found_Something = false;

			 //Params init
			 found_Something = EnforceECUconfiguration(ljet_v6,data.ecu);
			 if(!found_Something)found_Something = EnforceECUconfiguration(map_i4,data.ecu);
			 if(!found_Something)found_Something = EnforceECUconfiguration(ljet_i4,data.ecu);
			 if(!found_Something)found_Something = EnforceECUconfiguration(map_i6,data.ecu);
			 if(!found_Something)found_Something = EnforceECUconfiguration(karm_vortex,data.ecu);
			 
			// Title
	    	UpdateUITitle(data,found_Something);
	 
	    	
	    	//Then array handling
	    	UpdateWidgetsArrays(data);
	 
	 
	    	//Specific updates
			//Update the view depending on the mode
			switch(displayMode){
			case DisplayConfiguration.GRAPH_DISPLAY:
				graphView.invalidate();
				break;
			case DisplayConfiguration.OLD_TEXT_DISPLAY:
				UpdateOldTextDisplay(data);
				break;
			case DisplayConfiguration.NEW_TEXT_DISPLAY:
				// The new text view gets fanState, the value last set from fan data or by
				// Disconnect.
				texDisplay.fanState = fanState;
				texDisplay.invalidate();
				break;
			case DisplayConfiguration.TRIP_COMPUTER_DISPLAY:
				// Handling TRIP calculator, only the slaving role is used
	        	if(!tripView.isStarted()){
		            tripView.OuterCancel();
	        		// The trip computer is started only when not already running, so frames do not
	        		// restart it.
	        		tripView.Run(mLastConnectedECUID);
	        	}
			    break;
			 }
		 }catch (Exception e) {
			 // Any failure drops only this frame's display; the next frame is handled anew.
			 return;
		 }
	 }
	 
	 /**
	  * Analog input frames change the screen only in OLD_TEXT_DISPLAY mode; the other modes ignore
	  * them.
	  */
	 private void updateUI(LogEntry2K15unit data){
		 try{
			 data.id = -2;
			 //Specific updates
			//Update the view depending on the mode
			switch(displayMode){
			case DisplayConfiguration.GRAPH_DISPLAY:
				
				break;
			case DisplayConfiguration.OLD_TEXT_DISPLAY:
				// Each input with a loaded curve shows the curve's description, value and unit; a
				// raw 512.7 is cut to 512 and passed to getConversion.
				if(an0_curve != null){
			       	//AN0
			        TextView descView = (TextView) findViewById(R.id.tvAN0Desc);
			        descView.setText(an0_curve.getdesc());
			        float an0 = data.get_decoded_an0();
			        TextView valueView = (TextView) findViewById(R.id.tvAN0);
			        String szan0 = fmt((float)an0_curve.getConversion((int)an0));
			        valueView.setText(szan0);
			        TextView unitView = (TextView) findViewById(R.id.tvAN0UNIT);
			        unitView.setText(an0_curve.getunit());
				}
				if(an1_curve != null){
			       	//AN1
			        TextView descView = (TextView) findViewById(R.id.tvAN1Desc);
			        descView.setText(an1_curve.getdesc());
			        float an1 = data.get_decoded_an1();
			        TextView valueView = (TextView) findViewById(R.id.tvAN1);
			        String szan1 = fmt((float)an1_curve.getConversion((int)an1));
			        valueView.setText(szan1);
			        TextView unitView = (TextView) findViewById(R.id.tvAN1UNIT);
			        unitView.setText(an1_curve.getunit());
				}					
				if(an2_curve != null){
			       	//AN2
			        TextView descView = (TextView) findViewById(R.id.tvAN2Desc);
			        descView.setText(an2_curve.getdesc());
			        float an2 = data.get_decoded_an2();
			        TextView valueView = (TextView) findViewById(R.id.tvAN2);
			        String szan2 = fmt((float)an2_curve.getConversion((int)an2));
			        valueView.setText(szan2);
			        TextView unitView = (TextView) findViewById(R.id.tvAN2UNIT);
			        unitView.setText(an2_curve.getunit());
				}						
				if(an3_curve != null){
			       	//AN3
			        TextView descView = (TextView) findViewById(R.id.tvAN3Desc);
			        descView.setText(an3_curve.getdesc());
			        float an3 = data.get_decoded_an3();
			        TextView valueView = (TextView) findViewById(R.id.tvAN3);
			        String szan3 = fmt((float)an3_curve.getConversion((int)an3));
			        valueView.setText(szan3);
			        TextView unitView = (TextView) findViewById(R.id.tvAN3UNIT);
			        unitView.setText(an3_curve.getunit());
				}				
				if(an4_curve != null){
			       	//AN4
			        TextView descView = (TextView) findViewById(R.id.tvAN4Desc);
			        descView.setText(an4_curve.getdesc());
			        float an4 = data.get_decoded_an4();
			        TextView valueView = (TextView) findViewById(R.id.tvAN4);
			        String szan4 = fmt((float)an4_curve.getConversion((int)an4));
			        valueView.setText(szan4);
			        TextView unitView = (TextView) findViewById(R.id.tvAN4UNIT);
			        unitView.setText(an4_curve.getunit());
				}				
				if(an5_curve != null){
			       	//AN5
			        TextView descView = (TextView) findViewById(R.id.tvAN5Desc);
			        descView.setText(an5_curve.getdesc());
			        float an5 = data.get_decoded_an5();
			        TextView valueView = (TextView) findViewById(R.id.tvAN5);
			        String szan5 = fmt((float)an5_curve.getConversion((int)an5));
			        valueView.setText(szan5);
			        TextView unitView = (TextView) findViewById(R.id.tvAN5UNIT);
			        unitView.setText(an5_curve.getunit());
				}			
				if(an6_curve != null){
			       	//AN6
			        TextView descView = (TextView) findViewById(R.id.tvAN6Desc);
			        descView.setText(an6_curve.getdesc());
			        float an6 = data.get_decoded_an6();
			        TextView valueView = (TextView) findViewById(R.id.tvAN6);
			        String szan6 = fmt((float)an6_curve.getConversion((int)an6));
			        valueView.setText(szan6);
			        TextView unitView = (TextView) findViewById(R.id.tvAN6UNIT);
			        unitView.setText(an6_curve.getunit());
				}			
				if(an7_curve != null){
			       	//AN7
			        TextView descView = (TextView) findViewById(R.id.tvAN7Desc);
			        descView.setText(an7_curve.getdesc());
			        float an7 = data.get_decoded_an7();
			        TextView valueView = (TextView) findViewById(R.id.tvAN7);
			        String szan7 = fmt((float)an7_curve.getConversion((int)an7));
			        valueView.setText(szan7);
			        TextView unitView = (TextView) findViewById(R.id.tvAN7UNIT);
			        unitView.setText(an7_curve.getunit());
				}	
				break;
			case DisplayConfiguration.NEW_TEXT_DISPLAY:
				break;
			case DisplayConfiguration.TRIP_COMPUTER_DISPLAY:
				break;
			 }
		 }catch (Exception e) {
			 return;
		 }
	 }
	 
	 private void updateUI(CelCode data){
		 	// The error code is shown as a decimal toast; the mode switch below does nothing with
		 	// it.
		 	Toast.makeText(this.getApplicationContext(), Integer.toString(data.code), Toast.LENGTH_SHORT).show();
		 try{
			//Update the view depending on the mode
			switch(displayMode){
			case DisplayConfiguration.GRAPH_DISPLAY:
				
				break;
			case DisplayConfiguration.OLD_TEXT_DISPLAY:
				break;
			case DisplayConfiguration.NEW_TEXT_DISPLAY:
				break;
			case DisplayConfiguration.TRIP_COMPUTER_DISPLAY:
				break;
			 }
		 }catch (Exception e) {
			 return;
		 }
	 }
	 
    // The Handler that gets information back from the Services
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Two switches in a row: the first handles link and progress messages, the second data
            // frames and device replies; each message code appears in only one of them.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
            	// arg1 carries the link state code that UpdateTitleStatus turns into a title.
            	UpdateTitleStatus(msg.arg1);
            	break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),Toast.LENGTH_SHORT).show();
            	break;
            case MESSAGE_DEVICE_NAME:
            	//Saves the name
            	String ConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
            	mConnectedDeviceName = ConnectedDeviceName;
                Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to) + ConnectedDeviceName, Toast.LENGTH_SHORT).show();
            	break;
      	  // A long database job is starting, so the histories are cleared and a modal, endless
      	  // spinner is shown until MESSAGE_PROCESSING_FINISHED.
      	  case MESSAGE_PROCESSING_NOW:
      		ClearGraphViewHistory();
      		//We add the processing bar
        	pd = new ProgressDialog(ctx);
    		pd.setTitle(getString(R.string.export_dlg_processing));
        	pd.setMessage(getString(R.string.export_dlg_please_wait));
        	pd.setCancelable(false);
        	pd.setIndeterminate(true);
        	pd.show();
      		break;
      	  // The null check covers a finish message with no spinner shown.
      	  case MESSAGE_PROCESSING_FINISHED:
  			if(pd != null){
  				pd.dismiss();
  			}
          	break;
            }
            
            // TOYOBD data otherwise
            switch (msg.what) {
            // A frame that is not a LogEntryInt fails the cast and is dropped without notice.
            case MESSAGE_OBD1READ_RECEIVED_DATA:
                 try {
			    	LogEntryInt logData =  (LogEntryInt)msg.obj;
			     	updateUI(logData);
                 } catch (Exception e) {
                 }
            	break;
            case MESSAGE_2K15_RECEIVE_ASYNC_ANALOG_DATA:
                 try {
			    	LogEntry2K15unit data2k =  (LogEntry2K15unit)msg.obj;
			    	// Update UI widget here or in updateUI function
			     	updateUI(data2k);
                 } catch (Exception e) {
                 }
            	break;
            // Knock samples go straight to the text view, whatever the display mode.
            case MESSAGE_KS_DATA_RAW:
                KSData knock_data = (KSData)msg.obj;
                if(texDisplay != null){
                	texDisplay.UpdateKSDisplay(knock_data);
                }
            	break;
            case MESSAGE_2K15_UNIT_RECEIVE_ASYNC_CELCODE:
               	//Specific 2K15 handling
                 try {
     		    	CelCode error =  (CelCode)msg.obj;
     		    	// Update UI widget here or in updateUI function
     		     	updateUI(error);
                  } catch (Exception e) {
                  }
            	break;
           	case MESSAGE_2K15_UNIT_RECEIVE_EEPROM_CONFIG:
           		// The type of device now connected picks the configuration class; type 2 and 3 are
           		// handled, and any other leaves the earlier configuration in place.
           		switch(mBTService.getConnectedThreadType()){
           		case 2: // OBD1DREAD device
           			deviceConfig =  (EepromData2K15)msg.obj;
           			break;
           		case 3: // fan control device
           			deviceConfig =  (FanControlConfig)msg.obj;
           			break;
           		}
                // The stored password for this device is attached before broadcasting, and
                // getSystemPSWD reads it later for OBD1, CEL and panic requests.
                deviceConfig.system_password = getPSWD(GetDevicePassword());
                // Send intent to UI to update depending on the application state
    	        Intent DeviceConfigIntent = new Intent("DEVICE_CONFIGURATION");//Intent creation
    	        // The configuration is sent as a bundle under the DEVICE_CONFIGURATION action for
    	        // whatever screen is showing.
    	        DeviceConfigIntent.replaceExtras(deviceConfig.toBundle());
    	        sendBroadcast(DeviceConfigIntent);//Sent
           		break;
           	case MESSAGE_UPDATE_LAYOUT:
           		UpdateLayout();
           		break;
           	// The password reset result is relayed with arg1; when arg1 is 1 the link is closed
           	// and the layout rebuilt.
           	case MESSAGE_2K15_UNIT_PWD_RESET_REQUEST_RESULT:
        		Intent return_pwd_request_intent =new Intent("PWDRequestIntentResult");
	        	return_pwd_request_intent.putExtra("return_value",msg.arg1);
	        	sendBroadcast(return_pwd_request_intent);
	        	if(msg.arg1 == 1) {
					//Reset session
	            	if(mBTService != null)Disconnect();
	            	UpdateLayout();
	        	}
        		break;
           	case MESSAGE_2K15_UNIT_PWD_RESET_CONFIRMATION_RESULT:
        		Intent return_pwd_confirm_intent =new Intent("PWDConfirmIntentResult");
	        	return_pwd_confirm_intent.putExtra("return_value",msg.arg1);
	        	sendBroadcast(return_pwd_confirm_intent);
				break;
           	// OBD1 and CEL outcomes arrive in msg.obj as Integers and are relayed under their own
           	// result actions.
           	case MESSAGE_2K15_UNIT_OBD1STATE:
           		//Tells the application the answer to the change without restarting it
           		int outcome = (Integer) msg.obj;
            	Intent returnResponseOBD1RequestIntent = new Intent("OBD1IntentResult");
            	returnResponseOBD1RequestIntent.putExtra("return_value",outcome);
            	sendBroadcast(returnResponseOBD1RequestIntent);
           		break;
           	case MESSAGE_2K15_UNIT_CELSTATE:
           		//Tells the application the answer to the change without restarting it
           		int celoutcome = (Integer) msg.obj;
            	Intent returnResponseCELRequestIntent = new Intent("CELIntentResult");
            	returnResponseCELRequestIntent.putExtra("return_value",celoutcome);
            	sendBroadcast(returnResponseCELRequestIntent);
           		break;
           	case MESSAGE_2K15_UNIT_FAN_DATA:
           		int[] _fan_states_Array = (int[]) msg.obj;
           		// Fan data maps to fanState: a nonzero first entry gives 1, otherwise a nonzero
           		// second entry gives 2, otherwise 0; [0, 5] gives 2 and [3, 5] gives 1.
           		if(_fan_states_Array[0] != 0){
           			fanState = 1;
           		}else{
           			fanState = 0;
           		}
           		if(fanState == 0 && _fan_states_Array[1] != 0){
           			fanState = 2;
           		}
           		break;
           	// The config and fan set outcomes share the "result" action with the outcome_value
           	// extra.
           	case MESSAGE_2K15_UNIT_SET_CONFIG_STATE:
           		int set_config_outcome = (Integer) msg.obj;
            	Intent return_set_config_mode_intent = new Intent("result");
            	return_set_config_mode_intent.putExtra("outcome_value",set_config_outcome);
            	sendBroadcast(return_set_config_mode_intent);
           		break;
           	case MESSAGE_2K15_UNIT_SET_FAN_STATE:
           		int set_fan_value_outcome = (Integer) msg.obj;
            	Intent return_set_fan_value_intent =new Intent("result");
            	return_set_fan_value_intent.putExtra("outcome_value",set_fan_value_outcome);
            	sendBroadcast(return_set_fan_value_intent);
           		break;
            }
          }
    };
    
    /**
     * Created on the main thread, so the heartbeat runs there too and may change view backgrounds.
     */
    private Handler heartbeatHandler = new Handler();
    
    /**
     * One step of the heartbeat: paints the current view's background with a gray level taken from
     * the color table at repetitionCnt, then posts itself again while the counter is above 0.
     */
    private Runnable runnableHeartbeat = new Runnable() {
        @Override
        public void run() {
        	int currentColors[];
        	//Object changes
        	View currentView = null;
    		// The trip computer has no case, so the heartbeat leaves its background unchanged.
    		switch(displayMode){
    		case DisplayConfiguration.OLD_TEXT_DISPLAY:
    			currentView = getWindow().getDecorView();
    			break;
    		case DisplayConfiguration.GRAPH_DISPLAY:
    			currentView = graphView;
    			break;
    		case DisplayConfiguration.NEW_TEXT_DISPLAY:
    			currentView = texDisplay;
    			break;
    		}
    		if(currentView != null){
            	//Coloring
            	currentColors = colorsNT;
            	// A lighting mode other than DAYTIME or NIGHTTIME keeps the night table.
            	switch(LightingMode){
            	case NIGHTTIME:
            		currentColors = colorsNT;
            		break;
            	case DAYTIME:
            		currentColors = colorsDT;
            		break;
            	default:
            		break;
            	}
        		// We always update the view background
        		currentView.setBackgroundColor(Color.argb(0xFF,currentColors[repetitionCnt],
						currentColors[repetitionCnt],currentColors[repetitionCnt]));
        		// The counter is lowered after each repost, so with a maximum of N the run happens
        		// N + 1 times, using indices N down to 0.
        		if(repetitionCnt > 0){
	                heartbeatHandler.postDelayed(this, 100);
	        		repetitionCnt -= 1;
        		}
    		}
        }
        };//End of runnable object
        
    /**
     * Broadcasts the link state and connected device type; it needs mBTService, and both callers
     * run only once the service exists.
     */
    public void SendConnectedIntentUI(){
        Intent outIntent = new Intent("connection_status");//Intent creation
        outIntent.putExtra("state",BTComService.getState());
        // Device type
        outIntent.putExtra("device_type",mBTService.getConnectedThreadType());
       	sendBroadcast(outIntent);
    }
    
    /*
     * Receiver class
     */
    public class My2K15Receiver extends BroadcastReceiver 
    {
       /**
        * The first five entries of the configuration password, each cut to its low byte; needs
        * deviceConfig from an earlier EEPROM message and a password array at least five long.
        */
       byte[] getSystemPSWD(){
        	byte password[] = new byte[5];
        	for(int i=0;i<5;i++){
            	password[i] = (byte) (deviceConfig.system_password[i] & 0x000000FF);
        	}
    		return password;
        }
        
        /**
         * One byte per character of the default-charset encoding, cut to the string's length.
         */
        byte[] getPSWD(final String pswd){
        	byte password[] = new byte[pswd.length()];
        	for(int i=0;i<pswd.length();i++){
            	password[i] = (byte) (pswd.getBytes()[i] & 0x000000FF);
        	}
    		return password;
        }
        
       /**
        * Turns request intents from the child screens into service calls; nothing happens while no
        * service exists.
        */
       @Override
       public void onReceive(final Context context, final Intent intent) {
           String message = intent.getStringExtra("message");
           Log.d("receiver", "Got message: " + message);
           if(mBTService != null){
	           // A connect request on an open link only resends the connection status, so the
	           // screen can update without a second connection.
	           if(intent.getAction().equals("DisconnectPlease")){
	           		Disconnect();
	           }
	           else if(intent.getAction().equals("Connect_please")) {
	               	if(mBTService != null){
	               		// 3: connected
	               		if(BTComService.getState() == 3){
	           			//Send bt connected message to UI
	                   	SendConnectedIntentUI();	
	               		}else{
	               			connectDevice();
	               		}
	               	}
	        		}
	           else{
	        	    Bundle bdl = intent.getExtras();
		           // The remaining actions read their arguments from the intent extras.
		           if(intent.getAction().equals("PWDRequestIntent")) {
		        	   mBTService.SendPasswordResetRequest();
		           }
		           else if(intent.getAction().equals("PWDConfirmIntent")) {
		        	   // The confirmation code from the "value" extra is sent as raw bytes.
		        	   String pswd = bdl.getString("value");
		        	   mBTService.sendPWDResetConfirmation(getPSWD(pswd));
		           }
		           else if(intent.getAction().equals("DeviceConfigPlease")) {
		        	   mBTService.sendGETCFGRequest();
		           }
		           else if(intent.getAction().equals("OBD1Intent")){
		        	   // OBD1, CEL and panic requests carry the system password from the last
		        	   // received configuration.
		        	   Boolean state =  bdl.getBoolean("state");
		        	   mBTService.sendOBDRequest(state,getSystemPSWD());
		           }
		           else if(intent.getAction().equals("CELIntent")){
		        	   Boolean state =  bdl.getBoolean("state");
		        	   mBTService.sendCELRequest(state, getSystemPSWD());
		           }else if(intent.getAction().equals("FanControlSetCfg")){
	           		   Bundle bdlq = intent.getExtras();
		        	   // The full fan configuration is rebuilt from the extras for a config write.
		        	   FanControlConfig read = new FanControlConfig(bdlq);
		        	   mBTService.sendSetConfigRequest(read);
		           }else if(intent.getAction().equals("PANIC_INTENT")){
		        	   mBTService.sendPanicRequest(getSystemPSWD());
		           }else if(intent.getAction().matches("FanControlSet(OBD|TS|TC|VF2)")){
		        	   // The pattern matches the four flag actions FanControlSetOBD, TS, TC and
		        	   // VF2, which all send a flags request.
		        	   mBTService.sendSetFlagsRequest(new FanControlConfig(bdl));
		           }else if(intent.getAction().equals("FanControlSetFan") || intent.getAction().equals("FanControlSetWRN")){
		        	   // Fan and warning requests both send a fan request built from the extras.
		        	   Bundle bdlq = intent.getExtras();
		        	   FanControlConfig read = new FanControlConfig(bdlq);
		        	   mBTService.sendSetFanRequest(read);
		           }
	        	}
           	}
        }
    }
    
 /**
  * Database requests: erase, import, replay, stop replay and, for every other registered action,
  * export.
  */
 private class MyDBManageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            
            if(mBTService != null){
	            if(intent.getAction().equals("ManageDestroyIntent")){
	            	//We close (if existing) the bluetooth communications
	               	Disconnect();
		    		// The link is closed before the stored data is erased.
		    		mBTService.EraseData();
	            }
	        	else if(intent.getAction().equals("ImportDataIntent")){
	        	       Bundle bdl = intent.getExtras();
			    	   String filename =  bdl.getString("ImportDataFilename");//Filename
	               	// The live link is stopped first so no frames arrive while importing.
	               	mBTService.stop();//No more dataflow
			    	mBTService.ImportData(filename,context);
	            }
	        	else if(intent.getAction().equals("ReplayDataIntent")){
	        		 Date dfrom,dto;
	        	       	Bundle bdl = intent.getExtras();
	        	       	
	        	       	// Both replay dates must parse with dateFormat; if either fails the
	        	       	// request is ignored and no replay starts.
	        	       	String fromdate = bdl.getString("ReplayDataFrom");
	        		 dfrom = new Date(System.currentTimeMillis());
	        		    try{
	        		    dfrom = new Date(dateFormat.parse(fromdate).getTime());
	        		    }catch(Exception e){return;}
	        		    
	        		 dto = new Date(System.currentTimeMillis());
	        		   String todate = bdl.getString("ReplayDataTo");
		        		try{
		        		    dto = new Date(dateFormat.parse(todate).getTime());
		        		    }catch(Exception e){return;}
		        		int ecu =  bdl.getInt("ReplayDataECU");
	        	    	String desc =  bdl.getString("ReplayDataMAC");
	        	    	
	        	    	String mac =  bdl.getString("ReplayDataSource");
		               	// The live link is stopped before the replay starts so the two streams do
		               	// not mix.
		               	mBTService.stop();//ensures no dataflow
		               	
	        	    	//Handle the data
		        		mBTService.ReplayData(dfrom,dto,ecu,context,desc,mac);
	        	    	
	            }
	        	else if(intent.getAction().equals("ReplayStopIntent")){
	        		 // The context from the broadcast is passed on to the service.
	        		 mBTService.StopReplayData(context);
	            }
	        	else{
	        		
		    	       // Only the export action reaches this branch among the registered ones.
		    	       Bundle bdl = intent.getExtras();
		    	       Boolean inversion = bdl.getBoolean("ExportDataModeInversion");//Inversion flag
		    	       String filename =  bdl.getString("ExportDataFilename");//Filename
		    	    	
		        	   int ecu =  bdl.getInt("ExportDataECU");
		        	   int mode =  bdl.getInt("ExportDataMode");
		        	   // Whole-database export ignores the dates and the resolution.
		        	   if(mode == ExtractDataActivity.EXTR_MODE_WHOLEDB){
		   		    		mBTService.ExtractData(ExtractDataActivity.EXTR_MODE_WHOLEDB, false, filename, null, null, ecu, 0,context,"",""); 
		   		    	}
		   		    	else{
			        	 Date dfrom,dto;
			        	 dfrom = new Date(System.currentTimeMillis());
		        	       	String fromdate = bdl.getString("ExportDataFrom");
		        		    try{
		        		    // For a ranged export a date that fails to parse falls back to the
		        		    // current time instead of cancelling.
		        		    dfrom = new Date(dateFormat.parse(fromdate).getTime());
		        		    }catch(Exception e){}
		        		 dto = new Date(System.currentTimeMillis());
	        	       	String todate = bdl.getString("ExportDataTo");
		        		try{
		        		    dto = new Date(dateFormat.parse(todate).getTime());
		        		    }catch(Exception e){}
		        		    
					    	// The live link is stopped before the ranged export is read out.
					    	mBTService.stop();//No more dataflow
					    	
			        	 int resolution =  bdl.getInt("ExportDataMapResolution");//Map resolution
			        	 String desc =  bdl.getString("ExportDataSource");
			        	 String mac =  bdl.getString("ExportDataMAC");
			    		 mBTService.ExtractData(mode,inversion,filename,dfrom,dto,ecu,resolution,context,desc,mac); 
		   		    	
		   		    	}
	        	}
            }
        }
    }
    
    /**
     * Carputer behaviour: plugging in keeps the screen on and may connect, unplugging closes the
     * link and lets the screen sleep.
     */
    public class PowerBCReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED")) {
            	// Only in carputer mode and only while the lock is not held, so nothing happens
            	// when it is already held, as it is from onCreate until a power loss releases it.
            	if(carputerMode && mWakeLock != null
            	    		 && !mWakeLock.isHeld()){
            	        mWakeLock.acquire();
                	if(mBTService != null){
            			//Preferences
            			SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
            	        String device_mac =  myPreferences.getString("device_MAC","");
            			// Connecting needs an existing service, the startup option and a saved
            			// MAC.
            			if(connectionAtStartup && device_mac != ""){
            		        	   Toast.makeText(context, "Charging power ON, connecting to OBD1DREAD", Toast.LENGTH_LONG).show(); 
                            	   AutoConnection();
            			}
            		}
            	}
            	
	        	 // The charger event is relayed under the app's own action in every case, carputer
	        	 // mode or not.
	        	 Intent tIntent = new Intent("com.neglected.POWER_CONNECTED");
            	 context.sendBroadcast(tIntent);
                }                
                else if(intent.getAction().equals("android.intent.action.ACTION_POWER_DISCONNECTED"))                {
                	
	                // The link is closed and the lock released only in carputer mode and only if
	                // the lock is held.
	                if(carputerMode){
	                	if(mWakeLock != null && mWakeLock.isHeld()){

                    		if(mBTService != null){
                            	   //Disconnect on power loss
                            	   Disconnect();
                            	}
                    		
                    		mWakeLock.release();
                		    Toast.makeText(context, "Charging Power Lost, Going to sleep soon...", Toast.LENGTH_LONG).show();                    	   
                    	}
                	}
	        	 // The unplug event is relayed in every case.
	        	 Intent tIntent = new Intent("com.neglected.POWER_DISCONNECTED");
                 context.sendBroadcast(tIntent);
            	}     
        }
    }
   
}
