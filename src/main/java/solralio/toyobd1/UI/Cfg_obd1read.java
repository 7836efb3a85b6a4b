/*
 * A settings menu screen with six buttons, each opening its own configuration screen: display,
 * engine specs, alarms, gear set, units and app settings. onCreate looks up each button and
 * attaches the matching listener field. Each listener launches its screen with
 * startActivityForResult under its own request code, 4 through 9, so a result handler can tell
 * which screen returned.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import solralio.toyobd1.DisplayConfiguration;
import solralio.toyobd1.EngineSpecConfig;
import solralio.toyobd1.R;

public class Cfg_obd1read extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Stores this activity in the context field inherited from BaseActivity, the same way the
		// other screens do before using it.
		context = this;
		
		// Window features have to be requested before setContentView, so this call must stay above
		// the layout line.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.obd1read_configuration);
		// The caller sees a cancelled result unless something sets another one; nothing in this
		// class does.
		setResult(Activity.RESULT_CANCELED);

		// One Button variable is reused for all six lookups, because each button only needs its
		// listener attached once.
		Button buttonConfig = (Button) this.findViewById(R.id.buttonOBD1READDisplaySettings);
		buttonConfig.setOnClickListener(displaySettingsListener);
		        
		buttonConfig = (Button) this.findViewById(R.id.buttonOBD1READEngineSpecs);
		buttonConfig.setOnClickListener(engineSpecsListener);

		buttonConfig = (Button) this.findViewById(R.id.buttonOBD1READAlarms);
		buttonConfig.setOnClickListener(alarmsListener);
		
		buttonConfig = (Button) this.findViewById(R.id.buttonGearSet);
		buttonConfig.setOnClickListener(gearSetListener);
		
		buttonConfig = (Button) this.findViewById(R.id.buttonUnit);
		buttonConfig.setOnClickListener(unitListener);

		buttonConfig = (Button) this.findViewById(R.id.buttonAppSetting);
		buttonConfig.setOnClickListener(appSettingsListener);
	}

	@Override
	protected void onDestroy()
	{
		// Only delegates to the superclass; the screen holds no resources of its own to release.
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}


	/**
	 * Request code 4 pairs with the display screen; codes 5 to 9 follow in field order, and
	 * changing one means changing whatever matches on it.
	 */
	public View.OnClickListener displaySettingsListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent( Cfg_obd1read.this, DisplayConfiguration.class);
			startActivityForResult(intent, 4);
		}
	};

	public View.OnClickListener engineSpecsListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent( Cfg_obd1read.this, EngineSpecConfig.class);
			startActivityForResult(intent, 5);
		}
	};
	
	public View.OnClickListener alarmsListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent( Cfg_obd1read.this, AlarmConfig.class);
			startActivityForResult(intent, 6);
		}
	};
	
	public View.OnClickListener gearSetListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent( Cfg_obd1read.this, GearSetConfig.class);
			startActivityForResult(intent, 7);
		}
	};
	
	public View.OnClickListener unitListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent( Cfg_obd1read.this, UnitConfiguration.class);
			startActivityForResult(intent, 8);
		}
	};
	
	public View.OnClickListener appSettingsListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent( Cfg_obd1read.this, AppConfiguration.class);
			startActivityForResult(intent, 9);
		}
	};

}
