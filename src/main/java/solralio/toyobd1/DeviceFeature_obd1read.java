/*
 * Screen whose log button closes it with RESULT_OK. Leaving any other way keeps the
 * RESULT_CANCELED set in onCreate, so the caller can tell whether the button was pressed.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class DeviceFeature_obd1read extends ChildAbstractActivity {

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentCtx = this;
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.obd1read_features);
        setResult(Activity.RESULT_CANCELED);
        Button b = (Button)findViewById(R.id.logButton);
        b.setOnClickListener(mLogListener);
	}
	public View.OnClickListener mLogListener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			// The result is set before finish so that it reaches the caller.
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
}
