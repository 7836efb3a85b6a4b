/*
 * Screen for viewing and changing a fan controller's settings. onCreate loads the unit choices and
 * engine flags from shared preferences. ExecuteDeviceConfigLogic fills the form from the cached
 * deviceConfig, turning raw temperature bytes and km/h speeds into the chosen units. The apply
 * button validates the form, converts the values back and broadcasts them as FanControlSetCfg; the
 * fan toggle broadcasts only the RAM word as FanControlSetFan. Both listeners write their bit
 * changes into the cached config as well as the outgoing one.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

public class DeviceFeature_FanControler extends Base2K15DeviceFeature  {
	public View.OnClickListener mApplyListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Every field is parsed with Integer.parseInt; ValidateFields refuses any that holds no
			// whole number.
			if (ValidateFields())
			{
				// Starts from a new FanControlConfig and copies only the password from the cached
				// one, so any field not set below goes out with whatever a new config holds.
				Intent intent = new Intent("FanControlSetCfg");
					Boolean useInv  = ((flags & engineConfig.invCoolant) == engineConfig.invCoolant);
                    FanControlConfig newdevcfg = new FanControlConfig();
					FanControlConfig olddevcfg = (FanControlConfig) deviceConfig;
                    newdevcfg.system_password = olddevcfg.system_password;
					
					
					//preemptive
					CheckBox cb = (CheckBox)findViewById(R.id.checkBoxPreemptive);
					if (cb.isChecked())
					{
						// Bit 4 of the EEPROM word is the preemptive option. It is changed in the
						// cached config first and the whole word is then copied, which keeps the
						// other bits as the device last reported them.
						olddevcfg.eeprom_boolean_states_word |= (1<<4);
                        newdevcfg.eeprom_boolean_states_word = olddevcfg.eeprom_boolean_states_word;
					}
					else
					{
						olddevcfg.eeprom_boolean_states_word &= ~(1<<4);
                        newdevcfg.eeprom_boolean_states_word = olddevcfg.eeprom_boolean_states_word;
					}
					
					// Bit 3 mirrors the inverted-coolant flag from preferences, the same choice
					// that sets the lookup direction in get_raw_ect.
					if (useInv)
					{
						olddevcfg.eeprom_boolean_states_word |= (1<<3);
                        newdevcfg.eeprom_boolean_states_word = olddevcfg.eeprom_boolean_states_word;
					}
					else 
					{
						olddevcfg.eeprom_boolean_states_word &= ~(1<<3);
                        newdevcfg.eeprom_boolean_states_word = olddevcfg.eeprom_boolean_states_word;
					}

                    // The RAM word goes out unchanged, so applying settings leaves the fan on/off
                    // bit alone.
                    newdevcfg.ram_boolean_state_word = olddevcfg.ram_boolean_state_word;
					
					//high temp raw
					EditText tv = (EditText)findViewById(R.id.editTextFanON);
					int ontemp= Integer.parseInt(tv.getText().toString());
                    // Temperatures are entered in the user's unit and become raw sensor bytes,
                    // using the same inversion choice as bit 3.
                    newdevcfg.high_temp_treshold = get_raw_ect(ontemp,useInv);
					 
					//low temp raw
					tv = (EditText)findViewById(R.id.editTextFanOFF);
					int offtemp= Integer.parseInt(tv.getText().toString());
                    newdevcfg.low_temp_treshold = get_raw_ect(offtemp,useInv);
					//operating temp raw
					tv = (EditText)findViewById(R.id.editTextWarmed);
					int warmtmp= Integer.parseInt(tv.getText().toString());
                    newdevcfg.operating_temp = get_raw_ect(warmtmp,useInv);
					
					
					//low speed raw
					tv = (EditText)findViewById(R.id.editTextLowSpeed);
					int low= Integer.parseInt(tv.getText().toString());
                    // Speeds are sent in km/h; get_raw_speed converts them when mph is in use.
                    newdevcfg.low_speed_treshold = get_raw_speed(low);
					
					//High speed raw
					tv = (EditText)findViewById(R.id.editTextHighSpeed);
					int high = Integer.parseInt(tv.getText().toString());
                    newdevcfg.high_speed_treshold = get_raw_speed(high);
					//frame count
					tv = (EditText)findViewById(R.id.editTextFrameCnt);
                    // The frame count is sent as entered, with no unit conversion.
                    newdevcfg.pre_emptive_fan_on_duration = Integer.parseInt(tv.getText().toString());

                    Bundle bdl = newdevcfg.toBundle();
					intent.putExtras(bdl);
					sendBroadcast(intent);
				}
		
		}
	};
	/**
	 * Engine option bits loaded in onCreate; only the inverted-coolant mask is tested here.
	 */
	int flags;
	/**
	 * Sends a config holding only the password and the RAM word, where bit 0 carries the fan state
	 * taken from the toggle.
	 */
	public View.OnClickListener mFANToggleListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent("FanControlSetFan");
            FanControlConfig newdevcfg = new FanControlConfig();
            FanControlConfig olddevcfg = (FanControlConfig)deviceConfig;
            newdevcfg.system_password = olddevcfg.system_password;
			
			
			ToggleButton tv = (ToggleButton)findViewById(R.id.toggleFan);
			if (tv.isChecked())
			{
				olddevcfg.ram_boolean_state_word |= 1;
                newdevcfg.ram_boolean_state_word = olddevcfg.ram_boolean_state_word;
			}
			else
			{
				olddevcfg.ram_boolean_state_word &= ~1;
                newdevcfg.ram_boolean_state_word = olddevcfg.ram_boolean_state_word;
			}
            Bundle bdl = newdevcfg.toBundle();
			intent.putExtras(bdl);
			sendBroadcast(intent);
		}
	};
	/**
	 * Set in onCreate and null before then; unboxing null in the conversion methods would throw.
	 */
	Boolean useMPH; Boolean useFahren;
@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, and the views must
        // exist before the listeners are attached.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.fancontrol_features);
        setResult(Activity.RESULT_CANCELED);
        parentCtx = this;
        super.onCreate(savedInstanceState);
        
        
        
        Button b = (Button)findViewById(R.id.buttonApplySettings);
        b.setOnClickListener(mApplyListener);
        ToggleButton tb = (ToggleButton)findViewById(R.id.toggleFan);
        tb.setOnClickListener(mFANToggleListener);
        // Missing keys fall back to km/h, Celsius and the FLAG_PRESET default.
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        useMPH = myPreferences.getBoolean("spdMPH", false);
        useFahren = myPreferences.getBoolean("fahrenheit", false);
        flags = myPreferences.getInt(EngineSpecConfig.FLAG_PRESET, EngineSpecConfig.FLAG_PRESET_def);
    }


	@Override
	protected void ExecuteSETCFlogic(int _val) 
	{
		// Status 0 means the device took the settings. A DeviceConfigPlease broadcast then asks
		// for a fresh config; any other status only shows an error.
		if (_val==0)
		{
			Toast.makeText(parentCtx, "Settings applied", Toast.LENGTH_LONG).show();
			Intent intent = new Intent("DeviceConfigPlease");
			sendBroadcast(intent);
		}
		else
			Toast.makeText(parentCtx, "Error while applying settings", Toast.LENGTH_LONG).show();
		
	}


	/**
	 * Rules: every field holds a whole number, and OFF must be below ON. With preemptive on, warm
	 * must be below OFF, high must be nonzero, low must be below high, and the frame count must be
	 * nonzero. All comparisons use the entered units.
	 */
	private Boolean ValidateFields()
	{
		// Every field is parsed once up front, so the later parseInt calls here and in the apply
		// listener cannot throw.
		try {
			for (int id : new int[]{R.id.editTextFanON, R.id.editTextFanOFF, R.id.editTextWarmed, R.id.editTextLowSpeed,
					R.id.editTextHighSpeed, R.id.editTextFrameCnt})
				Integer.parseInt(((EditText)findViewById(id)).getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(parentCtx, R.string.error_not_a_number, Toast.LENGTH_LONG).show();
			return false;
		}
		EditText tv = (EditText)findViewById(R.id.editTextFanON);
		EditText tv2 = (EditText)findViewById(R.id.editTextFanOFF);
		
		int ontemp= Integer.parseInt(tv.getText().toString());
		int offtemp= Integer.parseInt(tv2.getText().toString());
		
		if (offtemp >= ontemp)
		{
			Toast.makeText(parentCtx, "Fan ON temp must be higher than Fan OFF temp", Toast.LENGTH_LONG).show();
			return false;
		}
		
		CheckBox cb = (CheckBox)findViewById(R.id.checkBoxPreemptive);
		if (cb.isChecked())
		{
			tv = (EditText)findViewById(R.id.editTextWarmed);
			int warmtmp= Integer.parseInt(tv.getText().toString());
			tv2 = (EditText)findViewById(R.id.editTextLowSpeed);
			int low= Integer.parseInt(tv2.getText().toString());
			EditText tv3 = (EditText)findViewById(R.id.editTextHighSpeed);
			int high = Integer.parseInt(tv3.getText().toString());
			tv = (EditText)findViewById(R.id.editTextFrameCnt);
			int frm = Integer.parseInt(tv.getText().toString());
			// Example: ON 95 and OFF 88 refuse warm 88 but accept warm 87.
			if (warmtmp >= ontemp || warmtmp >= offtemp)
			{
				Toast.makeText(parentCtx, "Warm temperature must be lower than ON temp and OFF temp", Toast.LENGTH_LONG).show();
				return false;
			}
			
			if (high == 0)
			{
				Toast.makeText(parentCtx, "high speed cannot be 0", Toast.LENGTH_LONG).show();
				return false;
			}
			
			if (low >= high || high == 0)
			{
				Toast.makeText(parentCtx, "Low speed cannot be greater than high speed", Toast.LENGTH_LONG).show();
				return false;
			}
			
			if (frm == 0)
			{
				Toast.makeText(parentCtx, "activation frame count cannot be 0", Toast.LENGTH_LONG).show();
				return false;
			}
			
		}
		
		return true;
	}
	/**
	 * Turns a raw byte into a temperature. Without inversion the table is read at 0xff minus the
	 * byte (raw 215 reads entry 40); with inversion it is read at the byte itself. Fahrenheit
	 * conversion follows when chosen. The byte must be 0 to 255 to stay inside the table.
	 */
	public int get_decoded_ect(int val, Boolean invert)
	{
		int temp = val;
		if (!invert)
			val =  (int)(LogEntryInt.ectType0Lookup[0xff-temp]);
		else
			val =  (int)(LogEntryInt.ectType0Lookup[temp]);
		if (useFahren)
		{
			val = (int)TOYOBD1Activity.celsius_to_fahr(val);
		}
		return val;
	}
	/**
	 * Works as the inverse of get_decoded_ect. After any Fahrenheit-to-Celsius step, it finds the
	 * neighbouring table pair that brackets the value and returns its index, flipped to 0xff minus
	 * the index without inversion. A match at index 40 gives 215, which decodes back to entry 40.
	 * With no match the result stays 255.
	 */
	public int get_raw_ect(int val, Boolean invert)
	{
		if (useFahren)
		{
			val = (int)fahr_to_celcius(val);
		}
		int temp = 255;
		if (!invert)
		{
			// Stopping at 253 keeps i+1 within index 254.
			for (int i = 0; i<254;i++)
			{
				if (val <= LogEntryInt.ectType0Lookup[i] && val > LogEntryInt.ectType0Lookup[i+1])
				{
					temp=0xff-i;					
					break;
				}
			}
		}
		else
		{
			for (int i = 0; i<254;i++)
			{
				if (val < LogEntryInt.ectType0Lookup[i] && val >= LogEntryInt.ectType0Lookup[i+1])
				{
					temp=i;
					break;
				}
			}
			
		}
		return temp;
	}
	/**
	 * The device works in km/h. mph is converted and rounded: 30 mph gives 48.28, stored as 48.
	 */
	public int get_raw_speed(int val)
	{
		if (useMPH)
		{
			return Math.round(val * mph_to_kmh_conv);
		}
		return val;
	}
	@Override
	protected void ExecuteDeviceConfigLogic() {
        // Fills the form from the cached config, the reverse of the apply listener. A temperature
        // entered earlier comes back as the table entry its raw byte decodes to.
        FanControlConfig devcfg = (FanControlConfig)deviceConfig;
		Boolean useInv  = ((flags & engineConfig.invCoolant) == engineConfig.invCoolant);
		EditText tv = (EditText)findViewById(R.id.editTextFanON);
		tv.setText(Integer.toString(get_decoded_ect(devcfg.high_temp_treshold,useInv)));
		
		tv = (EditText)findViewById(R.id.editTextFanOFF);
		tv.setText(Integer.toString(get_decoded_ect(devcfg.low_temp_treshold,useInv)));

		CheckBox cb = (CheckBox)findViewById(R.id.checkBoxPreemptive);
		// Bit 4 is the preemptive option written by the apply listener.
		cb.setChecked((devcfg.eeprom_boolean_states_word & (1<<4)) == (1<<4));
		
		tv = (EditText)findViewById(R.id.editTextWarmed);
		tv.setText(Integer.toString(get_decoded_ect(devcfg.operating_temp,useInv)));
		
		
		tv = (EditText)findViewById(R.id.editTextLowSpeed);
		int speed = devcfg.low_speed_treshold;
		if (useMPH)
		{
			// km/h back to mph, rounded: 48 gives 29.8, shown as 30, so a round trip keeps the
			// mph value.
			speed = Math.round(speed*kmh_to_mph_conv);
		}
		tv.setText(Integer.toString(speed));
		
		EditText tv2 = (EditText)findViewById(R.id.editTextHighSpeed);
		speed = devcfg.high_speed_treshold;
		if (useMPH)
		{
			speed = Math.round(speed*kmh_to_mph_conv);
		}
		tv2.setText(Integer.toString(speed));
		
		tv = (EditText)findViewById(R.id.editTextFrameCnt);
		tv.setText(Integer.toString(devcfg.pre_emptive_fan_on_duration));
		
		ToggleButton b =(ToggleButton)findViewById(R.id.toggleFan);
		// Bit 0 of the RAM word is the fan state set by the toggle listener.
		b.setChecked(((devcfg.ram_boolean_state_word & 1) == 1));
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
