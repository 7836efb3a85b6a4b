/*
 * Lets the user pick an engine from a fixed table of presets, or keep a custom setup, and edit its
 * metering, cylinder, size, event, TPS, injector, ox2, inversion-flag, distributor-offset and
 * description fields, saving them to the app's private SharedPreferences. onCreate builds the
 * engine table and spinners, restores the stored engine ID and fills the editor fields through
 * updateSlaveFields. updateSlaveFields either reloads the saved custom values or copies a preset's
 * values onto the screen via ApplyPreferences. The selection listener is attached in onStart and
 * refills the fields whenever a preset other than the first entry is chosen. The save button runs
 * SaveChanges, which reads the screen back, demotes the engine ID to 0 when the values no longer
 * match the chosen preset, writes every key and then closes with RESULT_OK.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class EngineSpecConfig extends Activity {

	/**
	 * Fallback values passed to the SharedPreferences getters when a key has never been written;
	 * an ENGINE_PRESET_def of 0 selects the custom entry.
	 */
	public static boolean 		SFT2_PRESET_def			=	true;
	public static boolean		OXDEUX_PRESET_def		=	true;

	public static int    		ENGINE_PRESET_def 		=	0;
	public static int    		METERING_PRESET_def		=	0;
	public static int    		CYL_PRESET_def			=	4;
	public static int    		SIZE_PRESET_def			=	155;
	public static int    		EVENTS_PRESET_def 		=	1;
	public static int    		TPS_PRESET_def			=	0;
	public static int    		INJ_PRESET_def			=	0;
	public static int    		FLAG_PRESET_def			=	0;
	public static int			DISTRIBUTOR_OFFSET_def =	0;

	/**
	 * Keys shared by SaveChanges for writing and updateSlaveFields for reading back the custom
	 * setup, so both sides must use the same strings. SFT2_PRESET is only written here, always
	 * with the same value as OXDEUX_PRESET.
	 */
	public static String 		SFT2_PRESET				=	"SHOW_SFT2";
	public static String 		OXDEUX_PRESET			=	"useOX2";

	public static String 		ENGINE_PRESET			=	"engine_preset";
	public static String 		METERING_PRESET			=	"metering_preset";
	public static String 		CYL_PRESET				=	"cyl_preset";
	public static String 		SIZE_PRESET				=	"inj_size_preset";
	public static String 		EVENTS_PRESET			=	"events_preset";
	public static String 		FLAG_PRESET				=	"flags_preset";
	public static String 		TPS_PRESET				=	"tps_preset";
	public static String 		NAME_PRESET				=	"name_preset";
	public static String		INJ_PRESET				=	"inj_preset";

	/**
	 * Key for the clamped distributor offset, which only the custom setup reads back.
	 */
	public static String 		DISTRIBUTOR_OFFSET		=	"distr_offset";

	
	private Context ctx;
    /**
     * Engine table built in onCreate; position 0 is the custom entry with ID 0, and the order is
     * the order shown in the engine spinner, so spinner positions index straight into it.
     */
    private engineConfig[] mEngines;
    /**
     * ID of the engine the screen currently reflects; updateSlaveFields sets it from a table entry
     * and SaveChanges reads it, where 0 means custom.
     */
    private int selectedID = 0;

    /**
     * Maps an engine ID to its position in mEngines by a linear scan that keeps the last match; an
     * ID not in the table yields 0, the custom entry. Example: ID 31 sits at position 3.
     */
    private int findEngineIndexFromID(int ID){
    	int res = 0;
    	for(int i = 0; i < mEngines.length; i++){
    		if(mEngines[i].getID() == ID){
    			res = i;
    		}
    	}
    	return res;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ctx = this;
        
        //numeri di identificazione motore come nell'ECU archiviati all'interno di una struttura dati
        mEngines = new engineConfig[] { 
            	new engineConfig(0,getString(R.string.enginespec_custom),4,0,0,1,LogEntryInt.USE_SECOND_OX,0,0,0), 
            	
              	new engineConfig(12,getString(R.string.enginespec_4efemt),1,4,225,1,LogEntryInt.NO_SECOND_OX,1,0,0),
              	new engineConfig(22,getString(R.string.enginespec_5efhe_el54),1,4,225,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(31,getString(R.string.enginespec_5afeae100),1,4,176,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(6,getString(R.string.enginespec_4afeae101),1,4,176,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
            	new engineConfig(16,getString(R.string.enginespec_7afeae101),1,4,192,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(15,getString(R.string.enginespec_4agest),0,4,270,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(5,getString(R.string.enginespec_4agebt),1,4,270,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(32,getString(R.string.enginespec_3sgest182),1,4,330,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(11,getString(R.string.enginespec_3sgest202),1,4,365,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(4,getString(R.string.enginespec_5sfest184),1,4,213,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(18,getString(R.string.enginespec_5sfest204),1,4,213,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(27,getString(R.string.enginespec_3sferav4),1,4,250,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(28,getString(R.string.enginespec_2tzfe_map),1,4,290,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(10,getString(R.string.enginespec_3sgtest205),6,4,540,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
          
              	new engineConfig(7,getString(R.string.enginespec_4efteep82),2,4,295,1,LogEntryInt.NO_SECOND_OX,1,0,0), 
              	new engineConfig(17,getString(R.string.enginespec_4efteep82AT),2,4,295,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	
              	new engineConfig(8,getString(R.string.enginespec_1jzgte),2,6,370,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(9,getString(R.string.enginespec_2jzgte),2,6,440,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(14,getString(R.string.enginespec_22re),0,4,200,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(19,getString(R.string.enginespec_2tzfe),0,4,290,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(2,getString(R.string.enginespec_3sgtest185),0,4,440,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(26,getString(R.string.enginespec_2vzfe),0,6,200,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(13,getString(R.string.enginespec_3vze),0,6,200,1,LogEntryInt.USE_SECOND_OX,0,0,0), 
              	new engineConfig(1,getString(R.string.enginespec_3vzfe),0,6,245,1,LogEntryInt.USE_SECOND_OX,0,0,0), 
              	new engineConfig(25,getString(R.string.enginespec_7MGE),0,6,310,1,LogEntryInt.NO_SECOND_OX,0,0,1), 
              	new engineConfig(24,getString(R.string.enginespec_1jzgte_vvti),4,6,370,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(20,getString(R.string.enginespec_2jzge_usdm),4,6,310,1,LogEntryInt.USE_SECOND_OX,0,0,0), 
              	new engineConfig(21,getString(R.string.enginespec_2jzgte_usdm),4,6,550,1,LogEntryInt.NO_SECOND_OX,0,0,0), 
              	new engineConfig(3,getString(R.string.enginespec_1uzfe),4,8,251,1,LogEntryInt.USE_SECOND_OX,0,0,0), 
              	new engineConfig(23,getString(R.string.enginespec_1FZFE),4,6,250,1,LogEntryInt.NO_SECOND_OX,0,0,0),
              	new engineConfig(29,getString(R.string.enginespec_2CE),1,1,1,1,LogEntryInt.NO_SECOND_OX,0,0,0),   
              	new engineConfig(30,getString(R.string.enginespec_1KZTE),1,1,1,1,LogEntryInt.NO_SECOND_OX,0,0,0)   
                };
        

        
		// Must be requested before setContentView, because window features cannot be added once
		// content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		setContentView(R.layout.engine_config);		

		// Leaving by the back key reports RESULT_CANCELED; only a successful save replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);	
		SharedPreferences myPreferences= getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
		// This local holds the stored ID only for positioning the spinner; the selectedID field is
		// set separately when updateSlaveFields loads a preset.
		int selectedID = myPreferences.getInt(ENGINE_PRESET, ENGINE_PRESET_def);

		// The table's IDs run 0 through 32 with one entry each, so a stored ID outside 0..length-1
		// cannot be found and falls back to the custom entry.
		if (selectedID < 0 || selectedID > mEngines.length - 1) {
			selectedID = 0;
		}
      
        Button saveButton = (Button) findViewById(R.id.saveChangesEC);
        saveButton.setOnClickListener(mSaveClickListener);
        

        
        Spinner spinnerEngine = (Spinner) findViewById(R.id.spinEngine);

        
        //ricostruisce itinerario dei nomi dei motori
        String[] mEnginesNames = new String[mEngines.length];
        for(int i = 0; i < mEngines.length; i++){
        	mEnginesNames[i] = mEngines[i].getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mEnginesNames);
        spinnerEngine.setAdapter(adapter);

        
        // Example: a stored ID of 31 becomes position 3, so the spinner opens on that preset and
        // its values fill the fields below.
        int position = findEngineIndexFromID(selectedID);
        spinnerEngine.setSelection(position);

        
        Spinner spinnerTPS = (Spinner) findViewById(R.id.spinnerTPS);
        String[] mTPSNames = engineConfig.getTPSStrings(ctx);
        ArrayAdapter<String> adapterTPS = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTPSNames);
        spinnerTPS.setAdapter(adapterTPS);

        
        Spinner spinnerINJ = (Spinner) findViewById(R.id.spinnerINJ);
        String[] mINJNames = engineConfig.getINJtrings(ctx);
        ArrayAdapter<String> adapterINJ = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mINJNames);
        spinnerINJ.setAdapter(adapterINJ);

        
        // Runs only after the TPS and INJ spinners have adapters, because ApplyPreferences selects
        // positions in them.
        updateSlaveFields(position);
    }
    
    protected void onStart() {
        super.onStart();
        Spinner spinnerEngine = (Spinner) findViewById(R.id.spinEngine);
        // Attached after onCreate has already set the initial selection and filled the fields from
        // it.
        spinnerEngine.setOnItemSelectedListener( mEngineItemSelectListener);
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A numeric field that holds no number is refused with a toast, and nothing is saved.
            try {
                SaveChanges();
            } catch (NumberFormatException e) {
                Toast.makeText(ctx, R.string.error_not_a_number, Toast.LENGTH_LONG).show();
                return;
            }
            // Reached only when SaveChanges returned normally, so the caller sees RESULT_OK only
            // after the preferences were committed.
            setResult(RESULT_OK);
            finish();
        }
	};
	
	/**
	 * Listener per modificare impostazioni di default sul motore selezionato
	 */
	private AdapterView.OnItemSelectedListener mEngineItemSelectListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            // Position 0 is the custom entry. Choosing it leaves whatever is on screen in place so
            // the user can edit from there, and the selectedID field keeps its previous value.
            if(position != 0){
            	updateSlaveFields(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
	};

	/**
	 * Imposta campi editor in base alla configurazione selezionata
	 * @param index posizione nella lista
	 */
	private void updateSlaveFields(int index){
        int metering, cyl, size, events, tps, inj, flags;
        Boolean ox2;
        engineConfig current;
        
		// The car description comes from preferences in both branches below, presets included.
		SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
		int distr_offset; //offset calettamento dell'albero ruota fonica
		String carName = myPreferences.getString(NAME_PRESET, "");
        
        // Index is a position in mEngines, not an engine ID; only position 0 reads the saved
        // custom values.
        switch(index){
        case 0:
        	//personalizzato
    		metering = myPreferences.getInt(METERING_PRESET, METERING_PRESET_def);
    		cyl = myPreferences.getInt(CYL_PRESET, CYL_PRESET_def);
    		size = myPreferences.getInt(SIZE_PRESET, SIZE_PRESET_def);
    		events = myPreferences.getInt(EVENTS_PRESET, EVENTS_PRESET_def);
    		ox2 = myPreferences.getBoolean(OXDEUX_PRESET, OXDEUX_PRESET_def);
    		tps = myPreferences.getInt(TPS_PRESET, TPS_PRESET_def);
    		inj = myPreferences.getInt(INJ_PRESET, INJ_PRESET_def);
    		flags = myPreferences.getInt(FLAG_PRESET, FLAG_PRESET_def);
    		// Only the custom branch restores a saved distributor offset.
    		distr_offset = myPreferences.getInt(DISTRIBUTOR_OFFSET, DISTRIBUTOR_OFFSET_def);
    		
    		ApplyPreferences(metering,cyl,size,events,ox2,tps,carName,inj,flags, distr_offset);
        	break;
        default:
        	// This ID is what SaveChanges later compares the edited screen against.
        	selectedID = mEngines[index].getID();
        	current = mEngines[index];
        	// A preset always shows a distributor offset of 0 and keeps the saved description
        	// rather than its own name.
        	ApplyPreferences(current.getMetering(),current.getCyl(),current.getSize(),current.getEvents(),
        			current.getShowOx2(),current.getTps(),carName,current.getInj(),current.getInversionMask(),0);
        }
        
	}

	/**
	 * Pushes one set of values into the widgets; the metering, TPS and injector arguments are list
	 * positions in their spinners, not codes. Each of the seven inversion check boxes is ticked
	 * only when every bit of its engineConfig mask is set in _flags, the reverse of how
	 * SaveChanges builds the mask.
	 */
	private void ApplyPreferences(int _metering, int _cyl, int _size, int _events, Boolean _ox2, int _tps, String _carName, int _inj, int _flags,
			int _distrOffset){
		String[] szmetering = engineConfig.getMeteringStrings(ctx);

		Spinner spinMeter = (Spinner) findViewById(R.id.spinMetering);
	    Spinner spinnerTPS = (Spinner) findViewById(R.id.spinnerTPS); 
	    Spinner spinnerINJ = (Spinner) findViewById(R.id.spinnerINJ); 

	    
	    // The metering adapter is rebuilt on every call, so it is replaced before its position is
	    // set each time a preset is applied.
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, szmetering);

        spinMeter.setAdapter(adapter);
        
        spinMeter.setSelection(_metering);        
        spinnerTPS.setSelection(_tps);
        spinnerINJ.setSelection(_inj);

        EditText cyl = (EditText) findViewById(R.id.editCyl);
        cyl.setText(Integer.toString(_cyl));
        
        EditText edsize = (EditText) findViewById(R.id.editCC);
        edsize.setText(Integer.toString(_size));
        
        EditText edevent = (EditText) findViewById(R.id.editEvent);
        edevent.setText(Integer.toString(_events));
        
        CheckBox checkox2 = (CheckBox) findViewById(R.id.checkOXY2);
        checkox2.setChecked(_ox2); 

		EditText editDistrOffset = (EditText) findViewById(R.id.editDistrOffset);
		editDistrOffset.setText(Integer.toString(_distrOffset));
		
        CheckBox checkCoolant = (CheckBox) findViewById(R.id.checkBoxCoolantInvert);
        checkCoolant.setChecked((engineConfig.invCoolant & _flags) == engineConfig.invCoolant);
        
        CheckBox checkB112 = (CheckBox) findViewById(R.id.checkBoxB112);
        checkB112.setChecked((engineConfig.invB112 & _flags) == engineConfig.invB112);

        CheckBox checkB113 = (CheckBox) findViewById(R.id.checkBoxB113);
        checkB113.setChecked((engineConfig.invB113 & _flags) == engineConfig.invB113);

        CheckBox checkB117 = (CheckBox) findViewById(R.id.checkBoxB117);
        checkB117.setChecked((engineConfig.invB117 & _flags) == engineConfig.invB117);

        CheckBox checkAC = (CheckBox) findViewById(R.id.checkBoxAC);
        checkAC.setChecked((engineConfig.invAC & _flags) == engineConfig.invAC);

        CheckBox checkNSW = (CheckBox) findViewById(R.id.checkBoxNSW);
        checkNSW.setChecked((engineConfig.invNSW & _flags) == engineConfig.invNSW);

        CheckBox checkB126 = (CheckBox) findViewById(R.id.checkBoxB126);
        checkB126.setChecked((engineConfig.invB126 & _flags) == engineConfig.invB126);

        EditText edCarName = (EditText) findViewById(R.id.editTextDescription);
        edCarName.setText(_carName);
	}

	/**
	 * Parses every numeric field before touching the editor, so a NumberFormatException leaves all
	 * keys unchanged; nothing is stored until the commit at the end.
	 */
	private void SaveChanges(){
		SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
		SharedPreferences.Editor editor = myPreferences.edit();
		int metering_preset;
		Spinner spinMetering;
		EditText cylTX;
		EditText edsize;

		spinMetering = (Spinner) findViewById(R.id.spinMetering); 
		metering_preset = spinMetering.getSelectedItemPosition();
	    Spinner spinnerTPS = (Spinner) findViewById(R.id.spinnerTPS); 
	    int tps = spinnerTPS.getSelectedItemPosition();  
	    Spinner spinnerINJ = (Spinner) findViewById(R.id.spinnerINJ); 
	    int inj = spinnerINJ.getSelectedItemPosition();  
	    
		cylTX = (EditText) findViewById(R.id.editCyl);
		// Integer.valueOf throws NumberFormatException for empty text, surrounding spaces or a
		// value beyond the int range.
		int cyl = Integer.valueOf(cylTX.getText().toString());
		edsize = (EditText) findViewById(R.id.editCC);
		int ccsize = Integer.valueOf(edsize.getText().toString());
		EditText edevent = (EditText) findViewById(R.id.editEvent);
		int events = Integer.valueOf(edevent.getText().toString());
		
		EditText editDistrOffset = (EditText) findViewById(R.id.editDistrOffset);
		int distrOffset = Integer.valueOf(editDistrOffset.getText().toString());
		// Clamped to -15..15 instead of rejected: 20 is stored as 15 and -40 as -15.
		if (distrOffset < -15){
			distrOffset = -15;
		}else if (distrOffset > 15){
			distrOffset = 15;
		}
		
		CheckBox checkox2 = (CheckBox) findViewById(R.id.checkOXY2);
		Boolean ox2 = checkox2.isChecked(); 
	    
        CheckBox checkCoolant = (CheckBox) findViewById(R.id.checkBoxCoolantInvert);
        // The mask is the OR of the masks of the ticked boxes; ticking only AC and NSW stores
        // invAC | invNSW.
        int flagSetting = 0;
        if (checkCoolant.isChecked()){
        	flagSetting |= engineConfig.invCoolant;
        }
        
        CheckBox checkB112 = (CheckBox) findViewById(R.id.checkBoxB112);
        if (checkB112.isChecked()){
        	flagSetting |= engineConfig.invB112;
        }

        CheckBox checkB113 = (CheckBox) findViewById(R.id.checkBoxB113);
        if (checkB113.isChecked()){
        	flagSetting |= engineConfig.invB113;
        }

        CheckBox checkB117 = (CheckBox) findViewById(R.id.checkBoxB117);
        if (checkB117.isChecked()){
        	flagSetting |= engineConfig.invB117;
        }

        CheckBox checkAC = (CheckBox) findViewById(R.id.checkBoxAC);
        if (checkAC.isChecked()){
        	flagSetting |= engineConfig.invAC;
        }

        CheckBox checkNSW = (CheckBox) findViewById(R.id.checkBoxNSW);
        if (checkNSW.isChecked()){
        	flagSetting |= engineConfig.invNSW;
        }

        CheckBox checkB126 = (CheckBox) findViewById(R.id.checkBoxB126);
        if (checkB126.isChecked()){
        	flagSetting |= engineConfig.invB126;
        }
        
        EditText edCarName = (EditText) findViewById(R.id.editTextDescription);
        String carName = edCarName.getText().toString();
		
	    // A preset ID survives only if the screen still matches that table entry; ID 0 is saved as
	    // is.
	    switch(selectedID){
	    case 0:
	    	break;
	    default:
			engineConfig current = mEngines[findEngineIndexFromID(selectedID)];
	    	// Distributor offset and description are not part of this comparison, so editing only
	    	// them keeps the preset ID. Any other difference, such as a changed size field, turns
	    	// the saved ID into 0, so the edited values reload as custom next time.
	    	if(metering_preset != current.getMetering() || 
	    			cyl!=current.getCyl() || 
	    			ccsize !=current.getSize() || 
	    			events != current.getEvents() || 
	    			ox2 != current.getShowOx2() || 
	    			tps != current.getTps() || 
	    			inj != current.getInj() ||
	    			flagSetting != current.getInversionMask()){
	    		selectedID = 0;
	    	}
	    }
 

		// The same check box value goes under both keys.
		editor.putBoolean(OXDEUX_PRESET, ox2); 
		editor.putBoolean(SFT2_PRESET, ox2); 

		
		// Every value key is written even when a preset is kept, so the keys always hold what was
		// on screen at save time.
		editor.putInt(ENGINE_PRESET, selectedID); 
		editor.putInt(METERING_PRESET, metering_preset); 
		editor.putInt(CYL_PRESET, cyl); 
		editor.putInt(SIZE_PRESET, ccsize); 
		editor.putInt(EVENTS_PRESET, events); 
		editor.putInt(TPS_PRESET, tps); 
		editor.putString(NAME_PRESET, carName);
		editor.putInt(INJ_PRESET, inj); 
		editor.putInt(FLAG_PRESET, flagSetting);
		editor.putInt(DISTRIBUTOR_OFFSET, distrOffset);
		// commit writes synchronously and returns only after the values are stored, unlike apply.
		editor.commit();

        // Blocks the calling thread, here the UI thread running the click handler, for half a
        // second after the commit and before finish runs.
        SystemClock.sleep(500);

	}
	
}
