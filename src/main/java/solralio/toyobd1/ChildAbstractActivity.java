/*
 * Base activity for the app's screens: it holds shared request codes, handler message ids,
 * broadcast action names and unit conversion factors, plus number, temperature and date helpers.
 * It also owns one progress dialog: InitializeStartProgressDialog builds it on parentCtx, which
 * subclasses set in onCreate, and rcvr, once a subclass registers it, routes each matching
 * broadcast to DismissStopProgressDialog, which subclasses override to act on the result.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChildAbstractActivity extends Activity{
	/**
     * Request codes used between the activities
     */
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	public static final int REQUEST_SPLASH_SCREEN = 2;
	public static final int REQUEST_ENABLE_BT = 3;
	public static final int REQUEST_CHOOSE_ECU = 9999;
	
	// Message types sent to Handlers
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_OBD1READ_RECEIVED_DATA = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_PROCESSING_NOW = 6;
    public static final int MESSAGE_PROCESSING_FINISHED = 7;
    public static final int MESSAGE_2K15_UNIT_RECEIVE_EEPROM_CONFIG = 8;
    public static final int MESSAGE_2K15_UNIT_RECEIVE_ASYNC_READOUT = 9;
    public static final int MESSAGE_2K15_UNIT_RECEIVE_ASYNC_CELCODE = 10;
    public static final int MESSAGE_KS_DATA_RAW = 11;
    public static final int MESSAGE_KS_DATA_FILTERED = 12;
    public static final int MESSAGE_UPDATE_LAYOUT = 13;
    public static final int MESSAGE_2K15_UNIT_PWD_RESET_REQUEST_RESULT = 14;
    public static final int MESSAGE_2K15_UNIT_LAST_COMMAND_FAILED = 15;
    public static final int MESSAGE_2K15_UNIT_PWD_RESET_CONFIRMATION_RESULT = 16;
    public static final int MESSAGE_2K15_RECEIVE_ASYNC_ANALOG_DATA = 17;
    public static final int MESSAGE_2K15_UNIT_OBD1STATE = 18;
    public static final int MESSAGE_2K15_UNIT_CELSTATE = 19;
    public static final int MESSAGE_2K15_UNIT_FAN_DATA = 20;
    public static final int MESSAGE_2K15_UNIT_SET_CONFIG_STATE = 21;
    public static final int MESSAGE_2K15_UNIT_SET_FAN_STATE = 22;
    
    // Key names for message data
    public static final String TOAST = "toast";
	// Constant values
	public static final float 	adc_precision 			= 0.01953125f;
	// conversion
	
	public static final float cc_to_liter_conv = 0.001f;
	/**
	 * Each pair is reciprocal; e.g. 2000 cc times cc_to_liter_conv gives 2 L, and 2 L times
	 * liter_to_cc_conv gives 2000 cc back.
	 */
	public static final float liter_to_cc_conv = 1000f;
	
	public static final float cc_to_uk_gall_conv 		= 0.0002199692f;
	public static final float uk_gall_to_cc_conv 		= 4546.092f;
	
	public static final float cc_to_us_gall_conv = 0.0002641721f;
	public static final float us_gall_to_cc_conv = 3785.412f;
	
	/**
	 * For example 100 km/h times kmh_to_mph_conv is about 62.14 mph.
	 */
	public static final float kmh_to_mph_conv		= 0.6213712f;
	public static final float mph_to_kmh_conv 		= 1.6093444f;
	
	public static final String  CONNECTION_STATUS           = "connection_status";
	public static final String  CONFIG_WORD         		= "CONFIG_WORD";
	public static final String  STATE         				= "state";
	public static final String  RAM_CONFIG_WORD         	= "RAM_CONFIG_WORD";
	public static final String  DEVICE_CONFIGURATION      	= "DEVICE_CONFIGURATION";
		
	/**
	 * ChangePassword broadcasts this action when its confirm button is pressed.
	 */
	public static final String CONNECT_PLEASE = "Connect_please";
	public static final String PSWD_INTENT = "PSWD";
	
	// converts value to string
	public static String fmt_integer(int d){
		return String.format("%d", d);
	}
	
	// converts value to string
	public static String fmt(float d){
		// Whole values print without decimals, e.g. 3.0f gives "3", others with two, e.g. 2.5f
		// gives "2.50"; String.format uses the default locale, so the decimal separator may be a
		// comma.
		if (d == (int) d)
			return String.format("%d",(int)d);
		else
			return String.format("%.2f",d);
	}
	
	// converts value to string
	public static String fmt_single(float d){
		// Same rule with one decimal: 2.5f gives "2.5".
		if (d == (int) d)
			return String.format("%d",(int)d);
		else
			return String.format("%.1f",d);
	}
	
	public static float celsius_to_fahr (float _cel){
		// For example 100 gives 212.
		return 1.8f*_cel+32f;
	}
	
	public static float fahr_to_celcius (float _fhar){
		// Inverse with rounded factors, so 212 gives about 100.0001 rather than exactly 100.
		return 0.555556f*_fhar-17.77778f;
	}
	
	public class MyProgressDialogReceiver extends BroadcastReceiver{
	
		@Override
		public void onReceive(Context context, Intent intent) {
			// Calls the subclass override, so each screen decides what a result broadcast means.
			DismissStopProgressDialog(context, intent);
		}
			
	}
	
	public MyProgressDialogReceiver rcvr;
	
	//Date formatter
	public SimpleDateFormat dateFormat;
	protected ChildAbstractActivity(){
		// Two-digit year, month, day, hour and minute joined by hyphens; UpdateTextDate writes
		// this form and getCalendarFromString reads it back.
		dateFormat = new SimpleDateFormat("yy-MM-dd-HH-mm");
	}
	
	public Context parentCtx;
	public ProgressDialog pd = null;
	
	Calendar getCalendarFromString(String _param){
		// On a parse failure the current time is returned unchanged; on success only year through
		// minute are replaced, so seconds and milliseconds keep the current time's values.
		Calendar date = Calendar.getInstance(); //current date
		try {
			Date dr = dateFormat.parse(_param);
			
			// Date.getYear() counts from 1900
			date.set(Calendar.YEAR, dr.getYear() + 1900);
			date.set(Calendar.MONTH, dr.getMonth());
			date.set(Calendar.DATE, dr.getDate());
			date.set(Calendar.HOUR_OF_DAY, dr.getHours());
			date.set(Calendar.MINUTE, dr.getMinutes());
		} catch (ParseException e) {
			e.printStackTrace();
		}   
		return date;
	}
	
	public void DismissStopProgressDialog(Context context, Intent intent){
		
		if (pd != null){
			pd.dismiss(); pd=null;
		}
	}
	
	public void InitializeStartProgressDialog(String _pdTitle, String _pdMessage){
		
		// Passing null, null means an override must cope with a null intent; afterwards pd is null
		// before the new dialog is built.
		DismissStopProgressDialog(null, null);
		
		// parentCtx must be set first, as subclasses do in onCreate.
		pd = new ProgressDialog(parentCtx);
		pd.setTitle(_pdTitle);
		pd.setMessage(_pdMessage);
		// Not cancelable, so it stays until DismissStopProgressDialog runs.
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}
	
	public void FillSpinner(int _resourceID, String[] _choices, int _defaultSel){
		Spinner currSpinner = (Spinner) findViewById(_resourceID);
		ArrayAdapter<String> adapterSource = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _choices);
		currSpinner.setAdapter(adapterSource);
		// _defaultSel is a position within _choices.
		currSpinner.setSelection(_defaultSel);
	}
	
	public void UpdateTextDate(int _resourceID, Calendar _date){
		TextView tv = (TextView)findViewById(_resourceID);
		String szdate = dateFormat.format(_date.getTime());
		tv.setText(szdate);
	}
	
	public void UpdateTextView(int _resourceID, String _value){
		// The view must be an EditText; the cast fails otherwise.
		EditText et = (EditText)findViewById(_resourceID);
		et.setText(_value);
	}
	
	public int GetSpinnerSelection(int _resourceID){
		Spinner sp = (Spinner)findViewById(_resourceID);
		// Spinner.INVALID_POSITION (-1) when nothing is selected.
		return sp.getSelectedItemPosition();
	}
	

}
