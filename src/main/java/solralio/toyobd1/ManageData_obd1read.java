/*
 * Shows a menu of data-management actions for a list of ECU ids and a replay flag, both taken from
 * the launching intent. Replay, import and export each start a child activity. Replay and import
 * share request code 9, and a start-replay result on that code is passed upward. Export uses code
 * 6, which is ignored. While a replay runs, the replay button broadcasts a stop request instead,
 * and delete only broadcasts MANAGE_DESTROY_INTENT after a confirmation dialog.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;

public class ManageData_obd1read extends ChildAbstractActivity  {
	//intent's data
	public static final String INTENT_ECUS = "ECUS_LIST";
	public static final String INTENT_REPLAY_RUNNING = "REPLAY_RUNNING";
	//broadcast sent once data deletion is confirmed
	public static final String MANAGE_DESTROY_INTENT = "ManageDestroyIntent";
	
	/**
	 * ECU ids are passed unchanged to the replay and export screens; Bundle returns null when the
	 * extra is absent.
	 */
	private ArrayList<Integer> mECUS;
	private Boolean ReplayRunning;
	
	public View.OnClickListener mReplayListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!ReplayRunning)
			{
				Intent serverIntent = new Intent(ManageData_obd1read.this, ReplayDataActivity.class);
				serverIntent.putIntegerArrayListExtra(INTENT_ECUS, mECUS);
				startActivityForResult(serverIntent, 9);
			}
			else
			{
				Intent intent = new Intent(ReplayDataActivity.REPLAY_STOP_INTENT);
				sendBroadcast(intent);	
				// Cleared at once without waiting for any reply, so the next press opens the
				// replay selection again.
				ReplayRunning = false;
			}
		}
	};
	public View.OnClickListener mImportListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent serverIntent = new Intent(ManageData_obd1read.this, ImportDataActivity.class);
			// Uses the same request code as replay, so an import result of
			// REPLAY_INTENT_START_REPLAY would also close this screen in onActivityResult.
			startActivityForResult(serverIntent, 9);
		}
	};	
	public View.OnClickListener mExportListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent serverIntent = new Intent(ManageData_obd1read.this, ExtractDataActivity.class);
			serverIntent.putIntegerArrayListExtra(INTENT_ECUS, mECUS);
			// Request code 6 has no case in onActivityResult, so nothing happens when the export
			// screen returns.
			startActivityForResult(serverIntent, 6);
		}
	};
	public View.OnClickListener mDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	Intent intent = new Intent(MANAGE_DESTROY_INTENT);
						// Only broadcasts; this screen stays open, and the deletion itself is left
						// to receivers of the intent.
						sendBroadcast(intent);	
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			            break;
			        }
			    }
			};

			// parentCtx is set to this activity in onCreate, which always runs before any click
			// can reach here.
			AlertDialog.Builder builder = new AlertDialog.Builder(parentCtx);
			builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
			    .setNegativeButton("No", dialogClickListener).show();
		}
	};
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 9:
            // When the replay screen reports 666, the same code is passed on to this screen's
            // caller and this screen finishes, so the start signal climbs one more level.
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
    	mECUS = extras.getIntegerArrayList(INTENT_ECUS);
    	// getBoolean yields false when the extra is missing, so the replay button then opens the
    	// replay screen.
    	ReplayRunning = extras.getBoolean(INTENT_REPLAY_RUNNING);
		//indeterminate progress in the title bar
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.obd1read_manage_data);
		// Default result, so leaving with Back reports cancellation; only a replay start on code 9
		// replaces it.
		setResult(Activity.RESULT_CANCELED);         
        
		Button finishInitBut = (Button)findViewById(R.id.buttonOBD1READManageReplay);
		finishInitBut.setOnClickListener(mReplayListener);
		
		Button importButton = (Button)findViewById(R.id.buttonOBD1READManageImport);
		importButton.setOnClickListener(mImportListener);
		
		Button exportButton = (Button)findViewById(R.id.buttonOBD1READManageExport);
		exportButton.setOnClickListener(mExportListener);
		
		Button deleteButton = (Button)findViewById(R.id.buttonOBD1READManageDestroy);
		deleteButton.setOnClickListener(mDeleteListener);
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
