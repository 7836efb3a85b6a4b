/*
 * Lets the user pick a curve, either from an XML file or from the default curves in the database,
 * and announces the choice by broadcasting a "chooseCurve" intent. onCreate registers the import
 * result receiver, which onDestroy unregisters, loads the layout and fills in the default import
 * path. onStart wires both buttons and rebuilds the spinner, where position 0 means the XML file
 * and positions 1 to n map to curves index 0 to n-1. The path button opens a FileChooser whose
 * callback writes back through setImportFilename. The import button sends the broadcast carrying
 * the CurveID from the launching intent and then closes the screen.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import solralio.toyobd1.CurveInfo;
import solralio.toyobd1.DatabaseHelper;
import solralio.toyobd1.FileUtils;
import solralio.toyobd1.R;

public class ChooseCurve extends BaseActivity
{
	/**
	 * Read from the launching intent's "CurveID" extra, 0 when absent, and passed back unchanged
	 * in every broadcast so the receiver knows which curve slot to replace.
	 */
	protected long curveId;
	/**
	 * Filled in onStart; its indices run one behind the spinner positions because the spinner's
	 * first entry is the XML-file choice.
	 */
	private List<CurveInfo> curves;

	/**
	 * Called from the FileChooser callback so the chosen path lands in the same field that the
	 * import button reads.
	 */
	public void setImportFilename(String filename)
	{
		EditText editText = (EditText) this.findViewById(R.id.editTextImportFilename);
		editText.setText(filename);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = this;
		
		importReceiver = new BaseActivity.ImportResultReceiver();
		// Registered once, until onDestroy
		registerReceiver(importReceiver, new IntentFilter("ImportDataIntentResult"));
		
		// Must come before setContentView, as Android requires window features to be requested
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.import_curve);
		
		Intent intent = getIntent();
		curveId = intent.getLongExtra("CurveID", 0);

		EditText editText = (EditText) this.findViewById(R.id.editTextImportFilename);
		editText.setText(FileUtils.getDefaultImportFile());

		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; both happen exactly once per activity instance.
		unregisterReceiver(importReceiver);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Button handler for the import button
		Button button = (Button) this.findViewById(R.id.buttonDoImport);
		button.setOnClickListener(importListener);

		// Button handler for the path button
		button = (Button) this.findViewById(R.id.buttonPath);
		button.setOnClickListener(pathListener);

		// Get default curves from database push them into spinner
		DatabaseHelper.initInstance(context, "myDatabase.db", null, 82);
		// The same database name and version 82 are passed in ChooseECUActivity, so both screens
		// open the helper identically.
		DatabaseHelper db = DatabaseHelper.getInstance();
		// Queried again on every onStart, so the spinner reflects the database each time the
		// screen becomes visible.
		curves = db.getDefaultCurves();

		final Spinner spinner = (Spinner) findViewById(R.id.defaultCurves);
		// One extra slot for the XML entry: with 3 default curves the array has length 4, and
		// select[1] to select[3] hold curves 0 to 2.
		final String[] select = new String[curves.size() + 1];
		select[0] = "import from xml file";
		for (int i = 1; i < (curves.size() + 1); i++)
			select[i] = curves.get(i - 1).identifier;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, select);
		spinner.setAdapter(adapter);
	}

	private View.OnClickListener pathListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			EditText editText = (EditText) findViewById(R.id.editTextImportFilename);
			final String oldFilename = editText.getText().toString();

			FileChooser fc = new FileChooser(context, "FileOpen",
					new FileChooser.OnFileSelectedListener()
					{
						public void onFileSelected(String filename)
						{
							Toast.makeText(
									context,
									getString(R.string.import_xml_file_chosen)
											+ filename, Toast.LENGTH_LONG).show();
							setImportFilename(filename);
						}
					});
			fc.filterExtension = "";
			// The chooser starts from whatever path is currently typed in the field.
			fc.defaultFilename = oldFilename;
			fc.show();
		}
	};

	private View.OnClickListener importListener = new View.OnClickListener()
	{
		public void onClick(View arg0)
		{

			Spinner s = (Spinner) findViewById(R.id.defaultCurves);
			int i = s.getSelectedItemPosition();
			
			Intent intent;
			if(i == 0)
			{
				EditText editText = (EditText) findViewById(R.id.editTextImportFilename);
				final String filename = editText.getText().toString();
				// The parsed curve is discarded; the call only checks that the file loads, and a
				// null result means it could not be read as a curve.
				if (CurveInfo.loadFromXml(filename, null) == null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.import_xml_file_wrong), Toast.LENGTH_LONG).show();
				}
				else
				{
					intent = new Intent("chooseCurve");
					intent.putExtra("curve_file", filename);
					// Both keys are always present; only the curve_file value is filled here,
					// while the default-curve branch fills only curve_identifier.
					intent.putExtra("curve_identifier", "");
					intent.putExtra("CurveID", curveId);				
					sendBroadcast(intent);
				}
			}
			else 
			{
				int curve_number = s.getSelectedItemPosition();
				// Spinner position p maps to curves entry p-1; for example, position 2 selects
				// curves.get(1).
				String curve_identifier = curves.get(curve_number - 1).identifier;

				intent = new Intent("chooseCurve");
				intent.putExtra("curve_file", "");
				intent.putExtra("curve_identifier", curve_identifier);
				intent.putExtra("CurveID", curveId);
				sendBroadcast(intent);
			}
			
			// Runs on every branch, so after the error toast for a bad file the screen still
			// closes without broadcasting anything.
			finish();
		}
	};
}
