package solralio.toyobd1.UI;

import java.util.Calendar;

/** A replay or export screen of the other version. */
public class ImportExportBaseActivity extends BaseActivity {
    public void updateDateView(int id, Calendar date) {
        setDateText(id, date);
    }

    public void showProgress(String title, String message) {
        showProgressDialog(title, message);
    }
}
