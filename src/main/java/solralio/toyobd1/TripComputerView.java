/*
 * Implements a trip-computer screen that loads trip records on a background thread every two
 * minutes and draws them as a paged table, four trips per page. Run posts ReadDatabaseRunnable,
 * which calls GetData and reschedules itself. GetData waits for any earlier DataAquisitionThread
 * to end and starts a new one. That thread works out the trip start date from preferences, asks
 * BTComService for the trips and stores them in mTrips. It then posts threadEndedRunnable back to
 * the view's handler, whose RefreshDisplay recomputes the page count and repaints. onLayout places
 * the six buttons by their position in mButtons, so the order they are added in the constructor
 * must match it.
 */
package solralio.toyobd1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TripComputerView extends CustomDisplayView
{

    /**
     * Preference key under which the trip start date is kept as text produced by dateFormat;
     * ResetTripComputerDate writes it and InitializeTripComputerDate reads, checks and rewrites
     * it.
     */
    static public final String TRIP_START_DATE_pref = "TRIPCOMPUTER_DATE";
    /**
     * Button IDs, one distinct bit each, passed to each button's constructor; findButton and
     * onDraw pick buttons out by comparing mVisibilityMask with these values.
     */
    static public final int RESET = 1;
    static public final int LAST = 2;
    static public final int NEXT = 4;
    static public final int DISTANCE = 8;
    static public final int FUEL_MODE = 16;
    static public final int ECU_SEL = 32;
    /**
     * Rows per page; RefreshDisplay divides the trip count by it and onDraw uses it both to find
     * the first trip of a page and to stop after one page.
     */
    static final public int  MAX_TRIP_PER_PAGE = 4;
    /**
     * Delay in milliseconds between automatic reloads, i.e. two minutes.
     */
    static public final int TRIP_COMPUTER_REFRESH = 120000;
    private AdapterView.OnItemSelectedListener mEngineItemSelectListener = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                long id)
        {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView)
        {

        }

    };
    /**
     * Written by the acquisition thread and read on the UI thread by onDraw and RefreshDisplay; it
     * stays null until the first load finishes, which is the only time the processing message can
     * appear.
     */
    private List<Trip> mTrips;
    private List<CustomImageButton> mButtons;
    /**
     * Handler() binds to the looper of the thread that builds the view, so every runnable posted
     * here runs on that thread.
     */
    private Handler ReadDatabaseHandler = new Handler();
    private Runnable ReadDatabaseRunnable = new Runnable(){
        @Override
        public void run()
        {
            GetData();
            // Rescheduling only after GetData returns keeps a single repeating chain alive until
            // Cancel removes the pending post.
            ReadDatabaseHandler.postDelayed(this, TRIP_COMPUTER_REFRESH);
        }
    };
    
    public Handler ChangeECUHandler = new Handler();
    public Runnable ChangeECURunnable = new Runnable(){
        @Override
        public void run()
        {
            // The cast requires the view's context to be a TOYOBD1Activity; any other context
            // throws ClassCastException here.
            TOYOBD1Activity parent = (TOYOBD1Activity) ctx;
            parent.AskForECUID();
        }
    };

    public Handler tripResetButtonHandler = new Handler();
    public Runnable tripResetRunnable = new Runnable(){
        @Override
        public void run()
        {
            // Removing the pending reload first matters because Run posts a new self-rescheduling
            // runnable; without Cancel two chains would reload in parallel.
            Cancel();           //Stop Automatic Screen Refresh
            ResetTripComputerDate();  //The Trip is reset to Current Date & Time
            // Run posts the first reload after 100 ms, so trips are re-read from the new start
            // date almost at once instead of after the two-minute period.
            Run(mECUID);        //Start Automatic Screen Refresh
        }
    };

    private Handler threadEndedHandler = new Handler();
    /**
     * Posted from the acquisition thread so that RefreshDisplay, and the invalidate inside it, run
     * on the handler's thread rather than the worker.
     */
    private Runnable threadEndedRunnable = new Runnable(){
        @Override
        public void run()
        {
            RefreshDisplay();
        }
    }; 
    /**
     * Set by Run and cleared only by OuterCancel; the internal Cancel used during a reset leaves
     * it true.
     */
    private Boolean mStarted = false;
    public Boolean isStarted()
    {
        return mStarted;
    }

    private DataAquisitionThread mThread = null;
    Paint textPaint = new Paint();
    /**
     * ECU id handed to getAllTrips; Run replaces it each time it is called.
     */
    public int mECUID;
    /**
     * Number of pages, 0 when there are no trips; pageIndex must stay within 0 to maxPageIndex-1
     * for onDraw to show rows.
     */
    public int maxPageIndex;
    public int pageIndex;
    /**
     * Compared against LogEntryInt.LITER, GALUS and GALUK in onDraw; any other value leaves the
     * fuel column empty.
     */
    public int fuelUnit;
    /**
     * 0 draws kilometres and 1 draws miles; any other value leaves the distance column empty.
     */
    public int distanceUnit;
    @Override
    public void SetLightingMode(int _mode)
    {
        for( CustomImageButton current : mButtons )
        {
            current.SetLightingMode(_mode);
        }
    }
    
    /**
     * Builds the six buttons and adds them as children in the order RESET, LAST, NEXT, DISTANCE,
     * FUEL, ECU, which onLayout relies on by index.
     */
    public TripComputerView(Context context)
    {
        super(context);
        textPaint.setAntiAlias(true);
        mECUID = 0;
        maxPageIndex = 1;
        pageIndex = 0;
        fuelUnit = 0;
        distanceUnit = 0;
        mButtons = new ArrayList<CustomImageButton>();
        CustomImageButton.GaugeParameters g = null;
        CustomImageButton.MUParameters mu = null;

        CustomImageButton buttonRESET = new CustomImageButton(ctx, null,"TRIP_RESET", RESET, "", "RESET", Color.argb(255, 255,106,111), Color.argb(255, 255,106,111), TRIPCOMPUTERDISPLAY, g, mu, null);

        mButtons.add(buttonRESET);

        CustomImageButton buttonLast = new CustomImageButton(ctx, null,"TRIP_LAST", LAST, "Page", "Last", Color.CYAN, Color.CYAN, TRIPCOMPUTERDISPLAY, g, mu, null);
        mButtons.add(buttonLast);

        CustomImageButton buttonNext = new CustomImageButton(ctx, null,"TRIP_NEXT", NEXT, "Page", "Next", Color.CYAN, Color.CYAN, TRIPCOMPUTERDISPLAY, g, mu, null);
        mButtons.add(buttonNext);

        CustomImageButton buttonDistance = new CustomImageButton(ctx, null,"TRIP_DISTANCE", DISTANCE, "", "Dist.", Color.argb(255, 251,168,77), Color.argb(255, 251,168,77), TRIPCOMPUTERDISPLAY, g, mu, null);
        mButtons.add(buttonDistance);

        CustomImageButton buttonFuel = new CustomImageButton(ctx, null,"TRIP_FUELMODE", FUEL_MODE, "Used", "Fuel", Color.argb(255, 251,168,77), Color.argb(255, 251,168,77), TRIPCOMPUTERDISPLAY, g, mu, null);
        mButtons.add(buttonFuel);

        CustomImageButton buttonECU = new CustomImageButton(ctx, null,"TRIP_ECU", ECU_SEL, "", "ECU", Color.YELLOW, Color.YELLOW, TRIPCOMPUTERDISPLAY, g, mu, null);
        mButtons.add(buttonECU);

        for( CustomImageButton current : mButtons )
        {
            addView(current);
        }
    }

    /**
     * Calling Run again without Cancel posts a second repeating chain, which is why
     * tripResetRunnable cancels first.
     */
    public void Run(int _ecuID)
    {
        mStarted = true;
        mECUID = _ecuID;
        ReadDatabaseHandler.postDelayed(ReadDatabaseRunnable, 100);
    }

    private void Cancel()
    {
        // Only the pending post is removed; an acquisition thread already running still finishes
        // and posts threadEndedRunnable.
        ReadDatabaseHandler.removeCallbacks(ReadDatabaseRunnable);
    }

    public void OuterCancel()
    {
        Cancel();
        mStarted = false;
    }

    /**
     * Runs on the handler's thread and blocks it, polling every 100 ms, until the previous
     * acquisition thread has terminated, so at most one thread writes mTrips at a time.
     */
    public void GetData()
    {
        if( mThread != null )
        {
            while( mThread.getState() != Thread.State.TERMINATED )
            {
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
            }
            mThread = null;
        }
        mThread = new DataAquisitionThread(ctx);
        mThread.start();
        // Repaints right away; while mTrips is still null and the new thread is alive, onDraw
        // shows the processing message instead of the table.
        invalidate();

    }

    CustomImageButton findButton(int _ID)
    {
        // Returns the first button whose mask equals _ID, or null when none matches.
        CustomImageButton buttonFound = null;
        for( CustomImageButton current : mButtons )
        {
            if( current.mVisibilityMask == _ID )
            {
                buttonFound = current;
                break;
            }
        }
        return buttonFound;
    }

    private Date GetMinusMonth()
    {
        //Get Default date value = Current date minus 1 month
        Calendar c = Calendar.getInstance(); 
        // Calendar.add clamps the day of month, so the thirty-first of March minus one month gives
        // the last day of February.
        c.add(Calendar.MONTH, -1);
        Date minusMonth = c.getTime();
        return minusMonth;
    }
    /**
     * Marks the start of a new trip window at the current moment; commit writes synchronously, so
     * the next InitializeTripComputerDate already reads the new value.
     */
    public void ResetTripComputerDate()
    {
        //Get Current date
        Calendar current = Calendar.getInstance();
        Date now = current.getTime();
        //Save Preferences to be persistent
        SharedPreferences myPreferences 
        = ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putString(TRIP_START_DATE_pref, dateFormat.format(now));
        editor.commit();
    }
    /**
     * Returns the stored start date, but never one older than one month ago. Example: a date
     * stored ten days ago is returned unchanged; one stored forty-five days ago, a missing key, or
     * text dateFormat cannot parse all end in the catch block, which saves and returns the
     * one-month-ago date.
     */
    public Date InitializeTripComputerDate()
    {
        //Get Default date value = Current date minus 1 month
        Date minusMonth = GetMinusMonth();
        Date retVal = minusMonth;

        //Get Preferences
        SharedPreferences myPreferences 
        = ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0);

        String startDate = myPreferences.getString(TRIP_START_DATE_pref, dateFormat.format(minusMonth));
        try
        {
            Date fromPref = dateFormat.parse(startDate);
            long inSetttingMS = fromPref.getTime();
            long defaultMS = minusMonth.getTime();
            if( inSetttingMS < defaultMS )
            {
                // Throwing sends a too-old date into the same catch block as a parse failure, so
                // both cases rewrite the preference the same way.
                Exception e = new Exception();
                throw e;
            }
            retVal = fromPref;
        } catch (Exception e)
        {
            e.printStackTrace();
            SharedPreferences.Editor editor = myPreferences.edit();
            editor.putString(TRIP_START_DATE_pref, dateFormat.format(minusMonth));
            editor.commit();
            try
            {
                Thread.sleep(200);
            } catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }
        }
        // retVal still holds minusMonth on the catch path, because the assignment from the
        // preference is skipped.
        return retVal;
    }

    /**
     * Each instance performs one load and ends; GetData creates a fresh one every cycle because a
     * Thread cannot be started twice.
     */
    private class DataAquisitionThread extends Thread
    {
        private Context ctx;
        public DataAquisitionThread(Context _ctx)
        {
            ctx = _ctx;
        }
        @Override
        public void run()
        {
            Date startDate = InitializeTripComputerDate();

            //Get config data from pref
            SharedPreferences myPreferences 
            = ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0);
            // Defaults to 1.0 when no correction has been saved.
            speedCorrection = myPreferences. getFloat("SEEDOCORR_PRESET", 1.0f);
            int injectorSize = myPreferences.getInt(EngineSpecConfig.SIZE_PRESET,  EngineSpecConfig.SIZE_PRESET_def);
            int injectorCount = myPreferences.getInt(EngineSpecConfig.CYL_PRESET,  EngineSpecConfig.CYL_PRESET_def);

            int injectorEvents = myPreferences.getInt(EngineSpecConfig.EVENTS_PRESET, EngineSpecConfig.EVENTS_PRESET_def);
            BTComService service = new BTComService(ctx, null);
            // Trips for the current ECU since the start date, computed from the injector size,
            // count, events and speed correction read above; the list replaces the previous one in
            // a single assignment.
            mTrips = service.getAllTrips(mECUID, startDate, injectorSize, injectorCount, injectorEvents, speedCorrection);
            threadEndedHandler.postDelayed(threadEndedRunnable, 200);
        }
    }

    /**
     * Every reload returns to the first page, because pageIndex is reset here each time.
     */
    public void RefreshDisplay()
    {
        // Round up so a partially filled last page is reachable
        maxPageIndex = (mTrips.size() + MAX_TRIP_PER_PAGE - 1)/MAX_TRIP_PER_PAGE;
        pageIndex = 0;
        invalidate();
    }

    /**
     * Example: 3725 seconds gives 1:02:05; hours wrap at 24, so 90000 seconds shows 1:00:00.
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long sec = seconds % 60;
        long min = (seconds / 60) % 60;
        long hours = (seconds / (60 * 60)) % 24;

        return String.format("%d:%02d:%02d", hours, min, sec);
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        // Child buttons are invalidated as well only when isSDK17() returns true.
        if( isSDK17() )
        {
            for( CustomImageButton current : mButtons )
            {
                current.invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.save();
        float wd = getWidth();
        float ht = getHeight();
        float YDrawFlags = 0;
        float captionSizeTopBtn = 0;
        float captionSizeTime = 0;
        float captionSizeGallon = 0;
        Boolean drawInProgress = false;

        // The processing screen is used only before the first list arrives while a thread is still
        // running; later reloads keep showing the previous list.
        if( mTrips == null )
        {
            if( mThread != null )
            {
                if( mThread.getState() != Thread.State.TERMINATED )
                {
                    drawInProgress = true;
                }
            }
        }

        if( drawInProgress )
        {
            for( CustomImageButton current : mButtons )
            {
                current.setVisibility(View.GONE);
            }
            captionSizeTopBtn = ht * 0.2f;
            YDrawFlags = captionSizeTopBtn;
            // Portrait splits the message over three lines sized at 18% of the width; landscape
            // uses one right-aligned line at 20% of the height.
            if( wd < ht )
            {
                //Portrait
                captionSizeTopBtn = wd * 0.18f;
                YDrawFlags = captionSizeTopBtn;
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(captionSizeTopBtn);
                textPaint.setTextScaleX(1);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(
                        "Now",
                        wd * (0.03f), YDrawFlags, textPaint);
                YDrawFlags += captionSizeTopBtn;
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(
                        "Processing",
                        wd * (0.03f), YDrawFlags, textPaint);
                YDrawFlags += captionSizeTopBtn;
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(
                        "...",
                        wd * (0.03f), YDrawFlags, textPaint);

            } else
            {
                //Landscape
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(captionSizeTopBtn);
                textPaint.setTextScaleX(1);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(
                        "Now Processing...",
                        wd * (0.97f), YDrawFlags, textPaint);
            }
        } else
        {
            for( CustomImageButton current : mButtons )
            {
                // Example with maxPageIndex 3: page 0 hides LAST, page 2 hides NEXT, page 1 shows
                // both, and 0 pages hide both.
                if( current.mVisibilityMask == LAST )
                {
                    if( pageIndex == 0 || maxPageIndex == 0 )
                    {
                        current.setVisibility(View.GONE);
                    } else
                    {
                        current.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if( current.mVisibilityMask == NEXT )
                    {
                        if( pageIndex == maxPageIndex-1 || maxPageIndex == 0 )
                        {
                            current.setVisibility(View.GONE);
                        } else
                        {
                            current.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        current.setVisibility(View.VISIBLE);
                    }
                }
            }


            textPaint.setColor(Color.LTGRAY);
            // Grid: a rule under the top button strip at 21%, three dividers splitting the width
            // into quarters that line up with the button columns, a rule above the bottom strip at
            // 79%, and three row dividers at 15% steps of the height starting from 22%.
            canvas.drawLine(0, ht*0.21f, wd, ht*0.21f, textPaint);

            float seccol = wd / 4.0f;
            for( int i = 1;i < 4;i++ )
            {
                canvas.drawLine(seccol * i, ht*0.22f, seccol * i, ht*0.78f, textPaint);
            }
            canvas.drawLine(0, ht*0.79f, wd, ht*0.79f, textPaint);

            float sec = (ht*0.6f)/4.0f;
            for( int i = 1;i < 4;i++ )
            {
                canvas.drawLine(0, (ht*0.22f) + sec * i, wd, (ht*0.22f) + sec * i, textPaint);
            }

            //Drawing Caption
            int textColor;
            sec = (ht*0.6f) / 4.0f;
            // Text sizes follow the shorter side, so captions keep their proportions in either
            // orientation.
            if( wd > ht )
            {
                //Landscape
                captionSizeTopBtn = ht * 0.15f;
                captionSizeTime = ht * 0.08f;
                captionSizeGallon = ht * 0.06f;
            } else
            {
                //Portrait
                captionSizeTopBtn = wd * 0.075f;
                captionSizeTime = wd * (0.045f) ;
                captionSizeGallon = wd * (0.035f);
            }
            YDrawFlags = captionSizeTopBtn;

            textColor = Color.argb(255, 251,168,77);

            textPaint.setColor(textColor);
            textPaint.setTextSize(captionSizeTopBtn);
            textPaint.setTextScaleX(1);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // Only Date and Time are drawn as headings; the DISTANCE and FUEL buttons in the top
            // strip above the other two columns act as headings for those.
            canvas.drawText(
                    "Date",
                    wd * (0.24f), YDrawFlags, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(
                    "Time",
                    wd * (0.49f), YDrawFlags, textPaint);

            if( mTrips != null ) //loop for Trips
            {
                int index = 0;
                int drawIndex = 0;
                // Draws one page of trips, e.g. page 1 shows trips 4 to 7; drawIndex picks the
                // row band 0 to 3.
                for( index = pageIndex*MAX_TRIP_PER_PAGE; index < mTrips.size(); index++ )
                {
                    // Stops after MAX_TRIP_PER_PAGE rows, so on page 0 trip 4 is never drawn.
                    if( index >= (pageIndex*MAX_TRIP_PER_PAGE) + MAX_TRIP_PER_PAGE)
                    {
                        break;
                    }

                    Trip current = mTrips.get(index);
                    textColor = Color.WHITE; // odd
                    // Rows alternate colour by position on the page, starting with cyan, not by
                    // trip index.
                    if( drawIndex%2 == 0 )    // even
                    {
                        textColor = Color.CYAN;
                    }

                    // The row's top edge plus the text size puts the baseline one text height into
                    // the row, so the text sits inside the 15% band.
                    YDrawFlags = ((ht*0.22f) + ((sec) * drawIndex)) + captionSizeTime;
                    textPaint.setColor(textColor);
                    textPaint.setTextSize(captionSizeTime);
                    textPaint.setTextScaleX(1);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(
                            current.mTime_of_start,
                            wd * (0.24f), YDrawFlags, textPaint);

                    YDrawFlags = ((ht*0.22f) + ((sec) * drawIndex)) + captionSizeTime;
                    textPaint.setColor(textColor);
                    textPaint.setTextSize(captionSizeTime);
                    textPaint.setTextScaleX(1);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    // mTime_lapse is divided by 1000 before being passed as seconds, so it is
                    // treated as milliseconds.
                    canvas.drawText(
                            convertSecondsToHMmSs( current.mTime_lapse / 1000 ) ,
                            wd * (0.49f), YDrawFlags, textPaint);

                    YDrawFlags = ((ht*0.22f) + ((sec) * drawIndex));
                    // Miles use the smaller gallon-size font and an extra 3% of the height lower
                    // down, as the fuel column does for gallons.
                    switch( distanceUnit )
                    {
                    case 0:
                        {
                            //km
                            String outputDistance = 
                                    (TOYOBD1Activity.fmt_single(
                                            ( current.mDistance )
                                            )) + " KM";
                            YDrawFlags = YDrawFlags + captionSizeTime;
                            textPaint.setColor(textColor);
                            textPaint.setTextSize(captionSizeTime);
                            textPaint.setTextScaleX(1);
                            textPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(
                                    outputDistance,
                                    wd * (0.74f), YDrawFlags, textPaint);
                        }
                        break;
                    case 1:
                        {
                            //Mile
                            String outputDistance = 
                                    (TOYOBD1Activity.fmt_single(
                                            ( current.mDistance ) * AbstractActivity.kmh_to_mph_conv
                                    )) + " Miles";
                            YDrawFlags = YDrawFlags + captionSizeGallon;
                            textPaint.setColor(textColor);
                            textPaint.setTextSize(captionSizeGallon);
                            textPaint.setTextScaleX(1);
                            textPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(
                                    outputDistance,
                                    wd * (0.74f), (YDrawFlags + (ht * 0.03f)), textPaint);
                        }
                        break;
                    }

                    YDrawFlags = ((ht*0.22f) + ((sec) * drawIndex));
                    // The stored fuel amount is scaled by the AbstractActivity factor for the
                    // chosen unit before formatting.
                    switch( fuelUnit )
                    {
                    case LogEntryInt.LITER:
                        {
                            //Liter
                            String outputGallon = 
                                    (TOYOBD1Activity.fmt(
                                            ( current.mFuel_used ) * AbstractActivity.cc_to_liter_conv
                                    )) + " L";
                            YDrawFlags = YDrawFlags + captionSizeTime;
                            textPaint.setColor(textColor);
                            textPaint.setTextSize(captionSizeTime);
                            textPaint.setTextScaleX(1);
                            textPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(
                                    outputGallon,
                                    wd * (0.995f), YDrawFlags, textPaint);
                        }
                        break;
                    case LogEntryInt.GALUS:
                        {
                            //USGallon
                            String outputGallon = 
                                    (TOYOBD1Activity.fmt(
                                            ( current.mFuel_used ) * AbstractActivity.cc_to_us_gall_conv
                                    )) + " Gal(US)";
                            YDrawFlags = YDrawFlags + captionSizeGallon;
                            textPaint.setColor(textColor);
                            textPaint.setTextSize(captionSizeGallon);
                            textPaint.setTextScaleX(1);
                            textPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(
                                    outputGallon,
                                    wd * (0.995f), (YDrawFlags + (ht * 0.03f)), textPaint);
                        }
                        break;
                    case LogEntryInt.GALUK:
                        {
                            //UKGallon
                            String outputGallon = 
                                    (TOYOBD1Activity.fmt(
                                            ( current.mFuel_used ) * AbstractActivity.cc_to_uk_gall_conv
                                    )) + " Gal(UK)";
                            YDrawFlags = YDrawFlags + captionSizeGallon;
                            textPaint.setColor(textColor);
                            textPaint.setTextSize(captionSizeGallon);
                            textPaint.setTextScaleX(1);
                            textPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(
                                    outputGallon,
                                    wd * (0.995f), (YDrawFlags + (ht * 0.03f)), textPaint);
                        }
                        break;
                    }
                    drawIndex++;
                }
            }

        }
        // Pairs with canvas.save at the start of onDraw.
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Makes every button visible; onDraw then hides LAST and NEXT where the page position
        // calls for it.
        float wd = r - l;
        float ht = b - t;
        for( CustomImageButton button : mButtons )
        {
            button.setVisibility(View.VISIBLE);
        }

        // Positions depend on list index, not ID. Bottom strip from 80% to 99% of the height: LAST
        // 0-24%, ECU 26-49%, RESET 51-74%, NEXT 76-100% of the width. Top strip from 0 to 20%:
        // DISTANCE 51-74%, FUEL 76-100%. Example with wd 800: RESET spans 408 to 592 from the left
        // edge.
        for( int i = 0; i<mButtons.size(); i++ )
        {
            if( i == 0 )
            {
                mButtons.get(i).layout(
                        (int)(l+wd*(0.51f)),
                        (int)(t+ht*(0.80f)),
                        (int)(l+wd*(0.74f)),
                        (int)(t+ht*(0.99f)));
            }

            if( i == 1 )    //LAST
            {
                mButtons.get(i).layout(
                        l,
                        (int)(t+ht*(0.80f)),
                        (int)(l+wd*(0.24f)),
                        (int)(t+ht*(0.99f)));
            }

            if( i == 2 )    //NEXT
            {
                mButtons.get(i).layout(
                        (int)(l+wd*(0.76f)),
                        (int)(t+ht*(0.80f)),
                        r,
                        (int)(t+ht*(0.99f)));
            }

            if( i == 3 )    //DISTANCE
            {
                mButtons.get(i).layout(
                        (int)(l+wd*(0.51f)),
                        t,
                        (int)(l+wd*(0.74f)),
                        (int)(t+ht*(0.2f)));
            }

            if( i == 4 )    //FUEL
            {
                mButtons.get(i).layout(
                        (int)(l+wd*(0.76f)),
                        t,
                        r,
                        (int)(t+ht*(0.2f)));
            }

            if( i == 5 )    //ECU
            {
                mButtons.get(i).layout(
                        (int)(l+wd*(0.26f)),
                        (int)(t+ht*(0.80f)),
                        (int)(l+wd*(0.49f)),
                        (int)(t+ht*(0.99f)));
            }
        }
    }
}
