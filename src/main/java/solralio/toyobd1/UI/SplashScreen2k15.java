/*
 * Main screen: shows the saved Bluetooth device label and the app version, plus buttons that open
 * device selection, configuration, data management and glossaries. updateButtons shows, hides or
 * enables the connect, device-feature, config and glossary buttons from the state code
 * BluetoothHelper.getConnectionState returns. ConnectionStatusReceiver is registered only while
 * the screen is started and reacts to "connection_status" broadcasts. When one reports state 3, it
 * either opens the fan-control screen, if the device-feature button set the static connectPending
 * flag, or finishes this screen with RESULT_CANCELED. Results from the data-management screen
 * (request 11) and request 12 can end this screen as well.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import solralio.toyobd1.BluetoothHelper;
import solralio.toyobd1.R;

public class SplashScreen2k15 extends BluetoothBaseActivity
{

    /**
     * Set to true in onStart and false in onStop; being static, it reflects whichever instance
     * last started or stopped.
     */
    public static boolean visible;
    /**
     * Created once in onCreate but registered only between onStart and onStop, so broadcasts
     * arriving while stopped are not received.
     */
    ConnectionStatusReceiver statusReceiver;
    /**
     * Static flag shared with the receiver: the device-feature button sets it and the connect
     * button clears it. The receiver reads it on state 3 and clears it.
     */
    public static boolean connectPending;

//-------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Both fields are assigned before super.onCreate, so they are already set when the
        // inherited onCreate runs.
        context = this;
        deviceAddress = "";
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.splash_screen_2k15);

        // This stays the result unless a later step (request 11 or 12 returning RESULT_OK)
        // replaces it.
        setResult(Activity.RESULT_CANCELED);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        // Without a saved device, the label falls back to R.string.device and the address to an
        // empty string, which is also what updateButtons receives below.
        String dspl = prefs.getString("device_desc", getString(R.string.device));

        String address = prefs.getString("device_MAC", "");
        TextView t = (TextView) findViewById(R.id.textView2k15device);
        t.setText(buildDeviceLabel(context, address, dspl));

        Button b;
        b = (Button)findViewById(R.id.buttonConnect);
        b.setOnClickListener(connectListener);

        b = (Button)findViewById(R.id.button2k15DeviceFeature);
        b.setOnClickListener(deviceFeatureListener);
        // Disabled until updateButtons finds a state (3, 4, or the special adapter address) that
        // enables it.
        b.setEnabled(false);

        b = (Button)findViewById(R.id.button2k15BTSetting);
        b.setOnClickListener(btSettingsListener);
        b = (Button)findViewById(R.id.button2k15BTListing);
        b.setOnClickListener(btListingListener);
        b.setVisibility(View.VISIBLE);
        b = (Button)findViewById(R.id.button2k15Config);
        b.setOnClickListener(configListener);
        b = (Button)findViewById(R.id.button2k15Manage);
        b.setOnClickListener(manageListener);
        b = (Button)findViewById(R.id.button2k15Glossary);
        b.setOnClickListener(glossaryListener);
        b = (Button)findViewById(R.id.buttonCode);
        b.setOnClickListener(codeListener);
        b.setVisibility(View.VISIBLE);


        // Show current version
        try
        {
            // set active version text
            String v = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The null check lets layouts without a version view skip this; a
            // NameNotFoundException is only printed and the text stays unset.
            TextView tv = (TextView) findViewById(R.id.textView2k15Version);
            if (tv != null)
            {
                tv.setText(v);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Not registered here; onStart registers it, so it is never active before the screen is
        // visible.
        statusReceiver = new ConnectionStatusReceiver();

        // Buttons start out matching the saved device's connection state.
        updateButtons(address);
    }

//-------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

//-------------------------------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        super.onStart();
        visible = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("connection_status");
        registerReceiver(statusReceiver, filter);
    }

//-------------------------------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();
        visible = false;
        // Registered again in onStart: a stopped screen neither opens a screen nor finishes on a
        // connection
        unregisterReceiver(statusReceiver);
    }


//-------------------------------------------------------------------------------------------------
    public View.OnClickListener connectListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clearing the flag means that when the connection reaches state 3, the receiver
            // finishes this screen instead of opening the fan-control screen.
            connectPending = false;
            Intent intent = new Intent("Connect_please");
            sendBroadcast(intent);
            setResult(Activity.RESULT_CANCELED);
        }
    };

//-------------------------------------------------------------------------------------------------
    public View.OnClickListener deviceFeatureListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The flag is set before the state check, so it stays true even when nothing is
            // broadcast (state not 3 or 4). A later state-3 broadcast then still opens the
            // fan-control screen.
            connectPending = true;
            // Unlike onCreate, which passes the saved address to updateButtons, this checks the
            // deviceAddress field.
            int deviceType = BluetoothHelper.getConnectionState(context, deviceAddress);
            if (deviceType == 3 || deviceType == 4)
            {
                Intent intent = new Intent("Connect_please");
                // The extra marks this connect request as one made from the device-feature button.
                intent.putExtra("CALL_DEVICE_FEATURE", true);
                sendBroadcast(intent);
            }
        }
    };

//-------------------------------------------------------------------------------------------------
    public View.OnClickListener btSettingsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent serverIntent = new Intent(SplashScreen2k15.this, DeviceListActivity.class);
            // Same request code as the listing button, so both results are handled by the
            // REQUEST_CONNECT_DEVICE_SECURE case below.
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
        }
    };

//-------------------------------------------------------------------------------------------------
    public View.OnClickListener btListingListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only this path tries to enable Bluetooth first; both device-list buttons use
            // REQUEST_CONNECT_DEVICE_SECURE.
            BluetoothHelper.ensureBluetoothEnabled(SplashScreen2k15.this);
            Intent serverIntent = new Intent(SplashScreen2k15.this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
        }
    };

//-------------------------------------------------------------------------------------------------
    public View.OnClickListener configListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent serverIntent = new Intent(SplashScreen2k15.this, Cfg_obd1read.class);
            // Request 10 has an empty case in onActivityResult, so whatever this screen returns is
            // ignored.
            startActivityForResult(serverIntent, 10);
        }
    };

//-------------------------------------------------------------------------------------------------
    public View.OnClickListener manageListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent serverIntent = new Intent(SplashScreen2k15.this, ManageData_obd1read.class);
            // The manage screen receives the same extras this screen was started with.
            Bundle e = getIntent().getExtras();
            serverIntent.putExtras(e);
            // Request 11: result 666 finishes this screen and keeps its current result, while
            // RESULT_OK is passed on to this screen's caller.
            startActivityForResult(serverIntent, 11);
        }
    };

//-------------------------------------------------------------------------------------------------
    public View.OnClickListener glossaryListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent serverIntent = new Intent(SplashScreen2k15.this, GlossaryActivity.class);
            // REQUEST_GLOSSARY has no case in the switch below, so only the inherited
            // onActivityResult sees this result.
            startActivityForResult(serverIntent, REQUEST_GLOSSARY);
        }
    };

//-------------------------------------------------------------------------------------------------
    public View.OnClickListener codeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent serverIntent = new Intent(SplashScreen2k15.this, CodeGlossary.class);
            // Shares request code 10 with the config screen, so its result is ignored too.
            startActivityForResult(serverIntent, 10);
        }
    };

//-------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_CONNECT_DEVICE_SECURE:
                try
                {
                    // If the device list was closed without a choice, data is null; the exception
                    // lands in the empty catch and the label stays unchanged.
                    Bundle extras = data.getExtras();
                    String dspl = extras.get(DeviceListActivity.EXTRA_DEVICE_INFO).toString();
                    String address = extras.get(DeviceListActivity.EXTRA_DEVICE_ADDRESS).toString();
                    TextView tv = (TextView) findViewById(R.id.textView2k15device);
                    tv.setText(buildDeviceLabel(context, address, dspl));
                    // Pauses the UI thread for 250 ms before the finally block refreshes the
                    // buttons.
                    SystemClock.sleep(250);
                }
                catch (Exception e)
                {
                } finally
                {
                    // Runs whether or not the extras were read, redrawing the buttons from the
                    // deviceAddress field.
                    updateButtons(deviceAddress);
                }
                break;

            case 10:
                break;

            case 11:
                // Finishing on 666 leaves the result as last set, e.g. RESULT_CANCELED from
                // onCreate or from the connect button.
                if (resultCode == 666)
                {
                    finish();
                }
                else if (resultCode == Activity.RESULT_OK)
                {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;

            case 12:
                // Any other result code for request 12 leaves this screen open.
                if (resultCode == Activity.RESULT_OK)
                {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;

        }
    }

//-------------------------------------------------------------------------------------------------
    private void updateButtons(String address)
    {
        // Maps the connection state to the buttons. State 1 shows connect and enables config but
        // hides the feature button. States 3 and 4 show and enable everything and use the
        // glossary__toyocom_button label. Any other state hides connect and feature and disables
        // config, unless the adapter address matches. The glossary button is visible and enabled
        // in every branch.
        int d;
        Button b;
        b = (Button)findViewById(R.id.button2k15DeviceFeature);
        Button c = (Button)findViewById(R.id.button2k15Config);
        Button cn = (Button)findViewById(R.id.buttonConnect);
        Button gl = (Button)findViewById(R.id.button2k15Glossary);

        switch (BluetoothHelper.getConnectionState(context, address))
        {
            case 1:
                cn.setVisibility(View.VISIBLE);
                b.setVisibility(View.GONE);
                gl.setVisibility(View.VISIBLE);
                b.setEnabled(false);
                c.setEnabled(true);
                d = R.string.glossary_button;
                gl.setText(getString(d));
                gl.setEnabled(true);
                break;

            case 3:
            case 4:
                cn.setVisibility(View.VISIBLE);
                b.setVisibility(View.VISIBLE);
                gl.setVisibility(View.VISIBLE);
                b.setEnabled(true);
                c.setEnabled(true);
                d = R.string.glossary__toyocom_button;
                gl.setText(getString(d));
                gl.setEnabled(true);
                break;

            default:
                // one particular local adapter address also enables the device buttons
                String macAddr = BluetoothAdapter.getDefaultAdapter().getAddress();
                // A null adapter address is turned into an empty string, so the equals check below
                // runs on a non-null value and simply fails to match.
                if( macAddr == null ) macAddr = "";
                if( macAddr.equals("00:00:5E:00:53:01"))
                {
                    cn.setVisibility(View.VISIBLE);
                    b.setVisibility(View.VISIBLE);
                    gl.setVisibility(View.VISIBLE);
                    b.setEnabled(true);
                    c.setEnabled(true);
                    d = R.string.glossary__toyocom_button;
                    gl.setText(getString(d));
                    gl.setEnabled(true);
                }
                else
                {
                    cn.setVisibility(View.GONE);
                    b.setVisibility(View.GONE);
                    gl.setVisibility(View.VISIBLE);
                    b.setEnabled(false);
                    c.setEnabled(false);
                    d = R.string.glossary_button;
                    gl.setText(getString(d));
                    gl.setEnabled(true);
                }
                break;
        }

    }


//-------------------------------------------------------------------------------------------------
    public class ConnectionStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Logs the "message" extra; getStringExtra returns null when it is absent, and the log
            // then shows "null".
            Log.d("receiver", "Got message: " + intent.getStringExtra("message"));
            Bundle e = intent.getExtras();
            if( intent.getAction().equals("connection_status"))
            {
                // Bundle.getInt returns 0 for a missing key, so a broadcast without "state" never
                // matches 3 and does nothing.
                int deviceType = e.getInt("device_type");
                int connectState = e.getInt("state");
                if( connectState == 3 )
                {
                    // Receivers registered this way run on the main thread, so this 500 ms pause
                    // blocks the UI before the screen reacts.
                    SystemClock.sleep(500);
                    if (connectPending)
                    {
                        connectPending = false;
                        // A pending request is cleared even when the device type is not 3 or 4, in
                        // which case no screen opens and this screen stays up.
                        if (deviceType == 3 || deviceType == 4 )
                        {
                            Intent d = new Intent(SplashScreen2k15.this, DeviceFeature_FanControler.class);
                            // Request code 13 has no case in onActivityResult, so the fan-control
                            // screen's result only reaches the inherited handler.
                            startActivityForResult(d, 13);
                        }
                    }
                    else
                    {
                        // With nothing pending, any connection that reaches state 3 (such as one
                        // started by the connect button) closes this screen as cancelled.
                        SplashScreen2k15.this.setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            }
        }
    }

}
