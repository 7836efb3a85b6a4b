/*
 * Screen for importing a log file: the user types a path or picks one through SimpleFileDialog.
 * The import button opens a progress dialog and then broadcasts IMPORT_INTENT with that path as an
 * extra, so the import itself is done by whatever receives the broadcast. The screen listens for
 * IMPORT_INTENT_RESULT through a MyProgressDialogReceiver registered in onCreate and unregistered
 * in onDestroy.
 */
package solralio.toyobd1;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ImportDataActivity extends ChildAbstractActivity {

	/**
	 * Action and extra names shared with the components that send and receive these broadcasts.
	 */
	public static final String IMPORT_INTENT = "ImportDataIntent";
	public static final String IMPORT_INTENT_RESULT = "ImportDataIntentResult";
	public static final String IMPORT_INTENT_FILENAME = "ImportDataFilename";
	public static final String IMPORT_INTENT_MODE     = "ImportDataMode";
	public static final String IMPORT_INTENT_CANCEL = "ImportDataIntentCancel";
	public static final String IMPORT_INTENT_NODATA = "ImportDataIntentNoData";
	
	public static final int    CHOOSE_FILE_ACTIVITY = 0;
	
	private View.OnClickListener mImportFileClickListener = 
    	new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The field's current text is the folder the dialog opens in, so editing the field
        	// changes where browsing starts.
        	EditText edFn = (EditText)findViewById(R.id.editTextImportFilename);
        	String flnme = edFn.getText().toString();
        	
    		SimpleFileDialog FileOpenDialog = new SimpleFileDialog(parentCtx, "FileOpen", new SimpleFileDialog.SimpleFileDialogListener() 
    		{
    			@Override
    			public void onChosenDir(String chosenDir) 
    			{
    				Toast.makeText(parentCtx, "Chosen FileOpenDialog File: " + chosenDir, Toast.LENGTH_LONG).show();
    				// The chosen path only replaces the field text; nothing is imported until the
    				// import button is pressed.
    				ImportDataActivity.this.ApplyFilename(chosenDir);    			
    			}
    		});

    		FileOpenDialog.Default_File_Name = "";
    		FileOpenDialog.m_dir = flnme;
    		FileOpenDialog.chooseFile_or_Dir();

        }
    };
		
    private View.OnClickListener mImportClickListener = 
    	new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	        	
        	EditText edFn = (EditText)findViewById(R.id.editTextImportFilename);
        	// Read at click time, so both typed edits and picked files reach the broadcast.
        	String flnme = edFn.getText().toString(); 
        	        	
			Intent intent = new Intent(IMPORT_INTENT);
			intent.putExtra(IMPORT_INTENT_FILENAME, flnme);
	    	ImportDataActivity.this.InitializeStartProgressDialog(getString(R.string.import_dlg_processing),
	    			                                              getString(R.string.import_dlg_please_wait));
			ImportDataActivity.this.sendBroadcast(intent);
			return;
        }
    };
    
    public void ApplyFilename(String _flnme){
		EditText edFn = (EditText)findViewById(R.id.editTextImportFilename);
		edFn.setText(_flnme);
    }
    

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any listener can run, since the file dialog and the toast use it as their
        // context.
        parentCtx = this;
        rcvr = new MyProgressDialogReceiver();
        // Registered once, until onDestroy, so a result that comes while the screen is stopped
        // still closes the progress dialog.
        registerReceiver(rcvr, new IntentFilter(IMPORT_INTENT_RESULT));
        
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.import_data);
        EditText edFn = (EditText)findViewById(R.id.editTextImportFilename);
		// The field starts at the application's logs folder.
		String flnme = StorageWizard.getAplicationLogsFolder();
		edFn.setText(flnme);		        
		
		// This result is what the caller gets unless another result is set before the screen
		// closes.
		this.setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	Button imprButton = (Button)findViewById(R.id.buttonDoImport);
    	// Listeners are attached on every start.
    	imprButton.setOnClickListener(mImportClickListener);
    	
    	Button buttonPath = (Button)findViewById(R.id.buttonPath);
    	buttonPath.setOnClickListener(mImportFileClickListener);
    }    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();	    	
    	unregisterReceiver(rcvr);
    }


}
