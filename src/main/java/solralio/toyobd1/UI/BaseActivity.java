package solralio.toyobd1.UI;

import android.app.Activity;
import android.content.Context;

import solralio.toyobd1.ChildAbstractActivity;

/**
 * The other version's name for the root ChildAbstractActivity, with the members its screens use.
 */
public class BaseActivity extends ChildAbstractActivity {
    public Context context;
    public Activity activity;
}
