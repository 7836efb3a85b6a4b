package solralio.toyobd1;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class GlossaryActivity extends Activity
{

	@Override
	/*
	 * onCreate() Method, Called to Initialize activity
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must be called before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.obd1read_glossary);
		// This screen only displays text and never returns a result.
		setResult(RESULT_CANCELED);
	}

	@Override
	/*
	 * onDestroy() Method, Called to Destroy activity
	 */
	protected void onDestroy()
	{
		super.onDestroy();
	}
		
}
