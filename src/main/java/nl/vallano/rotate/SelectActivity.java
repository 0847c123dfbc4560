/*
 * Shows a single-choice dialog of the supported rotations once RotateService is bound,
 * preselecting the binder's current index. A choice writes the rotation into the service state,
 * sets its source to global or per-app from an optional toggle, saves and applies it, then
 * finishes. Cancel, the negative button and Settings also finish. onDestroy dismisses the dialog
 * and releases the binding.
 */
package nl.vallano.rotate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import unnamed.Rotation;
import unnamed.RotationKey;

/**
 * Lets the user pick the current rotation from a dialog.
 */
public class SelectActivity extends Activity implements ServiceConnection {

	// Accessors for the list data
	private String[] entryValues;
	private String[] entries;

	// Tracking class variables for disposal
	private AlertDialog dialog = null;
	private RotateService.RotateBinder serviceBinder = null;

	@TargetApi(14)
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Names and labels come from the same supported set, so entryValues[i] is the rotation
		// shown as entries[i], which the click handler relies on.
		this.entryValues = Rotation.toNames(Rotation.getSupported(this));
		this.entries = Rotation.toLabels(this, Rotation.getSupported(this));

		// Bind to the background service (for up-to-date state)
		RotateService.bind(this, this);
	}

	@Override
	protected void onDestroy() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		// The binding made in onCreate is released even if the service never connected.
		this.unbindService(this);
		super.onDestroy();
	}

	/**
	 * Create dialog depending on what we want to do:
	 */
	@Override
	public void onServiceConnected(final ComponentName className, final IBinder service) {
		// The dialog needs the service's state, so a binder of another type or a null binder
		// finishes the activity.
		try {
			this.serviceBinder = (RotateService.RotateBinder) service;
		}catch (final ClassCastException ex) {
			this.finish();
		}
		if (this.serviceBinder == null) {
			this.finish();
		}

		// Toggle between per-app and global mode
		final ToggleButton toggle = new ToggleButton(this);
		toggle.setTextOn(this.getResources().getText(R.string.toggle_per_app));
		toggle.setTextOff(this.getResources().getText(R.string.toggle_global));
		final RotationKey rotationKey =
				this.serviceBinder.service.state.source;
		// The toggle starts checked when the current rotation comes from a per-app setting.
		toggle.setChecked(rotationKey.equals(RotationKey.PERAPP));

		// Prepare dialog box to select orientation
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_rotation);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				SelectActivity.this.finish();
			}
		});
		builder.setSingleChoiceItems(this.entries,
				this.serviceBinder.currentIndex(),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int index) {
						final RotateService.RotateBinder binder = SelectActivity.this.serviceBinder;
						// Global applies when the toggle is off or when the foreground app is this
						// app. The foreground package's per-app entry is then set to GLOBAL and
						// backup is notified; otherwise the source becomes PERAPP.
						final boolean global = (!toggle.isChecked());
						final Rotation rotation = Rotation.parse(
								SelectActivity.this.entryValues[index]);
						if (rotation != null) {
							binder.service.state.rotation = rotation;
							if (global || binder.service.getPackageName()
									.equals(binder.service.foregroundPackage)) {
								binder.service.perAppPrefs
										.edit().putString(
										binder.service.foregroundPackage,
										"GLOBAL")
										.apply();
								binder.service.state.source = RotationKey.GLOBAL;
								BackupManager.dataChanged(binder.service.getPackageName());
							} else {
								binder.service.state.source = RotationKey.PERAPP;
							}

							// The rotation is saved before it is applied and the state refreshed.
							binder.service.saveRotation();

							binder.service.applyRotation(true);
							binder.service.refreshState(true);
						}
						SelectActivity.this.finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						SelectActivity.this.finish();
					}
				});
		builder.setPositiveButton(R.string.settings,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						SelectActivity.this.startActivity(
								new Intent(SelectActivity.this, RotateSettingsActivity.class));
						SelectActivity.this.finish();
					}
				});

		// Show dialog box
		try {
			// Exceptions while showing the dialog or inserting the toggle are ignored.
			this.dialog = builder.create();
			this.dialog.show();

			// Only insert the toggle if per-app preferences are enabled
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					"PerAppPreferences", true)) {
				( (ViewGroup) ((Button) this.dialog.findViewById(android.R.id.button1)).getParent() )
						.addView(toggle, 0, new LinearLayout.LayoutParams(
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										90, this.getResources().getDisplayMetrics()),
								LinearLayout.LayoutParams.MATCH_PARENT, 0.2f));
			}
		}catch (final Exception ex) {
			// ignore
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName className) {
		// nothing to do
	}

}
