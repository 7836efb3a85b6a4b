/*
 * Lets the user pick an export mode, a logged data source and a start and end time, then
 * broadcasts an "ExportDataIntent" that carries those choices as extras and shows a progress
 * dialog until a result broadcast comes back. onCreate loads the source list from two database
 * tables, fills the mode, source and resolution spinners, and registers one receiver for three
 * result actions. onStart then wires the buttons and the mode spinner. The startDate and endDate
 * calendars are shared state: each date button opens a date picker, that picker chains a time
 * picker, and the time listener writes the calendar's text view. Mode position 4 sends no source
 * or dates and hides their controls.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import solralio.toyobd1.DatabaseHelper;
import solralio.toyobd1.ExportMode;
import solralio.toyobd1.R;

public class ExtractDataActivity extends BaseActivity {
	/**
	 * Indexed by spinner position, so the order built in onCreate is the contract: the click and
	 * mode listeners treat index 4 as the whole-database mode and indices 2 and 3 as the map
	 * modes.
	 */
	private ExportMode[] exportModes;
	/**
	 * Sources from the TOYOBD1LOG table followed by those from WRAPPER, in the same order as the
	 * spinnerSource items, so a spinner position indexes straight into this list.
	 */
	private List<solralio.toyobd1.DataSource> sources;
	private ExportResultReceiver exportResultReceiver;
	/**
	 * Changed in place by the picker listeners and read when exporting; onCreate sets startDate to
	 * one day before endDate, which is now.
	 */
	Calendar startDate;
	Calendar endDate;

	private View.OnClickListener exportClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		Intent filenameIntent = new Intent("ExportDataIntent");

        // The position is also the index into exportModes, and it is what gets sent as
        // ExportDataMode.
        int mode = ((Spinner) findViewById(R.id.spinnerExtrMode)).getSelectedItemPosition();

        if (mode == AdapterView.INVALID_POSITION) return; // no selected item

        filenameIntent.putExtra("ExportDataMode", mode);

        // Modes 0 to 3 export one source within the date window, so the MAC, the name, the ECU and
        // both dates are attached.
        if(mode != 4) {  //whole database
            // MAC tag
            int source = ((Spinner) findViewById(R.id.spinnerSource)).getSelectedItemPosition();
            if(source == AdapterView.INVALID_POSITION) return; //no selected item
            filenameIntent.putExtra("ExportDataMAC", sources.get(source).mac);
            filenameIntent.putExtra("ExportDataSource", sources.get(source).name);
            // The ECU is stored as a string; Integer.parseInt throws NumberFormatException if it
            // is not a plain decimal integer, and that exception would escape this click handler.
            filenameIntent.putExtra("ExportDataECU", Integer.parseInt(sources.get(source).ecu));
            //Date tags
            filenameIntent.putExtra("ExportDataFrom", dateFormat.format(startDate.getTime()) );
            filenameIntent.putExtra("ExportDataTo", dateFormat.format(endDate.getTime()) );
        }else{
            // Whole-database mode sends ECU -1 and leaves out the MAC, the source name and the
            // dates entirely.
            filenameIntent.putExtra("ExportDataECU" , -1);
        }

        // The editTextSpeedoError field holds the export filename on this screen; its text is sent
        // as is, with no check.
        String fname = ((EditText) findViewById(R.id.editTextSpeedoError)).getText().toString();
        filenameIntent.putExtra("ExportDataFilename", fname);
        CheckBox invertCtrl = (CheckBox)findViewById(R.id.checkInvert);
        // The extra is added only when the box is checked, so an unchecked box means the extra is
        // absent rather than false. The box is read even while it is hidden in modes 0, 1 and 4.
        if( invertCtrl.isChecked() )
            filenameIntent.putExtra("ExportDataModeInversion" , invertCtrl.isChecked() );

        // The resolution position is sent for every mode, even where the spinner is hidden; it
        // indexes mapToRes and defaults to 1.
        filenameIntent.putExtra("ExportDataMapResolution",getSpinnerPosition(R.id.spinnerResolution));

		// The dialog goes up before the broadcast is sent, so it is already showing when any
		// result arrives.
		showProgressDialog(getString(R.string.export_dlg_processing), getString(R.string.export_dlg_please_wait));
		sendBroadcast(filenameIntent);

        // generate new name so the old won't be overwritten; the end date shown follows
        endDate = Calendar.getInstance();
        setDateText(R.id.tvED, endDate);
        fname = getString(R.string.export_dlg_default_file_prefix);
        fname += dateFormat.format(endDate.getTime());
        setEditText(R.id.editTextSpeedoError, fname);
	}};

	/**
	 * The date step keeps the old hour and minute and then asks for the time; tvSD is refreshed
	 * only in startTimeSetListener, after a time is chosen.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			startDate.set(Calendar.YEAR, year);
			startDate.set(Calendar.MONTH, monthOfYear);
			startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			int hour = startDate.get(Calendar.HOUR_OF_DAY);
			int minute = startDate.get(Calendar.MINUTE);
			TimePickerDialog tpickerdialog = new
					TimePickerDialog(context,startTimeSetListener,hour,minute,true);
			tpickerdialog.show();

	}};

	private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
			startDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			startDate.set(Calendar.MINUTE, minute);
			setDateText(R.id.tvSD, startDate);
		}
	};

	/**
	 * Mirrors startDateSetListener for endDate; tvED is refreshed only once the chained time
	 * picker is confirmed.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			endDate.set(Calendar.YEAR, year);
			endDate.set(Calendar.MONTH, monthOfYear);
			endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			int hour = endDate.get(Calendar.HOUR_OF_DAY);
			int minute = endDate.get(Calendar.MINUTE);
			TimePickerDialog tpickerdialog = new
					TimePickerDialog(context,endTimeSetListener,hour,minute,true);
			tpickerdialog.show();
	}};

	private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
			endDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			endDate.set(Calendar.MINUTE, minute);
			setDateText(R.id.tvED, endDate);
		}
	};

	/**
	 * Positions 2 and 3 show the map controls; 4 hides those and also every source and date
	 * control; 0, 1 and any other position hide only the map controls. Every path except 4 falls
	 * through to re-show the source and date controls, which restores them after switching away
	 * from mode 4.
	 */
	private AdapterView.OnItemSelectedListener exportModeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 2: //ignition_mode
			case 3: //fuel_mode
                ((TextView)findViewById(R.id.tvMapRes)).setVisibility(TextView.VISIBLE);
                ((Spinner)findViewById(R.id.spinnerResolution)).setVisibility(Spinner.VISIBLE);
                ((CheckBox)findViewById(R.id.checkInvert)).setVisibility(CheckBox.VISIBLE);
				break;

			case 4://dump_mode
                ((TextView)findViewById(R.id.tvMapRes)).setVisibility(TextView.GONE);
                ((Spinner)findViewById(R.id.spinnerResolution)).setVisibility(Spinner.GONE);
                ((CheckBox)findViewById(R.id.checkInvert)).setVisibility(CheckBox.GONE);

                ((Spinner)findViewById(R.id.spinnerSource)).setVisibility(Spinner.GONE);
                ((Button)findViewById(R.id.buttonED)).setVisibility(Button.GONE);
                ((Button)findViewById(R.id.buttonSD)).setVisibility(Button.GONE);
                ((TextView)findViewById(R.id.tvSD)).setVisibility(TextView.GONE);
                ((TextView)findViewById(R.id.tvED)).setVisibility(TextView.GONE);
                ((TextView)findViewById(R.id.textView3)).setVisibility(TextView.GONE);
                ((TextView)findViewById(R.id.textView4)).setVisibility(TextView.GONE);
                ((TextView)findViewById(R.id.textView1)).setVisibility(TextView.GONE);
                ((TextView)findViewById(R.id.textView5)).setVisibility(TextView.GONE);
				// The return skips the re-show block below, so the source and date controls stay
				// hidden in this mode.
				return;

           	case 0: //ALL_UNIT_MODE
           	case 1: //cartester_mode
			default:
                ((TextView)findViewById(R.id.tvMapRes)).setVisibility(TextView.GONE);
                ((Spinner)findViewById(R.id.spinnerResolution)).setVisibility(Spinner.GONE);
                ((CheckBox)findViewById(R.id.checkInvert)).setVisibility(CheckBox.GONE);
				break;
			}
            ((Spinner)findViewById(R.id.spinnerSource)).setVisibility(Spinner.VISIBLE);
            ((Button)findViewById(R.id.buttonED)).setVisibility(Button.VISIBLE);
            ((Button)findViewById(R.id.buttonSD)).setVisibility(Button.VISIBLE);
            ((TextView)findViewById(R.id.tvSD)).setVisibility(TextView.VISIBLE);
            ((TextView)findViewById(R.id.tvED)).setVisibility(TextView.VISIBLE);
            ((TextView)findViewById(R.id.textView3)).setVisibility(TextView.VISIBLE);
            ((TextView)findViewById(R.id.textView4)).setVisibility(TextView.VISIBLE);
            ((TextView)findViewById(R.id.textView1)).setVisibility(TextView.VISIBLE);
            ((TextView)findViewById(R.id.textView5)).setVisibility(TextView.VISIBLE);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Passes every result action to handleResult first. It adds a long toast only for the no-data
	 * and no-file actions; plain "ExportDataIntentResult" gets no toast here.
	 */
	private class ExportResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			handleResult(receiverContext, intent);
		
			String action = intent.getAction();
			// The action cannot be null here, because the receiver only gets intents matched by
			// the action filters registered in onCreate.
			if(action.equals("ExportDataIntentResultNoData")) {
				Toast.makeText(context, getString(R.string.export_xml_file_no_data), Toast.LENGTH_LONG).show();
			} else if(action.equals("ExportDataIntentResultNoFile")) {
				Toast.makeText(context, getString(R.string.export_xml_file_unable), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		// The helper must be initialized with this file name and schema version 82 before
		// getInstance is called.
		DatabaseHelper.initialize(this, "myDatabase.db", null, 82);
		DatabaseHelper helper = DatabaseHelper.getInstance();
		
		sources = new ArrayList<solralio.toyobd1.DataSource>();
		List<solralio.toyobd1.DataSource> temp2 = new ArrayList<solralio.toyobd1.DataSource>();
		// TOYOBD1LOG sources are added first and WRAPPER second; this order fixes the spinner
		// positions used at export time.
		for (solralio.toyobd1.DataSource src : helper.getSourcesByTable("TOYOBD1LOG")) {
			sources.add(src);
		}
		for (solralio.toyobd1.DataSource src : helper.getSourcesByTable("WRAPPER")) {
			sources.add(src);
		}

		// The array length 5 and this order must match the positions handled in
		// exportModeSelectedListener and exportClickListener.
		exportModes = new ExportMode[5];
		exportModes[0] = new ExportMode(getString(R.string.export_dlg_mode_all_unit));
		exportModes[1] = new ExportMode(getString(R.string.export_dlg_mode_cartester));
		exportModes[2] = new ExportMode(getString(R.string.export_dlg_mode_ignition));
		exportModes[3] = new ExportMode(getString(R.string.export_dlg_mode_fuel));
		exportModes[4] = new ExportMode(getString(R.string.export_dlg_mode_whole_db));
        // Labels for the resolution spinner; position 1 is preselected below.
        String[] mapToRes = new String[3];
        mapToRes[0]= new String(getString(R.string.export_dlg_res1616));
        mapToRes[1]= new String(getString(R.string.export_dlg_res3232));
        mapToRes[2]= new String(getString(R.string.export_dlg_res6464));

		// One receiver instance is registered for three actions, and the single unregisterReceiver
		// in onDestroy removes all three.
		exportResultReceiver = new ExportResultReceiver();
		// Registered once, until onDestroy
		registerReceiver(exportResultReceiver, new IntentFilter("ExportDataIntentResult"));
        registerReceiver(exportResultReceiver, new IntentFilter("ExportDataIntentResultNoFile"));
        registerReceiver(exportResultReceiver, new IntentFilter("ExportDataIntentResultNoData"));

		// requestWindowFeature has to come before setContentView; Android throws if it is
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.export_data);

		// The result defaults to cancelled, and nothing in this class changes it.
		setResult(Activity.RESULT_CANCELED);
		
		String[] objects = new String[exportModes.length];
		for (int i = 0; i < exportModes.length; i++) {
			objects[i] = exportModes[i].label;
		}
		setupSpinner(R.id.spinnerExtrMode, objects, 0);
		
		objects = new String[sources.size()];
		for (int i = 0; i < sources.size(); i++) {
			objects[i] = sources.get(i).name;
		}
		setupSpinner(R.id.spinnerSource, objects, 0);
        setupSpinner(R.id.spinnerResolution, mapToRes, 1);

        // The default window runs from one day ago to now, as both text views show.
        endDate = Calendar.getInstance();
        setDateText(R.id.tvED,endDate);

        startDate = Calendar.getInstance();
        //decrement the day as default for start date.
        startDate.add(Calendar.DAY_OF_MONTH,-1);
        setDateText(R.id.tvSD,startDate);

        // The default filename is the prefix string followed by endDate formatted with dateFormat.
        String fname = getString(R.string.export_dlg_default_file_prefix);
        fname += dateFormat.format(endDate.getTime());
        setEditText(R.id.editTextSpeedoError, fname);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(exportResultReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Listeners are set here, so they are attached again each time the activity starts; the
		// button with id buttonStartReplay runs the export.
		Button btn = (Button) findViewById(R.id.buttonStartReplay);
		btn.setOnClickListener(exportClickListener);
        btn = (Button) findViewById(R.id.buttonED);
        btn.setOnClickListener(endDateClickListener);
        btn = (Button) findViewById(R.id.buttonSD);
        btn.setOnClickListener(startDateClickListener);
        Spinner spObj = (Spinner) findViewById(R.id.spinnerExtrMode);
        spObj.setOnItemSelectedListener(exportModeSelectedListener);
	}

    /**
     * DatePickerDialog uses the same zero-based months as Calendar.MONTH, so the values pass
     * straight through, and the chosen date returns to startDateSetListener.
     */
    private View.OnClickListener startDateClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // set day of month , month and year value in the edit text
            int mMonth = startDate.get(Calendar.MONTH);
            int mDay = startDate.get(Calendar.DAY_OF_MONTH);
            int mYear = startDate.get(Calendar.YEAR);
            DatePickerDialog dpdialog = new
                    DatePickerDialog(context, startDateSetListener, mYear, mMonth, mDay);
            dpdialog.show();
    }};


    /**
     * Same flow as startDateClickListener, but for endDate and endDateSetListener.
     */
    private View.OnClickListener endDateClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // set day of month , month and year value in the edit text
            int mMonth = endDate.get(Calendar.MONTH);
            int mDay = endDate.get(Calendar.DAY_OF_MONTH);
            int mYear = endDate.get(Calendar.YEAR);
            DatePickerDialog dpdialog = new
                    DatePickerDialog(context, endDateSetListener, mYear, mMonth, mDay);
            dpdialog.show();
        }};
}
