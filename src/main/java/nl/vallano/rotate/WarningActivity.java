/*
 * Shows a non-cancellable alert with the text from the MESSAGE extra and ends the activity when a
 * button is pressed. When GOTOMARKET is true or absent, OK also starts a license check with this
 * activity and a Cancel button is offered; otherwise only OK is shown.
 */
package nl.vallano.rotate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import unnamed.LicenseChecker;

public class WarningActivity extends Activity {
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getIntent().getStringExtra("MESSAGE"));
        builder.setTitle(R.string.app_label);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Back presses and outside taps cannot dismiss the dialog, so the activity ends only
        // through a button.
        builder.setCancelable(false);
        if (getIntent().getBooleanExtra("GOTOMARKET", true)) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    LicenseChecker.getInstance(WarningActivity.this.getApplicationContext()).checkLicense(WarningActivity.this);
                    finish();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } else {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window does not outlive the activity.
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }
}
