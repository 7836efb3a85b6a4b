/*
 * Edits gear-detection settings that live in static fields of GearSettings. populateFields has the
 * settings instance load the stored values into those statics and copies them into the form.
 * saveFields parses the form back into the statics and has the instance save them. The form is
 * refilled on every onStart and again after the reset button restores the defaults.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import solralio.toyobd1.GearSettings;
import solralio.toyobd1.R;

public class GearSetConfig extends BaseConfigActivity {
    /**
     * Created in onCreate, before onStart calls populateFields; the values themselves are read and
     * written as static fields, not through this instance.
     */
    protected GearSettings settings = null ;

	private void populateFields() {
		// load() runs first so the statics hold the stored values before they are copied into the
		// views.
		settings.load() ;
		( (CheckBox)findViewById(R.id.checkBoxMT)).setChecked( GearSettings.mtEnabled );
		( (EditText)findViewById(R.id.editRepetition)).setText( Integer.toString(GearSettings.repetition) );
		( (EditText)findViewById(R.id.editAllowance)).setText(Float.toString(GearSettings.allowance) );
		( (EditText)findViewById(R.id.editMaxGear)).setText(Integer.toString(GearSettings.maxGear) );
		( (CheckBox)findViewById(R.id.checkReverse)).setChecked( GearSettings.reverseEnabled );
	}
	
	@Override
	protected void saveFields() {
		GearSettings.mtEnabled = ( (CheckBox)findViewById(R.id.checkBoxMT)).isChecked();
		GearSettings.reverseEnabled = ( (CheckBox)findViewById(R.id.checkReverse)).isChecked();
		// valueOf throws NumberFormatException on empty or non-numeric text. The fields are
		// assigned in order, so a failure leaves the earlier statics changed and save() is never
		// reached.
		GearSettings.repetition = Integer.valueOf( ((EditText)findViewById(R.id.editRepetition)).getText().toString() );
		GearSettings.allowance = Float.valueOf( ((EditText)findViewById(R.id.editAllowance)).getText().toString() );
		GearSettings.maxGear = Integer.valueOf( ((EditText)findViewById(R.id.editMaxGear)).getText().toString() );
		settings.save() ;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this ;
		settings = new GearSettings( context ) ;

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.gearset_configuration);
		setResult(Activity.RESULT_CANCELED);
		
		Button btn = (Button) findViewById(R.id.buttonReset);
		btn.setOnClickListener(resetClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		populateFields();
	}
	
	public View.OnClickListener resetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The form is refilled right after the reset so it shows the default values.
            settings.resetDefaults();
            populateFields();
		}
	};

}
