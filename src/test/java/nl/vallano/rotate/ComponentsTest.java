/*
 * Robolectric tests that drive the app's activities, services, widgets and preferences, and check
 * the stored preferences, started service intents and notification text that result. setUp copies
 * the supported rotations in declaration order, and the tests compute dialog and list positions
 * from that copy. Per-app rules are kept in a separate preferences file keyed by package name,
 * while global picks go to the default preferences under "Rotation". Helpers build an
 * accessibility service and feed it window events, register a created RotateService for binding,
 * and run the main looper so posted work finishes before assertions.
 */
package nl.vallano.rotate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import unnamed.Rotation;
import unnamed.RotationKey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
	private static final String PKG = "com.example.app", BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	private Application app;
	private List<Rotation> sup;

	@Before
	public void setUp() throws Exception {
		Fixtures.fresh(true);
		app = RuntimeEnvironment.getApplication();
		// Copied into a list so that indexOf gives a rotation's position; EnumSet iterates in
		// declaration order, which is the order the tests expect dialog items to follow.
		sup = new ArrayList<>(Rotation.getSupported(app));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private SharedPreferences perApp() {
		// Values in this file are Rotation names or "GLOBAL", stored under the package name, as
		// the assertions below read them.
		return app.getSharedPreferences(app.getPackageName() + "_PerApp_preferences", 0);
	}

	private static void idle() {
		// Runs all tasks queued on the main looper, so dialogs, broadcasts and posted callbacks
		// have completed before the test reads their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started() {
		// Returns and removes the next start-service intent recorded by the shadow application, or
		// null when nothing more was started.
		return shadowOf(app).getNextStartedService();
	}

	private RotateService bound() {
		RotateService s = Robolectric.buildService(RotateService.class).create().get();
		// Registers the created service's binder for bindService on RotateService, so components
		// that bind during the test reach this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RotateService.class), s.onBind(new Intent(app, RotateService.class)));
		return s;
	}

	private SelectActivity select() {
		// setup runs create, start and resume; idle then lets the dialog opened by the activity
		// appear, so getLatestAlertDialog can find it.
		SelectActivity a = Robolectric.buildActivity(SelectActivity.class).setup().get();
		idle();
		return a;
	}

	private static String text(RotateService s) {
		// Throws if the service never posted a foreground notification or that notification has no
		// text.
		return shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static int icon(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void selectDialogStoresGlobalPick() throws Exception {
		// A full-screen window event for PKG comes first, so the dialog has a foreground app whose
		// per-app entry it can write.
		event(accessibility(), PKG, true);
		bound();
		SelectActivity a = select();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sup.size(), shadowOf(d).getItems().length);
		assertEquals(app.getString(R.string.orientation_landscape), shadowOf(d).getItems()[sup.indexOf(Rotation.LANDSCAPE)]);
		// With no stored choice, the dialog preselects the sensor default.
		assertEquals(sup.indexOf(Rotation.getDefaultSensorRotation(app)), d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(sup.indexOf(Rotation.LANDSCAPE));
		assertEquals("LANDSCAPE", prefs().getString("Rotation", null));
		// A global pick writes the "Rotation" key and resets the foreground app's per-app entry to
		// GLOBAL.
		assertEquals("GLOBAL", perApp().getString(PKG, null));
		assertTrue(a.isFinishing());
	}

	@Test
	public void selectPerAppToggleStoresForForegroundAppOnly() throws Exception {
		event(accessibility(), PKG, true);
		RotateService s = bound();
		select();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The toggle is taken as the first child of the button bar, which is the parent of the
		// positive button.
		ToggleButton toggle = (ToggleButton) ((ViewGroup) d.findViewById(android.R.id.button1).getParent()).getChildAt(0);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		shadowOf(d).clickOnItem(sup.indexOf(Rotation.LANDSCAPE));
		// With the toggle on, the pick goes only to the per-app file, the global key stays unset,
		// and the bound service reports PERAPP as its source.
		assertEquals("LANDSCAPE", perApp().getString(PKG, null));
		assertNull(prefs().getString("Rotation", null));
		assertEquals(RotationKey.PERAPP, s.state.source);
	}

	@Test
	public void selectWithoutPerAppHasNoToggleAndCancelFinishes() throws Exception {
		// With PerAppPreferences switched off, the button bar must hold no toggle.
		prefs().edit().putBoolean("PerAppPreferences", false).commit();
		bound();
		SelectActivity a = select();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup bar = (ViewGroup) d.findViewById(android.R.id.button1).getParent();
		for (int i = 0; i < bar.getChildCount(); i++) assertFalse(bar.getChildAt(i) instanceof ToggleButton);
		d.cancel();
		idle();
		assertTrue(a.isFinishing());
	}

	/**
	 * Only packages given a launcher activity (a MAIN filter with the LAUNCHER category) are
	 * expected in the per-app list, as the NoUi package shows.
	 */
	private void install(String pkg, String label, boolean withActivity) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(p);
		if (!withActivity) return;
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(c, f);
	}

	private PerAppSettingsActivity perAppList(List<String> labels) throws Exception {
		install("com.example.zeta", "Zeta", true);
		install("com.example.alpha", "Alpha", true);
		install("com.example.mid", "Mid", true);
		install("com.example.noui", "NoUi", false);
		// Zeta gets a stored rule, so the list can be checked to put apps with rules ahead of
		// those without.
		perApp().edit().putString("com.example.zeta", "PORTRAIT").commit();
		PerAppSettingsActivity a = Robolectric.buildActivity(PerAppSettingsActivity.class).setup().get();
		// The adapter may not be set yet when setup returns, so this polls up to 300 times with 10
		// ms sleeps, about 3 seconds, running the looper each time; if it is still null, the next
		// line throws.
		for (int i = 0; i < 300 && a.getListAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		for (int i = 0; i < a.getListAdapter().getCount(); i++) labels.add(row(a, i, R.id.textViewAppName));
		return a;
	}

	private static String row(PerAppSettingsActivity a, int pos, int id) {
		ListAdapter ad = a.getListAdapter();
		// Inflates row pos without a recycled view and returns the text of the given TextView.
		return ((TextView) ad.getView(pos, null, a.getListView()).findViewById(id)).getText().toString();
	}

	@Test
	public void perAppListSortsAndStoresPick() throws Exception {
		List<String> labels = new ArrayList<>();
		PerAppSettingsActivity a = perAppList(labels);
		// Zeta, the one app with a rule, comes first even though its label sorts last; Alpha
		// precedes Mid, and NoUi is absent.
		assertEquals(0, labels.indexOf("Zeta"));
		assertTrue(labels.indexOf("Alpha") < labels.indexOf("Mid"));
		assertFalse(labels.contains("NoUi"));
		int alpha = labels.indexOf("Alpha");
		a.getListView().performItemClick(null, alpha, alpha);
		// The per-app dialog has one extra item ahead of the supported rotations, so a rotation's
		// item is its supported index plus one; if LANDSCAPE is at index 7, the item clicked is 8.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sup.indexOf(Rotation.LANDSCAPE) + 1);
		assertEquals("LANDSCAPE", perApp().getString("com.example.alpha", null));
		// The row's rotation text changes to the picked label without the list being reloaded.
		assertEquals(app.getString(R.string.orientation_landscape), row(a, alpha, R.id.textViewRotation));
	}

	@Test
	public void perAppDialogPreselectsAndFirstRowStoresGlobal() throws Exception {
		List<String> labels = new ArrayList<>();
		PerAppSettingsActivity a = perAppList(labels);
		a.getListView().performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Zeta's stored PORTRAIT is preselected at its supported index plus one.
		assertEquals(sup.indexOf(Rotation.PORTRAIT) + 1, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(0);
		assertEquals("GLOBAL", perApp().getString("com.example.zeta", null));
		// Item 0 stores GLOBAL, and the row then shows an empty rotation text.
		assertEquals("", row(a, 0, R.id.textViewRotation));
	}

	private RotateAccessibilityService accessibility() {
		RotateAccessibilityService acc = Robolectric.buildService(RotateAccessibilityService.class).create().get();
		// Called by hand, so the service is in its connected state before any event is sent.
		acc.onServiceConnected();
		return acc;
	}

	private Intent event(RotateAccessibilityService acc, String pkg, boolean full) {
		// Cleared first, so the returned intent is the one this event started, or null when it
		// started nothing.
		shadowOf(app).clearStartedServices();
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		e.setPackageName(pkg);
		e.setClassName(pkg + ".Main");
		// The full-screen flag is what the partial-window test below varies; only full-screen
		// events are expected to change the foreground app.
		e.setFullScreen(full);
		acc.onAccessibilityEvent(e);
		return started();
	}

	@Test
	public void accessibilityEventAppliesPerAppRotation() throws Exception {
		// The rule is stored before the service is created and before the event is sent.
		perApp().edit().putString(PKG, "LANDSCAPE").commit();
		RotateService s = Robolectric.buildService(RotateService.class).create().get();
		Intent update = event(accessibility(), PKG, true);
		assertEquals(new ComponentName(PKG, PKG + ".Main"), RotateAccessibilityService.getCurrentComponent());
		assertEquals("nl.vallano.rotate.UPDATE", update.getAction());
		// The UPDATE intent is handed to the service by hand; the test then expects USER_ROTATION
		// to hold LANDSCAPE's Surface rotation and the notification text to name the per-app
		// source.
		s.onStartCommand(update, 0, 1);
		assertEquals(Rotation.LANDSCAPE.getUserRotation(app), Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION));
		assertEquals(app.getString(R.string.orientation_landscape) + " " + app.getString(R.string.app_specific), text(s));
	}

	@Test
	public void perAppRuleKeptBehindOwnWindowAndOtherAppsUseGlobal() throws Exception {
		perApp().edit().putString(PKG, "LANDSCAPE").commit();
		RotateService s = Robolectric.buildService(RotateService.class).create().get();
		RotateAccessibilityService acc = accessibility();
		s.onStartCommand(event(acc, PKG, true), 0, 1);
		// An event from this app's own package keeps the previous app's PERAPP rule and LANDSCAPE,
		// while the event from another package below falls back to GLOBAL with the sensor default.
		s.onStartCommand(event(acc, app.getPackageName(), true), 0, 1);
		assertEquals(RotationKey.PERAPP, s.state.source);
		assertEquals(Rotation.LANDSCAPE, s.state.rotation);
		s.onStartCommand(event(acc, "com.example.other", true), 0, 1);
		assertEquals(RotationKey.GLOBAL, s.state.source);
		assertEquals(Rotation.getDefaultSensorRotation(app), s.state.rotation);
	}

	@Test
	public void accessibilityIgnoresPartialWindowsAndUnbindTurnsOff() throws Exception {
		RotateAccessibilityService acc = accessibility();
		// A non-full-screen event starts no service and records no current component.
		assertNull(event(acc, PKG, false));
		assertNull(RotateAccessibilityService.getCurrentComponent());
		// Unbinding is expected to send ACCESSIBILITY_OFF to the service and clear the connected
		// flag.
		acc.onUnbind(new Intent());
		assertEquals("nl.vallano.rotate.ACCESSIBILITY_OFF", started().getAction());
		assertFalse(RotateAccessibilityService.isServiceConnected());
	}

	private int[] widgets(ShadowAppWidgetManager w) {
		// Creates one widget per provider with its matching layout, in the order regular, black,
		// small, small black; each creation must start RotateService.
		Class<?>[] providers = {RotateAppWidgetProvider.class, RotateAppWidgetBlackProvider.class, RotateAppWidgetSmallProvider.class, RotateAppWidgetSmallBlackProvider.class};
		int[] layouts = {R.layout.widget, R.layout.widgetblack, R.layout.smallwidget, R.layout.smallwidgetblack};
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++) {
			ids[i] = w.createWidget(providers[i].asSubclass(AppWidgetProvider.class), layouts[i]);
			assertEquals(RotateService.class.getName(), started().getComponent().getClassName());
		}
		return ids;
	}

	private View button(View widget, int k) {
		// Buttons are looked up by the id names widgetButton1, widgetButton2 and so on.
		return widget.findViewById(app.getResources().getIdentifier("widgetButton" + k, "id", app.getPackageName()));
	}

	@Test
	public void widgetsShowEnabledRotations() throws Exception {
		ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app));
		int[] ids = widgets(w);
		Robolectric.buildService(RotateService.class).create();
		Rotation cur = Rotation.getDefaultSensorRotation(app);
		EnumSet<Rotation> enabled = Rotation.loadSelection(app, "NotificationRotations");
		// No NotificationRotations value is stored, so the selection equals the default set.
		assertEquals(Rotation.getDefaultSet(app), enabled);
		View big = w.getViewFor(ids[0]);
		int k = 1;
		// Buttons 1..n show the enabled rotations in declaration order: the current sensor default
		// shows the forced-auto highlight icon, and the others their plain icon, since
		// getWidgetIcon(null) never highlights. Each click starts the service with the rotation's
		// name as its action.
		for (Rotation r : enabled) {
			View b = button(big, k++);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertEquals(r == cur ? R.drawable.ic_widget_forcedauto_highlight : r.getWidgetIcon(null), icon(b));
			shadowOf(app).clearStartedServices();
			b.performClick();
			assertEquals(r.name(), started().getAction());
		}
		// The button after the last enabled rotation is hidden.
		assertEquals(View.GONE, button(big, k).getVisibility());
		// The small widget, ids[2], shows only the current rotation's highlight icon.
		assertEquals(R.drawable.ic_widget_forcedauto_highlight, icon(w.getViewFor(ids[2]).findViewById(R.id.smallWidgetButton)));
	}

	@Test
	public void widgetsOpenSettingsOnceServiceStops() throws Exception {
		ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(app));
		int[] ids = widgets(w);
		// Once the service is destroyed, the black widget shows a single MANUAL icon, its other
		// buttons are hidden, and a click opens the settings activity.
		Robolectric.buildService(RotateService.class).create().destroy();
		View big = w.getViewFor(ids[1]);
		assertEquals(R.drawable.ic_widgetblack_manual, icon(button(big, 1)));
		assertEquals(View.GONE, button(big, 2).getVisibility());
		button(big, 1).performClick();
		assertEquals(RotateSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortcutPickReturnsLauncherIntent() {
		// With ACTION_CREATE_SHORTCUT the activity shows the rotation picker, and a pick returns a
		// shortcut result holding a name, a target intent and an icon resource.
		ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.orientation_landscape), shadowOf(d).getItems()[sup.indexOf(Rotation.LANDSCAPE)]);
		shadowOf(d).clickOnItem(sup.indexOf(Rotation.LANDSCAPE));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(app.getString(R.string.orientation_landscape), r.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("LANDSCAPE", target.getAction());
		assertEquals(ShortcutActivity.class.getName(), target.getComponent().getClassName());
		Intent.ShortcutIconResource icon = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The shortcut icon is the highlighted widget icon, compared by resource name.
		assertEquals(app.getResources().getResourceName(R.drawable.ic_widget_landscape_highlight), icon.resourceName);
	}

	@Test
	public void shortcutCancelGivesNoResult() {
		ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// Cancelling finishes the activity with RESULT_CANCELED and no result intent.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertNull(shadowOf(a).getResultIntent());
	}

	@Test
	public void shortcutLaunchStartsService() {
		// Launched with a rotation name as its action, the activity forwards that action to
		// RotateService and finishes; create alone is enough.
		ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class, new Intent("LANDSCAPE")).create().get();
		Intent i = started();
		assertEquals("LANDSCAPE", i.getAction());
		assertEquals(RotateService.class.getName(), i.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	private TaskerEditActivity tasker(String stored) {
		// Builds the plug-in edit intent, putting the stored rotation in the bundle extra only
		// when one is given.
		Intent i = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
		if (stored != null) {
			Bundle b = new Bundle();
			b.putString("Rotation", stored);
			i.putExtra(BUNDLE, b);
		}
		TaskerEditActivity a = Robolectric.buildActivity(TaskerEditActivity.class, i).setup().get();
		idle();
		return a;
	}

	@Test
	public void taskerEditReturnsPickedRotation() {
		bound();
		TaskerEditActivity a = tasker("PORTRAIT");
		ListView lv = a.findViewById(R.id.listViewRotation);
		// The stored PORTRAIT is checked when the list opens.
		assertEquals(sup.indexOf(Rotation.PORTRAIT), lv.getCheckedItemPosition());
		int pos = sup.indexOf(Rotation.LANDSCAPE);
		lv.performItemClick(null, pos, pos);
		// Finishing after a pick returns OK, with the rotation name in the bundle and its label as
		// the blurb.
		a.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("LANDSCAPE", r.getBundleExtra(BUNDLE).getString("Rotation"));
		assertEquals(app.getString(R.string.orientation_landscape), r.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
	}

	@Test
	public void taskerTicksServiceRotationAndDontSaveCancels() {
		bound();
		TaskerEditActivity a = tasker(null);
		ListView lv = a.findViewById(R.id.listViewRotation);
		// With nothing stored, the sensor default is checked.
		assertEquals(sup.indexOf(Rotation.getDefaultSensorRotation(app)), lv.getCheckedItemPosition());
		// The don't-save menu item finishes the activity with a cancelled result.
		a.onMenuItemSelected(0, new RoboMenuItem(R.id.twofortyfouram_locale_menu_dontsave));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void taskerFireSetsGlobalRotation() throws Exception {
		event(accessibility(), PKG, true);
		perApp().edit().putString(PKG, "LANDSCAPE").commit();
		RotateService s = Robolectric.buildService(RotateService.class).create().get();
		// PKG is in front and has a LANDSCAPE rule, so the service starts with PERAPP as its
		// source.
		assertEquals(RotationKey.PERAPP, s.state.source);
		shadowOf(app).clearStartedServices();
		Bundle b = new Bundle();
		b.putString("Rotation", "PORTRAIT");
		// The fire broadcast must become a service start whose action is the rotation name and
		// whose FROMTASKER extra is true.
		app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, b));
		idle();
		Intent fired = started();
		assertEquals("PORTRAIT", fired.getAction());
		assertTrue(fired.getBooleanExtra("nl.vallano.rotate.FROMTASKER", false));
		s.onStartCommand(fired, 0, 1);
		// A fired rotation overrides the per-app rule: the source becomes GLOBAL and the global
		// key is written, while the per-app LANDSCAPE entry is left in place.
		assertEquals(RotationKey.GLOBAL, s.state.source);
		assertEquals(Rotation.PORTRAIT, s.state.rotation);
		assertEquals("PORTRAIT", prefs().getString("Rotation", null));
		assertEquals("LANDSCAPE", perApp().getString(PKG, null));
	}

	@Test
	public void rotationNextFollowsDeclarationOrder() {
		EnumSet<Rotation> set = EnumSet.of(Rotation.AUTO, Rotation.PORTRAIT);
		assertEquals(Rotation.PORTRAIT, Rotation.LOCK.nextRotation(set));
		// From PORTRAIT the search wraps past MANUAL to AUTO; a set holding only the receiver
		// yields the receiver, which is checked last; null yields the first constant.
		assertEquals(Rotation.AUTO, Rotation.PORTRAIT.nextRotation(set));
		assertEquals(Rotation.PORTRAIT, Rotation.AUTO.nextRotation(set));
		assertEquals(Rotation.MANUAL, Rotation.MANUAL.nextRotation(EnumSet.of(Rotation.MANUAL)));
		assertEquals(Rotation.AUTO, Rotation.LANDSCAPE.nextRotation(null));
	}

	@Test
	public void rotationLoadSelectionParsesStoredSet() {
		assertEquals(Rotation.getDefaultSet(app), Rotation.loadSelection(app, "Missing"));
		prefs().edit().putString("A", "[LANDSCAPE, BOGUS, PORTRAIT]").putString("B", "[]").commit();
		// The stored order does not matter, since the result is an EnumSet.
		assertEquals(EnumSet.of(Rotation.PORTRAIT, Rotation.LANDSCAPE), Rotation.loadSelection(app, "A"));
		assertTrue(Rotation.loadSelection(app, "B").isEmpty());
		assertNull(Rotation.parse("BOGUS"));
		assertNull(Rotation.parse(null));
		assertEquals(Rotation.LOCK, Rotation.parseOrDefault("BOGUS", Rotation.LOCK));
		assertEquals(Rotation.LANDSCAPE, Rotation.parseOrDefault("LANDSCAPE", Rotation.LOCK));
	}

	@Test
	public void rotationSupportedSetsPartition() {
		// The sensor and manual sets split supported by needsSensor with no overlap, and
		// supportedNoLock is supported minus LOCK. LOCK needs no sensor and has minSdk 1, so it is
		// supported on every device.
		EnumSet<Rotation> all = Rotation.getSupported(app), sensor = Rotation.getSensorSupported(app), manual = Rotation.getManualSupported(app);
		EnumSet<Rotation> noLock = EnumSet.copyOf(all);
		noLock.remove(Rotation.LOCK);
		assertEquals(noLock, Rotation.getSupportedNoLock(app));
		assertTrue(all.contains(Rotation.LOCK));
		EnumSet<Rotation> union = EnumSet.copyOf(sensor);
		union.addAll(manual);
		assertEquals(all, union);
		for (Rotation r : sensor) assertTrue(r.needsSensor && !manual.contains(r));
		for (Rotation r : manual) assertFalse(r.needsSensor);
	}

	@Test
	public void rotationWidgetIconsHighlightLockForFixedOrientations() {
		// LOCK highlights for the fixed orientations but not for AUTOLANDSCAPE or MANUAL; the
		// other constants highlight only when they are current.
		assertEquals(R.drawable.ic_widget_lock_highlight, Rotation.LOCK.getWidgetIcon(Rotation.LANDSCAPE));
		assertEquals(R.drawable.ic_widgetblack_lock_highlight, Rotation.LOCK.getBlackWidgetIcon(Rotation.PORTRAITFLIPPED));
		assertEquals(R.drawable.ic_widget_lock, Rotation.LOCK.getWidgetIcon(Rotation.AUTOLANDSCAPE));
		assertEquals(R.drawable.ic_widgetblack_lock, Rotation.LOCK.getBlackWidgetIcon(Rotation.MANUAL));
		assertEquals(R.drawable.ic_widget_landscape, Rotation.LANDSCAPE.getWidgetIcon(Rotation.PORTRAIT));
		assertEquals(R.drawable.ic_widgetblack_auto_highlight, Rotation.AUTO.getBlackWidgetIcon(Rotation.AUTO));
	}
}
