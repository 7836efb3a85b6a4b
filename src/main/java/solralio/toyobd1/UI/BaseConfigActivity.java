package solralio.toyobd1.UI;

import android.widget.Toast;

import solralio.toyobd1.R;

/**
 * A settings screen of the other version: Back saves what is on screen, as the root screens'
 * save buttons do, then returns RESULT_OK.
 */
public class BaseConfigActivity extends BaseActivity {
    protected void saveSettings() {
        saveFields();
    }

    protected void saveFields() {
    }

    /** A field that holds no number is refused with a toast, and the screen stays open. */
    @Override
    public void onBackPressed() {
        try {
            saveSettings();
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.error_not_a_number, Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
