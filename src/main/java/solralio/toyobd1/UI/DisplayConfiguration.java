/*
 * Lets the user pick which setting items are shown and graphed, and set a row count and a
 * speedometer correction coefficient. onCreate maps each item id from AppKeys to its checkbox in a
 * layout shared with another screen. onStart then sets visibility and loads stored values into the
 * views through refreshSettings, populateViews and applyGraphSettings. updateVisibility shows or
 * hides the graph controls whenever either graph checkbox changes. saveSettings copies the
 * checkbox states back into AppKeys through collectSettings, writes the two numeric fields to
 * shared preferences and saves AppKeys. The maps must be built in onCreate before any other method
 * reads them.
 */
package solralio.toyobd1.UI;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import config.AppKeys;

import solralio.toyobd1.R;
import solralio.toyobd1.BluetoothHelper;
import solralio.toyobd1.PreferenceHelper;
import solralio.toyobd1.SettingItem;

public class DisplayConfiguration extends BaseConfigActivity {

	/**
	 * Created empty in onCreate, filled by load in refreshSettings, changed by collectSettings and
	 * persisted at the end of saveSettings.
	 */
	AppKeys settings;
	/**
	 * onStart attaches this to both graph checkboxes, so toggling either one reapplies
	 * updateVisibility.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateVisibility();
		}
	};
    /**
     * Each map is keyed by item id and gets entries in onCreate only for items with a nonzero
     * viewId, so items without a view are never read or written by this screen.
     */
    private Map<Long, CheckBox> primaryCheckBoxes = null;
    private Map<Long, CheckBox> graphCheckBoxes = null;  
    private Map<Long, CheckBox> secondaryCheckBoxes = null;
    private Map<Long, CheckBox> graphSpecifyCheckBoxes = null; 
    /**
     * Set once in onCreate; a permission granted while the screen is open is not seen until it is
     * recreated.
     */
    boolean hasLocationPermission = false;

	/**
	 * Per-item graph states are copied into the boxes only when graphSpecified is true; otherwise
	 * the boxes keep their current state. updateVisibility runs afterwards because setChecked does
	 * not trigger the listener when the state is unchanged.
	 */
	private void applyGraphSettings(AppKeys config) {
		CompoundButton chk = (CheckBox) findViewById(R.id.checkGRAPH);
		CompoundButton chkGraphSpecify = (CheckBox) findViewById(R.id.GRAPHspecify);
		// item backing the graph checkbox
		chk.setChecked(config.getItem(16384L).enabled);
		chkGraphSpecify.setChecked(config.graphSpecified);
		if(config.graphSpecified) {
			for (Long id : graphCheckBoxes.keySet()) {
				graphCheckBoxes.get(id).setChecked(config.getGraphItem(id).enabled);
			}
			for (Long id : graphSpecifyCheckBoxes.keySet()) {
				graphSpecifyCheckBoxes.get(id).setChecked(config.getGraphItem(id).enabled);
			}
		}
		
		updateVisibility();
	}

	private void populateViews(AppKeys config) {
    	// Reads the same preferences file that saveSettings writes, with defaults of 1.0 and 4
    	// rows when a key is missing.
    	SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
    	float seedoError = PreferenceHelper.getFloat(settings, "SEEDOCORR_PRESET", 1.0f);
    	int rowCount = settings.getInt("textROWcnt", 4);
    	CheckBox chk;
    	EditText text;
    	
    	text = (EditText) findViewById(R.id.editTextSpeedoError);
		text.setText(String.valueOf(seedoError));
		text = (EditText) findViewById(R.id.editTextRowCount);
		text.setText(String.valueOf(rowCount));
		
		for (Long id : primaryCheckBoxes.keySet()) {
			chk = primaryCheckBoxes.get(id);
			chk.setChecked(config.getItem(id).enabled);
		}
		

		for (Long id : secondaryCheckBoxes.keySet()) {
			chk = secondaryCheckBoxes.get(id);
			chk.setChecked(config.getItem(id).enabled);
		}	
		applyGraphSettings(config);
    }
	
	/**
	 * Three cases: graph box unchecked hides the specify box, the label and both graph sets; graph
	 * checked with specify unchecked shows only the specify box; both checked shows the label and
	 * the graph boxes, subject to the checks below.
	 */
	private void updateVisibility() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        String deviceMACId = settings.getString("device_MAC", "");

    	CheckBox chk = (CheckBox) findViewById(R.id.checkGRAPH);
		CheckBox chkGraphSpecify = (CheckBox) findViewById(R.id.GRAPHspecify);
		TextView txtField = (TextView) findViewById(R.id.textViewGField);
		if(chk.isChecked()) {
			chkGraphSpecify.setVisibility(View.VISIBLE);
			if(chkGraphSpecify.isChecked()) {
				txtField.setVisibility(View.VISIBLE);
				for (Long id : graphCheckBoxes.keySet()) {
					// item 131072 is shown only with the fine location permission
					if(hasLocationPermission || id.longValue() != 131072L) {
						graphCheckBoxes.get(id).setVisibility(View.VISIBLE);
					} else {
						graphCheckBoxes.get(id).setVisibility(View.GONE);
					}
				}
				// Uses the MAC stored under device_MAC, or an empty string if none; device type 1
				// hides the secondary graph set, the same rule onStart applies to the secondary
				// display boxes.
				if(BluetoothHelper.getDeviceType(context, deviceMACId) == 1) {
					for (Long id : graphSpecifyCheckBoxes.keySet()) {
						graphSpecifyCheckBoxes.get(id).setVisibility(View.GONE);
					}
				} else {
					for (Long id : graphSpecifyCheckBoxes.keySet()) {
						graphSpecifyCheckBoxes.get(id).setVisibility(View.VISIBLE);					
					}
				}
			} else {
				txtField.setVisibility(View.GONE);
				for (Long id : graphCheckBoxes.keySet()) {
					graphCheckBoxes.get(id).setVisibility(View.GONE);
				}
				for (Long id : graphSpecifyCheckBoxes.keySet()) {
					graphSpecifyCheckBoxes.get(id).setVisibility(View.GONE);
				}
			}
		} else {
			txtField.setVisibility(View.GONE);
			chkGraphSpecify.setVisibility(View.GONE);
			for (Long id : graphCheckBoxes.keySet()) {
				graphCheckBoxes.get(id).setVisibility(View.GONE);				
			}
			for (Long id : graphSpecifyCheckBoxes.keySet()) {
				graphSpecifyCheckBoxes.get(id).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Copies the view states into the AppKeys object held in settings, without persisting them;
	 * saveSettings does that.
	 */
	private void collectSettings() {
    	for (Long id : primaryCheckBoxes.keySet()) {
			settings.getItem(id).enabled = primaryCheckBoxes.get(id).isChecked();
    	}

		for (Long id : secondaryCheckBoxes.keySet()) {
			settings.getItem(id).enabled = secondaryCheckBoxes.get(id).isChecked();
		}
		
		CheckBox chkGraphSpecify = (CheckBox) findViewById(R.id.GRAPHspecify);
		settings.graphSpecified = chkGraphSpecify.isChecked();
		if(chkGraphSpecify.isChecked()) {
			// Counts enabled graph items across both graph sets. For example, if specify is ticked
			// but no graph box is ticked, the count stays 0, graphSpecified becomes false, and the
			// block below runs.
			int fieldsFound = 0;

			for (Long id : graphCheckBoxes.keySet()) {
				settings.getGraphItem(id).enabled = graphCheckBoxes.get(id).isChecked();
				if(settings.getGraphItem(id).enabled) {
					++fieldsFound;
				}
			}
			
			for (Long id : graphSpecifyCheckBoxes.keySet()) {
				settings.getGraphItem(id).enabled = graphSpecifyCheckBoxes.get(id).isChecked();
				if(settings.getGraphItem(id).enabled) {
					++fieldsFound;
				}
			}
			if(fieldsFound == 0) {
				settings.graphSpecified = Boolean.valueOf(false);
			}
		}
		
		// Without a specified graph set, each graph item takes the enabled state of the display
		// checkbox that has the same id.
		if(!settings.graphSpecified) {
			for (Long id : primaryCheckBoxes.keySet()) {
				settings.getGraphItem(id).enabled = primaryCheckBoxes.get(id).isChecked();
	    	}

			for (Long id : secondaryCheckBoxes.keySet()) {
				settings.getGraphItem(id).enabled = secondaryCheckBoxes.get(id).isChecked();
			}
		}
	}
	
    /**
     * Reloads from storage, so any unsaved changes in the views are replaced.
     */
    private void refreshSettings() {
    	settings.load(this);
    	populateViews(settings);
    }

	@Override
	protected void saveSettings() {
		// Must run first so that AppKeys holds the current checkbox states before it is saved at
		// the end.
		collectSettings();

		SharedPreferences settingsPref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsPref.edit();

		EditText text= (EditText) findViewById(R.id.editTextRowCount);
		// Clamped to 1..4; an entry of 7 is stored as 4, and 0 as 1.
		int rowCount = Integer.valueOf(text.getText().toString());
		if(rowCount < 1) {
			rowCount = 1;
		}
		if(rowCount > 4) {
			rowCount = 4;
		}
		editor.putInt("textROWcnt", rowCount);

		text= (EditText) findViewById(R.id.editTextSpeedoError);
		// Clamped to 0.01..10.0; 0.005 becomes 0.01 and 12 becomes 10.0.
		float coeff = Float.valueOf(text.getText().toString());
		if(coeff < 0.01) {
			coeff = 0.01f;
		}
		if(coeff > 10.0) {
			coeff = 10.0f;
		}

		PreferenceHelper.putFloat(settingsPref, editor, "SEEDOCORR_PRESET", coeff);

		// commit writes synchronously, so both values are stored before AppKeys is saved.
		editor.commit();

		this.settings.save(this);
	}

	/**
	 * Before API 23, permissions are granted at install time, so checkCallingOrSelfPermission
	 * gives the answer there.
	 */
	public boolean hasFineLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		} else {
			return checkCallingOrSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
	}


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before onStart and updateVisibility pass it to BluetoothHelper.
		context = this;
		settings = new AppKeys();
		hasLocationPermission = hasFineLocationPermission();

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.display_config);
		// The layout is shared with the root screen. Its controls that this screen does not read are
		// hidden, and the graph box and row count that only this screen reads are shown.
		for (int id : new int[] {R.id.saveChangesDC, R.id.buttonAN0, R.id.buttonAN1, R.id.buttonAN2,
				R.id.buttonAN3, R.id.buttonAN4, R.id.buttonAN5, R.id.buttonAN6, R.id.buttonAN7,
				R.id.checkAN0, R.id.checkAN1, R.id.checkAN2, R.id.checkAN3, R.id.checkAN4, R.id.checkAN5,
				R.id.checkAN6, R.id.checkAN7, R.id.spinnerMode, R.id.spinnerDisplayMode,
				R.id.spinnerFuelMode, R.id.checkFaren, R.id.checkHeartbeat, R.id.checkAutoConnect,
				R.id.checkBoxCarputer, R.id.checkBoxTrashedData, R.id.checkMPH, R.id.checkGallon,
				R.id.checkBoxFullScreen, R.id.editLongitude, R.id.editatitude, R.id.editTextAudioAlarm}) {
			findViewById(id).setVisibility(View.GONE);
		}
		findViewById(R.id.checkGRAPH).setVisibility(View.VISIBLE);
		findViewById(R.id.editTextRowCount).setVisibility(View.VISIBLE);
		// Default result for the caller unless it is changed elsewhere.
		setResult(RESULT_CANCELED);

        // These lookups need setContentView to have run already, or findViewById returns null.
        primaryCheckBoxes = new HashMap<Long, CheckBox>();
        for (SettingItem item : settings.primaryItems) {
        	if (item.viewId != 0) {
        		primaryCheckBoxes.put(item.id, (CheckBox) findViewById(item.viewId));
        	}
        }
        
        secondaryCheckBoxes = new HashMap<Long, CheckBox>();
        for (SettingItem item : settings.secondaryItems) {
        	if (item.viewId != 0) {
        		secondaryCheckBoxes.put(item.id, (CheckBox) findViewById(item.viewId));
        	}
        }
        
        graphCheckBoxes = new HashMap<Long, CheckBox>();
        for (SettingItem item : settings.graphItems) {
        	if (item.viewId != 0) {        		
        		graphCheckBoxes.put(item.id, (CheckBox) findViewById(item.viewId));
        	}
        }
        graphSpecifyCheckBoxes = new HashMap<Long, CheckBox>();
        for (SettingItem item : settings.graphSecondaryItems) {
        	if (item.viewId != 0) {        		
        		graphSpecifyCheckBoxes.put(item.id, (CheckBox) findViewById(item.viewId));
        	}
        }
	}

	@Override
	protected void onDestroy() {
		// Clears the id-to-view maps when the activity is destroyed.
		secondaryCheckBoxes.clear();
		primaryCheckBoxes.clear();
    	graphCheckBoxes.clear();
    	graphSpecifyCheckBoxes.clear();
		super.onDestroy();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Fetched only so that it can be hidden below.
        TextView txt = (TextView) findViewById(R.id.textView5);
        
		CheckBox chk = (CheckBox) findViewById(R.id.checkGRAPH);
		chk.setOnCheckedChangeListener(checkedListener);

		chk = (CheckBox) findViewById(R.id.GRAPHspecify);
		chk.setOnCheckedChangeListener(checkedListener);

        SharedPreferences settingsPref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        String deviceMACId = settingsPref.getString("device_MAC", "");

        // Without fine location permission, the box for item 131072 is hidden; every other primary
        // box is shown.
        for (Long id : primaryCheckBoxes.keySet()) {
			if (!hasLocationPermission && id.longValue() == 131072L) {
				primaryCheckBoxes.get(id).setVisibility(View.GONE);
			}
			else
			{
				primaryCheckBoxes.get(id).setVisibility(View.VISIBLE);
			}
		}

        for (Long id : graphCheckBoxes.keySet()) {
        	if(!hasLocationPermission && id.longValue() == 131072L)
			{
				graphCheckBoxes.get(id).setVisibility(View.GONE);
			}
			else
			{
				graphCheckBoxes.get(id).setVisibility(View.VISIBLE);
			}
		}

        // Device type 1 hides all secondary display boxes; any other value shows them.
        if(BluetoothHelper.getDeviceType(context, deviceMACId) == 1) {
			for (Long id : secondaryCheckBoxes.keySet()) {
				secondaryCheckBoxes.get(id).setVisibility(View.GONE);
			}
		} else {
			for (Long id : secondaryCheckBoxes.keySet()) {
				secondaryCheckBoxes.get(id).setVisibility(View.VISIBLE);
			}
		}
		
		txt.setVisibility(View.GONE);
		// Runs last; populateViews ends in updateVisibility, which can again hide the graph boxes
		// made visible above, depending on the graph checkboxes.
		refreshSettings();

	}

}
