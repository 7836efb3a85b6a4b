/*
 * A menu screen for logged data: replay, import, export and destroy. onCreate reads an ECU list
 * and a replay-running flag from the starting intent and wires the four buttons. The replay button
 * either starts ReplayDataActivity or, while a replay is running, broadcasts "ReplayStopIntent".
 * Import and export start their activities, and destroy broadcasts "ManageDestroyIntent" only
 * after a Yes in a confirmation dialog. A result of 666 for request code 9 is passed on to this
 * screen's caller, and the screen closes.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;

import solralio.toyobd1.FileUtils;
import solralio.toyobd1.R;

public class ManageData_obd1read extends BaseActivity {
	/**
	 * Read from the starting intent; this class only ever clears it, after sending the stop
	 * broadcast.
	 */
	private Boolean replayRunning ;
	private ArrayList<Integer> ecuList ;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Replay and import both use request code 9, so a 666 result from either one closes this
		// screen and passes 666 up; export uses 6 and is never forwarded.
		if(requestCode == 9 && resultCode == 666) {
			setResult(666);
			finish();
		}
	}

	public View.OnClickListener replayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(replayRunning == false) {
				Intent intent = new Intent(ManageData_obd1read.this, ReplayDataActivity.class);
				// ecuList is passed on to ReplayDataActivity as the same list it arrived as.
				intent.putIntegerArrayListExtra("ECUS_LIST", ecuList);
				startActivityForResult(intent, 9);
			} else {
				Intent filenameIntent = new Intent("ReplayStopIntent");
				sendBroadcast(filenameIntent);
				// Cleared so the next click starts a new replay instead of sending another stop.
				replayRunning = false;
			}
		}
	};

    public View.OnClickListener importClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ManageData_obd1read.this, ImportDataActivity.class);
            startActivityForResult(intent, 9);
        }
    };
	
	public View.OnClickListener exportClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ManageData_obd1read.this, ExtractDataActivity.class);
			intent.putIntegerArrayListExtra("ECUS_LIST", ecuList);
			startActivityForResult(intent, 6);
		}
	};

    public View.OnClickListener destroyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button sends the broadcast; "No" matches no case, so the
                    // dialog just closes.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent filenameIntent = new Intent("ManageDestroyIntent");
                            sendBroadcast(filenameIntent);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		Bundle bundle = getIntent().getExtras();
		// getExtras() returns null when the intent has no extras, so callers must always supply
		// these extras; getBoolean gives false if REPLAY_RUNNING is missing.
		ecuList = bundle.getIntegerArrayList("ECUS_LIST");
		replayRunning = bundle.getBoolean("REPLAY_RUNNING");

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.obd1read_manage_data);

		setResult(Activity.RESULT_CANCELED);
		Button btn;
        btn = (Button) findViewById(R.id.buttonOBD1READManageReplay);
        btn.setOnClickListener(replayClickListener);
        btn = (Button) findViewById(R.id.buttonOBD1READManageImport);
        btn.setOnClickListener(importClickListener);
        btn = (Button) findViewById(R.id.buttonOBD1READManageExport);
        btn.setOnClickListener(exportClickListener);
        btn = (Button) findViewById(R.id.buttonOBD1READManageDestroy);
        btn.setOnClickListener(destroyClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
        // Storage is prepared again on every start, not only once at creation.
        FileUtils.prepareStorage(this);
	}
}
