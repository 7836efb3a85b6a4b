package solralio.toyobd1.UI;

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

    @Override
    public void onBackPressed() {
        saveSettings();
        setResult(RESULT_OK);
        finish();
    }
}
