/*
 * Builds a request to export logged data and hands it off as a broadcast with the EXPORT_INTENT
 * action, then waits for a result broadcast. onCreate loads the log sources, fills the mode,
 * source and resolution spinners, sets the default dates (end now, start seven days earlier) and a
 * default file name, and registers the result receiver. onStart attaches the button and spinner
 * listeners. The mode listener decides which fields are shown. The date buttons open a date dialog
 * and then a time dialog, both writing into dateSD/dateED, which the Extract button reads when it
 * builds the intent. A progress dialog opened before sending stays up until rcvr gets one of the
 * three result actions; rcvr is unregistered in onDestroy.
 */
package solralio.toyobd1;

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

import java.util.Calendar;
import java.util.List;

/*
 * The ExtractDataActivity class is used to request the export of logged data to a file
 */
public class ExtractDataActivity extends ChildAbstractActivity
{

	/**
	 * Action of the request broadcast sent by the Extract button; the constants below it are its
	 * extra keys and the actions of the replies.
	 */
	public static final String EXPORT_INTENT = "ExportDataIntent";

	public static final String EXPORT_INTENT_MODE = "ExportDataMode";
	public static final String EXPORT_INTENT_MODEINVERSION = "ExportDataModeInversion";
	public static final String EXPORT_INTENT_RESULT = "ExportDataIntentResult";
	public static final String EXPORT_INTENT_RESULT_CANCEL = "ExportDataIntentResultCancel";
	public static final String EXPORT_INTENT_RESULT_NO_FILE = "ExportDataIntentResultNoFile";
	public static final String EXPORT_INTENT_RESULT_NO_DATA = "ExportDataIntentResultNoData";
	public static final String EXPORT_INTENT_FILENAME = "ExportDataFilename";
	public static final String EXPORT_INTENT_ECU = "ExportDataECU";
	public static final String EXPORT_INTENT_SOURCE = "ExportDataSource";
	public static final String EXPORT_INTENT_DESCRIPTION = "ExportDataDescription";
	public static final String EXPORT_INTENT_MAC = "ExportDataMAC";
	public static final String EXPORT_INTENT_FROM = "ExportDataFrom";
	public static final String EXPORT_INTENT_TO = "ExportDataTo";
	public static final String EXPORT_DESC = "DESCRIPTION";
	public static final String EXPORT_BT_MAC = "BT MAC";
	public static final String EXPORT_MAP_RESOLUTION = "ExportDataMapResolution";

	/**
	 * Filled once in onCreate. A source spinner position is used directly as an index into this
	 * list, so its order must match the spinner entries.
	 */
	private List<CLogSource> mSources;
	/**
	 * Array order defines the spinner positions, so index i must keep meaning the EXTR_MODE_*
	 * constant of value i.
	 */
	private ExtrMode[] mModes;

	/**
	 * Mode values are spinner positions, sent as EXPORT_INTENT_MODE and matched in
	 * mModeSelectListener's switch.
	 */
	public static final int EXTR_MODE_ALL_UNIT = 0;
	public static final int EXTR_MODE_CARTESTER = 1;
	public static final int EXTR_MODE_IGN = 2;
	public static final int EXTR_MODE_FUEL = 3;
	public static final int EXTR_MODE_WHOLEDB = 4;

	/**
	 * Positions of the resolution strings in szResolutions, in the same order.
	 */
	public static final int EXTR_RES_1616 = 0;
	public static final int EXTR_RES_3232= 1;
	public static final int EXTR_RES_6464= 2;

	@Override
	/*
	 * onCreate() Method, Called to Initialize activity
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		parentCtx = this;

		// In this file the service is used only to read the list of log sources.
		BTComService btComService = new BTComService(parentCtx, null);

		// Fetch available log sources
		mSources = btComService.getAllSources();

		// Setup extraction modes
		mModes = new ExtrMode[] { new ExtrMode(getString(R.string.export_dlg_mode_all_unit)), // EXTR_MODE_ALL_UNIT
				new ExtrMode(getString(R.string.export_dlg_mode_cartester)), // EXTR_MODE_CARTESTER
				new ExtrMode(getString(R.string.export_dlg_mode_ignition)), // EXTR_MODE_IGN
				new ExtrMode(getString(R.string.export_dlg_mode_fuel)), // EXTR_MODE_FUEL
				new ExtrMode(getString(R.string.export_dlg_mode_whole_db)) // EXTR_MODE_WHOLEDB
		};

		// Kept in EXTR_RES_* order. The last argument of the later FillSpinner call, 1, preselects
		// EXTR_RES_3232.
		String[] szResolutions = { new String(getString(R.string.export_dlg_res1616)), // EXTR_RES_1616
				new String(getString(R.string.export_dlg_res3232)), // EXTR_RES_3232
				new String(getString(R.string.export_dlg_res6464)) // EXTR_RES_6464
		};

		// Created and registered once here, and unregistered in onDestroy, so a result that comes
		// while the screen is stopped still closes the progress dialog.
		rcvr = new MyReceiverextr();
		// Each call adds one action, matching the three actions onReceive distinguishes.
		this.registerReceiver(rcvr, new IntentFilter(EXPORT_INTENT_RESULT));
		this.registerReceiver(rcvr, new IntentFilter(EXPORT_INTENT_RESULT_NO_FILE));
		this.registerReceiver(rcvr, new IntentFilter(EXPORT_INTENT_RESULT_NO_DATA));

		// Associating this activity to the overall window
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Window features such as the progress indicator must be requested before the content view
		// is set, which is why requestWindowFeature comes first.
		setContentView(R.layout.export_data);
		// Nothing shown here changes this result, so the caller always gets RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		// Selecting the modes to extract
		String[] ModeNames = new String[mModes.length];
		for (int i = 0; i < mModes.length; i++)
		{
			ModeNames[i] = mModes[i].name;
		}
		// Preselects position 0, EXTR_MODE_ALL_UNIT.
		FillSpinner(R.id.spinnerExtrMode, ModeNames, 0);

		// Selecting a source
		String[] SourceDescMAC = new String[mSources.size()];
		for (int i = 0; i < mSources.size(); i++)
		{
			// conctatValue is the visible label. The desc, mac and ecu fields of the same entry
			// are what get sent.
			SourceDescMAC[i] = mSources.get(i).conctatValue;
		}
		// With no sources this spinner is empty, and any export other than the whole database is
		// then silently dropped in the click handler.
		FillSpinner(R.id.spinnerSource, SourceDescMAC, 0);

		// Selecting the resolution to use
		FillSpinner(R.id.spinnerResolution, szResolutions, 1);

		// Prefilling the date fields
		dateED = Calendar.getInstance();
		UpdateTextDate(R.id.tvED, dateED);
		dateSD = Calendar.getInstance();
		// Example: if now is the 10th at 14:30, the start becomes the 3rd at 14:30. Seconds and
		// milliseconds are carried over from now.
		dateSD.add(Calendar.DATE, -7);
		UpdateTextDate(R.id.tvSD, dateSD);

		// The default name is the prefix followed by the end date in dateFormat, the same format
		// used for the FROM/TO extras.
		String default_filename = getString(R.string.export_dlg_default_file_prefix) + dateFormat.format(dateED.getTime());
		UpdateTextView(R.id.editTextSpeedoError, default_filename);

	}

	@Override
	/*
	 * onStart() Method, called just before the activity becomes visible to the user.
	 */
	protected void onStart() {

		super.onStart();
		// Associating the callback function to startReplayButton button.
		Button extrButton = (Button) this.findViewById(R.id.buttonStartReplay);
		// onStart can run several times; setting the same listeners again just replaces them.
		extrButton.setOnClickListener(mExtractClickListener);
		Button edButton = (Button) findViewById(R.id.buttonED);
		edButton.setOnClickListener(mEndDateClickListener);
		Button sdButton = (Button) findViewById(R.id.buttonSD);
		sdButton.setOnClickListener(mStartDateClickListener);
		Spinner spinnerMode = (Spinner) findViewById(R.id.spinnerExtrMode);
		spinnerMode.setOnItemSelectedListener(mModeSelectListener);
	}

	@Override
	/*
	 * onDestroy() Method, Called to Destroy activity
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver lives exactly as long as the
		// activity.
		this.unregisterReceiver(rcvr);
	}

	/*
	 * The onClickListenerExtract will be used for handling the pressing of the Extract data button
	 */
	private View.OnClickListener mExtractClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(EXPORT_INTENT);

			Spinner spMode = (Spinner) findViewById(R.id.spinnerExtrMode);
			// The position equals an EXTR_MODE_* value because of the order of mModes.
			int mode = spMode.getSelectedItemPosition();

			// If no mode is selected, nothing is sent and no progress dialog is opened.
			if (mode != AdapterView.INVALID_POSITION)
			{
				intent.putExtra(EXPORT_INTENT_MODE, mode);

				// Only the whole-database mode skips the source and dates. The other four modes
				// send both, matching the fields the mode listener shows.
				if (mode != ExtractDataActivity.EXTR_MODE_WHOLEDB)
				{
					Spinner spSOURCE = (Spinner) findViewById(R.id.spinnerSource);
					int source = spSOURCE.getSelectedItemPosition();

					// Returns before any dialog is opened, so the button simply does nothing.
					if (source == AdapterView.INVALID_POSITION)
						return;

					intent.putExtra(EXPORT_INTENT_SOURCE, mSources.get(source).desc);
					intent.putExtra(EXPORT_INTENT_MAC, mSources.get(source).mac);
					// parseInt throws NumberFormatException if the source's ecu text is not a
					// decimal integer.
					intent.putExtra(EXPORT_INTENT_ECU, Integer.parseInt(mSources.get(source).ecu));

					// The dates are read from the calendars as they are at the moment of the
					// click, including the time picked in the time dialog.
					String from_date = dateFormat.format(dateSD.getTime());
					intent.putExtra(EXPORT_INTENT_FROM, from_date);

					String to_date = dateFormat.format(dateED.getTime());
					intent.putExtra(EXPORT_INTENT_TO, to_date);
				}
				else
				{
					// The whole-database request carries ECU 0 and no source, MAC or dates.
					intent.putExtra(EXPORT_INTENT_ECU, 0);
				}

				EditText edFn = (EditText) findViewById(R.id.editTextSpeedoError);
				String flnme = edFn.getText().toString();
				intent.putExtra(EXPORT_INTENT_FILENAME, flnme);

				CheckBox chkInv = (CheckBox) findViewById(R.id.checkInvert);
				// When unchecked, the extra is left out rather than sent as false. A hidden
				// checkbox that was ticked earlier still adds it.
				if (chkInv.isChecked() == true)
					intent.putExtra(EXPORT_INTENT_MODEINVERSION, chkInv.isChecked());
				// The resolution is added in every mode, even when its spinner is hidden.
				intent.putExtra(EXPORT_MAP_RESOLUTION, GetSpinnerSelection(R.id.spinnerResolution));
				

				// Show the Progress Dialog
				InitializeStartProgressDialog(getString(R.string.export_dlg_processing),
						getString(R.string.export_dlg_please_wait));
				// The dialog is opened before sending, so a quick reply already has a dialog to
				// close.
				sendBroadcast(intent);

				// The end date is reset to now as well, and shown, and a new default name is built
				// for the next export.
				dateED = Calendar.getInstance();
				UpdateTextDate(R.id.tvED, dateED);
				String default_filename = getString(R.string.export_dlg_default_file_prefix) + dateFormat.format(dateED.getTime());
				UpdateTextView(R.id.editTextSpeedoError, default_filename);
				
				
			}
		}
	};

	
	private MyReceiverextr rcvr;

	/**
	 * One instance receives all three result actions registered in onCreate.
	 */
	private class MyReceiverextr extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The dialog is closed for every result. A plain EXPORT_INTENT_RESULT ends here with
			// no toast.
			DismissStopProgressDialog(context, intent);

			String result_action = intent.getAction();

			// No-data and no-file results each add a long toast; any other action shows nothing
			// more.
			if (result_action.equals(ExtractDataActivity.EXPORT_INTENT_RESULT_NO_DATA) == true)
			{
				CharSequence text = "No data found";
				Toast curToast = Toast.makeText(parentCtx, text, Toast.LENGTH_LONG);
				curToast.show();
			}
			else if (result_action.equals(ExtractDataActivity.EXPORT_INTENT_RESULT_NO_FILE) == true)
			{
				CharSequence text = "Unable to write to file, Do you have external storage enabled?";
				Toast curToast = Toast.makeText(parentCtx, text, Toast.LENGTH_LONG);
				curToast.show();
			}
		}

	}

	/**
	 * Set in onCreate and changed by the picker listeners. dateED is also reset to now after each
	 * export, while dateSD keeps its value.
	 */
	Calendar dateSD;
	Calendar dateED;

	private DatePickerDialog.OnDateSetListener datePickerListenerSD = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
		{
			// DatePicker gives a 0-based month, the same convention as Calendar.MONTH, so it is
			// stored unchanged.
			dateSD.set(Calendar.YEAR, selectedYear);
			dateSD.set(Calendar.MONTH, selectedMonth);
			dateSD.set(Calendar.DAY_OF_MONTH, selectedDay);

			int hours = dateSD.get(Calendar.HOUR_OF_DAY);
			int minutes = dateSD.get(Calendar.MINUTE);
			// Opens a 24-hour time dialog seeded with the current hour and minute. If it is
			// cancelled, the new date is already stored, but the label is not refreshed.
			TimePickerDialog curr = new TimePickerDialog(parentCtx, mopenSetListenerSD, hours, minutes, true);

			curr.show();

		}
	};

	private TimePickerDialog.OnTimeSetListener mopenSetListenerSD = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			dateSD.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateSD.set(Calendar.MINUTE, minute);
			// The label is refreshed only here, after both date and time have been set.
			UpdateTextDate(R.id.tvSD, ExtractDataActivity.this.dateSD);
		}
	};

	private DatePickerDialog.OnDateSetListener datePickerListenerED = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
		{
			dateED.set(Calendar.YEAR, selectedYear);
			dateED.set(Calendar.MONTH, selectedMonth);
			dateED.set(Calendar.DAY_OF_MONTH, selectedDay);

			int hours = dateED.get(Calendar.HOUR_OF_DAY);
			int minutes = dateED.get(Calendar.MINUTE);

			TimePickerDialog curr = new TimePickerDialog(parentCtx, mopenSetListenerED, hours, minutes, true);

			curr.show();

		}
	};

	private TimePickerDialog.OnTimeSetListener mopenSetListenerED = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			dateED.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateED.set(Calendar.MINUTE, minute);
			UpdateTextDate(R.id.tvED, ExtractDataActivity.this.dateED);
		}
	};

	private AdapterView.OnItemSelectedListener mModeSelectListener = new AdapterView.OnItemSelectedListener()
	{
	    @Override
	    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
	    {
	    	// Mode 0 or 1 falls to default: source and dates are shown, while resolution and
	    	// inversion are hidden.
	    	switch(position){
	    	case EXTR_MODE_IGN:
	    	// Ignition and fuel maps are the only modes that show the map resolution and inversion
	    	// controls.
	    	case EXTR_MODE_FUEL:
				((TextView) findViewById(R.id.tvMapRes)).setVisibility(View.VISIBLE);
				((Spinner) findViewById(R.id.spinnerResolution)).setVisibility(View.VISIBLE);
		        ((CheckBox) findViewById(R.id.checkInvert)).setVisibility(View.VISIBLE);
		        ((Spinner) findViewById(R.id.spinnerSource)).setVisibility(View.VISIBLE);
		        ((Button) findViewById(R.id.buttonED)).setVisibility(View.VISIBLE);
		        ((Button) findViewById(R.id.buttonSD)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tvSD)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tvED)).setVisibility(View.VISIBLE);        	
		        ((TextView) findViewById(R.id.textView3)).setVisibility(View.VISIBLE);
		        ((TextView) findViewById(R.id.textView4)).setVisibility(View.VISIBLE);
		        ((TextView) findViewById(R.id.textView1)).setVisibility(View.VISIBLE);
		        ((TextView) findViewById(R.id.textView5)).setVisibility(View.VISIBLE);
	    		break;
	    		
	    	// Whole-database export sends no source or dates, so every option is hidden.
	    	case EXTR_MODE_WHOLEDB:
				((TextView) findViewById(R.id.tvMapRes)).setVisibility(View.GONE);
				((Spinner) findViewById(R.id.spinnerResolution)).setVisibility(View.GONE);
		        ((CheckBox) findViewById(R.id.checkInvert)).setVisibility(View.GONE);
		        ((Spinner) findViewById(R.id.spinnerSource)).setVisibility(View.GONE);
		        ((Button) findViewById(R.id.buttonED)).setVisibility(View.GONE);
		        ((Button) findViewById(R.id.buttonSD)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.tvSD)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.tvED)).setVisibility(View.GONE);        	
		        ((TextView) findViewById(R.id.textView3)).setVisibility(View.GONE);
		        ((TextView) findViewById(R.id.textView4)).setVisibility(View.GONE);
		        ((TextView) findViewById(R.id.textView1)).setVisibility(View.GONE);
		        ((TextView) findViewById(R.id.textView5)).setVisibility(View.GONE);
				break;
	    		
	    	default:
				((TextView) findViewById(R.id.tvMapRes)).setVisibility(View.GONE);
				((Spinner) findViewById(R.id.spinnerResolution)).setVisibility(View.GONE);
		        ((CheckBox) findViewById(R.id.checkInvert)).setVisibility(View.GONE);
		        ((Spinner) findViewById(R.id.spinnerSource)).setVisibility(View.VISIBLE);
		        ((Button) findViewById(R.id.buttonED)).setVisibility(View.VISIBLE);
		        ((Button) findViewById(R.id.buttonSD)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tvSD)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tvED)).setVisibility(View.VISIBLE);        	
		        ((TextView) findViewById(R.id.textView3)).setVisibility(View.VISIBLE);
		        ((TextView) findViewById(R.id.textView4)).setVisibility(View.VISIBLE);
		        ((TextView) findViewById(R.id.textView1)).setVisibility(View.VISIBLE);
		        ((TextView) findViewById(R.id.textView5)).setVisibility(View.VISIBLE);
	    		        
	    	}
	    }

	    // Nothing is changed, so the last visibility state stays.
	    @Override
	    public void onNothingSelected(AdapterView<?> parentView) {
	    }

	};
	
	private View.OnClickListener mStartDateClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			// The month is passed as 0-based, as DatePickerDialog expects, so the dialog opens on
			// the stored date.
			int month = dateSD.get(Calendar.MONTH);
			int day = dateSD.get(Calendar.DAY_OF_MONTH);
			int year = dateSD.get(Calendar.YEAR);

			DatePickerDialog curr = new DatePickerDialog(ExtractDataActivity.this.parentCtx, datePickerListenerSD, year, month, day);
			curr.show();

		}
	};

	private View.OnClickListener mEndDateClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int month = dateED.get(Calendar.MONTH);
			int day = dateED.get(Calendar.DAY_OF_MONTH);
			int year = dateED.get(Calendar.YEAR);

			DatePickerDialog curr = new DatePickerDialog(ExtractDataActivity.this.parentCtx, datePickerListenerED, year, month, day);
			curr.show();
		}
	};

}
