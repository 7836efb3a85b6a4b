/*
 * Lets the user set an import file path, either by typing it or through a FileChooser. On import
 * it broadcasts "ImportDataIntent" with that path and shows a progress dialog. The result arrives
 * on "ImportDataIntentResult" at the base class's ImportResultReceiver, which is registered in
 * onCreate and unregistered in onDestroy. The path field starts with FileUtils.getDefaultPath().
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import solralio.toyobd1.FileUtils;
import solralio.toyobd1.R;

public class ImportDataActivity extends BaseActivity {

    public void setImportFilename(String fname) {
        ((EditText)findViewById(R.id.editTextImportFilename)).setText(fname);
    }
    private View.OnClickListener pathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // The current text becomes the chooser's currentFile, and the filter is set to empty, both
        // before open() is called; a chosen file is toasted and then written into the same field.
        String cur_fname = ( (EditText)findViewById(R.id.editTextImportFilename)).getText().toString();
        FileChooser fileDialog = new FileChooser(context, "FileOpen",
                new FileChooser.OnFileSelectedListener() {
                    @Override
                    public void onFileSelected(String filename) {
                        Toast.makeText(context, getString(R.string.import_xml_file_chosen) + filename, Toast.LENGTH_LONG).show();
                        setImportFilename(filename);
                    }
                }
        );
        fileDialog.filter = "";
        fileDialog.currentFile = cur_fname;
        fileDialog.open();
    }};

	private View.OnClickListener importClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
        // The path is read at click time and sent without any check; an empty field sends an empty
        // filename.
        String cur_fname = ( (EditText)findViewById(R.id.editTextImportFilename)).getText().toString();
		Intent filenameIntent = new Intent("ImportDataIntent");
		filenameIntent.putExtra("ImportDataFilename", cur_fname);
		showProgressDialog(getString(R.string.import_dlg_processing), getString(R.string.import_dlg_please_wait));
		sendBroadcast(filenameIntent);
	}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The receiver field is inherited; this registration pairs with the unregisterReceiver in
		// onDestroy.
		importResultReceiver = new BaseActivity.ImportResultReceiver();
		// Registered once, until onDestroy
		registerReceiver(importResultReceiver, new IntentFilter("ImportDataIntentResult"));

		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.import_data);
        EditText editfield = (EditText)findViewById(R.id.editTextImportFilename);
        editfield.setText(FileUtils.getDefaultPath());
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(importResultReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Button btn = (Button) findViewById(R.id.buttonDoImport);
		btn.setOnClickListener(importClickListener);
        btn = (Button) findViewById(R.id.buttonPath);
        btn.setOnClickListener(pathClickListener);
	}
}
