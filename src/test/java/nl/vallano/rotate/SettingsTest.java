/*
 * Robolectric tests for the settings screen and the screens around it: the privacy choice, the
 * permission prompts, the warning dialog, the license trial and the multi-select notification
 * rotations preference. Each test starts from the context that Fixtures.fresh(true) returns and
 * reads or seeds the default SharedPreferences that these screens read and write. The settings()
 * helper marks the permission prompts as already offered before building the activity, so tests
 * reach the preference list. idle() drains the main looper so posted work and dialog clicks take
 * effect before asserting. next() pops started intents from the application shadow, so each call
 * consumes one intent.
 */
package nl.vallano.rotate;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import nl.vallano.preference.MultiSelectListPreference;
import unnamed.LicenseChecker;
import unnamed.Rotation;
import unnamed.RotationKey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = (Application) Fixtures.fresh(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Runs everything queued on the main looper, so work the screens post there has finished
	 * before a test checks its effect.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RotateSettingsActivity settings() {
		// the permission prompts were already offered for this version
		prefs.edit().putInt("PermissionsVersionChecked", 6035).commit();
		RotateSettingsActivity a = Robolectric.buildActivity(RotateSettingsActivity.class).setup().get();
		// setup() drives create, start and resume; idling afterwards lets anything those callbacks
		// posted settle the summaries and views.
		idle();
		return a;
	}

	/**
	 * Pops the oldest intent started through the application and returns null once none are left,
	 * which tests use to prove nothing was launched.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * ListPreference entries are CharSequence, and assertArrayEquals compares with equals, where a
	 * String only equals another String, so they are converted first.
	 */
	private static String[] strings(CharSequence[] values) {
		String[] out = new String[values.length];
		for (int i = 0; i < values.length; i++) out[i] = values[i].toString();
		return out;
	}

	private String label(Rotation r) {
		return app.getString(r.labelRes);
	}

	@Test
	public void firstStartAsksForPrivacyChoiceAndStoresIt() {
		// Clears any choice the fixture stored, so this run behaves like a first start.
		prefs.edit().remove("PrivacyPermission").commit();
		Activity launcher = Robolectric.buildActivity(RotateSettingsActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		assertEquals(PrivacyActivity.class.getName(), next().getComponent().getClassName());
		int[] buttons = {R.id.grant, R.id.refuse};
		String[] stored = {"Granted", "Refused"};
		// Round 0 taps grant and expects "Granted", round 1 taps refuse and expects "Refused";
		// either way the privacy screen finishes and returns to settings.
		for (int i = 0; i < 2; i++) {
			Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
			privacy.findViewById(buttons[i]).performClick();
			assertEquals(stored[i], prefs.getString("PrivacyPermission", null));
			assertEquals(RotateSettingsActivity.class.getName(), next().getComponent().getClassName());
			assertTrue(privacy.isFinishing());
		}
	}

	@Test
	public void settingsScreenOffersSupportedRotations() {
		RotateSettingsActivity a = settings();
		EnumSet<Rotation> supported = Rotation.getSupported(app);
		ListPreference rotation = (ListPreference) a.findPreference("Rotation");
		// The main Rotation list offers exactly the supported rotations, labels as entries and
		// enum names as values, with the selected entry as its summary.
		assertArrayEquals(Rotation.toLabels(app, supported), strings(rotation.getEntries()));
		assertArrayEquals(Rotation.toNames(supported), strings(rotation.getEntryValues()));
		assertNotNull(rotation.getSummary());
		assertEquals(rotation.getEntry(), rotation.getSummary());
		// findPreference returns null for these keys, so the screen must not contain them.
		assertNull(a.findPreference("KeyguardRotation"));
		assertNull(a.findPreference("EnableApp"));
		assertNull(a.findPreference("ShowNotification"));
		// The trigger lists offer the supported rotations without LOCK, with UNCHANGED first; if
		// noLock gave [PORTRAIT, LANDSCAPE], the values would be [UNCHANGED, PORTRAIT, LANDSCAPE].
		// The key is passed as the assert message to name the failing list.
		EnumSet<Rotation> noLock = Rotation.getSupportedNoLock(app);
		assertFalse(noLock.contains(Rotation.LOCK));
		for (String key : new String[]{"KeyboardRotation", "DockedRotation", "HeadphoneRotation", "ChargingRotation"}) {
			ListPreference p = (ListPreference) a.findPreference(key);
			assertArrayEquals(key, Rotation.concat(new String[]{"UNCHANGED"}, Rotation.toNames(noLock)), strings(p.getEntryValues()));
			assertArrayEquals(key, Rotation.concat(new String[]{app.getString(R.string.orientation_unchanged)}, Rotation.toLabels(app, noLock)), strings(p.getEntries()));
			assertNotNull(key, p.getSummary());
			assertEquals(key, p.getEntry(), p.getSummary());
		}
	}

	@Test
	public void badStoredRotationsAreResetValidOnesKept() {
		// Two keys get an unknown value and one a valid value: opening the screen must reset each
		// "BOGUS" to that key's own default and leave "LANDSCAPE" as it is.
		prefs.edit().putString("Rotation", "BOGUS").putString("DockedRotation", "BOGUS").putString("KeyboardRotation", "LANDSCAPE").commit();
		settings();
		assertEquals(Rotation.getDefaultSensorRotation(app).name(), prefs.getString("Rotation", null));
		assertEquals(RotationKey.DOCKED.defaultValue(app), prefs.getString("DockedRotation", null));
		assertEquals("LANDSCAPE", prefs.getString("KeyboardRotation", null));
	}

	@Test
	public void enableSwitchTogglesListAndDisabledView() {
		RotateSettingsActivity a = settings();
		// Advances the looper by 100 ms, so work posted with a delay up to that has run before the
		// action bar switch is looked up through the decor view.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		CompoundButton toggle = (CompoundButton) a.getWindow().getDecorView().findViewById(R.id.switchForActionBar);
		assertTrue(toggle.isChecked());
		toggle.setChecked(false);
		idle();
		// Each getBoolean default is the opposite of the expected value, so a missing key also
		// fails the assert.
		assertFalse(prefs.getBoolean("EnableApp", true));
		assertEquals(View.GONE, a.findViewById(android.R.id.list).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.disabled).getVisibility());
		// The disabled panel's enable button must undo all three effects of unchecking and check
		// the switch again.
		a.findViewById(R.id.enablebutton).performClick();
		idle();
		assertTrue(prefs.getBoolean("EnableApp", false));
		assertTrue(toggle.isChecked());
		assertEquals(View.VISIBLE, a.findViewById(android.R.id.list).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.disabled).getVisibility());
	}

	@Test
	public void aboutTextShowsTrialDaysAndOpensStore() {
		RotateSettingsActivity a = settings();
		TextView about = (TextView) a.findViewById(R.id.textViewAbout);
		String text = about.getText().toString();
		long days = LicenseChecker.getInstance(app).getRemainingTrialDays();
		// Either 7 or 8 is accepted for the fresh trial; the about text must contain about_trial
		// formatted with that same count, plus the buy prompt.
		assertTrue(days == 7 || days == 8);
		assertTrue(text, text.contains(app.getString(R.string.about_trial, days)));
		assertTrue(text, text.contains(app.getString(R.string.about_buy_license)));
		// Tapping the about text must open the store page for this package with ACTION_VIEW.
		about.performClick();
		Intent store = next();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=nl.vallano.rotate"));
	}

	/**
	 * Invokes the click listener directly rather than tapping; throws NullPointerException if the
	 * key is absent or has no listener.
	 */
	private void click(RotateSettingsActivity a, String key) {
		Preference p = a.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void preferencesOpenTheirScreens() {
		RotateSettingsActivity a = settings();
		// keys and screens are parallel arrays; each click should start exactly one activity, so
		// next() stays paired with its key.
		String[] keys = {"PerAppPreferencesDialog", "PrivacyPermission", "Permissions"};
		Class<?>[] screens = {PerAppSettingsActivity.class, PrivacyActivity.class, RequestPermissionActivity.class};
		for (int i = 0; i < keys.length; i++) {
			click(a, keys[i]);
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void licenseActivateStoresChosenAccount() {
		RotateSettingsActivity a = settings();
		click(a, "LicenseActivate");
		Intent chooser = shadowOf(a).peekNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertFalse(prefs.contains("LicenseAccount"));
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		assertEquals("user@example.com", prefs.getString("LicenseAccount", null));
	}

	@Test
	public void storedChangesSyncIntoScreen() {
		RotateSettingsActivity a = settings();
		prefs.edit().putString("Rotation", "LOCK").putBoolean("PerAppPreferences", false).commit();
		idle();
		ListPreference rotation = (ListPreference) a.findPreference("Rotation");
		assertEquals("LOCK", rotation.getValue());
		assertEquals(label(Rotation.LOCK), rotation.getSummary());
		assertFalse(((CheckBoxPreference) a.findPreference("PerAppPreferences")).isChecked());
	}

	@Test
	public void permissionPromptLaunchedOncePerVersion() {
		RequestPermissionActivity.launchIfNeeded(app, false);
		assertEquals(RequestPermissionActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(6035, prefs.getInt("PermissionsVersionChecked", 0));
		RequestPermissionActivity.launchIfNeeded(app, false);
		assertNull(next());
		RequestPermissionActivity.launchIfNeeded(app, true);
		assertEquals(RequestPermissionActivity.class.getName(), next().getComponent().getClassName());
	}

	/**
	 * Checks the newest alert shows the given message, presses OK, expects a for-result start with
	 * the given Settings action, then returns RESULT_OK so the activity goes on to its next
	 * prompt.
	 */
	private void okAndReturn(Activity a, int message, String action) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(action, settings.getAction());
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		idle();
	}

	@Test
	public void permissionPromptsChainOverlayWriteAccessibility() {
		// With overlays denied and the write-settings app op set to MODE_ERRORED, the prompts come
		// in a fixed order (overlay, write settings, accessibility), and the activity finishes
		// after the third returns.
		ShadowSettings.setCanDrawOverlays(false);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Activity a = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
		okAndReturn(a, R.string.dialog_permission_overlay_message, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		okAndReturn(a, R.string.dialog_permission_writesettings_message, Settings.ACTION_MANAGE_WRITE_SETTINGS);
		okAndReturn(a, R.string.dialog_accessibility_service_message, Settings.ACTION_ACCESSIBILITY_SETTINGS);
		assertTrue(a.isFinishing());
	}

	@Test
	public void nothingToAskFinishesAndLeavingWithoutAccessibilityTurnsPerAppOff() {
		// With overlays allowed and per-app rules off, nothing is asked and the activity finishes
		// at once.
		ShadowSettings.setCanDrawOverlays(true);
		prefs.edit().putBoolean("PerAppPreferences", false).commit();
		assertTrue(Robolectric.buildActivity(RequestPermissionActivity.class).setup().get().isFinishing());
		// With per-app rules on, only the accessibility prompt appears; declining it finishes the
		// activity.
		prefs.edit().putBoolean("PerAppPreferences", true).commit();
		ActivityController<RequestPermissionActivity> c = Robolectric.buildActivity(RequestPermissionActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_accessibility_service_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(c.get().isFinishing());
		// destroy() runs the teardown callbacks, after which PerAppPreferences must have been
		// turned off.
		c.destroy();
		assertFalse(prefs.getBoolean("PerAppPreferences", true));
	}

	@Test
	public void warningOkOpensStoreUnlessNotToMarket() {
		// The MESSAGE extra becomes the alert text, and OK opens the store page and finishes.
		Activity w = Robolectric.buildActivity(WarningActivity.class, new Intent(app, WarningActivity.class).putExtra("MESSAGE", "Buy?")).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buy?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(next().getDataString().startsWith("market://details?id=nl.vallano.rotate"));
		assertTrue(w.isFinishing());
		// With GOTOMARKET set to false, OK only finishes, and next() being null confirms no
		// activity was started.
		w = Robolectric.buildActivity(WarningActivity.class, new Intent(app, WarningActivity.class).putExtra("MESSAGE", "No").putExtra("GOTOMARKET", false)).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(next());
		assertTrue(w.isFinishing());
	}

	@Test
	public void storeStandInAnswersNotLicensedAndTrialStays() throws Exception {
		LicenseChecker checker = LicenseChecker.getInstance(app);
		// A one-element array lets the anonymous listener count answers, since captured locals
		// must be effectively final.
		final int[] answers = {0};
		LicenseChecker.Listener listener = new LicenseChecker.Listener() {
			@Override
			public void onResult(String data) {
				answers[0]++;
			}
		};
		checker.addListener(listener);
		checker.refresh();
		for (int i = 0; i < 100 && answers[0] == 0; i++) {
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(answers[0] > 0);
		assertTrue(checker.isDetermined());
		assertTrue(checker.isNotLicensed());
		assertTrue(checker.isInTrialPeriod());
	}

	private AlertDialog openNotificationRotations(RotateSettingsActivity a) {
		MultiSelectListPreference p = (MultiSelectListPreference) a.findPreference("NotificationRotations");
		// Clicks through the preference screen so the preference builds and shows its dialog,
		// which is then returned for ticking items and pressing buttons.
		p.performClick(a.getPreferenceScreen());
		idle();
		return (AlertDialog) p.getDialog();
	}

	private static void setChecked(AlertDialog dialog, int index, boolean checked) {
		ListView list = dialog.getListView();
		// Clicks a row only when its state differs, so the call sets a state instead of toggling;
		// getChildAt(index) expects that row to be laid out as a child, with the first item at
		// child 0.
		if (list.isItemChecked(index) != checked) list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
	}

	@Test
	public void multiSelectNeedsTwoAndStoresSet() {
		RotateSettingsActivity a = settings();
		String before = prefs.getString("NotificationRotations", null);
		AlertDialog dialog = openNotificationRotations(a);
		String[] values = Rotation.toNames(Rotation.getSupported(app));
		// Leaves only LOCK ticked; OK must then show the multiselect_minimum message for 2 and
		// leave the stored value as it was.
		for (int i = 0; i < values.length; i++) setChecked(dialog, i, values[i].equals("LOCK"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.multiselect_minimum, 2), shadowOf(message).getMessage().toString());
		assertEquals(before, prefs.getString("NotificationRotations", null));
		// The same dialog is used again: after PORTRAIT is also ticked, OK stores the set as
		// HashSet.toString(), such as "[LOCK, PORTRAIT]" in hash order.
		setChecked(dialog, Arrays.asList(values).indexOf("PORTRAIT"), true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String stored = prefs.getString("NotificationRotations", null);
		assertEquals(new HashSet<>(Arrays.asList("LOCK", "PORTRAIT")).toString(), stored);
		String summary = a.findPreference("NotificationRotations").getSummary().toString();
		// The summary joins the labels with ", ", and either order is accepted.
		assertTrue(summary, summary.equals(label(Rotation.LOCK) + ", " + label(Rotation.PORTRAIT)) || summary.equals(label(Rotation.PORTRAIT) + ", " + label(Rotation.LOCK)));
	}

	@Test
	public void multiSelectIgnoresUnknownValuesAndCancelKeepsStore() {
		// A stored "[BOGUS, LOCK]" must show only LOCK's label and tick only LOCK, ignoring BOGUS.
		prefs.edit().putString("NotificationRotations", "[BOGUS, LOCK]").commit();
		RotateSettingsActivity a = settings();
		assertEquals(label(Rotation.LOCK), a.findPreference("NotificationRotations").getSummary().toString());
		AlertDialog dialog = openNotificationRotations(a);
		String[] values = Rotation.toNames(Rotation.getSupported(app));
		for (int i = 0; i < values.length; i++) assertEquals(values[i].equals("LOCK"), dialog.getListView().isItemChecked(i));
		setChecked(dialog, 0, true);
		// Ticking item 0 and then cancelling must keep the stored string unchanged, BOGUS
		// included.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("[BOGUS, LOCK]", prefs.getString("NotificationRotations", null));
	}
}
