/*
 * Shows the ids of the ECUs returned by BTComService.getAllEcus in a spinner and, when the apply
 * button is pressed, finishes with the selected ECU's id as the result code.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;

import java.util.List;

public class ChooseECUActivity extends ChildAbstractActivity{
	private List<Ecu> mECUIDS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		parentCtx = this;
		
        // Show indeterminate progress in the title bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Set up the window layout
        setContentView(R.layout.choose_ecu);
		
        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        BTComService btComService = new BTComService(parentCtx, null);
        mECUIDS = btComService.getAllEcus();
        String[] szECU;
        
        // Spinner positions match list indexes one to one, which SaveChanges relies on to map a
        // position back to an Ecu.
        szECU = new String[mECUIDS.size()];
        int pos = 0;
        
        for(Ecu curr : mECUIDS){
        	String text = Integer.toString(curr.id);
        	szECU[pos] = text;
        	pos ++;
        }
        
        FillSpinner(R.id.spinECU, szECU,0);


	}
	
	@Override
    protected void onStart() {
	    super.onStart();
	    
	    Button ds = (Button) findViewById(R.id.applyChangesCE);
    	// Attached in onStart, so it is set again on every start.
    	ds.setOnClickListener(mSaveClickListener);
    	
   }
	
	@Override	   
	protected void onDestroy() {
		super.onDestroy();

	}
	
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// SaveChanges sets the chosen ECU id as the result code
			SaveChanges();
			finish();
		}
	};
	
	private void SaveChanges(){
		Spinner spinner = (Spinner)findViewById(R.id.spinECU);
		int pos = spinner.getSelectedItemPosition();
		// With no ECUs nothing is selected, so the result stays the RESULT_CANCELED set in
		// onCreate.
		if (pos != Spinner.INVALID_POSITION)
			setResult(mECUIDS.get(pos).id);
		finish();
	}
	
}
