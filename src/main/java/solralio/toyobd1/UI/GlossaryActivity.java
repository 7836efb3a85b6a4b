/*
 * Shows the static glossary layout with the indeterminate-progress window feature and returns
 * RESULT_CANCELED to its caller; nothing else happens.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import solralio.toyobd1.R;

public class GlossaryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.obd1read_glossary);

		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
