/*
 * Holds a fan controller's settings: temperature thresholds, a pre-emptive fan duration, speed
 * thresholds, operating and alarm temperatures, and channel configuration. Instances are built
 * from a raw int array or from a Bundle, and toBundle writes them back with type 3. The state
 * words and password are fields of the base class.
 */
package solralio.toyobd1;

import android.os.Bundle;

public class FanControlConfig extends Base2k15DeviceConfig
{
	/**
	 * The first six settings follow input indices 6 to 11, in this order.
	 */
	int high_temp_treshold;
	int low_temp_treshold;
	int pre_emptive_fan_on_duration;
	int low_speed_treshold;
	int high_speed_treshold;
	int operating_temp;
	int alarm_temp;
	int channel_config;
		
	FanControlConfig()
	{
		high_temp_treshold = 0;
		low_temp_treshold = 0;
		pre_emptive_fan_on_duration = 0;
		low_speed_treshold = 0;
		high_speed_treshold = 0;
		operating_temp = 0;
	}

	/**
	 * Expects at least 15 values: [0] EEPROM state word, [1..5] password, [6..11] the six settings
	 * in field order, [12] RAM state word, [13] alarm temperature, [14] input channels. Shorter
	 * arrays throw ArrayIndexOutOfBoundsException.
	 */
	FanControlConfig(int [] input)
	{
		// Runs before any field is copied from input.
		this.intialization();
		
		eeprom_boolean_states_word = input[0];
		
		for (int i = 0 ; i < 5 ; i ++)
		{
			system_password[i] = input[i+1]; 
		}
		
		high_temp_treshold = input[6];
		low_temp_treshold = input[7];
		pre_emptive_fan_on_duration = input[8]; 
		low_speed_treshold = input[9];
		high_speed_treshold = input[10];
		operating_temp = input[11];
		
		ram_boolean_state_word = input[12];
		alarm_temp = input[13];
		channel_config = input[14];
	}
	
	@Override
	public Bundle toBundle()
	{
		Bundle bundle = super.toBundle();
		
		// Type tag 3 marks this bundle as a fan control configuration.
		bundle.putInt("type", 3);
		
		bundle.putInt("high_temp_treshold", high_temp_treshold);
		bundle.putInt("low_temp_treshold", low_temp_treshold);
		bundle.putInt("pre_emptive_fan_on_duration",pre_emptive_fan_on_duration );
		bundle.putInt("low_speed_treshold", low_speed_treshold);
		bundle.putInt("high_speed_treshold", high_speed_treshold);
		bundle.putInt("operating_temp", operating_temp);
		bundle.putInt("alarm_temp", alarm_temp);
		bundle.putInt("channel_config", channel_config);
		
		return bundle;
	}
	
	// Constructor from a bundle
	public FanControlConfig(Bundle bundle)
	{
		// The base class reads its own fields. Bundle.getInt returns 0 for any key that is
		// missing.
		super(bundle);
		
		this.high_temp_treshold = bundle.getInt("high_temp_treshold");
		this.low_temp_treshold = bundle.getInt("low_temp_treshold");
		this.pre_emptive_fan_on_duration = bundle.getInt("pre_emptive_fan_on_duration");
		this.low_speed_treshold = bundle.getInt("low_speed_treshold");
		this.high_speed_treshold = bundle.getInt("high_speed_treshold");
		this.operating_temp = bundle.getInt("operating_temp");
		this.alarm_temp = bundle.getInt("alarm_temp");
		this.channel_config = bundle.getInt("channel_config");
	}
	
}
