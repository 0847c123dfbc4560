/*
 * Builds the rotation settings screen. On create it either hands over to the privacy screen or
 * loads the preference XML, removes options the API level or sensors cannot use, fills each
 * rotation list from Rotation, and resets stored values that match no entry. It binds
 * RotateService and registers for preference changes only once connected, so
 * onSharedPreferenceChanged, which syncs list values, open dialogs and summaries, runs only while
 * bound. The action-bar switch or the enable button writes "EnableApp", and updateEnabledState
 * swaps the list for the disabled panel to match. LicenseChecker results reach updateAboutText,
 * which shows the trial state and a buy link.
 */
package nl.vallano.rotate;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import nl.vallano.preference.MultiSelectListPreference;

import unnamed.LicenseChecker;
import unnamed.PrivacyChoice;
import unnamed.Rotation;
import unnamed.RotationKey;

/**
 * Here we collect all user-input to set rotation preferences.
 */
public class RotateSettingsActivity
		extends PreferenceActivity
		implements ServiceConnection, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
		LicenseChecker.Listener {

	// Request code for the account chooser
	private static final int ACTIVATE = 1234;

	// Accessors for all preferences in all setting views:
	@SuppressWarnings("deprecation")
	private ListPreference globalRotationPref, keyguardPref, keyboardPref, dockedPref;
	/**
	 * Filled in onCreate's main branch and summarised in updateSummaries;
	 * onSharedPreferenceChanged syncs all but the two system lists.
	 */
	@SuppressWarnings("deprecation")
	private ListPreference headphonePref, chargingPref, systemAutoPref, systemManualPref;

	// Accessor for the multi-select preference:
	private MultiSelectListPreference notificationRotationsPref;

	// Global-specific settings:
	@SuppressWarnings("deprecation")
	private CheckBoxPreference perAppPreferencesBox;

	// Global-specific view elements:
	private CompoundButton switchButton;
	/**
	 * Stays null when the layout has no R.id.textViewAbout, in which case updateAboutText does
	 * nothing.
	 */
	private TextView aboutView;

	// Manager for license and trial verification
	private LicenseChecker licenseManager;

	/**
	 * Removes a preference from a group, possibly recursive.
	 *
	 * @param group preference group to start from (usually the whole screen)
	 * @param pref  preference to remove, possibly subsumed within subgroups
	 * @return whether or not the preference was removed from the screen
	 */
	@SuppressWarnings("deprecation")
	private boolean removePreferenceRecursive(final PreferenceGroup group, final Preference pref) {
		// Tries a direct removal first and only descends into child groups when pref is not a
		// direct child, stopping at the first subtree that removes it. A null pref returns false
		// without touching the group, so callers can pass findPreference results for keys the XML
		// lacks.
		boolean removed = false;
		if (pref != null) {
			if (!group.removePreference(pref)) {
				for (int i = 0; !removed && i < group.getPreferenceCount(); ++i) {
					final Preference child = group.getPreference(i);
					// isAssignableFrom also matches subclasses such as categories and nested
					// screens, so every nesting level is searched.
					if (PreferenceGroup.class.isAssignableFrom(child.getClass())) {
						removed = this.removePreferenceRecursive((PreferenceGroup) child, pref);
					}
				}
			} else {
				removed = true;
			}
		}
		return removed;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returns false, so no menu is shown, when there is no preference screen (the privacy
		// branch of onCreate loads none) or below API 14, where the XML's EnableApp checkbox is
		// used instead of the switch.
		boolean ret = false;
		if (this.getPreferenceScreen() != null) {
			if (Build.VERSION.SDK_INT >= 14) {
				this.getMenuInflater().inflate(R.menu.main, menu);

				// Switch in the action bar enables or disables the app
				final MenuItem item = menu.getItem(0);
				this.switchButton = (CompoundButton) item.getActionView().
						findViewById(R.id.switchForActionBar);
				assert this.switchButton != null;
				this.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						// Writes to the same preferences the screen uses, so the registered
						// listener also reacts through onSharedPreferenceChanged.
						if (RotateSettingsActivity.this.getPreferenceScreen() != null &&
								RotateSettingsActivity.this.getPreferenceScreen().getSharedPreferences()
										!= null) {
							RotateSettingsActivity.this.getPreferenceScreen().
									getSharedPreferences().edit()
									.putBoolean("EnableApp", isChecked).apply();
						}
						// Only enabling binds; disabling keeps the existing binding until
						// onDestroy.
						if (isChecked) {
							RotateService.bind(RotateSettingsActivity.this, RotateSettingsActivity.this);
						}
						RotateSettingsActivity.this.updateEnabledState();
					}
				});
				// setChecked in updateEnabledState fires this listener only when the state
				// actually changes, which then writes the same value back and, if true, binds the
				// service.
				this.updateEnabledState();
				ret = true;
			} else {
				this.switchButton = null;
				// With no switch, only the list and the disabled panel are toggled.
				this.updateEnabledState();
			}
		}
		return ret;
	}

	/**
	 * Sets whether the UI is enabled or disabled, and calls all
	 * related UI updates.
	 */
	private void updateEnabledState() {
		// Defaults to enabled when the key is absent or no screen is loaded. The list and
		// R.id.disabled are always shown as opposites: enabled shows the list and hides the panel,
		// disabled does the reverse.
		boolean enabledState = true;
		if (this.getPreferenceScreen() != null &&
				this.getPreferenceScreen().getSharedPreferences() != null) {
			enabledState = this.getPreferenceScreen().getSharedPreferences()
					.getBoolean("EnableApp", true);
		}
		if (this.switchButton != null) {
			this.switchButton.setChecked(enabledState);
		}
		// Each view is null-checked because the content view is only set in onCreate's main
		// branch.
		if (this.findViewById(android.R.id.list) != null) {
			this.findViewById(android.R.id.list).setVisibility(enabledState ? View.VISIBLE : View.GONE);
		}
		if (this.findViewById(R.id.disabled) != null) {
			this.findViewById(R.id.disabled).setVisibility(enabledState ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the account chooser started from LicenseActivate is handled; a cancelled chooser
		// gives null data or no account name, and nothing is stored.
		switch (requestCode) {
			case ACTIVATE:
				if (data != null) {
					final String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (account != null) {
						PreferenceManager.getDefaultSharedPreferences(this)
								.edit().putString("LicenseAccount", account).apply();
						LicenseChecker.getInstance(this).refresh();
					}
				}
				break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	@TargetApi(14)
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String defaultPrivacy =
				PrivacyChoice.Choice.Unknown.name();
		// A missing key counts as Unknown. Until another choice is stored, the activity opens
		// PrivacyActivity and finishes without loading preferences, which leaves
		// getPreferenceScreen null for the other callbacks and explains their null checks.
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getString("PrivacyPermission", defaultPrivacy)
				.equals(defaultPrivacy)) {
			this.startActivity(new Intent(this, PrivacyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			this.finish();
		} else {
			this.addPreferencesFromResource(R.xml.preferences);
			this.setContentView(R.layout.preferences);
			// From API 14 the action-bar switch replaces the EnableApp checkbox, so the checkbox
			// is removed; below 14 it stays and the enable button ticks it.
			if (Build.VERSION.SDK_INT >= 14) {
				this.removePreferenceRecursive(
						this.getPreferenceScreen(),
						this.findPreference("EnableApp"));
			}
			this.findViewById(R.id.enablebutton).setOnClickListener(new View.OnClickListener() {
				@SuppressLint("ObsoleteSdkInt")
				@Override
				@TargetApi(14)
				public final void onClick(final View view) {
					// Below 14 the checkbox is ticked so its view and stored value change
					// together; from 14 the value is written directly and the switch follows
					// through updateEnabledState.
					if (Build.VERSION.SDK_INT < 14) {
						((CheckBoxPreference) RotateSettingsActivity.this.findPreference("EnableApp")).setChecked(true);
					} else {
						RotateSettingsActivity.this.getPreferenceScreen().
								getSharedPreferences()
								.edit()
								.putBoolean("EnableApp", true)
								.apply();
					}
					RotateService.bind(RotateSettingsActivity.this, RotateSettingsActivity.this);
					RotateSettingsActivity.this.updateEnabledState();
				}
			});
			this.findPreference("PerAppPreferencesDialog")
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public final boolean onPreferenceClick(final Preference pref) {
							final Intent intent =
									new Intent(RotateSettingsActivity.this, PerAppSettingsActivity.class);
							RotateSettingsActivity.this.startActivity(intent);
							return true;
						}
					});
			this.findPreference("PrivacyPermission")
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public final boolean onPreferenceClick(final Preference pref) {
							final Intent intent =
									new Intent(RotateSettingsActivity.this, PrivacyActivity.class);
							RotateSettingsActivity.this.startActivity(intent);
							return true;
						}
					});
			this.findPreference("Permissions")
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public final boolean onPreferenceClick(final Preference pref) {
							RequestPermissionActivity.launchIfNeeded(RotateSettingsActivity.this, true);
							return true;
						}
					});
			final Preference pLicense = this.findPreference("License");
			// A licensed copy drops the whole License entry. Otherwise LicenseActivate opens an
			// account chooser limited to the two listed account types, and the pick returns in
			// onActivityResult under ACTIVATE.
			if (LicenseChecker.getInstance(this).isLicensed()) {
				this.removePreferenceRecursive(this.getPreferenceScreen(), pLicense);
			} else {
				this.findPreference("LicenseActivate").
						setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public final boolean onPreferenceClick(final Preference pref) {
								final Intent intent = AccountManager
										.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"}, false,
												null, null, null, null);
								RotateSettingsActivity.this.startActivityForResult(intent, ACTIVATE);
								return true;
							}
						});
			}
			// These casts assume the XML declares each key with this preference type; a mismatch
			// throws ClassCastException here.
			this.globalRotationPref = (ListPreference) this.findPreference(RotationKey.GLOBAL.prefKey);
			this.notificationRotationsPref =
					(MultiSelectListPreference) this.findPreference("NotificationRotations");
			this.keyguardPref = (ListPreference) this.findPreference(RotationKey.KEYGUARD.prefKey);
			this.keyboardPref = (ListPreference) this.findPreference(RotationKey.KEYBOARD.prefKey);
			this.dockedPref = (ListPreference) this.findPreference(RotationKey.DOCKED.prefKey);
			this.headphonePref = (ListPreference) this.findPreference(RotationKey.HEADPHONE.prefKey);
			this.chargingPref = (ListPreference) this.findPreference(RotationKey.CHARGING.prefKey);
			this.systemAutoPref = (ListPreference) this.findPreference("SystemAutoRotation");
			this.systemManualPref = (ListPreference) this.findPreference("SystemManualRotation");
			this.perAppPreferencesBox =
					(CheckBoxPreference) this.findPreference("PerAppPreferences");
			this.aboutView = (TextView) this.findViewById(R.id.textViewAbout);

			// From API 26 the ShowNotification switch is removed; below it, the icon option is
			// enabled only while ShowNotification is on.
			if (Build.VERSION.SDK_INT >= 26) {
				this.removePreferenceRecursive(this.getPreferenceScreen(), this.findPreference("ShowNotification"));
			} else {
				this.findPreference("ShowNotificationIcon")
						.setDependency("ShowNotification");
			}
			// Below Jelly Bean the icon option is removed as well.
			if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
				this.removePreferenceRecursive(this.getPreferenceScreen(), this.findPreference("ShowNotificationIcon"));
			}

			// Labels and names come from the same supported set in the same order, so index i in
			// both arrays names one rotation.
			this.globalRotationPref.setEntries(Rotation.toLabels(this, Rotation.getSupported(this)));
			this.globalRotationPref.setEntryValues(Rotation.toNames(Rotation.getSupported(this)));
			// getEntry is null when the stored value matches no entry value, for instance a
			// rotation this device does not support; the value is then reset to the default sensor
			// rotation.
			if (this.globalRotationPref.getEntry() == null) {
				// fix illegal setting?
				this.globalRotationPref.setValue(Rotation.getDefaultSensorRotation(this).name());
			}

			this.notificationRotationsPref.minimumSelected = 2;
			this.notificationRotationsPref.entries = Rotation.toLabels(this, Rotation.getSupported(this));
			this.notificationRotationsPref.entryValues = Rotation.toNames(Rotation.getSupported(this));
			final HashSet<String> notificationDefaults =
					new HashSet<>(Arrays.asList(Rotation.toNames(Rotation.getDefaultSet(this))));
			// Only apply the defaults when nothing has been stored yet
			if (!this.notificationRotationsPref.getSharedPreferences()
					.contains(this.notificationRotationsPref.getKey())) {
				this.notificationRotationsPref.setValues(notificationDefaults);
			}

			// Two pseudo-values precede the lock-free rotations, and labels and values are
			// concatenated in the same order: label 0 pairs with UNCHANGED, label 1 with GLOBAL,
			// label 2 with the first rotation name.
			final EnumSet<Rotation> keyguardKeys = Rotation.getSupportedNoLock(this);
			final String[] keyguard_entries = Rotation.concat(
					new String[]{
							this.getString(R.string.orientation_unchanged),
							this.getString(R.string.orientation_global)},
					Rotation.toLabels(this, keyguardKeys));
			this.keyguardPref.setEntries(keyguard_entries);
			this.keyguardPref.setEntryValues(Rotation.concat(
					new String[]{"UNCHANGED", "GLOBAL"},
					Rotation.toNames(keyguardKeys)));

			if (this.keyguardPref.getEntry() == null) {
				// fix illegal setting?
				this.keyguardPref.setValue(RotationKey.KEYGUARD.defaultValue(this));
			}
			// The value is repaired before removal on API 26 and above, so a stored keyguard value
			// stays among the entry values even though the option is hidden.
			if (Build.VERSION.SDK_INT >= 26) {
				this.keyguardPref.setEnabled(false);
				this.removePreferenceRecursive(this.getPreferenceScreen(), this.keyguardPref);
			}


			// Keyboard, docked, headphone and charging lists share one pattern: an UNCHANGED
			// entry, then the lock-free supported rotations, then a reset to the key's default if
			// the stored value matches none of them.
			final EnumSet<Rotation> keyboardKeys = Rotation.getSupportedNoLock(this);
			final String[] keyboard_entries = Rotation.concat(
					new String[]{this.getString(R.string.orientation_unchanged)},
					Rotation.toLabels(this, keyboardKeys));
			this.keyboardPref.setEntries(keyboard_entries);
			this.keyboardPref.setEntryValues(Rotation.concat(
					new String[]{"UNCHANGED"},
					Rotation.toNames(keyboardKeys)));

			if (this.keyboardPref.getEntry() == null) {
				// fix illegal setting?
				this.keyboardPref.setValue(RotationKey.KEYBOARD.defaultValue(this));
			}

			final EnumSet<Rotation> dockedKeys = Rotation.getSupportedNoLock(this);
			final String[] docked_entries = Rotation.concat(
					new String[]{this.getString(R.string.orientation_unchanged)},
					Rotation.toLabels(this, dockedKeys));
			this.dockedPref.setEntries(docked_entries);
			this.dockedPref.setEntryValues(Rotation.concat(
					new String[]{"UNCHANGED"},
					Rotation.toNames(dockedKeys)));

			if (this.dockedPref.getEntry() == null) {
				// fix illegal setting?
				this.dockedPref.setValue(RotationKey.DOCKED.defaultValue(this));
			}

			final EnumSet<Rotation> headphoneKeys = Rotation.getSupportedNoLock(this);
			final String[] headphone_entries = Rotation.concat(
					new String[]{this.getString(R.string.orientation_unchanged)},
					Rotation.toLabels(this, headphoneKeys));
			this.headphonePref.setEntries(headphone_entries);
			this.headphonePref.setEntryValues(Rotation.concat(
					new String[]{"UNCHANGED"},
					Rotation.toNames(headphoneKeys)));

			if (this.headphonePref.getEntry() == null) {
				// fix illegal setting?
				this.headphonePref.setValue(RotationKey.HEADPHONE.defaultValue(this));
			}

			final EnumSet<Rotation> chargingKeys = Rotation.getSupportedNoLock(this);
			final String[] charging_entries = Rotation.concat(
					new String[]{this.getString(R.string.orientation_unchanged)},
					Rotation.toLabels(this, chargingKeys));
			this.chargingPref.setEntries(charging_entries);
			this.chargingPref.setEntryValues(Rotation.concat(
					new String[]{"UNCHANGED"},
					Rotation.toNames(chargingKeys)));

			if (this.chargingPref.getEntry() == null) {
				// fix illegal setting?
				this.chargingPref.setValue(RotationKey.CHARGING.defaultValue(this));
			}

			// With no sensor rotations both system lists are removed from the screen, but the auto
			// list is still filled from the manual rotations with LOCK as fallback.
			if (Rotation.getSensorSupported(this).isEmpty()) {
				// Disable auto-rotate settings
				this.removePreferenceRecursive(this.getPreferenceScreen(), this.systemAutoPref);
				this.removePreferenceRecursive(this.getPreferenceScreen(), this.systemManualPref);
				final EnumSet<Rotation> systemKeys = Rotation.getManualSupported(this);
				final String[] system_entries = Rotation.concat(
						new String[]{this.getString(R.string.orientation_unchanged)},
						Rotation.toLabels(this, systemKeys));
				this.systemAutoPref.setEntries(system_entries);
				this.systemAutoPref.setEntryValues(Rotation.concat(
						new String[]{"UNCHANGED"},
						Rotation.toNames(systemKeys)));

				if (this.systemAutoPref.getEntry() == null) {
					// fix illegal setting?
					this.systemAutoPref.setValue(Rotation.LOCK.name());
				}
			} else {
				// Show auto-rotate settings
				final EnumSet<Rotation> systemKeys = Rotation.getSensorSupported(this);
				final String[] system_entries = Rotation.concat(
						new String[]{this.getString(R.string.orientation_unchanged)},
						Rotation.toLabels(this, systemKeys));
				this.systemAutoPref.setEntries(system_entries);
				this.systemAutoPref.setEntryValues(Rotation.concat(
						new String[]{"UNCHANGED"},
						Rotation.toNames(systemKeys)));

				if (this.systemAutoPref.getEntry() == null) {
					// fix illegal setting?
					this.systemAutoPref.setValue(Rotation.FORCEDAUTO.name());
				}
			}

			// The manual list is filled on both branches and falls back to LOCK.
			final EnumSet<Rotation> systemKeys = Rotation.getManualSupported(this);
			final String[] system_entries = Rotation.concat(
					new String[]{this.getString(R.string.orientation_unchanged)},
					Rotation.toLabels(this, systemKeys));
			this.systemManualPref.setEntries(system_entries);
			this.systemManualPref.setEntryValues(Rotation.concat(
					new String[]{"UNCHANGED"},
					Rotation.toNames(systemKeys)));

			if (this.systemManualPref.getEntry() == null) {
				// fix illegal setting?
				this.systemManualPref.setValue(Rotation.LOCK.name());
			}

			// Once connected, onServiceConnected fills the summaries and starts listening to
			// preference changes.
			RotateService.bind(this, this);

			// Prepare to notify user on whether license is still valid or not
			this.licenseManager = LicenseChecker.getInstance(this.getApplicationContext());
			this.licenseManager.addListener(this);
			this.licenseManager.refresh();

			// Passes false here, unlike the Permissions preference, which passes true.
			RequestPermissionActivity.launchIfNeeded(this, false);
		}
	}

	@Override
	protected void onPause() {
		// Marks the preferences as changed for backup each time the screen leaves the foreground.
		BackupManager.dataChanged(this.getPackageName());
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the about text without a message, so any message shown by an earlier onResult
		// is dropped.
		this.updateAboutText(null);
	}

	@Override
	protected void onDestroy() {
		// The privacy branch loads no screen and never registers, so there is nothing to
		// unregister.
		if (this.getPreferenceScreen() != null) {
			this.getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}
		if (this.licenseManager != null) {
			this.licenseManager.removeListener(this);
		}
		// unbindService throws when this activity holds no binding, as after the privacy branch;
		// the exception is ignored.
		try {
			this.unbindService(this);
		} catch (final Exception ex) {
			// ignore
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onServiceConnected(final ComponentName className, final IBinder service) {
		// Registration waits for the connection, so preference changes drive the UI only while
		// bound; onServiceDisconnected undoes it.
		this.updateSummaries();
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onServiceDisconnected(final ComponentName className) {
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	private void updateSummaries() {
		// Runs on the UI thread whichever thread calls it.
		this.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				RotateSettingsActivity.this.globalRotationPref
						.setSummary(RotateSettingsActivity.this.globalRotationPref.getEntry());
				RotateSettingsActivity.this.keyguardPref
						.setSummary(RotateSettingsActivity.this.keyguardPref.getEntry());
				RotateSettingsActivity.this.keyboardPref
						.setSummary(RotateSettingsActivity.this.keyboardPref.getEntry());
				RotateSettingsActivity.this.dockedPref
						.setSummary(RotateSettingsActivity.this.dockedPref.getEntry());
				RotateSettingsActivity.this.headphonePref
						.setSummary(RotateSettingsActivity.this.headphonePref.getEntry());
				RotateSettingsActivity.this.chargingPref
						.setSummary(RotateSettingsActivity.this.chargingPref.getEntry());
				RotateSettingsActivity.this.systemAutoPref
						.setSummary(RotateSettingsActivity.this.systemAutoPref.getEntry());
				RotateSettingsActivity.this.systemManualPref
						.setSummary(RotateSettingsActivity.this.systemManualPref.getEntry());
				// Joins the labels of the selected rotations with ", ", e.g. values A and B give
				// "labelA, labelB" in the set's iteration order. Unparsable values are skipped,
				// and an empty or null selection leaves the summary null.
				String entries = null;
				final Set<String> selected = RotateSettingsActivity.this.notificationRotationsPref
						.selectedValues;
				if (selected != null && !selected.isEmpty()) {
					for (final String value : selected) {
						final Rotation entry = Rotation.parse(value);
						if (entry != null) {
							if (entries == null) {
								entries = RotateSettingsActivity.this.getString(entry.labelRes);
							} else {
								entries = entries + ", " + RotateSettingsActivity.this
										.getString(entry.labelRes);
							}
						}
					}
				}
				RotateSettingsActivity.this.notificationRotationsPref.setSummary(entries);

				// If license almost expired, ask user
				if (RotateSettingsActivity.this.licenseManager != null) {
					if (RotateSettingsActivity.this.licenseManager.needsWarning()) {
						RotateSettingsActivity.this.startActivity(new Intent(RotateSettingsActivity.this,
								WarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.putExtra("MESSAGE", RotateSettingsActivity.this.getResources()
										.getString(R.string.trialalmostexpired,
												RotateSettingsActivity.this.licenseManager.getRemainingTrialDays())));
					}
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	@TargetApi(14)
	public void onSharedPreferenceChanged(final SharedPreferences data, final String key) {

		// Top switch is controlled by option menu item
		if (key.equals("EnableApp")) {
			this.updateEnabledState();
			return;
		}

		// Update "per app preferences" checkbox if it is out of sync
		if (key.equals("PerAppPreferences")) {
			this.perAppPreferencesBox.setChecked(data.getBoolean(key, false));
		}

		// Rebind the service when the notification setting changes
		if (key.equals("ShowNotification")) {
			RotateService.bind(this, this);
		}

		// Sync list values with the stored preferences
		ListPreference updated = null;
		if (key.equals(RotationKey.GLOBAL.prefKey)) {
			updated = this.globalRotationPref;
			this.globalRotationPref.setValue(RotationKey.GLOBAL.valueFrom(this, data));
		} else if (key.equals(RotationKey.CHARGING.prefKey)) {
			updated = this.chargingPref;
			this.chargingPref.setValue(RotationKey.CHARGING.valueFrom(this, data));
		} else if (key.equals(RotationKey.DOCKED.prefKey)) {
			updated = this.dockedPref;
			this.dockedPref.setValue(RotationKey.DOCKED.valueFrom(this, data));
		} else if (key.equals(RotationKey.HEADPHONE.prefKey)) {
			updated = this.headphonePref;
			this.headphonePref.setValue(RotationKey.HEADPHONE.valueFrom(this, data));
		} else if (key.equals(RotationKey.KEYBOARD.prefKey)) {
			updated = this.keyboardPref;
			this.keyboardPref.setValue(RotationKey.KEYBOARD.valueFrom(this, data));
		} else if (key.equals(RotationKey.KEYGUARD.prefKey)) {
			updated = this.keyguardPref;
			this.keyguardPref.setValue(RotationKey.KEYGUARD.valueFrom(this, data));
		}

		// Move the check mark in an open list dialog
		if (updated != null) {
			// findIndexOfValue gives -1 when the value matches no entry. Posting defers
			// setItemChecked until the open dialog's list view runs its queue.
			final int index = updated.findIndexOfValue(updated.getValue());
			final AlertDialog dialog = (AlertDialog) updated.getDialog();
			if (dialog != null) {
				dialog.getListView().post(new Runnable() {
					@Override
					public final void run() {
						dialog.getListView().setItemChecked(index, true);
					}
				});
			}
		}

		this.updateSummaries();
	}

	@Override
	public void onClick(final View v) {
		// Set on aboutView only in the branch of updateAboutText where licenseManager is non-null;
		// clicking the buy text starts a license check.
		assert this.licenseManager != null;
		this.licenseManager.checkLicense(this);
	}

	/**
	 * Update the about text to show license state/ details.
	 *
	 * @param message optional message to be appended to the license line, or {@code null}
	 */
	private void updateAboutText(final String message) {
		// post runs the update on the UI thread, so onResult may call this from any thread.
		if (this.aboutView != null) {
			try {
				this.aboutView.post(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						if ("google".equals("kddi") || RotateSettingsActivity.this.licenseManager == null ||
								RotateSettingsActivity.this.licenseManager.isLicensed() || RotateSettingsActivity.this.licenseManager.debuggable) {
							RotateSettingsActivity.this.aboutView.setVisibility(View.GONE);
							RotateSettingsActivity.this
									.removePreferenceRecursive(RotateSettingsActivity.this
											.getPreferenceScreen(), RotateSettingsActivity.this
											.findPreference("License"));
						} else {
							RotateSettingsActivity.this.aboutView.setVisibility(View.VISIBLE);
							String text = "<h1><b>" +
									RotateSettingsActivity.this.getString(R.string.app_description) +
									"</b></h1>";
							text = text + "<p><b>" +
									RotateSettingsActivity.this.getString(R.string.about_copyright) +
									"<br/>";
							if (RotateSettingsActivity.this.licenseManager.isInTrialPeriod()) {
								text = text + RotateSettingsActivity.this.getString(R.string.about_trial,
										RotateSettingsActivity.this.licenseManager.getRemainingTrialDays());
							} else {
								text =
										text + RotateSettingsActivity.this.getString(R.string.about_trial_expired);
							}
							if (message == null) {
								text = text + "</b></p>";
							} else {
								text = text + " " + message + "</b></p>";
							}
							// The empty href only styles the heading as a link; clicks are handled
							// by the listener on the whole view.
							text = text + "<h2><a href=\"\">" +
									RotateSettingsActivity.this.getString(R.string.about_buy_license) +
									"</a></h2>";
							RotateSettingsActivity.this.aboutView.setText(Html.fromHtml(text));
							RotateSettingsActivity.this.aboutView.setOnClickListener(RotateSettingsActivity.this);
						}
					}
				});
			} catch (final Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Each license result rebuilds the about text with the checker's message appended to the trial
	 * line.
	 */
	@Override
	public final void onResult(final String message) {
		if ("google".equals("kddi") && this.licenseManager != null && this.licenseManager.isErrorState()) {
			this.startActivity(new Intent(this, WarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("MESSAGE", this.getResources().getString(R.string.not_authorized))
					.putExtra("GOTOMARKET", false));
			this.finish();
		} else {
			this.updateAboutText(message);
		}
	}

}
