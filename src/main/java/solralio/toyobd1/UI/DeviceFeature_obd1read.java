/*
 * A feature screen whose log button finishes with RESULT_OK. Leaving it any other way keeps the
 * RESULT_CANCELED set in onCreate, so the caller can tell whether logging was chosen.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import solralio.toyobd1.R;

public class DeviceFeature_obd1read extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = this;
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.obd1read_features);
		
		setResult(Activity.RESULT_CANCELED);

		Button lButton = (Button) this.findViewById(R.id.logButton);
		lButton.setOnClickListener(logListener);		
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
	}
	
	public View.OnClickListener logListener   = new View.OnClickListener()
	{
		public void onClick(View v)
		{				
			// The only place in this class where OK is reported; the caller relies on this to
			// start logging.
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
}
