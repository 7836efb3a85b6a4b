/*
 * Works like ManageData_obd1read but offers only replay, import and export; it has no delete
 * action. The ECU ids and the replay flag come from the launching intent. Replay and import share
 * request code 9, and a start-replay result on that code is passed to the caller before this
 * screen closes. Export uses 6, which is ignored. While a replay runs, the replay button
 * broadcasts a stop request instead of opening the replay screen.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;

public class ManageData_toyocom extends ChildAbstractActivity  {
	//intent's data
	public static final String INTENT_ECUS = "ECUS_LIST";
	public static final String INTENT_REPLAY_RUNNING = "REPLAY_RUNNING";
	
	private ArrayList<Integer> mECUS;
	/**
	 * Cleared after the stop broadcast, so the next press opens the replay selection again.
	 */
	private Boolean ReplayRunning;
	
	public View.OnClickListener mReplayListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!ReplayRunning)
			{
				Intent serverIntent = new Intent(ManageData_toyocom.this, ReplayDataActivity.class);
				serverIntent.putIntegerArrayListExtra(INTENT_ECUS, mECUS);
				startActivityForResult(serverIntent, 9);
			}
			else
			{
				Intent intent = new Intent(ReplayDataActivity.REPLAY_STOP_INTENT);
				sendBroadcast(intent);	
				ReplayRunning = false;
			}
		}
	};
	public View.OnClickListener mImportListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent serverIntent = new Intent(ManageData_toyocom.this, ImportDataActivity.class);
			// Shares request code 9 with replay, so onActivityResult treats an import result of
			// REPLAY_INTENT_START_REPLAY the same way.
			startActivityForResult(serverIntent, 9);
		}
	};	
	public View.OnClickListener mExportListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent serverIntent = new Intent(ManageData_toyocom.this, ExtractDataActivity.class);
			serverIntent.putIntegerArrayListExtra(INTENT_ECUS, mECUS);
			startActivityForResult(serverIntent, 6);
		}
	};
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 9:
            // 666 from the replay screen is re-sent to this screen's caller and this screen
            // finishes, so the start signal climbs one more level.
            if (resultCode == ReplayDataActivity.REPLAY_INTENT_START_REPLAY) {
            	setResult(ReplayDataActivity.REPLAY_INTENT_START_REPLAY); 
            	finish();          
            }
            break;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentCtx = this;
		Bundle extras = getIntent().getExtras();
    	mECUS = new ArrayList<Integer>();
    	mECUS = extras.getIntegerArrayList(INTENT_ECUS);
    	ReplayRunning = extras.getBoolean(INTENT_REPLAY_RUNNING);
		//indeterminate progress in the title bar
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.toyocom_manage_data);
		// Default result for a Back press; it is replaced only when a replay start comes back on
		// request code 9.
		setResult(Activity.RESULT_CANCELED);         
        
		Button finishInitBut = (Button)findViewById(R.id.button2k15ManageReplay);
		finishInitBut.setOnClickListener(mReplayListener);
		
		Button importButton = (Button)findViewById(R.id.button2k15ManageImport);
		importButton.setOnClickListener(mImportListener);
		
		Button exportButton = (Button)findViewById(R.id.button2k15ManageExport);
		exportButton.setOnClickListener(mExportListener);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
