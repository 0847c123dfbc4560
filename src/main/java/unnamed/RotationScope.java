package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import nl.vallano.rotate.R;

public enum RotationScope{
	KEYGUARD("KeyguardRotation", R.string.keyguard_specific),
	KEYBOARD("KeyboardRotation", R.string.keyboard_specific),
	DOCKED("DockedRotation", R.string.docked_specific),
	CHARGING("ChargingRotation", R.string.charging_specific),
	HEADPHONE("HeadphoneRotation", R.string.headphone_specific),
	/**
	 * GLOBAL has no title resource (0). PERAPP has no preference key, so toString returns null.
	 */
	GLOBAL("Rotation", 0),
	PERAPP(null, R.string.app_specific);

	public final String rotationKey;
	public final int titleRes;

	RotationScope(String rotationKey, int titleRes) {
		this.rotationKey = rotationKey;
		this.titleRes = titleRes;
	}
	/**
	 * Returns the preference key; use name() for the constant name.
	 */
	@Override
	public final String toString(){
		return rotationKey; 
	}
	/**
	 * Values are ScreenOrientation names readable by parse. Scopes without a platform default give
	 * "UNCHANGED".
	 */
	public final String getValue(Context context){
		return equals(KEYGUARD) ? ScreenOrientation.getDefaultAutoRotation(context).name() :
			equals(KEYBOARD) ? ScreenOrientation.getLidRotation(context).name() :
			equals(DOCKED) ? ScreenOrientation.getDeskDockRotation(context).name()  :
			equals(GLOBAL) ? ScreenOrientation.getDefaultSensorRotation(context).name() : "UNCHANGED";
	}
	public final String getStoredValue(Context context, SharedPreferences sharedPreferences){
		return sharedPreferences.getString(rotationKey, getValue(context));
	}
}
