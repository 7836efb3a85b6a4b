/*
 * Drives a password change on a device, either as a two-step exchange carried by broadcasts or in
 * a local-only apply mode. The intent action picks the mode: REQUEST_PASSWORD_APPLY shows a field
 * prefilled with "admin" and a store button, REQUEST_PASSWORD_RESET hides the field but keeps
 * "admin" in it, and any other action shows an editable field. In the two-step modes, an accepted
 * PWDRequestIntent stores the new password and enables confirm; DeviceConfigReceiver then sends
 * PWDConfirmIntent once connection_status reports state 3. handleResult moves the screen between
 * states, and a refused confirmation restores pendingPassword.
 */
package solralio.toyobd1.UI;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import solralio.toyobd1.R;
import solralio.toyobd1.DeviceSettingsStore;

public class Base2k15DeviceChangePassword extends BaseActivity {

    /**
     * Replaced whenever a DEVICE_CONFIGURATION broadcast arrives, so the listeners write to the
     * latest store.
     */
    DeviceSettingsStore deviceData;
    DeviceConfigReceiver deviceReceiver;
    /**
     * Holds the password to put back if the device refuses the confirmation. showRequestState
     * takes it from the store before writing the new one, and each DEVICE_CONFIGURATION broadcast
     * refreshes it.
     */
    private byte[] pendingPassword;
    /**
     * Set by the confirm button, so that only the connection it asks for sends the confirmation.
     */
    private boolean confirmRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        deviceData = new DeviceSettingsStore(extras);

        // importReceiver is an inherited field; it is created here so it can be registered below
        // for the two result actions.
        importReceiver = new ImportResultReceiver();

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.change_password);
        setResult(RESULT_CANCELED);

        // Apply mode skips the device exchange entirely: request and confirm are hidden, and the
        // store button writes straight into deviceData.
        if ("REQUEST_PASSWORD_APPLY".equals(intent.getAction())) {
            ((ImageView) findViewById(R.id.IVrequestPWD)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.IVconfirmPWD)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.buttonPWDrequest)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.ButtonPWDconfirm)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textFinalConfirmation)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.textViewPWDreq)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textPWDshutdown)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.TextViewPWDshutdown)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.TextViewPWDconfirm)).setVisibility(View.GONE);

            TextView pass0 = (TextView) findViewById(R.id.TextView01);
            pass0.setVisibility(View.VISIBLE);

            TextView pass1 = (TextView) findViewById(R.id.textView1);
            pass1.setVisibility(View.VISIBLE);

            Button apply = (Button) findViewById(R.id.buttonStorePSWD);
            apply.setVisibility(View.VISIBLE);
            apply.setEnabled(true);
            apply.setOnClickListener(applyPasswordListener);

            EditText input = (EditText) findViewById(R.id.editTextFanOFF);
            input.setVisibility(View.VISIBLE);
            // No character filter is installed in this mode, so any text can be applied.
            input.setText("admin");

            ((TextView) findViewById(R.id.TextView02)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextViewPWDApplied)).setVisibility(View.GONE);

        } else {
            // Starts in the first step, where only the request button is enabled.
            resetPasswordState();

            Button request = ((Button) findViewById(R.id.buttonPWDrequest));
            request.setEnabled(true);
            request.setOnClickListener(requestPasswordListener);

            Button confirm = ((Button) findViewById(R.id.ButtonPWDconfirm));
            confirm.setEnabled(false);
            confirm.setOnClickListener(confirmPasswordListener);

            EditText input = (EditText) findViewById(R.id.editTextFanOFF);
            // only letters and digits, at most 5 characters
            InputFilter filter = new InputFilter() {
                // Returning "" drops the whole inserted chunk when any single character is not a
                // letter or digit, so pasting "ab-c" inserts nothing; returning null keeps the
                // input as typed. The LengthFilter then limits the field to 5 characters.
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            input.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(5)});

            Button apply = (Button) findViewById(R.id.buttonStorePSWD);
            apply.setVisibility(View.GONE);

            TextView applied = (TextView) findViewById(R.id.TextViewPWDApplied);
            applied.setVisibility(View.GONE);

            TextView rescue = ((TextView) findViewById(R.id.TextView02));
            rescue.setVisibility(View.GONE);

            // In reset mode the hidden field still holds "admin", so "admin" is the value stored
            // at request time and sent at confirmation.
            if ("REQUEST_PASSWORD_RESET".equals(intent.getAction())) {
                TextView pass0 = (TextView) findViewById(R.id.TextView01);
                pass0.setVisibility(View.GONE);

                TextView pass1 = (TextView) findViewById(R.id.textView1);
                pass1.setVisibility(View.GONE);

                input.setVisibility(View.GONE);
                input.setText("admin");

            } else {
                TextView pass0 = (TextView) findViewById(R.id.TextView01);
                pass0.setVisibility(View.VISIBLE);

                TextView pass1 = (TextView) findViewById(R.id.textView1);
                pass1.setVisibility(View.VISIBLE);

                input.setVisibility(View.VISIBLE);
            }
        }


        deviceReceiver = new DeviceConfigReceiver();

        // Registered once, until onDestroy
        IntentFilter resultIntentFilter = new IntentFilter();
        resultIntentFilter.addAction("PWDRequestIntentResult");
        resultIntentFilter.addAction("PWDConfirmIntentResult");
        registerAppReceiver(this, importReceiver, resultIntentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("connection_status");
        filter.addAction("DEVICE_CONFIGURATION");

        registerAppReceiver(this, deviceReceiver, filter);
    }

    public View.OnClickListener requestPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The answer is expected as PWDRequestIntentResult, which handleResult processes.
            Intent intent = new Intent("PWDRequestIntent");
            Base2k15DeviceChangePassword.this.sendBroadcast(intent);
        }
    };

    public View.OnClickListener confirmPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirmation is not sent here; it waits for a connection_status of 3, which
            // DeviceConfigReceiver handles.
            confirmRequested = true;
            Intent intent = new Intent("Connect_please");
            Base2k15DeviceChangePassword.this.sendBroadcast(intent);
        }
    };

    public View.OnClickListener applyPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText password = ((EditText) findViewById(R.id.editTextFanOFF));
            String newPass = password.getText().toString();
            // Stores locally only: nothing is broadcast to the device, and TextViewPWDApplied only
            // signals that the store was updated.
            byte[] bytes = DeviceSettingsStore.passwordToBytes(activity, newPass);
            deviceData.setPassword(activity, bytes);
            TextView applied = ((TextView) findViewById(R.id.TextViewPWDApplied));
            applied.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void handleResult(Context context, Intent intent) {
        // Any open progress dialog is closed first, whatever the result.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (intent != null) {
            if (intent.getAction().equals("PWDRequestIntentResult")) {
                // A return_value of 0, which is also the default when the extra is missing, means
                // the device refused; any other value means it accepted and skips the toast.
                int resultCode = intent.getIntExtra("return_value", 0);
                if (resultCode == 0) {
                    resetPasswordState();
                } else {
                    showRequestState();
                    return;
                }
            } else if (intent.getAction().equals("PWDConfirmIntentResult")) {
                int resultCode = intent.getIntExtra("return_value", 0);
                // A refused confirmation undoes the store written at request time. For example,
                // with old password A and new password B, showRequestState saved A in
                // pendingPassword and wrote B, so a return_value of 0 here writes A back.
                if (resultCode == 0) {
                    resetPasswordState();
                    if (pendingPassword != null)
                        deviceData.setPassword(activity, pendingPassword);
                } else {
                    showConfirmedState();
                    return;
                }
            } else {
                // Other actions end here with no toast; both refusals fall through to the toast
                // below.
                return;
            }

            Toast.makeText(this, getString(R.string.device_did_not_accept1), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the screen to the first step, both at start-up and after either refusal; it does not
     * touch the stored password.
     */
    public void resetPasswordState() {
        ((ImageView) findViewById(R.id.IVrequestPWD)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.IVconfirmPWD)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textFinalConfirmation)).setVisibility(View.GONE);

        ((Button) findViewById(R.id.buttonPWDrequest)).setEnabled(true);
        ((Button) findViewById(R.id.ButtonPWDconfirm)).setEnabled(false);

        ((EditText) findViewById(R.id.editTextFanOFF)).setEnabled(true);
    }

    public void showRequestState() {
        ((ImageView) findViewById(R.id.IVrequestPWD)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.IVconfirmPWD)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textFinalConfirmation)).setVisibility(View.GONE);

        ((Button) findViewById(R.id.buttonPWDrequest)).setEnabled(false);
        ((Button) findViewById(R.id.ButtonPWDconfirm)).setEnabled(true);

        // The text is read before the field is disabled. The store is changed here, ahead of the
        // device's confirmation.
        EditText newPassword = ((EditText) findViewById(R.id.editTextFanOFF));
        String newPass = newPassword.getText().toString();
        newPassword.setEnabled(false);

        // With no store, neither the backup nor the new password is written, so a later refusal
        // restores whatever pendingPassword already held.
        if (deviceData != null) {
            pendingPassword = deviceData.getPassword(activity);
            byte[] bytes = DeviceSettingsStore.passwordToBytes(activity, newPass);
            deviceData.setPassword(activity, bytes);
        }
    }

    /**
     * Final state: both buttons and the field are disabled, so the exchange cannot be started
     * again on this screen.
     */
    public void showConfirmedState() {
        ((Button) findViewById(R.id.buttonPWDrequest)).setEnabled(false);
        ((ImageView) findViewById(R.id.IVrequestPWD)).setVisibility(View.VISIBLE);

        ((Button) findViewById(R.id.ButtonPWDconfirm)).setEnabled(false);
        ((ImageView) findViewById(R.id.IVconfirmPWD)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textFinalConfirmation)).setVisibility(View.VISIBLE);

        ((EditText) findViewById(R.id.editTextFanOFF)).setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Receivers registered in onCreate are removed only here.
        this.unregisterReceiver(deviceReceiver);
        this.unregisterReceiver(importReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps do not reach it. Older versions use the two-argument overload, which has no
        // such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * As an inner class, it reads and writes the activity's deviceData, pendingPassword and
     * confirmRequested, and it can look up the activity's views.
     */
    public class DeviceConfigReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("receiver", "Got message: " + intent.getStringExtra("message"));
            Bundle bundle = intent.getExtras();

            if (intent.getAction().equals("connection_status")) {
                // getInt returns 0 when "state" is absent, which never matches 3.
                int state = bundle.getInt("state");
                // 3: connected, after the confirm button asked for the connection
                if (state == 3 && confirmRequested) {
                    // Cleared before sending, so a repeated state 3 does not send the confirmation
                    // again until confirm is clicked once more.
                    confirmRequested = false;

                    EditText password = ((EditText) findViewById(R.id.editTextFanOFF));

                    Intent connectedIntent = new Intent("PWDConfirmIntent");
                    // setPackage limits delivery to components of this app.
                    connectedIntent.setPackage(getPackageName());
                    connectedIntent.putExtra("value", password.getText().toString());
                    sendBroadcast(connectedIntent);
                }
            }

            if (intent.getAction().equals("DEVICE_CONFIGURATION")) {
                // A new configuration replaces the store and makes its password the one to restore
                // if the confirmation is refused.
                deviceData = new DeviceSettingsStore(bundle);
                pendingPassword = deviceData.getPassword(activity);
            }

        }
    }
}
