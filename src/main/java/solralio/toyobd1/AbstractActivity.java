/*
 * Base activity holding shared constants (request codes, handler message types, intent keys, unit
 * conversion factors) and helpers its subclasses reuse. onCreate reads the lighting mode from the
 * app-named shared preferences and applies the full-screen setting. onCreateOptionsMenu then
 * inflates the menu, stores it and calls WriteTitle, which picks day or night colours from
 * LightingMode for the action bar and menu icon; ForceBackgroundColor then paints the window with
 * the chosen background. A progress dialog is opened on parentCtx by InitializeStartProgressDialog
 * and closed by DismissStopProgressDialog, directly or through MyProgressDialogReceiver. The date
 * helpers share one dateFormat, so formatted and parsed strings match.
 */
package solralio.toyobd1;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AbstractActivity extends AppCompatActivity{
		
	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	public static final int REQUEST_SPLASH_SCREEN = 2;	
	public static final int REQUEST_ENABLE_BT = 3;
	public static final int REQUEST_CHOOSE_ECU = 9999;
    public static final String PSWD_INTENT = "PSWD";
	
	// HANDLER Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_OBD1READ_RECEIVED_DATA = 2;	
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_PROCESSING_NOW = 6;
    public static final int MESSAGE_PROCESSING_FINISHED = 7;
    public static final int MESSAGE_2K15_UNIT_RECEIVE_EEPROM_CONFIG = 8;
    public static final int MESSAGE_2K15_UNIT_RECEIVE_ASYNC_READOUT = 9;
    public static final int MESSAGE_2K15_UNIT_RECEIVE_ASYNC_CELCODE = 10;   
    public static final int MESSAGE_KS_DATA_RAW = 11;
    public static final int MESSAGE_KS_DATA_FILTERED = 12;
    public static final int MESSAGE_UPDATE_LAYOUT = 13;
    public static final int MESSAGE_2K15_UNIT_PWD_RESET_REQUEST_RESULT = 14;
    public static final int MESSAGE_2K15_UNIT_LAST_COMMAND_FAILED = 15; 
    public static final int MESSAGE_2K15_UNIT_PWD_RESET_CONFIRMATION_RESULT = 16;
    public static final int MESSAGE_2K15_RECEIVE_ASYNC_ANALOG_DATA = 17; 
    public static final int MESSAGE_2K15_UNIT_OBD1STATE = 18;
    public static final int MESSAGE_2K15_UNIT_CELSTATE = 19;    
    public static final int MESSAGE_2K15_UNIT_FAN_DATA = 20;   
    public static final int MESSAGE_2K15_UNIT_SET_CONFIG_STATE = 21;
    public static final int MESSAGE_2K15_UNIT_SET_FAN_STATE = 22;
    
    // Key names
    public static final String DEVICE_CONFIGURATION = "DEVICE_CONFIGURATION";
    public static final String CONFIG_WORD = "CONFIG_WORD";
    public static final String RAM_CONFIG_WORD = "RAM_CONFIG_WORD";
    public static final String TOAST = "toast";
    public static final String STATE = "state";
    public static final String CONNECTION_STATUS = "connection_status";
    public static final String CONNECT_PLEASE = "Connect_please";
    public static final String FULLSCREEN = "FULLSCREEN"; 

    // Conversion factors
    public static final float adc_precision = 0.01953125f;
    /**
     * Each cc_to_ constant is the reciprocal of its to_cc partner, e.g. 1 / 3785.412 ≈ 0.00026417,
     * so a round trip returns the input up to float rounding.
     */
    public static final float liter_to_cc_conv = 1000.0f;
    public static final float cc_to_liter_conv = 0.001f;
    public static final float us_gall_to_cc_conv = 3785.412f;
    public static final float cc_to_us_gall_conv = 0.0002641721f;
    public static final float uk_gall_to_cc_conv = 4546.092f;
    public static final float cc_to_uk_gall_conv = 0.0002199692f;
    /**
     * kmh_to_mph_conv is 1 / 1.6093444 ≈ 0.62137.
     */
    public static final float mph_to_kmh_conv = 1.6093444f;
    public static final float kmh_to_mph_conv = 0.6213712f;
    
    // Daytime and nighttime
    public static final int DAYTIME = 1;
    public static final int NIGHTTIME = 0;
    
    // Background colors for day and night
    protected static final int day_background = 0xFFFFFFFF;
    protected static final int night_background = 0xFF000000;
    /**
     * Starts in day colours; WriteTitle overwrites both from LightingMode.
     */
    protected int background_color = day_background;
    protected int foreground_color = night_background;
    /**
     * Loaded in onCreate; only 0 and 1 have a case in WriteTitle.
     */
    protected int LightingMode = DAYTIME;
    protected int maxRepetition = 5;
    protected int repetitionCnt = maxRepetition;
    /**
     * The constructor fills these as mirror images: colorsDT is colorsNT in reverse order.
     */
    protected int[] colorsNT;
    protected int[] colorsDT;
    
    /**
     * Stays null until onCreateOptionsMenu runs, and WriteTitle skips the icon update while it is
     * null.
     */
    protected Menu menu;
    /**
     * Context the progress dialog is built on; it must be set before InitializeStartProgressDialog
     * is called.
     */
    public Context parentCtx;
    public MyProgressDialogReceiver rcvr;
    public SimpleDateFormat dateFormat;
    /**
     * The dialog currently shown, or null when none is open; DismissStopProgressDialog clears it.
     */
    public ProgressDialog pd;

    /**
     * The dateFormat pattern is a two-digit year, month, day, hour and minute joined by hyphens,
     * with no seconds; getCalendarFromString and UpdateTextDate both use it.
     */
    AbstractActivity()
	{
		super();
		colorsNT = new int[]{0, 80, 160, 180, 200, 255};
		colorsDT = new int[]{255, 200, 180, 160, 80, 0};
		dateFormat = new SimpleDateFormat("yy-MM-dd-HH-mm");
		pd = null;
	}
    
     /**
	   * Formats an integer with no decimals  
	   * @param  d The integer value
	   * @return The string representation of the value
	   */	    
	  public static String fmt_integer(int d)
	  {
	    return String.format("%d", d);
	  }	
  
	  
	
	  /**
	   * Formats a float with no decimals when it is whole, otherwise with two decimals  
	   * @param  d The float value
	   * @return The string representation of the value
	   */	    
	  public static String fmt(float d)
	  {
	    // The cast drops the fraction, so equality holds only for whole values: 3.0f gives "3" and
	    // 3.456f gives "3.46", with the separator taken from the default locale. Values beyond int
	    // range clamp in the cast, fail the test and take the decimal branch.
	    if(d == (int)d)
	      return String.format("%d", (int)d);
	    else
	      return String.format("%.2f", d);
	  }		
	  
    public static String fmt_single(float d)
    {
      // Same whole-number test as fmt, but with one decimal: 7.0f gives "7" and 7.5f gives "7.5".
      if(d == (int)d)
        return String.format("%d", (int)d);
      else
        return String.format("%.1f", d);
    }		  
	
   @Override
   public void onConfigurationChanged(Configuration newConfig) 
   {
      super.onConfigurationChanged(newConfig);
    }		
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Get the configuration
        SharedPreferences myPreferences = getSharedPreferences(getString(R.string.app_name), 0);        
        // A missing preference means night mode; WriteTitle reads this later to choose the
        // colours.
        LightingMode = myPreferences.getInt("LIGHTING", NIGHTTIME);
        setFullScreen();
    }
    
    /**
     * FULL SCREEN config
     */
    protected void setFullScreen()
    {
     	// Get the view type or create it if nothing is already there
		SharedPreferences myPreferences = getSharedPreferences(this.getString(R.string.app_name), 0);
        // A missing FULLSCREEN preference counts as true, so the default is full screen.
        Boolean FS = myPreferences.getBoolean(FULLSCREEN, true);				
        	   
        if(FS == true)
		{
		    // setFlags changes only the bits in its mask argument; here FLAG_FULLSCREEN is both
		    // flag and mask, so full screen is switched on.
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                         WindowManager.LayoutParams.FLAG_FULLSCREEN);	            
		}			
		else // Show the top bar
		{
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                         WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);        
		}
    }
    
    /**
     * Initialize the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Instantiate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        
	    // Write the title
        this.menu = menu;
        // WriteTitle needs this.menu set just above to swap the icon of item index 1, so the
        // inflated menu must hold at least two items.
        WriteTitle("TOYOBD1");        
        // Runs after WriteTitle so the window takes the background_color WriteTitle just chose.
        ForceBackgroundColor();
        
        return true;
    }
    
    /**
     * Makes the icons of the options menu visible
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (featureId == Window.FEATURE_OPTIONS_PANEL && menu != null) 
        {

            // setOptionalIconsVisible is not public API, so it is reached by reflection, and only
            // on a class whose simple name is MenuBuilder; other menu classes are left alone.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) 
            {
                try 
                {
                    Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch (Exception e) 
                {
                    // Any reflection failure is rethrown unchecked, so the call ends with an
                    // exception instead of showing the menu without icons.
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
      return super.onOptionsItemSelected(item);
    }      
    
    protected void WriteTitle(String _title)
    {
      // Only NIGHTTIME and DAYTIME have cases; any other value leaves the colours and icon as they
      // were but still redraws.
      switch(LightingMode)
      {
       case NIGHTTIME:
         // Night gives a black background and white title text; the day case swaps them.
         background_color = night_background;
         foreground_color = day_background;
         
         // Set menu icon for mode toggling
         if (menu != null) menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.inv_led));
         
         // Force the background with the suitable color
         getSupportActionBar().setTitle(Html.fromHtml("<font >" + _title + "</font>"));
         getSupportActionBar().setBackgroundDrawable(new ColorDrawable(background_color));

         // The title colour is set on the Toolbar with id action_bar when the layout has one;
         // without it, only the bar background and title text change.
         Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.action_bar);
         if (actionBarToolbar != null) 
         {
            actionBarToolbar.setTitleTextColor(foreground_color);
         }
         
         break;
            
        case DAYTIME:
          background_color = day_background;
          foreground_color = night_background;
      
          // Force the background with the suitable color
          getSupportActionBar().setBackgroundDrawable(new ColorDrawable(background_color));            
          
          // Set menu icon for mode toggling
          if (menu != null) menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.led));
          getSupportActionBar().setTitle(Html.fromHtml("<font >" + _title + "</font>"));           
          
          actionBarToolbar = (Toolbar) findViewById(R.id.action_bar);
          if (actionBarToolbar != null) 
          {
              actionBarToolbar.setTitleTextColor(foreground_color);
          }          
            
          break;
      }
      
      // For view refresh, force a full invalidate
      View currentView = this.getWindow().getDecorView();
      // Invalidating the decor view makes the whole window redraw with the new colours.
      currentView.invalidate();      
    }    
    
    protected void ForceBackgroundColor()
    {
      View currentView = getWindow().getDecorView();
      // background_color is still the day default if WriteTitle has not run yet.
      if(currentView != null)
        currentView.setBackgroundColor(background_color);
    }
  
  Calendar getCalendarFromString(String _param)
  {
    Date dr;    
      Calendar date = Calendar.getInstance();//Calendar.MONTH is zero based.
    
    try
    {
      // Parses with the shared hyphenated pattern; two-digit years are placed in the century
      // window SimpleDateFormat uses around the present.
      dr = dateFormat.parse(_param);
        
      // Date.getYear() counts from 1900
      date.set(Calendar.YEAR, dr.getYear() + 1900);
        // Date and Calendar months are both zero-based, so the month is copied unshifted. Seconds
        // and milliseconds are not set and keep the values taken from Calendar.getInstance().
        date.set(Calendar.MONTH, dr.getMonth());
      date.set(Calendar.DATE, dr.getDate());            
      date.set(Calendar.HOUR_OF_DAY, dr.getHours());
      date.set(Calendar.MINUTE, dr.getMinutes());
    }
      catch (ParseException e)
    {
      // On a parse failure the stack trace is printed, and the returned calendar still holds the
      // current time.
      e.printStackTrace();
    }
      return date;
  }    
  
  /**
   * Converts the temperature in celcius to fahrenheit
   * @param _cel the temperature in celcius degrees
   * @return the temperature in fahrenheit
   */
    public static float celsius_to_fahr(float _cel)
  {
    // Example: 100 gives 1.8 × 100 + 32 = 212.
    return 1.8f * _cel + 32.0f;
  }
  
 
  /**
   * Converts the temperature in fahrenheit to celcius
   * @param _fhar the temperature in fahrenheit degrees
   * @return the temperature in celcius
   */
  public static float fahr_to_celcius(float _fhar)
  {
    // 0.555556 approximates 5/9 and 17.77778 approximates 32 × 5/9, so 212 gives about 100.0001.
    return 0.555556f * _fhar - 17.77778f;
  }
  
  public void DismissStopProgressDialog(Context context, Intent intent)
  {
    // The arguments are not read, so passing null works; clearing pd makes a repeated call do
    // nothing.
    if(pd != null)
    {
      pd.dismiss();
      pd = null;
    }
  }
  
  public void InitializeStartProgressDialog(String _pdTitle, String _pdMessage)
  {
    // Close any previous dialog first
    DismissStopProgressDialog(null, null);
    // parentCtx must already be set. The earlier dialog was closed just above, so pd tracks only
    // one dialog.
    pd = new ProgressDialog(parentCtx);
    pd.setTitle(_pdTitle);
    pd.setMessage(_pdMessage);
    // Not cancelable and indeterminate, so the dialog stays until DismissStopProgressDialog runs,
    // for example from MyProgressDialogReceiver.
    pd.setCancelable(false);
    pd.setIndeterminate(true);
    pd.show();
  }
  
  public void FillSpinner(int _resourceID, String[] _choices, int _defaultSel)
  {
    Spinner currSpinner = (Spinner) findViewById(_resourceID);
    // _resourceID must name a Spinner in the current layout, and _defaultSel is an index into
    // _choices.
    ArrayAdapter<String> adapterSource = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, _choices);
    currSpinner.setAdapter(adapterSource);
    currSpinner.setSelection(_defaultSel);
  }
  
  public void UpdateTextDate(int _resourceID, Calendar _date)
  {
    TextView tv = (TextView) findViewById(_resourceID);
    // Formats with the same pattern getCalendarFromString parses, so the shown text can be read
    // back.
    String szdate = dateFormat.format(_date.getTime());
    tv.setText(szdate);
  }
  
  public void UpdateTextView(int _resourceID, String _value)
  {
    // The view is cast to EditText, so the id must name an EditText or a subclass.
    EditText et = (EditText) findViewById(_resourceID);
    et.setText(_value);
  }
  
  public int GetSpinnerSelection(int _resourceID)
  {
    Spinner sp = (Spinner) findViewById(_resourceID);
    // Returns the zero-based position, or AdapterView.INVALID_POSITION (-1) when nothing is
    // selected.
    return sp.getSelectedItemPosition();
  }
  
  /**
   * Closes the progress dialog when a broadcast is received
   */
  public class MyProgressDialogReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // As an inner class, it dismisses the dialog held in its enclosing activity's pd.
      DismissStopProgressDialog(context, intent);
    }
  }
}
