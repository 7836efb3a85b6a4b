/*
 * Lets the user pick a logged data source and a start/end date-time window, then asks for a replay
 * of that data. Sources are read from BTComService when the screen is created and fill a spinner.
 * The window defaults to the seven days up to now. Each date button opens a date picker that
 * chains into a 24-hour time picker, which writes into dateSD or dateED and refreshes the matching
 * label. Start broadcasts REPLAY_INTENT with the chosen source and dates, returns
 * REPLAY_INTENT_START_REPLAY to the caller and closes.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

public class ReplayDataActivity extends ChildAbstractActivity{
	//Public constant for intent 
	public static final String REPLAY_INTENT = "ReplayDataIntent";
	public static final String REPLAY_INTENT_SOURCE = "ReplayDataMAC";
	public static final String REPLAY_INTENT_MAC = "ReplayDataSource";
	public static final String REPLAY_INTENT_FROM = "ReplayDataFrom";
	public static final String REPLAY_INTENT_TO = "ReplayDataTo";
	public static final String REPLAY_INTENT_ECU = "ReplayDataECU";
	public static final String REPLAY_INTENT_RESULT = "ReplayDataIntentResult";
	public static final String REPLAY_INTENT_MODE = "ReplayDataMode";
	public static final String REPLAY_STOP_INTENT = "ReplayStopIntent";
	
	
	/**
	 * Equal to Activity.RESULT_CANCELED (0), so a Back press and an untouched screen report the
	 * same thing to the caller.
	 */
	public static final int REPLAY_INTENT_DO_NOTHING = 0;
	/**
	 * The manage screens check for this value on request code 9 and pass it on to their own
	 * caller.
	 */
	public static final int REPLAY_INTENT_START_REPLAY = 666;
	
	
	//local data
	Calendar dateSD,dateED;
	
	//private data
	private List<CLogSource> mSources;
	private List<Ecu> mECUIDS;
	
	private OnClickListener mExtractClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(REPLAY_INTENT);
			Spinner spSOURCE = (Spinner)findViewById(R.id.spinnerReplaySource);
			int source = spSOURCE.getSelectedItemPosition();
			// An empty source list leaves the spinner with no selection; the click then does
			// nothing and the screen stays open.
			if (source != Spinner.INVALID_POSITION)
			{
				intent.putExtra(REPLAY_INTENT_SOURCE, mSources.get(source).desc);
				intent.putExtra(REPLAY_INTENT_MAC, mSources.get(source).mac);
				// The source's ecu text is parsed to an int here, so a non-numeric value makes
				// this click throw NumberFormatException.
				intent.putExtra(REPLAY_INTENT_ECU, Integer.parseInt(mSources.get(source).ecu));
				// Dates go out as text in dateFormat's pattern, not as millisecond values.
				String from_date = dateFormat.format(dateSD.getTime());
				intent.putExtra(REPLAY_INTENT_FROM, from_date);
				String to_date = dateFormat.format(dateED.getTime());
				intent.putExtra(REPLAY_INTENT_TO, to_date);
				InitializeStartProgressDialog(getString(R.string.export_dlg_processing), getString(R.string.export_dlg_please_wait));
				sendBroadcast(intent);
				setResult(REPLAY_INTENT_START_REPLAY);
				finish();
			}
		}
	};
	
	private DatePickerDialog.OnDateSetListener datePickerListenerED = new DatePickerDialog.OnDateSetListener() {

		// when a date is picked, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// The picker gives a zero-based month, the same as Calendar.MONTH, so it is stored as
			// is; hour and minute stay unchanged until the time picker fires.
			dateED.set(Calendar.YEAR, selectedYear);
			dateED.set(Calendar.MONTH, selectedMonth);
			dateED.set(Calendar.DAY_OF_MONTH, selectedDay);
			int hours = dateED.get(Calendar.HOUR_OF_DAY);
			int minutes = dateED.get(Calendar.MINUTE);
			// Seeds a 24-hour time picker with the hour and minute already held; the label is
			// refreshed only once a time is set, so if this dialog is dismissed the new date is
			// kept but not yet shown.
			TimePickerDialog curr = new TimePickerDialog(parentCtx,mopenSetListenerED, hours, minutes, true);
		    curr.show(); 
		}
	};
	
	private TimePickerDialog.OnTimeSetListener mopenSetListenerED = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		    dateED.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    dateED.set(Calendar.MINUTE, minute);
		    
		    UpdateTextDate(R.id.tvED, dateED);
		}
	};
	
	private DatePickerDialog.OnDateSetListener datePickerListenerSD = new DatePickerDialog.OnDateSetListener() {

		// when a date is picked, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			dateSD.set(Calendar.YEAR, selectedYear);
			dateSD.set(Calendar.MONTH, selectedMonth);
			dateSD.set(Calendar.DAY_OF_MONTH, selectedDay);
			int hours = dateSD.get(Calendar.HOUR_OF_DAY);
			int minutes = dateSD.get(Calendar.MINUTE);
			TimePickerDialog curr = new TimePickerDialog(parentCtx,mopenSetListenerSD, hours, minutes, true);
		    curr.show(); 
		}
	};
	
	private TimePickerDialog.OnTimeSetListener mopenSetListenerSD = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		    dateSD.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    dateSD.set(Calendar.MINUTE, minute);
		    
		    UpdateTextDate(R.id.tvSD, dateSD);
		}
	};
	
	private OnClickListener mStartDateClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int month = dateSD.get(Calendar.MONTH);
			int day = dateSD.get(Calendar.DAY_OF_MONTH);
			int year = dateSD.get(Calendar.YEAR);
			
			DatePickerDialog curr = new DatePickerDialog(parentCtx,datePickerListenerSD, year, month, day);
			 curr.show();
		}
	};
	
	private OnClickListener mEndDateClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int month = dateED.get(Calendar.MONTH);
			int day = dateED.get(Calendar.DAY_OF_MONTH);
			int year = dateED.get(Calendar.YEAR);
			
			DatePickerDialog curr = new DatePickerDialog(parentCtx,datePickerListenerED, year, month, day);
			 curr.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentCtx = this;
		//bluetooth service
		BTComService btService = new BTComService(parentCtx, null);
		// Sources are read once here and not refreshed while the screen is open, so spinner
		// positions keep lining up with mSources.
		mSources = btService.getAllSources();
		// Receives REPLAY_INTENT_RESULT while this screen exists: registered here, once, and
		// unregistered in onDestroy.
		rcvr = new MyProgressDialogReceiver();
		registerReceiver(rcvr, new IntentFilter(REPLAY_INTENT_RESULT));
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.replay_data);
		setResult(Activity.RESULT_CANCELED);
		
		//Sources
		String[] SourceDescMAC = new String[mSources.size()];
		for (int i = 0; i < mSources.size(); i++) {
			// Spinner row i shows source i's conctatValue, so a selected position maps straight
			// back to mSources.get(i).
			SourceDescMAC[i] = mSources .get(i).conctatValue; 
	    }
	    FillSpinner(R.id.spinnerReplaySource, SourceDescMAC, 0);
	    
	    //Init date
	    dateED = Calendar.getInstance();
	    UpdateTextDate(R.id.tvED, dateED);
	    dateSD = Calendar.getInstance();
	    // By default the start is exactly seven days before the end, at the same time of day.
	    dateSD.add(Calendar.DAY_OF_MONTH, -7);
	    UpdateTextDate(R.id.tvSD, dateSD);
	    setResult(REPLAY_INTENT_DO_NOTHING);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//Start replay button
		Button extrButton = (Button)findViewById(R.id.buttonStartReplay);
		extrButton.setOnClickListener(mExtractClickListener);
		
		Button edButton = (Button)findViewById(R.id.buttonED);
		edButton.setOnClickListener(mEndDateClickListener);
		
		Button sdButton = (Button)findViewById(R.id.buttonSD);
		sdButton.setOnClickListener(mStartDateClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; because the receiver is removed only here, it
		// stays registered while the activity is stopped but not yet destroyed.
		unregisterReceiver(rcvr);
	}
}
