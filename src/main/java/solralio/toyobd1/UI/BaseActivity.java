/*
 * Exposes ChildAbstractActivity's spinner, text, date and progress dialog helpers under other
 * names. Progress dialog dismissal is routed through handleResult, so a subclass can react to each
 * result.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import solralio.toyobd1.ChildAbstractActivity;

/**
 * The other version's name for the root ChildAbstractActivity, with the members its screens use.
 */
public class BaseActivity extends ChildAbstractActivity {
    public Context context;
    public Activity activity;
    public Dialog dialog;
    public BroadcastReceiver importReceiver, importResultReceiver;

    /** The root's progress-dialog receiver: each result goes to handleResult. */
    public class ImportResultReceiver extends MyProgressDialogReceiver {
    }

    /**
     * Calls the parent's dismissal directly; a subclass that overrides handleResult must call
     * super to close the dialog.
     */
    public void handleResult(Context context, Intent intent) {
        super.DismissStopProgressDialog(context, intent);
    }

    @Override
    public void DismissStopProgressDialog(Context context, Intent intent) {
        handleResult(context, intent);
    }

    public void showProgressDialog(String title, String message) {
        // parentCtx is pointed at this screen before the dialog is started.
        parentCtx = this;
        InitializeStartProgressDialog(title, message);
    }

    public void fillSpinner(int id, String[] choices, int selection) {
        FillSpinner(id, choices, selection);
    }

    public void setupSpinner(int id, String[] choices, int selection) {
        FillSpinner(id, choices, selection);
    }

    public int getSpinnerPosition(int id) {
        return GetSpinnerSelection(id);
    }

    public void setEditText(int id, String value) {
        UpdateTextView(id, value);
    }

    public void setDateText(int id, Calendar date) {
        UpdateTextDate(id, date);
    }
}
