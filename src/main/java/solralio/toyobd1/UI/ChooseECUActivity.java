/*
 * Lists the ECU ids from the database in a spinner, preselects the id passed as the "ECUid" extra,
 * and returns the chosen ECU's id as the activity result code when the apply button is pressed.
 * The ecuList field keeps the database order, so spinner positions index straight into it.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;

import java.util.List;

import solralio.toyobd1.DatabaseHelper;
import solralio.toyobd1.Ecu;
import solralio.toyobd1.R;

public class ChooseECUActivity extends BaseActivity
{
	private List<Ecu> ecuList;

	private void saveSelection()
	{
		Spinner ecuSpinner = (Spinner) findViewById(R.id.spinECU);
		// A position of -1 means nothing is selected, for example when the database has no ECUs,
		// and the result then stays RESULT_CANCELED.
		int selection = ecuSpinner.getSelectedItemPosition();
		if (selection != -1)
			setResult(ecuList.get(selection).id);
		finish();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = this;
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.choose_ecu);
		
		Intent intent = getIntent();
		// 0 is used when the launcher passes no ECUid.
		int myECUid = intent.getIntExtra("ECUid", 0);

		setResult(Activity.RESULT_CANCELED);

		// Initialize database
		DatabaseHelper.initInstance(context, "myDatabase.db", null, 82);
		DatabaseHelper db = DatabaseHelper.getInstance();
		ecuList = db.getEcus();
		String[] items = new String[ecuList.size()];
		int index = 0;
		// Stays -1 when no listed ECU has the requested id.
		int defaultEcu = -1;
		for (Ecu ecu : ecuList)
		{
			int ecuid = ecu.id;
			if (ecuid == myECUid)
				defaultEcu = index;
			items[index] = Integer.toString(ecuid);
			index++;
		}
		
		fillSpinner(R.id.spinECU, items, defaultEcu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Button acButton = (Button) this.findViewById(R.id.applyChangesCE);
		acButton.setOnClickListener(applyListener);		
	}

	private View.OnClickListener applyListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			saveSelection();
			finish();
		}
	};
}
