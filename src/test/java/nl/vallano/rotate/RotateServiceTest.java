/*
 * Robolectric tests that drive RotateService through start commands, broadcasts, system settings
 * and preferences, then read the result back from three places: the foreground notification text,
 * the system rotation settings, and the layout params of the first view added to the window
 * manager. Each test begins from Fixtures.fresh(true), so statics and the licence state start
 * clean. Preferences and sticky broadcasts are set before start(), and nearly every change is
 * followed by idle() so that work posted to the main looper runs before the asserts. The Probe
 * subclass of OrientationSensor counts callbacks, which lets the sensor tests feed timed
 * accelerometer readings and find the exact reading at which a settled orientation is reported.
 */
package nl.vallano.rotate;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ApiCompat;
import unnamed.LicenseChecker;
import unnamed.OrientationSensor;
import unnamed.Rotation;

import static android.provider.Settings.System.ACCELEROMETER_ROTATION;
import static android.provider.Settings.System.USER_ROTATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RotateServiceTest {
	/**
	 * Standard gravity in m/s². A reading of (0, G, 0) puts all gravity on the y axis, which these
	 * tests expect as orientation 0.
	 */
	private static final float G = SensorManager.GRAVITY_EARTH;
	/**
	 * Sensor timestamps are in nanoseconds, so MS is one millisecond and T one second in those
	 * units; for example, T + 20 * MS is 1.02 s.
	 */
	private static final long MS = 1000000L, T = 1000 * MS;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Passing true stores a privacy choice, so the service starts without its first-start
		// path.
		app = (Application) Fixtures.fresh(true);
	}

	@Test
	public void storedGlobalRotationIsApplied() {
		// System auto-rotate is switched on and user rotation set to 180° first, so the asserts
		// below show that the service overwrote both values.
		Settings.System.putInt(app.getContentResolver(), ACCELEROMETER_ROTATION, 1);
		Settings.System.putInt(app.getContentResolver(), USER_ROTATION, Surface.ROTATION_180);
		prefs().edit().putString("Rotation", "PORTRAIT").commit();
		RotateService s = start();
		assertEquals(0, system(ACCELEROMETER_ROTATION));
		assertEquals(Surface.ROTATION_0, system(USER_ROTATION));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, overlay().screenOrientation);
		assertEquals("Portrait", text(s));
		// Only a looper idle follows, with no start command, so the service picks up the
		// preference change itself.
		prefs().edit().putString("Rotation", "FORCEDAUTO").commit();
		idle();
		assertEquals(1, system(ACCELEROMETER_ROTATION));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, overlay().screenOrientation);
		assertEquals("Forced auto-rotate", text(s));
	}

	@Test
	public void perAppAndKeyguardRules() throws Exception {
		// A sticky broadcast lets the service read the desk dock state when it starts, without a
		// live dock event.
		sticky(Intent.ACTION_DOCK_EVENT, Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK);
		prefs().edit().putString("DockedRotation", "PORTRAITFLIPPED").commit();
		perApp().edit().putString("com.game", "LANDSCAPEFLIPPED").putString("com.camera", "PORTRAIT").commit();
		// Marks the accessibility service as connected; foreground() then fakes the app in front
		// and sends UPDATE.
		Fixtures.setStatic(RotateAccessibilityService.class, "serviceConnected", true);
		RotateService s = foreground(start(), "com.game");
		assertEquals("Reverse landscape (app)", text(s));
		// Locked with the app that was in front when unlocked: the keyguard rule wins
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		send(s, "nl.vallano.rotate.UPDATE");
		assertEquals("Auto-rotate (system) (keyguard)", text(s));
		// Another app over the keyguard: its own rule wins, else the keyguard beats docked
		assertEquals("Portrait (app)", text(foreground(s, "com.camera")));
		assertEquals("Auto-rotate (system) (keyguard)", text(foreground(s, "com.plain")));
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		// Once unlocked the keyguard rule drops out, and com.plain has no app rule, so the dock
		// rule decides.
		send(s, "nl.vallano.rotate.UPDATE");
		assertEquals("Upside-down portrait (docked)", text(s));
	}

	@Test
	public void systemStateRulesInOrder() {
		// Dock, AC charging and a headset are all active at once, each with its own rotation; the
		// asserts below peel them off one by one to show their order: docked, keyboard,
		// headphones, charging.
		sticky(Intent.ACTION_DOCK_EVENT, Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK);
		sticky(Intent.ACTION_BATTERY_CHANGED, BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
		sticky(Intent.ACTION_HEADSET_PLUG, "state", 1);
		prefs().edit().putString("DockedRotation", "PORTRAITFLIPPED").putString("KeyboardRotation", "LANDSCAPE")
				.putString("HeadphoneRotation", "PORTRAIT").putString("ChargingRotation", "GLOBAL").putString("Rotation", "AUTOLANDSCAPE").commit();
		RotateService s = start();
		// A hardware keyboard arrives only through onConfigurationChanged; HARDKEYBOARDHIDDEN_NO
		// means a keyboard is present.
		keyboard(s, Configuration.HARDKEYBOARDHIDDEN_NO);
		assertEquals("Upside-down portrait (docked)", text(s));
		sticky(Intent.ACTION_DOCK_EVENT, Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
		deliver(s);
		// The new rule is applied only after a delay; the charging test below shows it still
		// pending at 700 ms and done by 750 ms.
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertEquals("Landscape (keyboard)", text(s));
		keyboard(s, Configuration.HARDKEYBOARDHIDDEN_YES);
		assertEquals("Portrait (headphones)", text(s));
		// UNCHANGED hands on to the charging rule, whose GLOBAL takes the global rotation
		prefs().edit().putString("HeadphoneRotation", "UNCHANGED").commit();
		idle();
		assertEquals("Auto landscape (charging)", text(s));
		// The sticky battery intent now reports unplugged, so after POWER_DISCONNECTED no state
		// rule is left and the global AUTOLANDSCAPE shows with no suffix.
		sticky(Intent.ACTION_BATTERY_CHANGED, BatteryManager.EXTRA_PLUGGED, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		deliver(s);
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertEquals("Auto landscape", text(s));
	}

	@Test
	public void notificationTapOpensSelection() {
		// A small widget is created so that its button can be shown to send SELECTACTIVITY to the
		// service.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RotateAppWidgetSmallProvider.class, R.layout.smallwidget);
		RotateService s = start();
		// Empties the recorded service starts, so the next getNextStartedService() returns only
		// the widget click.
		drainStarted();
		PendingIntent tap = shadowOf(s).getLastForegroundNotification().contentIntent;
		assertTrue(shadowOf(tap).isServiceIntent());
		assertEquals("nl.vallano.rotate.SELECTACTIVITY", shadowOf(tap).getSavedIntent().getAction());
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.smallWidgetButton).performClick();
		Intent clicked = shadowOf(app).getNextStartedService();
		assertEquals("nl.vallano.rotate.SELECTACTIVITY", clicked.getAction());
		// Robolectric records the started intent but does not deliver it, so it is handed to
		// onStartCommand here, which must then open SelectActivity.
		s.onStartCommand(clicked, 0, 2);
		assertEquals(SelectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationButtonsNextAndLock() {
		// With NotificationPopup off, a tap on the notification sends NEXT and the notification
		// carries one button per listed rotation; ShowToast makes the lock toast appear.
		prefs().edit().putBoolean("NotificationPopup", false).putBoolean("ShowToast", true).putString("Rotation", "PORTRAIT")
				.putString("NotificationRotations", "[LOCK, PORTRAIT, LANDSCAPEFLIPPED]").commit();
		RotateService s = start();
		drainStarted();
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals("nl.vallano.rotate.NEXT", shadowOf(n.contentIntent).getSavedIntent().getAction());
		// The remote view is inflated to read its buttons; the loop relies on button1 to button3
		// having consecutive ids.
		View v = n.contentView.apply(app, null);
		Rotation[] shown = {Rotation.LOCK, Rotation.PORTRAIT, Rotation.LANDSCAPEFLIPPED};
		// LOCK is highlighted too while a fixed orientation is current
		int[] icons = {Rotation.LOCK.statIconHighlight, Rotation.PORTRAIT.statIconHighlight, Rotation.LANDSCAPEFLIPPED.statIcon};
		for (int i = 0; i < 3; i++) {
			ImageButton b = v.findViewById(R.id.button1 + i);
			assertEquals(icons[i], shadowOf(b.getDrawable()).getCreatedFromResId());
			b.performClick();
			// Each button starts the service with the rotation's name as its action.
			assertEquals(shown[i].name(), shadowOf(app).getNextStartedService().getAction());
		}
		// Only three rotations are listed, so the fourth button is hidden.
		assertEquals(View.GONE, v.findViewById(R.id.button4).getVisibility());
		// From PORTRAIT, NEXT moves to the next listed entry, LANDSCAPEFLIPPED.
		send(s, "nl.vallano.rotate.NEXT");
		assertEquals("LANDSCAPEFLIPPED", prefs().getString("Rotation", null));
		// NEXT wraps round to LOCK, which keeps the orientation on screen
		shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		send(s, "nl.vallano.rotate.NEXT");
		assertEquals(Rotation.LANDSCAPE, Rotation.getCurrent(app));
		assertEquals("LANDSCAPE", prefs().getString("Rotation", null));
		assertTrue(ShadowToast.showedToast("Orientation locked: Landscape"));
		// A rotation name as the action selects it directly and stores it.
		send(s, "PORTRAIT");
		assertEquals("PORTRAIT", prefs().getString("Rotation", null));
		assertEquals("Portrait", text(s));
	}

	@Test
	public void receiverStartsAndForwardsToService() {
		// The boot broadcast reaches a receiver that starts RotateService and passes the boot
		// action on.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(RotateService.class.getName(), boot.getComponent().getClassName());
		assertEquals(Intent.ACTION_BOOT_COMPLETED, boot.getAction());
		prefs().edit().putString("ChargingRotation", "LANDSCAPE").commit();
		RotateService s = start();
		sticky(Intent.ACTION_BATTERY_CHANGED, BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		deliver(s);
		// At 700 ms after power is connected the charging rule is still pending and forced
		// auto-rotate shows; 50 ms later Landscape (charging) is applied.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertEquals("Forced auto-rotate", text(s));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertEquals("Landscape (charging)", text(s));
	}

	@Test
	public void screenOffAndOnReachTheService() {
		prefs().edit().putString("Rotation", "AUTOPORTRAIT").commit();
		RotateService s = start();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// AUTOPORTRAIT needs the accelerometer, so exactly one listener is registered.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		deliver(s);
		// On screen off the service unregisters its sensor listener and sets an alarm one second
		// ahead on the elapsed-realtime clock.
		assertFalse(ApiCompat.instance.isInteractive(app));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(SystemClock.elapsedRealtime() + 1000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		deliver(s);
		// Screen on undoes both: the listener is back and the alarm is cancelled.
		assertTrue(ApiCompat.instance.isInteractive(app));
		assertEquals(1, shadowOf(sensors).getListeners().size());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void systemAutoRotateSwitchAppliesItsRotation() {
		// These two preferences map the system auto-rotate toggle onto the app's rotation: on
		// gives AUTOLANDSCAPE, off gives LANDSCAPEFLIPPED.
		prefs().edit().putString("Rotation", "PORTRAIT").putString("SystemAutoRotation", "AUTOLANDSCAPE")
				.putString("SystemManualRotation", "LANDSCAPEFLIPPED").commit();
		RotateService s = start();
		assertEquals(0, system(ACCELEROMETER_ROTATION));
		// The system toggle is flipped as a user would do it; the observed change rewrites the
		// stored Rotation.
		Settings.System.putInt(app.getContentResolver(), ACCELEROMETER_ROTATION, 1);
		idle();
		assertEquals("AUTOLANDSCAPE", prefs().getString("Rotation", null));
		assertEquals("Auto landscape", text(s));
		Settings.System.putInt(app.getContentResolver(), ACCELEROMETER_ROTATION, 0);
		idle();
		assertEquals("LANDSCAPEFLIPPED", prefs().getString("Rotation", null));
		assertEquals("Reverse landscape", text(s));
		// The service's own switch to a sensor rotation is not taken for the user's
		send(s, "FORCEDAUTO");
		// The service itself set the toggle to 1, yet the stored rotation stays FORCEDAUTO instead
		// of becoming AUTOLANDSCAPE.
		assertEquals(1, system(ACCELEROMETER_ROTATION));
		assertEquals("FORCEDAUTO", prefs().getString("Rotation", null));
	}

	@Test
	public void sensorReportsSettledOrientation() {
		// The sensor is built and started on its own, without the service.
		Probe p = new Probe(app);
		p.start();
		// The first event only resets; the candidate seen 20 ms later must hold for 40 ms
		float[][] down = {{0, G}, {G, 0}, {0, -G}, {-G, 0}};
		// The four gravity directions (+y, +x, −y, −x) are expected as orientations 0 to 3, each
		// fed 2 s after the last so that nothing earlier is still pending.
		for (int o = 0; o < 4; o++) {
			long t = T + o * 2000 * MS;
			assertEquals(t + 60 * MS, feed(p, t, 200, 20, down[o][0], down[o][1], 0));
			assertEquals(o, p.listener.orientation);
		}
	}

	@Test
	public void sensorWaitsOutShakeSteepAndSwing() {
		Probe p = new Probe(app);
		p.start();
		// One reading 4 m/s² off gravity: the candidate waits 500 ms after it
		feed(p, T, 20, 20, 0, G, 0);
		feed(p, T + 20 * MS, 20, 20, 0, 56, 0);
		// feed returns the first reading whose callback fired; readings come every 20 ms, and the
		// spike was at T+20 ms, so the callback at T+520 ms is 500 ms after it.
		assertEquals(T + 520 * MS, feed(p, T + 40 * MS, 1000, 20, 0, G, 0));
		// Flat for 1.5 s, then upright: 500 ms after the last flat reading
		long t = 10 * T;
		// -1 shows that no orientation is reported while the device lies flat.
		assertEquals(-1, feed(p, t, 1500, 60, 0, 0.5f, 9.79f));
		// Readings every 60 ms put the last flat one at t+1440 ms; 500 ms later is t+1940 ms, and
		// the first upright reading at or after that is t+1980 ms.
		assertEquals(t + 1980 * MS, feed(p, t + 1500 * MS, 1000, 60, 0, G, 0));
		// Pitch from -40° to 30°: waits until it stops rising by 20° within 300 ms
		t = 20 * T;
		feed(p, t, 20, 20, 0, 7.51f, -6.3f);
		long at = feed(p, t + 20 * MS, 1500, 20, 0, 8.49f, 4.9f);
		// The pitch case is checked against a window rather than an exact time.
		assertTrue(at > t + 600 * MS && at < t + 1000 * MS);
	}

	@Test
	public void sensorHysteresisNearCurrentOrientation() {
		Probe p = new Probe(app);
		p.start();
		// Starting from orientation 0, a 60° tilt or a 300° tilt (60° the other way) reports
		// nothing, while 70° switches to 1 and 290° to 3.
		p.orientation = 0;
		assertEquals(-1, tilt(p, T, 60));
		assertEquals(-1, tilt(p, 3 * T, 300));
		assertEquals(5 * T + 60 * MS, tilt(p, 5 * T, 70));
		assertEquals(1, p.listener.orientation);
		assertEquals(7 * T + 60 * MS, tilt(p, 7 * T, 290));
		assertEquals(3, p.listener.orientation);
		// With no current orientation the same 60° tilt that was held back above is reported as 1.
		p.orientation = -1;
		tilt(p, 9 * T, 60);
		assertEquals(1, p.listener.orientation);
	}

	@Test
	public void autoPortraitFollowsTheSensorUntilStopped() {
		prefs().edit().putString("Rotation", "AUTOPORTRAIT").commit();
		RotateService s = start();
		assertEquals(1, system(ACCELEROMETER_ROTATION));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, overlay().screenOrientation);
		// A null probe makes feed send to every registered listener (here the service's sensor)
		// for the full 200 ms; gravity on −y turns the overlay to reverse portrait.
		feed(null, T, 200, 20, 0, -G, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, overlay().screenOrientation);
		// Destroying the service removes its sensor listener.
		s.onDestroy();
		assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
	}

	@Test
	public void disabledAppStopsAndResetsWidgets() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widget = shadowOf(widgets).createWidget(RotateAppWidgetProvider.class, R.layout.widget);
		// With EnableApp false the service stops itself and resets the widget to a single visible
		// button that opens the settings.
		prefs().edit().putBoolean("EnableApp", false).commit();
		ServiceController<RotateService> c = Robolectric.buildService(RotateService.class, new Intent(app, RotateService.class)).create().startCommand(0, 1);
		idle();
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		View v = shadowOf(widgets).getViewFor(widget);
		assertEquals(View.VISIBLE, v.findViewById(R.id.widgetButton1).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.widgetButton2).getVisibility());
		v.findViewById(R.id.widgetButton1).performClick();
		assertEquals(RotateSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		drainStarted();
		// While the app is disabled, RotateService.send starts nothing.
		RotateService.send(app, "PORTRAIT", false);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void upgradeAddsPerAppDefaultsOnce() {
		// On the first start the upgrade sets AUTO for com.parrot packages that have no rule yet,
		// keeps existing rules, leaves other packages alone and stores Version 6035.
		install("com.parrot.x");
		install("com.parrot.kept");
		install("com.other");
		perApp().edit().putString("com.parrot.kept", "LANDSCAPE").commit();
		start();
		assertEquals("AUTO", perApp().getString("com.parrot.x", null));
		assertEquals("LANDSCAPE", perApp().getString("com.parrot.kept", null));
		assertFalse(perApp().contains("com.other"));
		assertEquals(6035, prefs().getInt("Version", 0));
		install("com.parrot.later");
		// With the version already stored, a second start adds no default for a package installed
		// later.
		start();
		assertFalse(perApp().contains("com.parrot.later"));
	}

	@Test
	public void expiredTrialAppliesNothing() throws Exception {
		// The first-use date is set ten days back.
		long first = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L;
		Method hmac = LicenseChecker.class.getDeclaredMethod("hmacSha1", String.class, String.class);
		hmac.setAccessible(true);
		// The key is computed with the checker's own private hmacSha1 over the GMT date string and
		// the device id, so the stored date and key match what the checker itself would compute.
		String key = (String) hmac.invoke(null, new Date(first).toGMTString(), LicenseChecker.getInstance(app).getDeviceId());
		prefs().edit().putLong("FirstUseDate", first).putString("HashKey", key).putString("Rotation", "PORTRAIT").commit();
		// Clears the checker singleton again, so the next checker reads the backdated first-use
		// date.
		Fixtures.fresh(true);
		Settings.System.putInt(app.getContentResolver(), ACCELEROMETER_ROTATION, 1);
		Settings.System.putInt(app.getContentResolver(), USER_ROTATION, Surface.ROTATION_180);
		RotateService s = start();
		// Even an explicit LANDSCAPE applies nothing: the settings keep their values, no overlay
		// is added, and the notification shows the unlicensed text.
		send(s, "LANDSCAPE");
		assertEquals(app.getString(R.string.unlicensed), text(s));
		assertEquals(1, system(ACCELEROMETER_ROTATION));
		assertEquals(Surface.ROTATION_180, system(USER_ROTATION));
		assertNull(overlay());
	}

	/**
	 * Counts orientation callbacks so that feed can stop at the first new one.
	 */
	static final class Probe extends OrientationSensor {
		int calls;

		Probe(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged() {
			calls++;
		}
	}

	private long tilt(Probe p, long t, int degrees) {
		double r = Math.toRadians(degrees);
		// The angle tilts gravity in the x–y plane: 0° gives (0, G) and 90° gives (G, 0).
		return feed(p, t, 200, 20, (float) (G * Math.sin(r)), (float) (G * Math.cos(r)), 0);
	}

	/** Readings every step ms for ms from t; returns the time of the first callback, or -1. */
	private long feed(Probe p, long t, long ms, long step, float x, float y, float z) {
		// Events go to every listener on the shadow sensor manager, including one the service
		// registered.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Taking the count before feeding means only callbacks from these readings are detected.
		int calls = p == null ? 0 : p.calls;
		// The end is exclusive; for example, 200 ms at 20 ms steps gives ten readings, from t to
		// t+180 ms.
		for (long end = t + ms * MS; t < end; t += step * MS) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[]{x, y, z}).setTimestamp(t).build());
			if (p != null && p.calls > calls) return t;
		}
		return -1;
	}

	private RotateService start() {
		// create() and a first start command with start id 1, then an idle so the work the service
		// posts has run.
		RotateService s = Robolectric.buildService(RotateService.class, new Intent(app, RotateService.class)).create().startCommand(0, 1).get();
		idle();
		return s;
	}

	private RotateService foreground(RotateService s, String pkg) throws Exception {
		// Sets the component as the accessibility service would, then UPDATE makes the service
		// read it.
		Fixtures.setStatic(RotateAccessibilityService.class, "currentComponent", new ComponentName(pkg, pkg + ".Main"));
		send(s, "nl.vallano.rotate.UPDATE");
		return s;
	}

	private void keyboard(RotateService s, int hidden) {
		// Copies the current configuration so that only the keyboard field differs.
		Configuration c = new Configuration(app.getResources().getConfiguration());
		c.hardKeyboardHidden = hidden;
		s.onConfigurationChanged(c);
		idle();
	}

	private void sticky(String action, String extra, int value) {
		// Sticky, so the service can read the state later without a live broadcast.
		app.sendStickyBroadcast(new Intent(action).putExtra(extra, value));
	}

	/** The service's receiver hands a system broadcast on as a start of the service (peekService gives null here). */
	private void deliver(RotateService s) {
		// The first idle lets the receiver run and record the forwarded start; start id 2 marks it
		// as a later start.
		idle();
		Intent forwarded = shadowOf(app).getNextStartedService();
		assertNotNull(forwarded);
		s.onStartCommand(forwarded, 0, 2);
		idle();
	}

	private void send(RotateService s, String action) {
		// An explicit intent for the service carrying the action, delivered straight to
		// onStartCommand.
		s.onStartCommand(new Intent(action, null, app, RotateService.class), 0, 2);
		idle();
	}

	private void drainStarted() {
		while (shadowOf(app).getNextStartedService() != null) ;
	}

	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// Installing the package makes it visible to the package manager for the upgrade step.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static void idle() {
		// Runs the main looper tasks that are due now, without advancing the clock; delayed work
		// needs idleMainLooper with a duration.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private SharedPreferences perApp() {
		// Per-app rules live in their own preferences file, keyed by package name.
		return app.getSharedPreferences(app.getPackageName() + "_PerApp_preferences", Context.MODE_PRIVATE);
	}

	private int system(String key) {
		// -1 marks a setting that was never written.
		return Settings.System.getInt(app.getContentResolver(), key, -1);
	}

	private String text(RotateService s) {
		// The status line shown in the last foreground notification.
		return shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private WindowManager.LayoutParams overlay() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The first view added to the window manager is taken as the orientation overlay; null
		// means none was added.
		return views.isEmpty() ? null : (WindowManager.LayoutParams) views.get(0).getLayoutParams();
	}
}
