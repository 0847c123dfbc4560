/*
 * Shows the privacy choice screen and records the answer in the default preferences under
 * PrivacyPermission, as the name of the Refused or Granted choice. Either button then opens the
 * settings screen and finishes this one, so it is left off the back stack; granting also refreshes
 * the license checker.
 */
package nl.vallano.rotate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import unnamed.LicenseChecker;
import unnamed.PrivacyChoice;

public class PrivacyActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
		findViewById(R.id.refuse).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				PreferenceManager.getDefaultSharedPreferences(PrivacyActivity.this).edit()
						.putString("PrivacyPermission", PrivacyChoice.Choice.Refused.name()).apply();
				PrivacyActivity.this.startActivity(new Intent(PrivacyActivity.this, RotateSettingsActivity.class));
				PrivacyActivity.this.finish();
			}
		});
		findViewById(R.id.grant).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				PreferenceManager.getDefaultSharedPreferences(PrivacyActivity.this).edit()
						.putString("PrivacyPermission", PrivacyChoice.Choice.Granted.name()).apply();
				// The license checker is refreshed only after the grant has been saved.
				LicenseChecker.getInstance(PrivacyActivity.this.getApplicationContext()).refresh();
				PrivacyActivity.this.startActivity(new Intent(PrivacyActivity.this, RotateSettingsActivity.class));
				PrivacyActivity.this.finish();
			}
		});
	}
}
