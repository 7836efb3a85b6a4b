/*
 * A screen with two buttons. Each button opens ChangePassword for a result, with a password extra
 * and its own request code. Change sends a placeholder value and reset sends the default password.
 * On creation it registers itself as the parent context and presets a cancelled result before
 * either button is pressed.
 */
package solralio.toyobd1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ConfigurePassword extends ChildAbstractActivity
{
	
	public static final String pwd_field = "PASSWORD";
	
	public static final String default_pwd_value = "admin";
	
	// Request codes
	private static final int REQUEST_PASSWORD_CHANGE = 6;
	private static final int REQUEST_PASSWORD_RESET = 7;
	
	
	public View.OnClickListener mChangeListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			Intent serverIntent = new Intent(ConfigurePassword.this, ChangePassword.class);
			// The extra holds the literal "value", not a stored password; request code 6 tells
			// this launch apart from the reset launch, which uses 7.
			serverIntent.putExtra(pwd_field, "value");
			startActivityForResult(serverIntent, REQUEST_PASSWORD_CHANGE);				
		}
	};
    
	public View.OnClickListener mResetListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			Intent serverIntent = new Intent(ConfigurePassword.this, ChangePassword.class);
			// Reset passes default_pwd_value ("admin") under the same PASSWORD key as the change
			// button.
			serverIntent.putExtra(pwd_field, default_pwd_value);
			startActivityForResult(serverIntent, REQUEST_PASSWORD_RESET);				
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		ConfigurePassword.this.parentCtx = ConfigurePassword.this;
		
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		

		setContentView(R.layout.configure_password);
		
		// The result stays RESULT_CANCELED unless setResult is called again before the activity
		// finishes.
		setResult(RESULT_CANCELED);
		
		Button changeButton = (Button) findViewById(R.id.buttonPWDrequest);
		changeButton.setOnClickListener(mChangeListener);
		
		Button resetButton = (Button) findViewById(R.id.buttonPWDdefault);
		resetButton.setOnClickListener(mResetListener);

		
	}
	
	@Override
    protected void onStart() 
	{    	
        super.onStart();   
       
        

	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

	}

}
