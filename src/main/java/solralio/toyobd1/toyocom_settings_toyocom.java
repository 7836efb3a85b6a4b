/*
 * Shows a settings screen whose single button starts the ConfigurePassword activity for a result
 * under request code 6.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class toyocom_settings_toyocom extends ChildAbstractActivity {
	/**
	 * Request code passed to startActivityForResult; it comes back with the reply so that reply
	 * can be told apart from other requests.
	 */
	private static final int REQUEST_PASSWORD_ACTIVITY=6;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		parentCtx=this;
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.toyocom_settings_toyocom);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        // Initialize the buttons with a listener for click event
        Button pwdButton = (Button) findViewById(R.id.buttonTCreset);
        pwdButton.setOnClickListener(mPasswordListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each click starts a new ConfigurePassword activity, and its reply arrives tagged with
     * REQUEST_PASSWORD_ACTIVITY.
     */
    public View.OnClickListener mPasswordListener = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
			// Launch the password configuration activity
            Intent serverIntent = new Intent(toyocom_settings_toyocom.this, ConfigurePassword.class);
            startActivityForResult(serverIntent, REQUEST_PASSWORD_ACTIVITY);
		}
	};
    
    
    
    
}
