/*
 * Lets the user pick a logged data source and a start/end date-time window, then asks for a replay
 * of that window by broadcasting "ReplayDataIntent". onCreate reads the sources from the database
 * into a list whose order matches the spinner. It also sets the window to the last 24 hours. Each
 * date button opens a date dialog, then a time dialog, and only then refreshes the label. The
 * start button packs the selected source and window into the broadcast, shows a progress dialog
 * and finishes with result 666; otherwise the result stays RESULT_CANCELED.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import solralio.toyobd1.DataSource;
import solralio.toyobd1.DatabaseHelper;
import solralio.toyobd1.R;

public class ReplayDataActivity extends ImportExportBaseActivity
{

    /**
     * Position i in the spinner maps to sources.get(i), so this list and the label array built in
     * onCreate must keep the same order.
     */
    private List<DataSource> sources;
    /**
     * The two calendars hold the replay window and are changed in place by the picker listeners;
     * the start button formats their state at click time.
     */
    Calendar startCalendar;
    Calendar endCalendar;

//-------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        // The helper is opened before getInstance so that the instance read on the next line is
        // the opened database.
        DatabaseHelper.open(this, "myDatabase.db", null, 82);
        DatabaseHelper dbh = DatabaseHelper.getInstance();

        sources = new ArrayList<DataSource>();

        // "TOYOBD1LOG" entries come first and "WRAPPER" entries are appended after them, so the
        // spinner lists them in that order.
        List<DataSource> entries = dbh.getEntries("TOYOBD1LOG");
        for( DataSource s : entries ) sources.add(s);


        entries = dbh.getEntries("WRAPPER");
        for( DataSource s : entries ) sources.add(s);

        importReceiver = new ImportResultReceiver();
        // Registered once, until onDestroy
        registerReceiver(importReceiver, new IntentFilter("ReplayDataIntentResult"));

        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.replay_data);

        // Backing out without pressing start reports RESULT_CANCELED; only the start button
        // replaces it, with 666.
        setResult(RESULT_CANCELED);

        // With no sources the array is empty, the spinner has no selection, and the start button
        // returns without broadcasting.
        String[] list = new String[sources.size()];

        for( int i = 0; i < sources.size(); i++)
            list[i] = sources.get(i).label;

        setupSpinner(R.id.spinnerReplaySource, list, 0);

        // The window defaults to the last 24 hours, e.g. end 1 March 14:30 gives start 28 February
        // 14:30, since Calendar.add rolls the month back.
        endCalendar = Calendar.getInstance();
        updateDateView(R.id.tvED, endCalendar);
        startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.DATE, -1);
        updateDateView(R.id.tvSD, startCalendar);

        setResult(Activity.RESULT_CANCELED);
    }

//-------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // importReceiver is created and registered in onCreate, so it exists by this point.
        unregisterReceiver(importReceiver);
    }

//-------------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();

        // Listeners are attached in onStart, so they are set again each time the activity
        // restarts; setting the same listener again is harmless.
        Button bStart = (Button)findViewById(R.id.buttonStartReplay);
        bStart.setOnClickListener(startReplayListener);
        Button bED = (Button)findViewById(R.id.buttonED);
        bED.setOnClickListener(endDateClickListener);
        Button bSD = (Button)findViewById(R.id.buttonSD);
        bSD.setOnClickListener(startDateClickListener);
    }

//-------------------------------------------------------------------------------------------------
    private View.OnClickListener startReplayListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent("ReplayDataIntent");
            Spinner spinner = (Spinner)findViewById(R.id.spinnerReplaySource);
            int pos = spinner.getSelectedItemPosition();

            // INVALID_POSITION means nothing is selected (for example an empty source list), so
            // nothing is sent and the result stays cancelled.
            if( pos == Spinner.INVALID_POSITION ) return;

            intent.putExtra("ReplayDataSource", sources.get(pos).mac);
            intent.putExtra("ReplayDataMAC", sources.get(pos).name);
            // ecu is stored as text and parsed here; a non-numeric value throws
            // NumberFormatException before anything is broadcast.
            intent.putExtra("ReplayDataECU", Integer.parseInt(sources.get(pos).ecu));
            // The pickers only set the date, hour and minute, so seconds and milliseconds carry
            // over from when the calendars were created in onCreate.
            intent.putExtra("ReplayDataFrom",  dateFormat.format(startCalendar.getTime()));
            intent.putExtra("ReplayDataTo",  dateFormat.format(endCalendar.getTime()));

            showProgress(getString(R.string.export_dlg_processing), getString(R.string.export_dlg_please_wait));

            // The request is fire-and-forget: the broadcast goes out, result 666 is set and the
            // screen closes without waiting for a reply.
            sendBroadcast(intent);
            setResult(666);
            finish();
        }
    };

//------------ START DATE/TIME

//-------------------------------------------------------------------------------------------------
    private View.OnClickListener startDateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Calendar months and DatePickerDialog months are both zero-based (January is 0), so
            // the value is passed through unchanged.
            int mth = startCalendar.get(Calendar.MONTH);
            int day = startCalendar.get(Calendar.DAY_OF_MONTH);
            int year = startCalendar.get(Calendar.YEAR);
            new DatePickerDialog(context, startDateSetListener, year, mth, day).show();
        }
    };
//-------------------------------------------------------------------------------------------------
    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMon)
        {
            // The date is written before the time dialog opens, and the label is refreshed only in
            // startTimeSetListener. So the shown text changes only once a time is picked.
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, monthOfYear);
            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMon);

            int hour = startCalendar.get(Calendar.HOUR_OF_DAY);
            int min = startCalendar.get(Calendar.MINUTE);
            // The last argument true puts the time dialog in 24-hour mode, seeded with the current
            // hour and minute.
            new TimePickerDialog(context, startTimeSetListener, hour, min, true).show();
        }
    };

    //---------------------------------------------------------------------------------------------
    private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Completes the date then time chain and redraws the start label from the updated
            // calendar.
            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startCalendar.set(Calendar.MINUTE, minute);
            updateDateView(R.id.tvSD, startCalendar);
        }
    };

//------------ END DATE/TIME

//-------------------------------------------------------------------------------------------------
    private View.OnClickListener endDateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Mirrors the start-date flow, seeded with the end calendar.
            int mth = endCalendar.get(Calendar.MONTH);
            int day = endCalendar.get(Calendar.DAY_OF_MONTH);
            int year = endCalendar.get(Calendar.YEAR);
            new DatePickerDialog(context, endDateSetListener, year, mth, day).show();
        }
    };

//-------------------------------------------------------------------------------------------------
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMon)
        {
            // As for the start date, the end label changes only after the time dialog is
            // confirmed.
            endCalendar.set(Calendar.YEAR, year);
            endCalendar.set(Calendar.MONTH, monthOfYear);
            endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMon);

            int hour = endCalendar.get(Calendar.HOUR_OF_DAY);
            int min = endCalendar.get(Calendar.MINUTE);
            new TimePickerDialog(context, endTimeSetListener, hour, min, true).show();
        }
    };

    //---------------------------------------------------------------------------------------------
    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Completes the end chain and redraws the end label.
            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endCalendar.set(Calendar.MINUTE, minute);
            updateDateView(R.id.tvED, endCalendar);
        }
    };
}
