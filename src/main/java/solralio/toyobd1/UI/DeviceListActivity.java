/*
 * Builds two lists of Bluetooth devices: bonded devices, filled once in onCreate, and devices
 * found by discovery, added by discoveryReceiver. That receiver is registered in onCreate for both
 * found and discovery-finished events and unregistered in onDestroy. Every entry is shown as text
 * of the form name, newline, address, and the shared click listener reads the address back from
 * the end of that text. Bonded devices that BluetoothHelper.isKnownDevice rejects are still listed
 * with a marker, whereas discovered ones appear only if known.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import solralio.toyobd1.BluetoothHelper;
import solralio.toyobd1.FileUtils;
import solralio.toyobd1.R;

/**
 * This Activity lists any paired devices and devices detected in the
 * area after discovery. When a device is chosen by the user, the MAC
 * address of the device is sent back to the parent Activity in the
 * result Intent.
 */
public class DeviceListActivity extends BaseActivity
{
	/**
	 * Keys the parent activity uses to read the address and the full entry text from the result
	 * intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_INFO = "device_info";

	private BluetoothAdapter bluetoothAdapter;

	private ArrayAdapter<String> pairedDevicesAdapter;
	private ArrayAdapter<String> newDevicesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = this;
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);

		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The scan button is hidden after its first press, so discovery is started from it
				// at most once per screen.
				v.setVisibility(View.GONE);
			}
		});

		// Must run before the FileUtils.getFile call further down.
		FileUtils.initialize(this);
		
		// Backing list of the paired adapter; entries are added to it directly, which is why
		// notifyDataSetChanged is called after the sort.
		List<String> pairedDevList = new ArrayList<String>();

		pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name, pairedDevList);
		newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);

		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(deviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);

		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(deviceClickListener);

		// One receiver serves both actions, so the single unregister in onDestroy covers both
		// registrations.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

		registerReceiver(discoveryReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		registerReceiver(discoveryReceiver, filter);
	
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0)
		{
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices)
			{
				String deviceString;
				// Unknown devices get the marker text appended to the name, before the newline, so
				// the address still stays at the end.
				if (BluetoothHelper.isKnownDevice(device.getAddress(), context))
				{
					deviceString = device.getName() + "\n"
							+ device.getAddress();
				}
				else
				{
					deviceString = device.getName() + " "
							+ getResources().getText(R.string.unknown_contact_jfb).toString();
					deviceString = deviceString + "\n"
							+ device.getAddress();
				}
				pairedDevList.add(deviceString);
			}
		}
		else
		{
			pairedDevList.add(getResources().getText(R.string.none_paired).toString());
		}

		// Compares whole entry strings, so the list ends up ordered by device name first.
		Collections.sort(pairedDevList, new Comparator<String>()
		{
			public int compare(String first, String second)
			{
				return first.compareTo(second);
			}
		});

		pairedDevicesAdapter.notifyDataSetChanged();

		// On one specific device, mail the license entries of unknown devices
		if (BluetoothAdapter.getDefaultAdapter().getAddress().equals("02:00:00:00:00:01"))
		{
			final String name = "licensesOR.csv";
			String[] TO = { "licenses@mail.example" };
			String[] CC = { "" };
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setData(Uri.parse("mailto:"));
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
			emailIntent.putExtra(Intent.EXTRA_CC, CC);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "OBD1READ licenses");

			try
			{
				String email = "";
				File file = FileUtils.getFile(name);
				if (file != null)
				{
					FileInputStream input = new FileInputStream (file);
					// The buffer is sized to the file length and filled with a single read.
					byte[] buffer = new byte[(int) file.length()];
					input.read(buffer);
					input.close();
					String fileContent = new String(buffer, "UTF-8");
					// Each CRLF-separated line is split on commas; for a line "dev1",abc the first
					// field becomes dev1, and "dev1,abc" plus CRLF is added to the mail body if
					// that device is not known.
					String ELINE[] = fileContent.split("\r\n");
					for (int i = 0; i < ELINE.length; i++)
					{
						String ESPL[] = ELINE[i].split("\\,");
						ESPL[0] = ESPL[0].replace('"', ' ');
						ESPL[0] = ESPL[0].trim();
						if (!BluetoothHelper.isKnownDevice(ESPL[0], context))
							email += ESPL[0] + "," + ESPL[1] + "\r\n";
					}
					emailIntent.putExtra(Intent.EXTRA_TEXT, email);
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			try
			{
				// Failure to find any mail app is swallowed, so the screen keeps working without
				// sending anything.
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				Log.i("Finished sending email...", "");
			} catch (ActivityNotFoundException ex)
			{
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Discovery may still be running when the screen closes, so it is cancelled before the
		// receiver goes away.
		if (bluetoothAdapter != null)
		{
			bluetoothAdapter.cancelDiscovery();
		}
		unregisterReceiver(discoveryReceiver);
	}

	private void doDiscovery()
	{
		Log.d("DeviceListActivity", "doDiscovery()");

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// Cancels any scan already in progress so a fresh one is started.
		if (bluetoothAdapter.isDiscovering())
		{
			bluetoothAdapter.cancelDiscovery();
		}

		bluetoothAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
		{
			// Stop any running discovery
			bluetoothAdapter.cancelDiscovery();

			// Get the device MAC address, which is the last 17 chars in
			// the View
			String info = ((TextView) v).getText().toString();
			// The none-paired and none-found entries hold no address line: nothing to pick
			if (!info.contains("\n")) return;
			String address = info;
			// A MAC address is 17 characters: six hex pairs and five colons. An entry made of a
			// 3-letter name, a newline and the address is 21 characters, so its last 17 are taken;
			// text of 18 characters or fewer is used whole.
			if (address.length() > 18)
				address = info.substring(info.length() - 17);

			// Create the result Intent and include the MAC address
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			intent.putExtra(EXTRA_DEVICE_INFO, info);

			// Set result and finish this Activity
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// If it's already paired, skip it, because it's been listed
				// already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
				{
					// Unknown discovered devices are dropped entirely, unlike unknown bonded ones,
					// which stay listed with a marker.
					if (BluetoothHelper.isKnownDevice(device.getAddress(), DeviceListActivity.this.context))
					{
						newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
					}
				}

			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// The none-found entry is added only when discovery produced no entries at all.
				if (newDevicesAdapter.getCount() == 0)
				{
					String noDevices = getResources().getText(
							R.string.none_found).toString();
					newDevicesAdapter.add(noDevices);
				}
			}

		}
	};

}
