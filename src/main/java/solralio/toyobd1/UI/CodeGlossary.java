/*
 * Shows the static code glossary layout and always returns RESULT_CANCELED, since nothing on the
 * screen sets another result.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import solralio.toyobd1.R;

public class CodeGlossary extends Activity
{
 	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.code_glossary);
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
