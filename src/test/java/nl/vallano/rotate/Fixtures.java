package nl.vallano.rotate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

import unnamed.ApiCompat;
import unnamed.AppInit;
import unnamed.LicenseChecker;

/**
 * The app keeps state in statics that outlive one Robolectric test: each test starts on a device
 * with an accelerometer, from a fresh licence checker (a new trial), an interactive screen, no
 * accessibility service, and a stored privacy choice (unless a test asks for the first start).
 */
final class Fixtures {
	static Context fresh(boolean privacyChosen) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		if (privacyChosen) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PrivacyPermission", "Refused").commit();
		}
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			org.robolectric.Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		AppInit.init();
		setStatic(LicenseChecker.class, "instance", null);
		setStatic(RotateAccessibilityService.class, "serviceConnected", false);
		setStatic(RotateAccessibilityService.class, "currentComponent", null);
		ApiCompat.instance.setInteractive(true);
		LicenseChecker checker = LicenseChecker.getInstance(app);
		// The signature check runs on a thread of its own; wait until it has given its verdict.
		for (int i = 0; i < 200 && !checker.isErrorState(); i++) Thread.sleep(10);
		return app;
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
