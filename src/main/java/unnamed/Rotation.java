/*
 * Lists the rotation modes, from sensor-driven ones to fixed orientations, and answers the app's
 * questions about them: which modes the device supports, which widget icon to show for the current
 * mode, the next mode in a user's cycle, and a service PendingIntent per mode. Static queries call
 * init lazily. init checks for an accelerometer and the SDK level, reads platform configuration
 * flags, and works out the display's natural orientation so each fixed orientation maps to a
 * Surface rotation. Every caller then shares those sets and four rotation values. Selections are
 * stored in preferences in an EnumSet's string form and parsed back by constant name.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Array;
import java.util.EnumSet;
import java.util.Set;

import nl.vallano.rotate.R;
import nl.vallano.rotate.RotateService;

/**
 * Each constant pairs an ActivityInfo orientation (UNSPECIFIED for AUTO and MANUAL) with its status, widget
 * and black-widget icons and a label. The static sets and rotations below are filled once by init
 * from the device's accelerometer and system resources.
 */
@SuppressLint("InlinedApi")
public enum Rotation {
	AUTO(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,true, R.drawable.ic_stat_auto, R.drawable.ic_stat_auto_highlight, R.drawable.ic_widget_auto, R.drawable.ic_widget_auto_highlight, R.drawable.ic_widgetblack_auto, R.drawable.ic_widgetblack_auto_highlight,R.string.orientation_auto),
	FORCEDAUTO(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, true, R.drawable.ic_stat_forcedauto, R.drawable.ic_stat_forcedauto_highlight, R.drawable.ic_widget_forcedauto, R.drawable.ic_widget_forcedauto_highlight, R.drawable.ic_widgetblack_forcedauto, R.drawable.ic_widgetblack_forcedauto_highlight, R.string.orientation_forcedauto,9,ActivityInfo.SCREEN_ORIENTATION_SENSOR),
	FORCEDAUTOEXCEPTREVERSE(ActivityInfo.SCREEN_ORIENTATION_SENSOR, true, R.drawable.ic_stat_forcedautoexceptreverse, R.drawable.ic_stat_forcedautoexceptreverse_highlight, R.drawable.ic_widget_forcedautoexceptreverse, R.drawable.ic_widget_forcedautoexceptreverse_highlight, R.drawable.ic_widgetblack_forcedautoexceptreverse, R.drawable.ic_widgetblack_forcedautoexceptreverse_highlight, R.string.orientation_forcedexceptreverse,9,ActivityInfo.SCREEN_ORIENTATION_SENSOR),
	LOCK(ActivityInfo.SCREEN_ORIENTATION_USER, false, R.drawable.ic_stat_lock, R.drawable.ic_stat_lock_highlight, R.drawable.ic_widget_lock, R.drawable.ic_widget_lock_highlight, R.drawable.ic_widgetblack_lock, R.drawable.ic_widgetblack_lock_highlight, R.string.orientation_lock),
	AUTOPORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, true, R.drawable.ic_stat_autoportrait, R.drawable.ic_stat_autoportrait_highlight, R.drawable.ic_widget_autoportrait, R.drawable.ic_widget_autoportrait_highlight, R.drawable.ic_widgetblack_autoportrait, R.drawable.ic_widgetblack_autoportrait_highlight, R.string.orientation_autoportrait, 9, -1),
	PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false, R.drawable.ic_stat_portrait, R.drawable.ic_stat_portrait_highlight, R.drawable.ic_widget_portrait, R.drawable.ic_widget_portrait_highlight, R.drawable.ic_widgetblack_portrait, R.drawable.ic_widgetblack_portrait_highlight, R.string.orientation_portrait),
	PORTRAITFLIPPED(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, false, R.drawable.ic_stat_reverseportrait, R.drawable.ic_stat_reverseportrait_highlight, R.drawable.ic_widget_reverseportrait, R.drawable.ic_widget_reverseportrait_highlight, R.drawable.ic_widgetblack_reverseportrait, R.drawable.ic_widgetblack_reverseportrait_highlight, R.string.orientation_portraitflipped, 9, -1),
	AUTOLANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true, R.drawable.ic_stat_autolandscape, R.drawable.ic_stat_autolandscape_highlight, R.drawable.ic_widget_autolandscape, R.drawable.ic_widget_autolandscape_highlight, R.drawable.ic_widgetblack_autolandscape, R.drawable.ic_widgetblack_autolandscape_highlight, R.string.orientation_autolandscape, 9, -1),
	LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, false, R.drawable.ic_stat_landscape, R.drawable.ic_stat_landscape_highlight, R.drawable.ic_widget_landscape, R.drawable.ic_widget_landscape_highlight, R.drawable.ic_widgetblack_landscape, R.drawable.ic_widgetblack_landscape_highlight, R.string.orientation_landscape),
	LANDSCAPEFLIPPED(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, false, R.drawable.ic_stat_reverselandscape, R.drawable.ic_stat_reverselandscape_highlight, R.drawable.ic_widget_reverselandscape, R.drawable.ic_widget_reverselandscape_highlight, R.drawable.ic_widgetblack_reverselandscape, R.drawable.ic_widgetblack_reverselandscape_highlight, R.string.orientation_landscapeflipped, 9, -1),
	MANUAL(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false, R.drawable.ic_stat_manual, R.drawable.ic_stat_manual_highlight, R.drawable.ic_widget_manual, R.drawable.ic_widget_manual_highlight, R.drawable.ic_widgetblack_manual, R.drawable.ic_widgetblack_manual_highlight, R.string.orientation_manual);

	/**
	 * Constants this device can use, and the same without LOCK.
	 */
	private static final EnumSet<Rotation> supported = EnumSet.noneOf(Rotation.class);
	private static final EnumSet<Rotation> supportedNoLock = EnumSet.noneOf(Rotation.class);

	/**
	 * Not final, because init replaces it with the fixed orientations when fewer than two of AUTO,
	 * FORCEDAUTO and LOCK are supported.
	 */
	private static EnumSet<Rotation> defaultSet = EnumSet.of(AUTO, FORCEDAUTO, LOCK);
	private static final EnumSet<Rotation> sensorSupported = EnumSet.noneOf(Rotation.class);
	private static final EnumSet<Rotation> manualSupported = EnumSet.noneOf(Rotation.class);
	/**
	 * Set last in init, after every set and rotation value is filled.
	 */
	static boolean initialized = false;
	private static boolean hasSensor;

	/**
	 * Surface rotation for each fixed orientation; in every branch of init the four form a
	 * permutation of the four Surface rotations.
	 */
	private static int portraitRotation;
	private static int portraitFlippedRotation;
	private static int landscapeRotation;
	private static int landscapeFlippedRotation;

	/**
	 * Kept once getPendingIntent has created it.
	 */
	private PendingIntent pendingIntent = null;
	public int screenOrientation;
	/*
	 * RESOURCE INTEGERS
	 */
	public final int statIcon;
	public final int statIconHighlight;
	private final int widgetIcon;
	private final int widgetIconHighlight;
	public final boolean needsSensor;
	public final int labelRes;
	private final int widgetBlackIcon;
	private final int widgetBlackIconHighlight;
	/**
	 * Lowest SDK level at which init counts this constant as supported.
	 */
	private final int minSdk;

	Rotation(int orientation, boolean needsSensor, int statIcon, int statIconHighlight, int widgetIcon, int widgetIconHighlight, int widgetBlackIcon, int widgetBlackIconHighlight, int labelRes) {
		// Constants built this way get minSdk 1 and no fallback, so only a missing sensor can make
		// them unsupported.
		this(orientation, needsSensor, statIcon, statIconHighlight, widgetIcon, widgetIconHighlight, widgetBlackIcon, widgetBlackIconHighlight, labelRes, 1, -1);
	}
	Rotation(int orientation, boolean needsSensor, int statIcon, int statIconHighlight, int widgetIcon, int widgetIconHighlight, int widgetBlackIcon, int widgetBlackIconHighlight, int labelRes, int minSdk, int fallbackOrientation) {
		this.screenOrientation = orientation;
		this.needsSensor = needsSensor;
		this.statIcon = statIcon;
		this.statIconHighlight = statIconHighlight;
		this.widgetIcon = widgetIcon;
		this.widgetIconHighlight = widgetIconHighlight;
		this.widgetBlackIcon = widgetBlackIcon;
		this.widgetBlackIconHighlight = widgetBlackIconHighlight;
		this.labelRes = labelRes;
		// A fallback of -1 means the constant exists only from minSdk on. AUTOPORTRAIT,
		// PORTRAITFLIPPED, AUTOLANDSCAPE and LANDSCAPEFLIPPED use 9, and init leaves them out
		// below it.
		if(fallbackOrientation==-1){
			this.minSdk = minSdk;
		} else {
			//always available, but uses the fallback orientation below minSdk
			this.minSdk=1;
			// On SDK 8, FORCEDAUTO therefore requests SCREEN_ORIENTATION_SENSOR instead of
			// FULL_SENSOR.
			if(Build.VERSION.SDK_INT>=minSdk) {
				this.screenOrientation=orientation;
			} else {
				this.screenOrientation=fallbackOrientation;
			}
		}
	}


	/**
	 * LOCK is also highlighted while any fixed orientation is current, so
	 * LOCK.getWidgetIcon(LANDSCAPE) gives the highlight icon. Other constants are highlighted only
	 * when they are current.
	 */
	public final int getWidgetIcon(Rotation current){
		return 
			(this == current ||
			 (this == LOCK && EnumSet.of(PORTRAIT, LANDSCAPE, PORTRAITFLIPPED, LANDSCAPEFLIPPED).contains(current))
			)? widgetIconHighlight : widgetIcon;
	}
	/**
	 * Same highlight rule as getWidgetIcon, applied to the black widget icons.
	 */
	public final int getBlackWidgetIcon(Rotation current){
		return 
			(this == current ||
			 (this == LOCK && EnumSet.of(PORTRAIT, LANDSCAPE, PORTRAITFLIPPED, LANDSCAPEFLIPPED).contains(current))
			)? widgetBlackIconHighlight : widgetBlackIcon;
	}

	/**
	 * Steps through the constants after this one in declaration order, wrapping, and returns the
	 * first one in rotations. LOCK with {AUTO, LOCK} gives AUTO. Step 11 reaches this constant
	 * itself, so a set holding only it returns it. A null set gives AUTO, and an empty set ends on
	 * the constant right after this one.
	 */
	public final Rotation nextRotation(Set<Rotation> rotations){
		Rotation r = null;
		if(rotations!=null){
			for(int i = 1; i <= values().length+1; i++){
				r = values()[(this.ordinal()+i)%values().length];
				if(rotations.contains(r)) break;
			}
		}
		if(r == null) r = values()[0];
		if(r == null) r = hasSensor ? FORCEDAUTO : MANUAL;
		return r;
	}
	/**
	 * Matches the constant name exactly, case included; unknown text, or null, gives null.
	 */
	public static Rotation parse(String s){
		for(Rotation r : values()){
			if(r.toString().equals(s)) return r;
		}
		return null;
	}
	/**
	 * Returns r unchanged when s matches no constant.
	 */
	public static Rotation parseOrDefault(String s, Rotation r){
		for(Rotation rotation : values()){
			if(rotation.toString().equals(s)) r = rotation;
		}
		return r;
	}

	private static void init(Context context){
		if (!initialized) {
			SensorManager sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
			hasSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
			// Supported means the SDK is at least minSdk, and the mode either needs no sensor or
			// an accelerometer exists.
			for (Rotation r : EnumSet.allOf(Rotation.class)) if (Build.VERSION.SDK_INT >= r.minSdk && (hasSensor || !r.needsSensor)) supported.add(r);
			//remove autoexceptreverse if device is set to allow all rotations
			boolean allowAllRotations = false;
			// The identifier is 0 when the platform lacks this flag; reading it then throws, which
			// leaves allowAllRotations false.
			try{
				allowAllRotations = context.getResources().getBoolean(Resources.getSystem().getIdentifier("config_allowAllRotations", "bool", "android"));
			} catch(Exception e){}
			if(allowAllRotations) supported.remove(FORCEDAUTOEXCEPTREVERSE);
			supportedNoLock.addAll(supported);
			supportedNoLock.remove(LOCK);
			defaultSet.retainAll(supported);
			// Without an accelerometer AUTO and FORCEDAUTO drop out and only LOCK is left, so the
			// default becomes whichever fixed orientations are supported.
			if (defaultSet.size() < 2) {
				defaultSet = EnumSet.of(PORTRAIT, PORTRAITFLIPPED, LANDSCAPE, LANDSCAPEFLIPPED);
				defaultSet.retainAll(supported);
			}
			// Splits supported into sensor-driven modes and the rest, by needsSensor.
			for (Rotation r : supported) {
				if(r.needsSensor) sensorSupported.add(r);
				else manualSupported.add(r);
			}

			int id = Resources.getSystem().getIdentifier("config_reverseDefaultRotation", "bool", "android");
			// Treated as false when the platform has no such flag.
			boolean reverseDefaultRotation = id != 0 ? Resources.getSystem().getBoolean(id) : false;

			//derive the natural orientation of the display from its current rotation and configuration,
			//then map each orientation to a display rotation.
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = display.getOrientation();
			int orientation = context.getResources().getConfiguration().orientation;
			// Portrait at 0 or 180, or landscape at 90 or 270, means the natural orientation is
			// portrait. A tablet showing landscape at rotation 0 gives false.
			boolean isPortrait = (
				orientation == Configuration.ORIENTATION_PORTRAIT &&
				( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			) ||
			(
				orientation == Configuration.ORIENTATION_LANDSCAPE &&
				( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 )
			);
			// The natural orientation gets ROTATION_0 and its flip gets ROTATION_180. The other
			// pair takes 90 and 270, swapped when the platform reverses its default rotation.
			if(isPortrait) {
				portraitRotation = Surface.ROTATION_0;
				portraitFlippedRotation = Surface.ROTATION_180;
				if(reverseDefaultRotation){
					landscapeRotation = Surface.ROTATION_270;
					landscapeFlippedRotation = Surface.ROTATION_90;
				} else {
					landscapeRotation = Surface.ROTATION_90;
					landscapeFlippedRotation = Surface.ROTATION_270;
				}
			} else {
				landscapeRotation = Surface.ROTATION_0;
				landscapeFlippedRotation = Surface.ROTATION_180;
				if(reverseDefaultRotation){
					portraitRotation = Surface.ROTATION_90;
					portraitFlippedRotation = Surface.ROTATION_270;
				} else {
					portraitRotation = Surface.ROTATION_270;
					portraitFlippedRotation = Surface.ROTATION_90;
				}
			}
			initialized = true;
		}
	}

	public static EnumSet<Rotation> loadSelection(Context context, String prefEnabledRotations){
		if(!initialized) init(context);
		EnumSet<Rotation> enabledRotations = EnumSet.noneOf(Rotation.class);
		// Defaults to defaultSet's string form, such as [AUTO, FORCEDAUTO, LOCK].
		String setString = PreferenceManager.getDefaultSharedPreferences(context).getString(prefEnabledRotations, defaultSet.toString());
		// Strips the surrounding brackets and splits on a comma plus space. A stored [] leaves an
		// empty string and so an empty result, and names that parse rejects are skipped.
		String[] split = (setString != null && !TextUtils.isEmpty(setString = setString.substring(1, setString.length()-1)))  ? setString.split(", ") : null;
		if(split != null){
			for(String part : split){
				Rotation rot = Rotation.parse(part);
				if(rot != null){
					enabledRotations.add(rot);
				}
			}
		}
		return enabledRotations;
	}

	public static Rotation getDefaultSensorRotation(Context context) {
		if(!initialized) init(context);
		// Falls back to MANUAL without an accelerometer; getDefaultAutoRotation does the same with
		// AUTO.
		return hasSensor ? Rotation.FORCEDAUTO : Rotation.MANUAL;
	}
	public static Rotation getDefaultAutoRotation(Context context) {
		if(!initialized) init(context);
		return hasSensor ? Rotation.AUTO : Rotation.MANUAL;
	}

	/**
	 * Does not call init, so it returns false until some other static method has run it.
	 */
	public static boolean hasSensor(){
		return hasSensor;
	}
	/**
	 * Returns the shared set itself, so any change a caller makes is seen by every later caller;
	 * the other getters below behave the same way.
	 */
	public static EnumSet<Rotation> getSupported(Context context){
		if(!initialized) init(context);
		return supported;
	}
	public static EnumSet<Rotation> getSupportedNoLock(Context context){
		if(!initialized) init(context);
		return supportedNoLock;
	}
	public static EnumSet<Rotation> getSensorSupported(Context context){
		if(!initialized) init(context);
		return sensorSupported;
	}
	public static EnumSet<Rotation> getManualSupported(Context context){
		if(!initialized) init(context);
		return manualSupported;
	}

	public static EnumSet<Rotation> getDefaultSet(Context context){
		if(!initialized) init(context);
		return defaultSet;
	}

	/**
	 * Maps the four fixed orientations to the rotation init assigned them. Every other mode,
	 * including LOCK and the automatic ones, gets the portrait rotation.
	 */
	public final int getUserRotation(Context context){
		if(!initialized) init(context);
		switch(screenOrientation){
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : return portraitRotation;
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: return landscapeRotation;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: return portraitFlippedRotation;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: return landscapeFlippedRotation;
			default: return portraitRotation;
		}
	}
	/**
	 * Reverses init's mapping; because the four values cover every Surface rotation, the trailing
	 * PORTRAIT only catches values outside them.
	 */
	public static Rotation getCurrent(Context context){
		if(!initialized) init(context);
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getOrientation();
		return
			rotation == portraitRotation ? PORTRAIT :
			rotation == portraitFlippedRotation ? PORTRAITFLIPPED :
			rotation == landscapeRotation ? LANDSCAPE :
			rotation == landscapeFlippedRotation ? LANDSCAPEFLIPPED :
			PORTRAIT;
	}
	/**
	 * EnumSet iterates in declaration order, so toNames and toLabels give arrays that line up
	 * index for index.
	 */
	public static String[] toNames(EnumSet<Rotation> orientations){
		String[] names = new String[orientations.size()];
		int i = 0;
		for(Rotation o : orientations){
			names[i] = o.name();
			i++;
		}
		return names;
	}
	public static String[] toLabels(Context context, EnumSet<Rotation> orientations){
		String[] values = new String[orientations.size()];
		int i = 0;
		for(Rotation o : orientations){
			values[i] = context.getString(o.labelRes);
			i++;
		}
		return values;
	}
	/**
	 * Takes a Surface rotation from 0 to 3. No match, or a match that is unsupported, such as
	 * PORTRAITFLIPPED below SDK 9, gives PORTRAIT.
	 */
	public static Rotation fromOrientation(Context context, int o){
		if(!initialized) init(context);
		Rotation result = null;
		if(o == portraitRotation) result = PORTRAIT;
		else if(o == portraitFlippedRotation) result = PORTRAITFLIPPED;
		else if(o == landscapeRotation) result = LANDSCAPE;
		else if(o == landscapeFlippedRotation) result = LANDSCAPEFLIPPED;
		return (result==null||!Rotation.getSupported(context).contains(result)) ? PORTRAIT : result;
	}
	public static Rotation getLidRotation(Context context){
		try{
			int id = Resources.getSystem().getIdentifier("config_lidOpenRotation", "integer", "android");
			// The resource holds degrees: 270 becomes 270/90 % 4 = 3, which is ROTATION_270. A
			// missing resource throws, giving PORTRAIT.
			return Rotation.fromOrientation(context, (Resources.getSystem().getInteger(id)/90)%4);
		} catch(Exception e){
			return Rotation.PORTRAIT;
		}
	}
	public static Rotation getDeskDockRotation(Context context){
		try{
			int id = Resources.getSystem().getIdentifier("config_deskDockRotation", "integer", "android");
			// Same conversion as getLidRotation, for the desk dock setting.
			return Rotation.fromOrientation(context, (Resources.getSystem().getInteger(id)/90)%4);
		} catch(Exception e){
			return Rotation.PORTRAIT;
		}
	}

	/**
	 * Returns one input itself when the other is empty; otherwise it builds a new array typed by
	 * first's component type. Neither argument may be null.
	 */
	public static <T> T[] concat(T[] first, T[] second) {
		int firstLen = first.length, secondLen = second.length;
		if(firstLen == 0) return second;
		if(secondLen == 0) return first;
		@SuppressWarnings("unchecked")
		T[] result = (T[])Array.newInstance(first.getClass().getComponentType(), firstLen + secondLen);
		System.arraycopy(first, 0, result, 0, firstLen);
		System.arraycopy(second, 0, result, firstLen, secondLen);
		return result;
	}

	public final PendingIntent getPendingIntent(Context context){
		if(pendingIntent == null){
			// PendingIntents are matched by Intent action and component, so using the constant's
			// name as the action keeps one per constant. With flags 0, an existing match would
			// come back, hence the cancel and the second request.
			pendingIntent = PendingIntent.getService(context, 0, new Intent(this.toString(), null, context, RotateService.class), 0);
			//cancel any existing pending intent and create a fresh one
			pendingIntent.cancel();
			pendingIntent = PendingIntent.getService(context, 0, new Intent(this.toString(), null, context, RotateService.class), 0);
		}
		return pendingIntent;
	}
}
