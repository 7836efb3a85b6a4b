/*
 * Runs a three-step password change with the device over broadcasts. The request button sends
 * PWDREQUEST_INTENT, and rcvr moves to step 2 when a PWDREQUEST_INTENT_RESULT carries a nonzero
 * outcome. The confirm button sets confirmRequested and broadcasts CONNECT_PLEASE; when stateRcv
 * then sees connection state 3 it sends the entered password in PWDCONFIRM_INTENT. A nonzero
 * PWDCONFIRM_INTENT_RESULT reaches step 3, which saves the password under the stored device MAC,
 * while a zero outcome at either stage returns to step 1.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ChangePassword extends ChildAbstractActivity {
	
	public static final String PWDCONFIRM_INTENT = "PWDConfirmIntent";
	public static final String PWDREQUEST_INTENT = "PWDRequestIntent";
	
	public static final String PWDREQUEST_INTENT_RESULT = "PWDRequestIntentResult";
	public static final String PWDCONFIRM_INTENT_RESULT = "PWDConfirmIntentResult";
	/**
	 * Both outcome keys are the same string, so either result intent carries its outcome under
	 * "return_value".
	 */
	public static final String PWDREQUEST_INTENT_OUTCOME = "return_value";
	public static final String PWDCONFIRM_INTENT_OUTCOME = "return_value";
	/**
	 * Extra key under which the confirmation intent carries the entered password.
	 */
	public static final String PWDCONFIRM_FIELD = "value";
	
	MyChangePasswordReceiver stateRcv;
	/**
	 * Last configuration word taken from a DEVICE_CONFIGURATION broadcast.
	 */
	int eepromBooleanStates;
	/**
	 * Set by the confirm button, so that only the connection it asks for sends the confirmation.
	 */
	boolean confirmRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		parentCtx = this;
		
		// Built before registration below; it hands each result intent to the
		// DismissStopProgressDialog override in this class.
		rcvr = new MyProgressDialogReceiver();
		
        // Show indeterminate progress in the title bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Set up the window layout
        setContentView(R.layout.change_password);
		
        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);
      
        Intent intent = getIntent();
        // Password handed in by the caller; "admin" hides the entry field and presets it,
        // otherwise the user types one.
        String pwd_value = intent.getStringExtra("PASSWORD");
        
        // Starts with no check marks, the request button enabled and the confirm button disabled.
        GoToStep1();
        
        Button deviceButton = (Button) findViewById(R.id.buttonPWDrequest);
        deviceButton.setEnabled(true);
        deviceButton.setOnClickListener(mStep1Listener);

        Button configButton = (Button) findViewById(R.id.ButtonPWDconfirm);
        configButton.setEnabled(false); // enable this after
        configButton.setOnClickListener(mStep2Listener);
        
        EditText editZone = (EditText) findViewById(R.id.editTextFanOFF);
        InputFilter filter = new InputFilter() { 
             // Rejects the whole insertion if it contains anything but letters and digits
             public CharSequence filter(CharSequence source, int start, int end,  Spanned dest, int dstart, int dend) { 
            
            	 	for (int i=start; i < end; ++i) {
	                    if (!Character.isLetterOrDigit(source.charAt(i))) {
	                    	return ""; 
	                    } 
	             }    
	             // Null tells the framework to keep the inserted text unchanged.
	             return null; 
             }       
        };         
        // Filters run in order: a paste of "ab-1" is rejected whole by the first, and "abc123"
        // typed into an empty field is cut to "abc12" by the second.
        editZone.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(5)});
        
        // With "admin" the field is hidden but still holds the text, so the confirmation sends
        // "admin" and step 3 stores it.
        if ("admin".equals(pwd_value)){
        	TextView TempTextView = (TextView) findViewById(R.id.TextView01); 
        	TempTextView.setVisibility(View.GONE);
        	
        	TempTextView = (TextView) findViewById(R.id.textView1);
        	TempTextView.setVisibility(View.GONE);
        	
        	editZone.setVisibility(View.GONE);
        	editZone.setText(pwd_value);
        }
        else{
        	TextView TempTextView = (TextView) findViewById(R.id.TextView01); 
        	TempTextView.setVisibility(View.VISIBLE);
        	
        	TempTextView = (TextView) findViewById(R.id.textView1);
        	TempTextView.setVisibility(View.VISIBLE);
        	
        	editZone.setVisibility(View.VISIBLE);
        }
        
        stateRcv = new MyChangePasswordReceiver();
	    IntentFilter filterList = new IntentFilter();
	    
	    filterList.addAction(PWDREQUEST_INTENT_RESULT);
	    filterList.addAction(PWDCONFIRM_INTENT_RESULT);
	    
	    // Both receivers are registered once here and stay registered until onDestroy.
	    registerReceiver(rcvr, filterList);
		
	    // A fresh filter so stateRcv gets only connection and configuration broadcasts while rcvr
	    // keeps the two result actions.
	    filterList = new IntentFilter();
	    filterList.addAction(CONNECTION_STATUS);
	    filterList.addAction(DEVICE_CONFIGURATION);
		registerReceiver(stateRcv, filterList);
	}

	@Override
    protected void onStart() {
	    super.onStart();
   }
	
	@Override	   
	protected void onDestroy() {
		// Both unregister calls must mirror the two registerReceiver calls in onCreate;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		super.onDestroy();

		// Unregister broadcast listeners
		unregisterReceiver(stateRcv);
    	unregisterReceiver(rcvr);
	}
	
	@Override
	public void DismissStopProgressDialog(Context context, Intent intent) {
	
		// Dismisses any open dialog first, as the base version does, before reading the outcome.
		if (pd != null){
			pd.dismiss(); pd=null;
		}
		
		int result =0;
		
		// InitializeStartProgressDialog calls this with a null intent, which must only dismiss.
		if (intent!= null){
			if (intent.getAction().equals(PWDREQUEST_INTENT_RESULT)){
				// A missing extra reads as 0 and counts as a refusal.
				result = intent.getIntExtra(PWDREQUEST_INTENT_OUTCOME, 0);
				if (result == 0){
					GoToStep1();

			    	Toast.makeText(this, "Device did not accept the request, please restart at step 1.", Toast.LENGTH_SHORT).show();
					
				}
				else{
					GoToStep2();
				}
			}
			else if (intent.getAction().equals(PWDCONFIRM_INTENT_RESULT)){
				result = intent.getIntExtra(PWDCONFIRM_INTENT_OUTCOME, 0);
				if (result == 0){
					GoToStep1();

			    	Toast.makeText(this, "Device did not accept the request, please restart at step 1.", Toast.LENGTH_SHORT).show();
				}
				else{
					GoToStep3();
				}
			}
		}
	
	}
	
	/**
	 * Resets to the request stage: both check marks and the final text are hidden and only the
	 * request button is enabled.
	 */
	public void GoToStep1(){
		ImageView initView = (ImageView)findViewById(R.id.IVrequestPWD); 
		initView.setVisibility(View.GONE);

		initView = (ImageView)findViewById(R.id.IVconfirmPWD); 
		initView.setVisibility(View.GONE);
		
		TextView tView = (TextView)findViewById(R.id.textFinalConfirmation);
		tView.setVisibility(View.GONE);
		
		Button deviceButton = (Button) findViewById(R.id.buttonPWDrequest);
        deviceButton.setEnabled(true);
        
        Button configButton = (Button) findViewById(R.id.ButtonPWDconfirm);
        configButton.setEnabled(false);
	}
	
	/**
	 * Request accepted: its check mark shows and only the confirm button is enabled.
	 */
	public void GoToStep2(){
		ImageView initView = (ImageView)findViewById(R.id.IVrequestPWD); 
		initView.setVisibility(View.VISIBLE);

		initView = (ImageView)findViewById(R.id.IVconfirmPWD); 
		initView.setVisibility(View.GONE);
		
		TextView tView = (TextView)findViewById(R.id.textFinalConfirmation);
		tView.setVisibility(View.GONE);
		
		Button deviceButton = (Button) findViewById(R.id.buttonPWDrequest);
        deviceButton.setEnabled(false);
        
        Button configButton = (Button) findViewById(R.id.ButtonPWDconfirm);
        configButton.setEnabled(true);
	}
	
	/**
	 * Confirmation accepted: both buttons are disabled, both check marks and the final text are
	 * shown, then the entered password is saved.
	 */
	public void GoToStep3(){
		Button deviceButton = (Button) findViewById(R.id.buttonPWDrequest);
        deviceButton.setEnabled(false);

		ImageView initView = (ImageView)findViewById(R.id.IVrequestPWD); 
		initView.setVisibility(View.VISIBLE);

		Button configButton = (Button) findViewById(R.id.ButtonPWDconfirm);
        configButton.setEnabled(false);
        
		initView = (ImageView)findViewById(R.id.IVconfirmPWD); 
		initView.setVisibility(View.VISIBLE);
		
		TextView tView = (TextView)findViewById(R.id.textFinalConfirmation);
		tView.setVisibility(View.VISIBLE);
		
		EditText editZone = (EditText) findViewById(R.id.editTextFanOFF);
		String pwd = editZone.getText().toString();
        // Retrieve the locally stored device MAC address
        SharedPreferences pref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        String mac = pref.getString("device_MAC", "");
		
        SharedPreferences.Editor editor = pref.edit();
        // The key is the saved device_MAC followed by "password"; commit writes synchronously
        // before returning.
        editor.putString(mac + "password", pwd);
        editor.commit();
	}
	
	public View.OnClickListener mStep1Listener = new View.OnClickListener() {
		public void onClick(View v) {
		    // rcvr listens for PWDREQUEST_INTENT_RESULT to learn how the device answered.
		    Intent intent = new Intent(ChangePassword.PWDREQUEST_INTENT);
			ChangePassword.this.sendBroadcast(intent);
		}
	};
	
	public View.OnClickListener mStep2Listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Set before broadcasting so a state-3 status that follows finds it already true.
			confirmRequested = true;
			Intent intent = new Intent(ChangePassword.CONNECT_PLEASE);
			ChangePassword.this.sendBroadcast(intent);
		}
	};
	
	public class MyChangePasswordReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
	        	
	        	// Only logged; the action decides what is read from the extras.
	        	String message = intent.getStringExtra("message");
	            Log.d("receiver", "Got message: " + message);
	            Bundle bdl = intent.getExtras();

	            if (intent.getAction().equals(CONNECTION_STATUS)){
		             // Reads 0 when the extra is absent, which falls to the default case.
		             int state = bdl.getInt("state");
		             
		             switch (state) {
		             
			         	// State 3 sends the confirmation once the confirm button asked for it; all other
			         	// states are ignored.
			         	case 3:
			         		if (!confirmRequested) break;
			         		// Cleared at once so a later state-3 broadcast sends nothing until the
			         		// confirm button is pressed again.
			         		confirmRequested = false;
			         		// Send the entered password for confirmation
			         		EditText editZone = (EditText) ChangePassword.this.findViewById(R.id.editTextFanOFF);
			         		
			         		Intent intentconfirm = new Intent(ChangePassword.PWDCONFIRM_INTENT);
			         		String pswd = editZone.getText().toString();
			         		intentconfirm.putExtra(PWDCONFIRM_FIELD, pswd);
			         		// Limits delivery to receivers in this application's package.
			         		intentconfirm.setPackage(ChangePassword.this.getPackageName());
			         		
			         		ChangePassword.this.sendBroadcast(intentconfirm);
			         		break;

		         	    default:
		         	    	break;
		         	 }
	            }
	            
	            if (intent.getAction().equals(DEVICE_CONFIGURATION)){
	            	// Reads 0 if CONFIG_WORD is absent.
	            	eepromBooleanStates = bdl.getInt(CONFIG_WORD);
	            }
	
	    }      
	}
}
