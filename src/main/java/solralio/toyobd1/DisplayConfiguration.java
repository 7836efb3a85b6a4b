/*
 * Settings screen that loads every option from the app's shared preferences into a form, lets the
 * user edit it and writes it back on save. onCreate builds the preset and display-mode spinners
 * and fills the form, and onStart attaches the listeners and shows or hides the eight analog-input
 * rows by device type. The preset spinner drives the twelve data-field check boxes: position 0 is
 * the stored custom set, and the other positions come from the built-in mDisplays table. Each
 * analog row's file button opens a dialog, and the chosen path is committed at once through the
 * matching ApplyAN method, apart from the save flow. SaveChanges stores the coolant alarm in
 * Celsius whatever unit is shown, and records a hand-edited preset as the custom one.
 */
package solralio.toyobd1;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Every read and write here goes through getSharedPreferences(getString(R.string.app_name), 0),
 * one preferences file that all the methods share; mode 0 is Android's private mode.
 */
public class DisplayConfiguration extends ChildAbstractActivity {
    /**
     * These display-mode values are also positions in the display-mode spinner, because onCreate
     * fills its name array using them as indexes, and SaveChanges stores the selected position
     * under DISPLAY_MODE_PREF unchanged.
     */
    public static final int OLD_TEXT_DISPLAY = 0;
    public static final int GRAPH_DISPLAY = 1;
    public static final int NEW_TEXT_DISPLAY = 2;
    public static final int TRIP_COMPUTER_DISPLAY = 3;
    public static final int MPG = 0;
    public static final int L100KM = 1;
    public static final int KM1L = 2;
    public static final String DISPLAY_MODE_PREF = "DisplayModeUsed";
    /**
     * Used when nothing is stored yet, so a fresh install opens with position 2 selected in the
     * display-mode spinner.
     */
    public static final int DEFAULT_DISPLAY_MODE = NEW_TEXT_DISPLAY;
    /**
     * Built-in presets in the same order as the preset spinner, filled in onCreate. Entry 0
     * supplies only its name, because the custom set is read through
     * displayPreset.readFromPreferences and never taken from this table.
     */
    private displayPreset mDisplays[];
	/**
	 * Each key constant pairs with a _def constant that is passed to the matching getter when the
	 * key has not been stored yet.
	 */
	public static final String CARPUTER_MODE = "CARPUTER_MODE";
	public static final boolean CARPUTER_MODE_def = false;
	public static final String STARTUP_AUTO_CONNECT = "AUTO_CONNECTION_STARTUP";
	public static final boolean STARTUP_AUTO_CONNECT_def = false;
	public static final String TRASH_DATA = "TRASH_DATA_DISCONNECT";
 	public static final String FUEL_MODE = "FuelMode";
	/**
	 * Holds the fuel spinner's selected position, which ApplyPreferences restores with
	 * setSelection.
	 */
	public static final int FUEL_MODE_def= 0;	
 	public static final String LIGHTING_MODE = "LIGHTING";
	public static final int LIGHTING_def= 0;
 	public static final String SEEDOCORR_PRESET = "SEEDOCORR_PRESET";
	/**
	 * Speed correction factor; SaveChanges clamps it to the range 0.01 to 2.0 before storing.
	 */
	public static final float SEEDOCORR_PRESET_def= 1.00f;
 	public static final String LATITUDE_PRESET = "LATITUDE";
	/**
	 * Location values are clamped on save, latitude to -90..90 and longitude to -180..180.
	 */
	public static final float LATITUDE_def= 0.0f;
 	public static final String LONGITUDE_PRESET = "LONGITUDE";
	public static final float LONGITUDE_def= 0.0f;
 	public static final String GALLON_PRESET = "gallon";
	public static final boolean GALLON_PRESET_def = false;
	public static final String MPH_PRESET = "spdMPH";
	public static final boolean MPH_PRESET_def = false;
	public static final String USE_FAHRENHEIT = "fahrenheit";
	public static final boolean USE_FAHRENHEIT_def = false;
	public static final String USE_HEARTBEAT = "Heartbeat";
	public static final boolean USE_HEARTBEAT_def = false;
	public static final String ECT_AUDIO_ALARM = "ECT_AUDIO_ALARM";
	/**
	 * The alarm is always stored in Celsius. The ceiling caps the saved value, and in Fahrenheit
	 * mode it is converted first so the same limit applies in either unit.
	 */
	public static final int ECT_AUDIO_ALARM_def = 100;
	public static final int ECT_AUDIO_ALARM_CEILING = 120;
	public static final String DISPLAY_PRESET = "DISPLAYMODE";
	/**
	 * Stored index into the preset spinner; 0 means the custom data-field set.
	 */
	public static final int DISPLAY_PRESET_def = 0;
	/**
	 * One enable flag per analog-input row, 0 to 7, each backed by a check box of the same number.
	 */
	public static final String USE_AN0 = "AN0";
	public static final String USE_AN1 = "AN1";
	public static final String USE_AN2 = "AN2";
	public static final String USE_AN3 = "AN3";
	public static final String USE_AN4 = "AN4";
	public static final String USE_AN5 = "AN5";
	public static final String USE_AN6 = "AN6";
	public static final String USE_AN7 = "AN7";
	public static final boolean USE_AN0_def = false;
	public static final boolean USE_AN1_def = false;
	public static final boolean USE_AN2_def = false;
	public static final boolean USE_AN3_def = false;
	public static final boolean USE_AN4_def = false;
	public static final boolean USE_AN5_def = false;
	public static final boolean USE_AN6_def = false;
	public static final boolean USE_AN7_def = false;
	/**
	 * Path of the file chosen for each analog row; with the empty default the row's button shows
	 * no text.
	 */
	public static final String AN0_PATH = "AN0_PATH";
	public static final String AN0_PATH_def = "";
	public static final String AN1_PATH = "AN1_PATH";
	public static final String AN1_PATH_def = "";
	public static final String AN2_PATH = "AN2_PATH";
	public static final String AN2_PATH_def = "";
	public static final String AN3_PATH = "AN3_PATH";
	public static final String AN3_PATH_def = "";
	public static final String AN4_PATH = "AN4_PATH";
	public static final String AN4_PATH_def = "";
	public static final String AN5_PATH = "AN5_PATH";
	public static final String AN5_PATH_def = "";
	public static final String AN6_PATH = "AN6_PATH";
	public static final String AN6_PATH_def = "";
	public static final String AN7_PATH = "AN7_PATH";
	public static final String AN7_PATH_def = "";
	/**
	 * Starting folder for every analog-row file dialog.
	 */
	public static final String xml_path = "/sdcard/TOYOBD1/xml/";
	public Boolean mGallon;
	public Boolean mSDPMPH;
	/**
	 * Shows the chosen path on row 0's button and commits it under AN0_PATH straight away, so the
	 * path is kept even if the screen is left without pressing save.
	 */
	public void ApplyAN0(String _flnme){
		Button buttonAN0 = (Button) findViewById(R.id.buttonAN0);
        buttonAN0.setText(_flnme);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(AN0_PATH, _flnme);
        editor.commit();
	}
	/**
	 * Same steps as ApplyAN0 for row 1. The eight ApplyAN methods differ only in the button id and
	 * the preference key, so a change to one should be made to all.
	 */
	public void ApplyAN1(String _flnme){
		Button buttonAN1 = (Button) findViewById(R.id.buttonAN1);
        buttonAN1.setText(_flnme);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(AN1_PATH, _flnme);
        editor.commit();
	}
	public void ApplyAN2(String _flnme){
		Button buttonAN2 = (Button) findViewById(R.id.buttonAN2);
        buttonAN2.setText(_flnme);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(AN2_PATH, _flnme);
        editor.commit();
	}
	public void ApplyAN3(String _flnme){
		Button buttonAN3 = (Button) findViewById(R.id.buttonAN3);
        buttonAN3.setText(_flnme);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(AN3_PATH, _flnme);
        editor.commit();
	}
	public void ApplyAN4(String _flnme){
		Button buttonAN4 = (Button) findViewById(R.id.buttonAN4);
        buttonAN4.setText(_flnme);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(AN4_PATH, _flnme);
        editor.commit();
	}
	public void ApplyAN5(String _flnme){
		Button buttonAN5 = (Button) findViewById(R.id.buttonAN5);
        buttonAN5.setText(_flnme);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(AN5_PATH, _flnme);
        editor.commit();
	}
	public void ApplyAN6(String _flnme){
		Button buttonAN6 = (Button) findViewById(R.id.buttonAN6);
        buttonAN6.setText(_flnme);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(AN6_PATH, _flnme);
        editor.commit();
	}
	public void ApplyAN7(String _flnme){
		Button buttonAN7 = (Button) findViewById(R.id.buttonAN7);
        buttonAN7.setText(_flnme);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(AN7_PATH, _flnme);
        editor.commit();
	}
	/**
	 * Opens a file dialog at xml_path with no default file name. When a file is picked it shows a
	 * toast with the path and passes it to ApplyAN0; onStart binds this listener to buttonAN0.
	 */
	private View.OnClickListener mImportFileClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	String flnme = xml_path;
        	SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(parentCtx, "FileOpen",
        		new SimpleFileDialog.SimpleFileDialogListener()
        		{
        			public void onChosenDir(String chosenDir) 
        			{
        				// parentCtx is assigned in onCreate, so it is set before any button can be
        				// clicked.
        				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, 
        				Toast.LENGTH_LONG).show();
        				ApplyAN0(chosenDir);
        			}
        		});
        		// These fields are assigned after the dialog is constructed and before
        		// chooseFile_or_Dir is called.
        		FileOpenDialog.Default_File_Name = "";
        		FileOpenDialog.m_dir=flnme;
        		FileOpenDialog.chooseFile_or_Dir();  
        }
	};
	/**
	 * Bound to buttonAN1 in onStart; the picked path goes to ApplyAN1.
	 */
	private View.OnClickListener mImportFileClickListener1 = new View.OnClickListener() {
        public void onClick(View v) {
        	String flnme = xml_path;
        	SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(parentCtx, "FileOpen",
        		new SimpleFileDialog.SimpleFileDialogListener()
        		{
        			public void onChosenDir(String chosenDir) 
        			{
        				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, 
        				Toast.LENGTH_LONG).show();
        				ApplyAN1(chosenDir);
        			}
        		});
        		FileOpenDialog.Default_File_Name = "";
        		FileOpenDialog.m_dir=flnme;
        		FileOpenDialog.chooseFile_or_Dir();  
        }
	};
	/**
	 * Bound to buttonAN2 in onStart; the picked path goes to ApplyAN2.
	 */
	private View.OnClickListener mImportFileClickListener2 = new View.OnClickListener() {
        public void onClick(View v) {
        	String flnme = xml_path;
        	SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(parentCtx, "FileOpen",
        		new SimpleFileDialog.SimpleFileDialogListener()
        		{
        			public void onChosenDir(String chosenDir) 
        			{
        				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, 
        				Toast.LENGTH_LONG).show();
        				ApplyAN2(chosenDir);
        			}
        		});
        		FileOpenDialog.Default_File_Name = "";
        		FileOpenDialog.m_dir=flnme;
        		FileOpenDialog.chooseFile_or_Dir();  
        }
	};
	/**
	 * Bound to buttonAN3 in onStart; the picked path goes to ApplyAN3.
	 */
	private View.OnClickListener mImportFileClickListener3 = new View.OnClickListener() {
        public void onClick(View v) {
        	String flnme = xml_path;
        	SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(parentCtx, "FileOpen",
        		new SimpleFileDialog.SimpleFileDialogListener()
        		{
        			public void onChosenDir(String chosenDir) 
        			{
        				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, 
        				Toast.LENGTH_LONG).show();
        				ApplyAN3(chosenDir);
        			}
        		});
        		FileOpenDialog.Default_File_Name = "";
        		FileOpenDialog.m_dir=flnme;
        		FileOpenDialog.chooseFile_or_Dir();  
        }
	};
	/**
	 * Bound to buttonAN4 in onStart; the picked path goes to ApplyAN4.
	 */
	private View.OnClickListener mImportFileClickListener4 = new View.OnClickListener() {
        public void onClick(View v) {
        	String flnme = xml_path;
        	SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(parentCtx, "FileOpen",
        		new SimpleFileDialog.SimpleFileDialogListener()
        		{
        			public void onChosenDir(String chosenDir) 
        			{
        				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, 
        				Toast.LENGTH_LONG).show();
        				ApplyAN4(chosenDir);
        			}
        		});
        		FileOpenDialog.Default_File_Name = "";
        		FileOpenDialog.m_dir=flnme;
        		FileOpenDialog.chooseFile_or_Dir();  
        }
	};
	/**
	 * Bound to buttonAN5 in onStart; the picked path goes to ApplyAN5.
	 */
	private View.OnClickListener mImportFileClickListener5 = new View.OnClickListener() {
        public void onClick(View v) {
        	String flnme = xml_path;
        	SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(parentCtx, "FileOpen",
        		new SimpleFileDialog.SimpleFileDialogListener()
        		{
        			public void onChosenDir(String chosenDir) 
        			{
        				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, 
        				Toast.LENGTH_LONG).show();
        				ApplyAN5(chosenDir);
        			}
        		});
        		FileOpenDialog.Default_File_Name = "";
        		FileOpenDialog.m_dir=flnme;
        		FileOpenDialog.chooseFile_or_Dir();  
        }
	};
	/**
	 * Bound to buttonAN6 in onStart; the picked path goes to ApplyAN6.
	 */
	private View.OnClickListener mImportFileClickListener6 = new View.OnClickListener() {
        public void onClick(View v) {
        	String flnme = xml_path;
        	SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(parentCtx, "FileOpen",
        		new SimpleFileDialog.SimpleFileDialogListener()
        		{
        			public void onChosenDir(String chosenDir) 
        			{
        				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, 
        				Toast.LENGTH_LONG).show();
        				ApplyAN6(chosenDir);
        			}
        		});
        		FileOpenDialog.Default_File_Name = "";
        		FileOpenDialog.m_dir=flnme;
        		FileOpenDialog.chooseFile_or_Dir();  
        }
	};
	/**
	 * Bound to buttonAN7 in onStart; the picked path goes to ApplyAN7.
	 */
	private View.OnClickListener mImportFileClickListener7 = new View.OnClickListener() {
        public void onClick(View v) {
        	String flnme = xml_path;
        	SimpleFileDialog FileOpenDialog =  new SimpleFileDialog(parentCtx, "FileOpen",
        		new SimpleFileDialog.SimpleFileDialogListener()
        		{
        			public void onChosenDir(String chosenDir) 
        			{
        				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, 
        				Toast.LENGTH_LONG).show();
        				ApplyAN7(chosenDir);
        			}
        		});
        		FileOpenDialog.Default_File_Name = "";
        		FileOpenDialog.m_dir=flnme;
        		FileOpenDialog.chooseFile_or_Dir();  
        }
	};
	/**
	 * SaveChanges runs first. A text field that holds no number is refused with a toast before
	 * anything is written, and the screen stays open.
	 */
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        // The result and finish come only after SaveChanges returns normally, and that includes
        // its closing 500 ms pause.
        public void onClick(View v) {
        	try {
        		SaveChanges();
        	} catch (NumberFormatException e) {
        		Toast.makeText(DisplayConfiguration.this, R.string.error_not_a_number, Toast.LENGTH_LONG).show();
        		return;
        	}
			// Replaces the RESULT_CANCELED that onCreate set, so the caller sees RESULT_OK only
			// after a successful save.
			DisplayConfiguration.this.setResult(RESULT_OK);
			finish();        
        }
	};
	private AdapterView.OnItemSelectedListener mDPItemSelectListener =
        new AdapterView.OnItemSelectedListener() {
            // Position 0 (custom) is skipped, so choosing it keeps the boxes as they are now
            // instead of reloading the stored custom set. Any other position loads mDisplays into
            // the boxes, and through ApplyPreferences it also resets every other field to its
            // stored value, which drops unsaved edits.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               	if (position!=0) updateSlaveFields(position);
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
    	};
    private CompoundButton.OnCheckedChangeListener mFahrCheck = new CompoundButton.OnCheckedChangeListener() {
        
   	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// Converts the alarm number shown in the field to the newly chosen unit, so that it keeps
    	// naming the same temperature. The (int) cast drops any fraction of the converted value.
    	EditText ectalarm = (EditText) findViewById(R.id.editTextAudioAlarm);    	
    	// A field that holds no integer is left as it is.
    	int alarmTrigger;
    	try {
    		alarmTrigger = Integer.valueOf(ectalarm.getText().toString());
    	} catch (NumberFormatException e) {
    		return;
    	}
        // Unticked means the number on screen was in Fahrenheit and is now shown in Celsius;
        // ticked is the reverse.
        if (!isChecked) {
        	ectalarm.setText(String.valueOf((int)(TOYOBD1Activity.fahr_to_celcius(alarmTrigger))));
        } else {
        	ectalarm.setText(String.valueOf((int)TOYOBD1Activity.celsius_to_fahr(alarmTrigger)));
        }
    }	
    };    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file-dialog listeners build their dialogs and toasts on parentCtx, so it is set
        // before any view exists.
        parentCtx = DisplayConfiguration.this;
		// Each entry is a spinner name followed by twelve data-field flags. Only entries 1 to 4
		// supply flags, for example entry 3 when the fourth spinner item is chosen.
		mDisplays = new displayPreset[] {	new displayPreset(getString(R.string.dsp_preset_custom), true, true, true, true, true, true, true, true, true, true, true, true), 
											new displayPreset(getString(R.string.dsp_preset_alldata), true, true, true, true, true, true, true, true, true, true, true, true), 
											new displayPreset(getString(R.string.dsp_preset_engine_analysis), true, true, false, true, true, true, true, false, true, false, false, true),
											new displayPreset(getString(R.string.dsp_preset_fuel_csm), true, false, false, true, true, false, false, true, false, true, false, false),
											new displayPreset(getString(R.string.dsp_preset_ign), false, true, false,  true, true, true, true, false, false, false, false, false) };
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.display_config);
        // Default result, so leaving by the back key reports a cancel; only the save listener
        // switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        //////////////////////
        //DISPLAY PRESET
        //////////////////////
		int displayPreset = myPreferences.getInt(DISPLAY_PRESET, DISPLAY_PRESET_def);
        Spinner spinnerMode = (Spinner) findViewById(R.id.spinnerMode);
        // Names are copied in table order, so spinner position i always corresponds to
        // mDisplays[i].
        String mDisplayPresetNames[] = new String[mDisplays.length];
    	for (int i=0;i<mDisplays.length;i++)
    	{
    		mDisplayPresetNames[i]=mDisplays[i].mname;
    	}
        ArrayAdapter<String> adapterPr = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDisplayPresetNames);    
		spinnerMode.setAdapter(adapterPr);
		spinnerMode.setSelection(displayPreset);
        ///////////////////////////////
        //DISPLAY MODE
        ///////////////////////////////
		int displayMode = myPreferences.getInt(DISPLAY_MODE_PREF, DEFAULT_DISPLAY_MODE);
        Spinner spinnerDisplayMode = (Spinner) findViewById(R.id.spinnerDisplayMode);
        // Size 4 is one more than the highest display-mode constant, so each constant indexes its
        // own name.
        String mDisplayNames[] = new String[4];
        mDisplayNames[OLD_TEXT_DISPLAY] = getString(R.string.dsp_old_text_mode);
        mDisplayNames[GRAPH_DISPLAY] = getString(R.string.dsp_graphview_mode);      
        mDisplayNames[NEW_TEXT_DISPLAY] = getString(R.string.dsp_new_text_mode);    
        mDisplayNames[TRIP_COMPUTER_DISPLAY] = getString(R.string.dsp_tripcomputer_mode);    
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,mDisplayNames);    
		spinnerDisplayMode.setAdapter(adapter);
		spinnerDisplayMode.setSelection(displayMode);
		// Called directly because the preset listener is not attached until onStart. Unlike that
		// listener, this also handles index 0 by loading the saved custom set.
		updateSlaveFields(displayPreset);
		// Each analog button shows its stored path, or nothing if no file has been chosen yet.
		Button buttonAN0 = (Button) findViewById(R.id.buttonAN0);
        buttonAN0.setText(myPreferences.getString(AN0_PATH, AN0_PATH_def));
        Button buttonAN1 = (Button) findViewById(R.id.buttonAN1);
        buttonAN1.setText(myPreferences.getString(AN1_PATH, AN1_PATH_def));
        Button buttonAN2 = (Button) findViewById(R.id.buttonAN2);
        buttonAN2.setText(myPreferences.getString(AN2_PATH, AN2_PATH_def));
        Button buttonAN3 = (Button) findViewById(R.id.buttonAN3);
        buttonAN3.setText(myPreferences.getString(AN3_PATH, AN3_PATH_def));
        Button buttonAN4 = (Button) findViewById(R.id.buttonAN4);
        buttonAN4.setText(myPreferences.getString(AN4_PATH, AN4_PATH_def));
        Button buttonAN5 = (Button) findViewById(R.id.buttonAN5);
        buttonAN5.setText(myPreferences.getString(AN5_PATH, AN5_PATH_def));
        Button buttonAN6 = (Button) findViewById(R.id.buttonAN6);
        buttonAN6.setText(myPreferences.getString(AN6_PATH, AN6_PATH_def));
        Button buttonAN7 = (Button) findViewById(R.id.buttonAN7);
        buttonAN7.setText(myPreferences.getString(AN7_PATH, AN7_PATH_def));
  }
    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are attached here, after onCreate has filled the form, so the setChecked calls
        // made during that first fill run with no Fahrenheit listener attached. Each start
        // re-attaches them, and setting a listener again replaces the previous one.
        Button saveButton = (Button) findViewById(R.id.saveChangesDC);
        saveButton.setOnClickListener(mSaveClickListener);
    	Spinner spinnerMode = (Spinner) findViewById(R.id.spinnerMode);
    	spinnerMode.setOnItemSelectedListener(mDPItemSelectListener);
    	CheckBox chkFAR = (CheckBox) findViewById(R.id.checkFaren);
    	chkFAR.setOnCheckedChangeListener(mFahrCheck);
		Button buttonAN0 = (Button) findViewById(R.id.buttonAN0);
        buttonAN0.setOnClickListener(mImportFileClickListener);	
		Button buttonAN1 = (Button) findViewById(R.id.buttonAN1);
        buttonAN1.setOnClickListener(mImportFileClickListener1);	
		Button buttonAN2 = (Button) findViewById(R.id.buttonAN2);
        buttonAN2.setOnClickListener(mImportFileClickListener2);	
		Button buttonAN3 = (Button) findViewById(R.id.buttonAN3);
        buttonAN3.setOnClickListener(mImportFileClickListener3);	
		Button buttonAN4 = (Button) findViewById(R.id.buttonAN4);
        buttonAN4.setOnClickListener(mImportFileClickListener4);	
		Button buttonAN5 = (Button) findViewById(R.id.buttonAN5);
        buttonAN5.setOnClickListener(mImportFileClickListener5);	      
		Button buttonAN6 = (Button) findViewById(R.id.buttonAN6);
        buttonAN6.setOnClickListener(mImportFileClickListener6);	
		Button buttonAN7 = (Button) findViewById(R.id.buttonAN7);
        buttonAN7.setOnClickListener(mImportFileClickListener7);	      
		// The analog section's label is shown or hidden together with the sixteen row controls.
		TextView textView5 = (TextView) findViewById(R.id.textView5);

		CheckBox checkAN0 = (CheckBox) findViewById(R.id.checkAN0);
		CheckBox checkAN1 = (CheckBox) findViewById(R.id.checkAN1);
		CheckBox checkAN2 = (CheckBox) findViewById(R.id.checkAN2);
		CheckBox checkAN3 = (CheckBox) findViewById(R.id.checkAN3);
		CheckBox checkAN4 = (CheckBox) findViewById(R.id.checkAN4);
		CheckBox checkAN5 = (CheckBox) findViewById(R.id.checkAN5);
		CheckBox checkAN6 = (CheckBox) findViewById(R.id.checkAN6);
		CheckBox checkAN7 = (CheckBox) findViewById(R.id.checkAN7);


        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
		// The device address is stored elsewhere under "device_MAC"; when it is missing the lookup
		// receives an empty string.
		String deviceMAC = myPreferences.getString("device_MAC","");
        // Analog inputs are only offered for device type 2
        switch (LicenseValidator.GetDeviceType(deviceMAC))
        { 
        // Types 0, 1 and 3 hide the label and every analog button and check box, but their stored
        // values remain and SaveChanges still writes them.
        case 0:
        case 1:
        case 3:
        	textView5.setVisibility(View.GONE);
        	buttonAN0.setVisibility(View.GONE);
        	checkAN0.setVisibility(View.GONE);
    		buttonAN1.setVisibility(View.GONE);
    		checkAN1.setVisibility(View.GONE);
    		buttonAN2.setVisibility(View.GONE);
    		checkAN2.setVisibility(View.GONE);
    		buttonAN3.setVisibility(View.GONE);
    		checkAN3.setVisibility(View.GONE);
    		buttonAN4.setVisibility(View.GONE);
    		checkAN4.setVisibility(View.GONE);
    		buttonAN5.setVisibility(View.GONE);
    		checkAN5.setVisibility(View.GONE);
    		buttonAN6.setVisibility(View.GONE);
    		checkAN6.setVisibility(View.GONE);
    		buttonAN7.setVisibility(View.GONE);
    		checkAN7.setVisibility(View.GONE);
        	break;
        case 2:
        	textView5.setVisibility(View.VISIBLE);
        	buttonAN0.setVisibility(View.VISIBLE);
        	checkAN0.setVisibility(View.VISIBLE);
    		buttonAN1.setVisibility(View.VISIBLE);
    		checkAN1.setVisibility(View.VISIBLE);
    		buttonAN2.setVisibility(View.VISIBLE);
    		checkAN2.setVisibility(View.VISIBLE);
    		buttonAN3.setVisibility(View.VISIBLE);
    		checkAN3.setVisibility(View.VISIBLE);
    		buttonAN4.setVisibility(View.VISIBLE);
    		checkAN4.setVisibility(View.VISIBLE);
    		buttonAN5.setVisibility(View.VISIBLE);
    		checkAN5.setVisibility(View.VISIBLE);
    		buttonAN6.setVisibility(View.VISIBLE);
    		checkAN6.setVisibility(View.VISIBLE);
    		buttonAN7.setVisibility(View.VISIBLE);
    		checkAN7.setVisibility(View.VISIBLE);
        	break;
		// Any other type leaves visibility as the layout or an earlier start left it.
		default:
		break;
        }
		
					
    }
    
	@Override
    protected void onDestroy() {
        super.onDestroy();
   }
 /**
  * Chooses the data-field set for a preset index and refills the whole form. Index 0 reads the
  * saved custom set, and any other index takes mDisplays[index] directly, which must be below
  * mDisplays.length (5).
  */
 private void updateSlaveFields(int dPreset) {
    	switch (dPreset) {
    	case 0:
    		 displayPreset curr = displayPreset.readFromPreferences(this);
    		 ApplyPreferences(curr);
    		break;
    	// curr is declared under case 0, but its scope is the whole switch block, so it can be
    	// assigned here.
    	default: curr = mDisplays[dPreset];
    		ApplyPreferences(curr);
    		break;
    	}
    }
/**
 * Fills the whole form. Only the twelve data-field boxes come from _preset; every other control
 * comes from stored preferences with its default, so the chosen preset never changes units, alarm,
 * location or analog settings.
 */
private void ApplyPreferences(displayPreset _preset){
  	SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
	Boolean spdMPH = myPreferences.getBoolean(MPH_PRESET, MPH_PRESET_def);	 	
	Boolean ukgallon = myPreferences.getBoolean(GALLON_PRESET, GALLON_PRESET_def);	    
	Boolean fahren = myPreferences.getBoolean(USE_FAHRENHEIT, USE_FAHRENHEIT_def);	    
	int useGraph = myPreferences.getInt(DISPLAY_MODE_PREF, DEFAULT_DISPLAY_MODE);
	Boolean useHeartbeat = myPreferences.getBoolean(USE_HEARTBEAT, USE_HEARTBEAT_def);
	int alarmTrigger = myPreferences.getInt(ECT_AUDIO_ALARM, ECT_AUDIO_ALARM_def);
 	int fuelMode = myPreferences.getInt(FUEL_MODE, FUEL_MODE_def);
	float fSpCor = myPreferences.getFloat(SEEDOCORR_PRESET,SEEDOCORR_PRESET_def);
	Boolean autoConnection = myPreferences.getBoolean(STARTUP_AUTO_CONNECT, STARTUP_AUTO_CONNECT_def);
	Boolean carputer = myPreferences.getBoolean(CARPUTER_MODE, CARPUTER_MODE_def);
	Boolean use_trash_data = myPreferences.getBoolean(TRASH_DATA, false);
	// Full screen is the only flag here whose default is true, and the "FULLSCREEN" key is written
	// as a literal in both this method and SaveChanges.
	Boolean fullScreen = myPreferences.getBoolean("FULLSCREEN", true);
	Boolean usean0 = myPreferences.getBoolean(USE_AN0, USE_AN0_def);
	Boolean usean1 = myPreferences.getBoolean(USE_AN1, USE_AN1_def);
	Boolean usean2 = myPreferences.getBoolean(USE_AN2, USE_AN2_def);
	Boolean usean3 = myPreferences.getBoolean(USE_AN3, USE_AN3_def);
	Boolean usean4 = myPreferences.getBoolean(USE_AN4, USE_AN4_def);
	Boolean usean5 = myPreferences.getBoolean(USE_AN5, USE_AN5_def);
	Boolean usean6 = myPreferences.getBoolean(USE_AN6, USE_AN6_def);
	Boolean usean7 = myPreferences.getBoolean(USE_AN7, USE_AN7_def);
	float dlong = myPreferences.getFloat(LONGITUDE_PRESET, LONGITUDE_def);
	float dlat = myPreferences.getFloat(LATITUDE_PRESET, LATITUDE_def);
	EditText editLongitude = (EditText) findViewById(R.id.editLongitude);
	EditText editLatitude = (EditText) findViewById(R.id.editatitude);
	Spinner spinnerFuel = (Spinner) findViewById(R.id.spinnerFuelMode);
	// The fuel and display-mode spinners take their stored positions, which overrides any unsaved
	// choice on each refill.
	spinnerFuel.setSelection(fuelMode);
	
	Spinner spinnerDisplayMode = (Spinner) findViewById(R.id.spinnerDisplayMode);
	spinnerDisplayMode.setSelection(useGraph);
    ///////////////////////////////
    // Check Boxes
    ///////////////////////////////
	CheckBox chkHEART = (CheckBox) findViewById(R.id.checkHeartbeat);
	CheckBox chkAutoConn = (CheckBox) findViewById(R.id.checkAutoConnect);
	CheckBox chkCarputer = (CheckBox) findViewById(R.id.checkBoxCarputer);
	CheckBox chkTrashData = (CheckBox) findViewById(R.id.checkBoxTrashedData);
	CheckBox chkINJ = (CheckBox) findViewById(R.id.checkINJ);
	CheckBox chkIGN = (CheckBox) findViewById(R.id.checkIGN);
	CheckBox chkIAC = (CheckBox) findViewById(R.id.checkIAC);
	CheckBox chkRPM = (CheckBox) findViewById(R.id.checkRPM);
	CheckBox chkVAF = (CheckBox) findViewById(R.id.checkVAF);
	CheckBox chkECT = (CheckBox) findViewById(R.id.checkECT);
	CheckBox chkTPS = (CheckBox) findViewById(R.id.checkTPS);
	CheckBox chkSPD = (CheckBox) findViewById(R.id.checkSPD);
	CheckBox chkOX = (CheckBox) findViewById(R.id.checkOX);
	CheckBox chkSFT = (CheckBox) findViewById(R.id.checkSFT);
	CheckBox chkMPG = (CheckBox) findViewById(R.id.checkMPG);
	CheckBox chkMISC = (CheckBox) findViewById(R.id.checkMISC);
    CheckBox chkMPH = (CheckBox) findViewById(R.id.checkMPH);      
	CheckBox chkGAL = (CheckBox) findViewById(R.id.checkGallon);
    CheckBox chkFAR = (CheckBox) findViewById(R.id.checkFaren);  
    CheckBox chkAN0 = (CheckBox) findViewById(R.id.checkAN0); 
    CheckBox chkAN1 = (CheckBox) findViewById(R.id.checkAN1); 
    CheckBox chkAN2 = (CheckBox) findViewById(R.id.checkAN2); 
    CheckBox chkAN3 = (CheckBox) findViewById(R.id.checkAN3); 
    CheckBox chkAN4 = (CheckBox) findViewById(R.id.checkAN4); 
    CheckBox chkAN5 = (CheckBox) findViewById(R.id.checkAN5); 
    CheckBox chkAN6 = (CheckBox) findViewById(R.id.checkAN6); 
    CheckBox chkAN7 = (CheckBox) findViewById(R.id.checkAN7);
    CheckBox chkFS = (CheckBox) findViewById(R.id.checkBoxFullScreen);
    EditText ectalarm = (EditText) findViewById(R.id.editTextAudioAlarm);   
    // The box is set first: its listener converts the shown alarm, which is then replaced by the
    // stored one.
    chkFAR.setChecked(fahren);
    // The stored Celsius value is shown as it is, or converted to Fahrenheit and truncated by the
    // int cast.
    if (!fahren) {ectalarm.setText(String.valueOf(alarmTrigger));}
    else 
    {
    	ectalarm.setText(String.valueOf((int)TOYOBD1Activity.celsius_to_fahr(alarmTrigger)));
    }
    EditText editSpeedCorr = (EditText) findViewById(R.id.editTextSpeedoError);                  
    chkINJ.setChecked(_preset.mINJ);
    chkIGN.setChecked(_preset.mIGN);
    chkIAC.setChecked(_preset.mIAC);
    chkRPM.setChecked(_preset.mRPM);
    chkVAF.setChecked(_preset.mVAF);
    chkECT.setChecked(_preset.mECT);
    chkTPS.setChecked(_preset.mTPS);
    chkSPD.setChecked(_preset.mSPD);
    chkOX.setChecked(_preset.mOX1);
    chkSFT.setChecked(_preset.mSFT);
    chkMPG.setChecked(_preset.mMPG);
    chkMISC.setChecked(_preset.mMisc);
    // The floats are shown in their default text form, so the factor default 1.00f appears as
    // "1.0".
    editSpeedCorr.setText(String.valueOf(fSpCor));
    editLongitude.setText(String.valueOf(dlong));
    editLatitude.setText(String.valueOf(dlat));
    chkHEART.setChecked(useHeartbeat);
	chkAutoConn.setChecked(autoConnection);
	chkCarputer.setChecked(carputer);
	chkTrashData.setChecked(use_trash_data);
	chkFS.setChecked(fullScreen);
    chkMPH.setChecked(spdMPH);      
    chkGAL.setChecked(ukgallon);  
    // Analog boxes are set even when onStart hides them, so their hidden state still carries
    // through a save.
    chkAN0.setChecked(usean0);
    chkAN1.setChecked(usean1);
    chkAN2.setChecked(usean2);
    chkAN3.setChecked(usean3);
    chkAN4.setChecked(usean4);
    chkAN5.setChecked(usean5);
    chkAN6.setChecked(usean6);
    chkAN7.setChecked(usean7);
}
    /**
     * Reads the twelve data-field boxes into a new preset with an empty name. The arguments follow
     * the order INJ, IGN, IAC, RPM, VAF, ECT, TPS, SPD, OX, MPG, MISC, SFT, and those are the
     * constructor positions each value lands in.
     */
    private displayPreset getDisplayChoices() {
    	CheckBox chkINJ = (CheckBox) findViewById(R.id.checkINJ);
    	CheckBox chkIGN = (CheckBox) findViewById(R.id.checkIGN);
    	CheckBox chkIAC = (CheckBox) findViewById(R.id.checkIAC);
    	CheckBox chkRPM = (CheckBox) findViewById(R.id.checkRPM);
    	CheckBox chkVAF = (CheckBox) findViewById(R.id.checkVAF);
    	CheckBox chkECT = (CheckBox) findViewById(R.id.checkECT);
    	CheckBox chkTPS = (CheckBox) findViewById(R.id.checkTPS);
    	CheckBox chkSPD = (CheckBox) findViewById(R.id.checkSPD);
    	CheckBox chkMPG = (CheckBox) findViewById(R.id.checkMPG);
    	CheckBox chkOX = (CheckBox) findViewById(R.id.checkOX);
    	CheckBox chkSFT = (CheckBox) findViewById(R.id.checkSFT);
    	CheckBox chkMISC = (CheckBox) findViewById(R.id.checkMISC);
    	displayPreset curr = new displayPreset("",chkINJ.isChecked(),chkIGN.isChecked(),chkIAC.isChecked(),chkRPM.isChecked(),chkVAF.isChecked(),chkECT.isChecked(),chkTPS.isChecked(),chkSPD.isChecked(),chkOX.isChecked(),chkMPG.isChecked(),chkMISC.isChecked(),chkSFT.isChecked());
    	return curr;
    }
    /**
     * Reads every control and queues all values in one editor, which is committed once inside the
     * preset switch. All four text parses run before the first put, so a parse failure leaves the
     * editor uncommitted.
     */
    private void SaveChanges() {
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        //////////////////////////////
    	// Check Boxes states
    	/////////////////////////////
        CheckBox chkMPH = (CheckBox) findViewById(R.id.checkMPH);  
        CheckBox chkGAL = (CheckBox) findViewById(R.id.checkGallon);
        CheckBox chkFAR = (CheckBox) findViewById(R.id.checkFaren);    
        CheckBox chkHEART = (CheckBox) findViewById(R.id.checkHeartbeat);
    	CheckBox chkAutoConn = (CheckBox) findViewById(R.id.checkAutoConnect);
    	CheckBox chkCarputer = (CheckBox) findViewById(R.id.checkBoxCarputer);
    	CheckBox chkTrashData = (CheckBox) findViewById(R.id.checkBoxTrashedData);
    	CheckBox chkAN0 = (CheckBox) findViewById(R.id.checkAN0); 
        CheckBox chkAN1 = (CheckBox) findViewById(R.id.checkAN1); 
        CheckBox chkAN2 = (CheckBox) findViewById(R.id.checkAN2); 
        CheckBox chkAN3 = (CheckBox) findViewById(R.id.checkAN3); 
        CheckBox chkAN4 = (CheckBox) findViewById(R.id.checkAN4); 
        CheckBox chkAN5 = (CheckBox) findViewById(R.id.checkAN5); 
        CheckBox chkAN6 = (CheckBox) findViewById(R.id.checkAN6); 
        CheckBox chkAN7 = (CheckBox) findViewById(R.id.checkAN7);
        CheckBox chkFS = (CheckBox) findViewById(R.id.checkBoxFullScreen);
        /////////////////////////////////
        // Spinners
        ////////////////////////////////
        Spinner spinnerFuel = (Spinner) findViewById(R.id.spinnerFuelMode);
        // Spinner positions are stored as they are and restored later by setSelection.
        int fuelMode=spinnerFuel.getSelectedItemPosition();
        Spinner spinnerDisplayMode = (Spinner) findViewById(R.id.spinnerDisplayMode);
        int displayMode=spinnerDisplayMode.getSelectedItemPosition();
        /////////////////////////////////////
        // Text edits
        ////////////////////////////////////
        EditText editSpeedCorr = (EditText) findViewById(R.id.editTextSpeedoError);                  
        // Float.valueOf throws NumberFormatException on empty or non-numeric text, and
        // mSaveClickListener catches it.
        Float value = Float.valueOf(editSpeedCorr.getText().toString());
     	EditText editLongitude = (EditText) findViewById(R.id.editLongitude);
		Float dlong = Float.valueOf(editLongitude.getText().toString());
		// Clamps longitude, for example 200 becomes 180 and -200 becomes -180.
		if (dlong < -180.0) dlong=-180.0F; else if (dlong > 180.0) dlong=180.0F;		
     	EditText editLatitude = (EditText) findViewById(R.id.editatitude);
		Float dlat = Float.valueOf(editLatitude.getText().toString());
		// Clamps latitude, for example -95 becomes -90.
		if (dlat < -90.0) dlat=-90.0F; else if (dlat > 90.0) dlat=90.0F;
        // Clamps the correction factor, for example 0 becomes 0.01, 2.5 becomes 2.0, and 1.03 is
        // kept.
        if (value < 0.01) value=0.01F; else if (value > 2.0) value=2.0F; 	
        EditText ectalarm = (EditText) findViewById(R.id.editTextAudioAlarm);
		// Integer.valueOf rejects a decimal, so "95.5" throws.
		int alarmTrigger = Integer.valueOf(ectalarm.getText().toString());		
		// In Fahrenheit mode the entry is capped at the ceiling converted to Fahrenheit, then
		// converted back to Celsius and truncated before it is stored.
		if (chkFAR.isChecked())
		{
			if (alarmTrigger>TOYOBD1Activity.celsius_to_fahr(ECT_AUDIO_ALARM_CEILING)) alarmTrigger=(int) TOYOBD1Activity.celsius_to_fahr(ECT_AUDIO_ALARM_CEILING);
			
			editor.putInt(ECT_AUDIO_ALARM, (int)(TOYOBD1Activity.fahr_to_celcius(alarmTrigger)));
		}
		else
		{
			// In Celsius mode only an upper limit is applied, for example 130 is stored as 120.
			if (alarmTrigger>ECT_AUDIO_ALARM_CEILING) alarmTrigger=ECT_AUDIO_ALARM_CEILING;
			editor.putInt(ECT_AUDIO_ALARM, alarmTrigger);
		}
        	
    	// The order of puts does not matter; the editor applies them all together when commit
    	// runs.
    	editor.putInt(DISPLAY_MODE_PREF, displayMode);
    	editor.putBoolean(USE_HEARTBEAT, chkHEART.isChecked());
    	editor.putBoolean(STARTUP_AUTO_CONNECT,chkAutoConn.isChecked());
    	editor.putBoolean(CARPUTER_MODE,chkCarputer.isChecked());
    	editor.putBoolean(GALLON_PRESET, chkGAL.isChecked());
    	editor.putBoolean(MPH_PRESET, chkMPH.isChecked());
    	editor.putBoolean(USE_FAHRENHEIT, chkFAR.isChecked());
	    editor.putInt(FUEL_MODE, fuelMode);		
	    editor.putFloat(SEEDOCORR_PRESET, value);		    
	    editor.putBoolean(USE_AN0, chkAN0.isChecked());
	    editor.putBoolean(USE_AN1, chkAN1.isChecked());
	    editor.putBoolean(USE_AN2, chkAN2.isChecked());
	    editor.putBoolean(USE_AN3, chkAN3.isChecked());
	    editor.putBoolean(USE_AN4, chkAN4.isChecked());
	    editor.putBoolean(USE_AN5, chkAN5.isChecked());
	    editor.putBoolean(USE_AN6, chkAN6.isChecked());
	    editor.putBoolean(USE_AN7, chkAN7.isChecked());
	    editor.putBoolean("FULLSCREEN", chkFS.isChecked());
	    editor.putFloat(LONGITUDE_PRESET, dlong);	    
	    editor.putFloat(LATITUDE_PRESET, dlat);	
	    editor.putBoolean(TRASH_DATA, chkTrashData.isChecked());	    
	    ///////////////////////	
	    // Apply the preset
	    ///////////////////////
        Spinner spinnerMode = (Spinner) findViewById(R.id.spinnerMode);
        // The preset spinner position decides both the stored DISPLAY_PRESET index and where the
        // box states go.
        int presetMode = spinnerMode.getSelectedItemPosition();
    	switch (presetMode) {
    	// Custom: the editor is committed first, then displayPreset.saveToPreferences writes the
    	// current box states.
    	case 0: 
    		editor.putInt(DISPLAY_PRESET, 0);
    		editor.commit();
    		displayPreset current = getDisplayChoices();
    		current.saveToPreferences(this);
    		break;
    	default: 
    		// The current boxes are compared with the built-in preset the spinner names. For
    		// example, choosing preset 3 and unticking one box makes equals fail, so index 0 is
    		// stored with the edited set.
    		current = getDisplayChoices();
    		displayPreset currentSource = mDisplays[presetMode];
    		// A modified preset is stored as the custom one
    		if (!(currentSource.equals(current)))
    		{
    			presetMode=0;
    		}
    		editor.putInt(DISPLAY_PRESET, presetMode);
    		editor.commit();
    		// saveToPreferences also runs in this branch, so the box states are written even when
    		// a built-in index is stored.
    		current.saveToPreferences(this);
    		break;
    	}
    	
		// Blocks the calling thread for 500 ms. The save click runs on the UI thread, so the
		// screen stays unresponsive for that time before it finishes.
		SystemClock.sleep(500);
}
}
