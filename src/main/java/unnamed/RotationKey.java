/*
 * Pairs each rotation scope with its preference key and title string; valueFrom reads the stored
 * Rotation name for a scope, falling back to one derived from the device's platform settings, or
 * "UNCHANGED".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import nl.vallano.rotate.R;

public enum RotationKey{
	KEYGUARD("KeyguardRotation", R.string.keyguard_specific),
	KEYBOARD("KeyboardRotation", R.string.keyboard_specific),
	DOCKED("DockedRotation", R.string.docked_specific),
	CHARGING("ChargingRotation", R.string.charging_specific),
	HEADPHONE("HeadphoneRotation", R.string.headphone_specific),
	GLOBAL("Rotation", 0),
	PERAPP(null, R.string.app_specific);

	public final String prefKey;
	public final int titleRes;

	RotationKey(String rotationKey, int titleRes) {
		this.prefKey = rotationKey;
		this.titleRes = titleRes;
	}
	/**
	 * Gives the preference key, so PERAPP prints as null.
	 */
	@Override
	public final String toString(){
		return prefKey; 
	}
	/**
	 * Values are Rotation names readable by parse. Scopes without a platform default give
	 * "UNCHANGED".
	 */
	public final String defaultValue(Context context){
		// CHARGING, HEADPHONE and PERAPP match none of these tests and get "UNCHANGED".
		return equals(KEYGUARD) ? Rotation.getDefaultAutoRotation(context).name() :
			equals(KEYBOARD) ? Rotation.getLidRotation(context).name() :
			equals(DOCKED) ? Rotation.getDeskDockRotation(context).name()  :
			equals(GLOBAL) ? Rotation.getDefaultSensorRotation(context).name() : "UNCHANGED";
	}
	/**
	 * The default is computed on every call, even when the key holds a stored value.
	 */
	public final String valueFrom(Context context, SharedPreferences sharedPreferences){
		return sharedPreferences.getString(prefKey, defaultValue(context));
	}
}
