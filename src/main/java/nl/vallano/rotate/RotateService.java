package nl.vallano.rotate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EnumSet;
import java.util.Iterator;

import unnamed.ApiCompat;
import unnamed.AppInit;
import unnamed.LicenseChecker;
import unnamed.NotificationSupport;
import unnamed.OrientationSensor;
import unnamed.Rotation;
import unnamed.RotationKey;
import unnamed.ServiceLauncher;

/**
 * This Service controls the orientation of the screen.
 *
 * It reacts upon many system states, loaded preferences and also on actions to take a pre-defined
 * orientation. In addition, it controls notifications about the current screen orientation.
 */
public class RotateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, LicenseChecker.Listener {

  /**
   * The WindowManager, as obtained from getSystemService(Context.WINDOW_SERVICE)
   */
  private WindowManager windowManager;

  /**
   * The ActivityManager, as obtained from getSystemService(Context.ACTIVITY_SERVICE)
   */
  private ActivityManager activityManager;

  /**
   * The KeyguardManager, as obtained from getSystemService(Context.KEYGUARD_SERVICE)
   */
  private KeyguardManager keyguardManager;

  /**
   * The AlarmManager, as obtained from getSystemService(Context.ALARM_SERVICE)
   */
  private AlarmManager alarmManager;

  /**
   * Handler used to update notifications and for various post calls
   */
  private Handler handler;

  /**
   * Receiver used to track screen state and some other system events
   */
  private RotateBroadcastReceiver screenReceiver;

  /**
   * RotationObserver to track changes of the system auto-rotate setting
   */
  RotationObserver rotationObserver;

  /**
   * Accelerometer based auto-rotation handler
   */
  private AutoRotationHandler autoRotation;

  /**
   * Binder to communicate directly with activities
   */
  private RotateBinder binder;

  /**
   * The global preferences for the application
   */
  private SharedPreferences prefs;

  /**
   * The per-app preferences for the application
   */
  SharedPreferences perAppPrefs;

  /**
   * Dummy view used to force orientation configuration changes of the foreground application
   */
  private View dummyView;

  /**
   * WindowManager LayoutParams used for the dummy view
   */
  private WindowManager.LayoutParams layoutParams;

  /**
   * License flags as read when the service was created
   */
  private int savedFlags;

  /**
   * Manager of the license and trial state
   */
  private LicenseChecker amr;

  /**
   * A copy of the allowed 1-click rotations
   */
  private EnumSet<Rotation> enabledRotations;

  /**
   * Rotation state, describing the current orientation and where it came from.
   */
  final RotationState state = new RotationState();

  final class RotationState {
    public Rotation rotation;
    public RotationKey source;

    public RotationState() {
      rotation = Rotation.AUTO;
      source = RotationKey.GLOBAL;
    }

    public RotationState(RotationState copy) {
      rotation = copy.rotation;
      source = copy.source;
    }

    /**
     * Loads the rotation stored for the given source and returns true only if it yielded a
     * rotation. On false, rotation and source keep their previous values. PERAPP looks up the
     * foreground package in the per-app preferences. A stored "UNCHANGED" returns false so lower
     * rules can apply, and "GLOBAL" redirects to the global preference. An unknown name falls back
     * to Rotation.getDefaultSensorRotation.
     */
    final boolean load(RotationKey tag) {
      Rotation result = null;
      boolean tagFound = false;

      if (RotationKey.PERAPP.equals(tag)) {
        result = Rotation.parse(perAppPrefs.getString(foregroundPackage, null));
        if (result != null) {
          source = RotationKey.PERAPP;
          rotation = result;
          tagFound = true;
        }
      } else {
        // From API 26 on, the keyguard rotation comes from Rotation.getDefaultAutoRotation instead
        // of a stored preference.
        if (Build.VERSION.SDK_INT >= 26 && tag.equals(RotationKey.KEYGUARD)) {
          result = Rotation.getDefaultAutoRotation(RotateService.this);
        } else {
          String preference = prefs.getString(tag.prefKey, tag.defaultValue(RotateService.this));
          if ("UNCHANGED".equals(preference)) {
            result = null;
          } else {
            if ("GLOBAL".equals(preference)) {
              preference = prefs.getString(RotationKey.GLOBAL.prefKey, null);
            }
            result = Rotation.parseOrDefault(preference, Rotation.getDefaultSensorRotation(RotateService.this));
          }
        }
        if (result != null) {
          source = tag;
          rotation = result;
          tagFound = true;
        }
      }

      return tagFound;
    }

  }

  /**
   * The last foreground component seen while the device was unlocked and interactive
   */
  private ComponentName lastAllowedComponent = null,
      /**
       * The currently active component (may be null), package name is copied separately
       */
      foregroundComponent = null;
  /**
   * The package name of the component active component (may be empty), used to detect changes
   */
  String foregroundPackage = "";
  /**
   * A boolean indicating whether a hardware keyboard is exposed.
   */
  private boolean keyboardOpen = false,
      /**
       * A boolean indicating whether a headset is plugged in
       */
      headphonesPlugged = false,
      /**
       * A boolean indicating whether the keyguard is locked
       */
      keyguardLocked = false,
      /**
       * A boolean indicating whether the device is docked
       */
      docked = false,
      /**
       * A boolean indicating whether the charging status of the battery
       */
      charging = false,
      /**
       * Boolean indicating whether all rotations are allowed
       */
      allRotations = false;


  /**
   * Alarms used after the screen has been turned off
   */
  private PendingIntent screenOffAlarm1 = null, screenOffAlarm2 = null,
      /**
       * PendingIntent used in notifications to popup the Select activity
       */
      selectIntent = null,
      /**
       * PendingIntent used in notifications to select the next enabled rotation
       */
      nextIntent = null;

  /**
   * Runnable used as a callback for the handler to the periodic check of the current foreground app.
   */
  private final Runnable updateRunnable = new Runnable() {
    // Reschedules itself each time, which gives a 250 ms poll for as long as
    // scheduleForegroundCheck keeps posting it.
    public final void run() {
      applyRotation(false);
      scheduleForegroundCheck();
    }
  };

  /// Remember last notification values so as not to redraw the notification unnecessarily
  /// The value of the text associated with the last notification
  private String lastText = null;
  /// The value of the icon id associated with the last notification
  private int lastIconRes = -2;
  /// The value of the list of 1-click rotations associated with the last notification
  private EnumSet<Rotation> lastRotations = null;
  /// The value of the list of last rotation selected using the notification
  private Rotation lastRotation = null;
  /// The value of the list of label associated with the last notification
  private String lastLabel = null;
  /// The value of boolean indicating whether the notification was hidden (but created) or not
  private boolean lastShowNotification = false;
  /// The value of boolean indicating whether the notification was shown as icon
  private boolean lastShowIcon = false;

  /**
   * Code executed when the Service is first started
   */
  @Override
  public void onCreate() {
    // Call superclass onCreate
    super.onCreate();

    AppInit.init();

    // Create references to often used system services
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    handler = new Handler();
    screenReceiver = new RotateBroadcastReceiver();
    autoRotation = new AutoRotationHandler(this);
    binder = new RotateBinder();
    rotationObserver = new RotationObserver(handler);

    // Create required alarms and intents
    for (int i = 0; i <= 1; ++i) {
      // Runs twice with identical requests. The first pass gets any matching PendingIntents left
      // from an earlier run and cancels them; the second pass creates fresh ones, which are the
      // ones kept in the fields.
      screenOffAlarm1 = PendingIntent.getBroadcast(
          this, 0, new Intent("nl.vallano.rotate.SCREEN_OFF_ALARM_1", null, this,
              RotateBroadcastReceiver.class), 0
      );
      screenOffAlarm2 = PendingIntent.getBroadcast(
          this, 0, new Intent("nl.vallano.rotate.SCREEN_OFF_ALARM_2", null, this,
              RotateBroadcastReceiver.class), 0
      );
      selectIntent = PendingIntent.getService(
          this, 0, new Intent("nl.vallano.rotate.SELECTACTIVITY", null, this, RotateService.class), 0
      );
      nextIntent = PendingIntent.getService(
          this, 0, new Intent("nl.vallano.rotate.NEXT", null, this, RotateService.class), 0
      );
      assert (screenOffAlarm1 != null);
      assert (screenOffAlarm2 != null);
      assert (selectIntent != null);
      assert (nextIntent != null);
      // On the first pass, cancel any stale intents; the second pass recreates them.
      if (i == 0) {
        screenOffAlarm1.cancel();
        screenOffAlarm2.cancel();
        selectIntent.cancel();
        nextIntent.cancel();
      }
    }

    // Read in the preferences
    perAppPrefs = getSharedPreferences(getPackageName() + "_PerApp_preferences", MODE_PRIVATE);

    amr = LicenseChecker.getInstance(getApplicationContext());
    // Save flags for later validation
    savedFlags = amr.nonce;

    // Determine whether all orientations are possible or not
    try {
      // If the framework has no such resource, getIdentifier returns 0 and getBoolean throws. The
      // exception is swallowed and allRotations stays false.
      allRotations = getResources().getBoolean(Resources.getSystem()
          .getIdentifier("config_allowAllRotations", "bool", "android"));
    } catch (Exception ignored) {
    }

    // Get the initial keyboard state
    keyboardOpen =
        (Resources.getSystem().getConfiguration().hardKeyboardHidden == Configuration
            .HARDKEYBOARDHIDDEN_NO);

    // Creation of a dummy view in an overlay window, used to force the screen orientation
    dummyView = new View(getApplicationContext());
    //noinspection all
    if (Build.VERSION.SDK_INT >= 26) {
      layoutParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          PixelFormat.OPAQUE);
    } else {
      @SuppressWarnings("deprecation") final int layoutParamsType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
      layoutParams = new WindowManager.LayoutParams(0, 0, layoutParamsType,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          PixelFormat.OPAQUE);
    }
    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    // A 0x0 window placed at -1,-1 that takes neither focus nor touches. Only its
    // screenOrientation matters, and the system applies it to the display.
    layoutParams.x = -1;
    layoutParams.y = -1;
    // Starts with the orientation currently on screen, so adding the view does not rotate the
    // display.
    layoutParams.screenOrientation = Rotation.getCurrent(this).screenOrientation;

    ApiCompat.instance.prepareView(dummyView);

    //noinspection all
    if (Build.VERSION.SDK_INT >= 26) {
      // Create the silent notification channels used by the service notification
      NotificationChannel defaultChannel = new NotificationChannel("nl.vallano.rotate.CHANNELDEFAULT", getString(R.string.channel_default_name), NotificationManager.IMPORTANCE_LOW);
      // Both channels are silent. They have no lights, vibration or badge, use a silent sound, and
      // are hidden on the lock screen.
      defaultChannel.enableLights (false);
      defaultChannel.enableVibration(false);
      defaultChannel.setShowBadge(false);
      defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      defaultChannel.setSound(Uri.parse("android.resource://nl.vallano.rotate/assets/1-second-of-silence.mp3"), new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());

      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(defaultChannel);

      NotificationChannel lowChannel = new NotificationChannel("nl.vallano.rotate.CHANNELLOW", getString(R.string.channel_low_name), NotificationManager.IMPORTANCE_MIN);
      lowChannel.enableLights (false);
      lowChannel.enableVibration(false);
      lowChannel.setShowBadge(false);
      lowChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      lowChannel.setSound(Uri.parse("android.resource://nl.vallano.rotate/assets/1-second-of-silence.mp3"), new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());

      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(lowChannel);
    }

    // Register with the LicenseChecker to get callbacks on license state updates
    if (amr != null) {
      amr.addListener(this);
    }

    // Start listening for rotation changes
    rotationObserver.register();

    // Register the global broadcast receiver and register for preferences of interest
    prefs.registerOnSharedPreferenceChangeListener(this);
    IntentFilter screenFilter = new IntentFilter();
    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    screenFilter.addAction(Intent.ACTION_USER_PRESENT);
    screenFilter.addAction(Intent.ACTION_DOCK_EVENT);
    screenFilter.addAction(Intent.ACTION_POWER_CONNECTED);
    screenFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    screenFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    registerReceiver(screenReceiver, screenFilter);

    // Read the dock, charging and headset state of the device
    readSystemState();

    // Verify any pre-existing preferences
    migratePreferences();

    // Apply the current rotation
    applyRotation(true);

    // Schedule updating of the current foreground application
    scheduleForegroundCheck();

    // Push the notification
    updateNotification();

    // Stop the application if not enabled
    if (!prefs.getBoolean("EnableApp", true)) {
      // The app is fully set up before stopping, so onDestroy finds everything to tear down.
      stopSelf();
    }

  }

  /**
   * Code executed when the service is stopped
   */
  @SuppressLint("InlinedApi")
  @Override
  public void onDestroy() {

    // Call superclass onDestroy
    super.onDestroy();

    // Get rid of the dummy view
    if ((dummyView != null) && (dummyView.getParent() != null)) {
      // Removal is attempted only while the view is attached, and any error is ignored.
      try {
        windowManager.removeView(dummyView);
      } catch (Exception ignored) {
      }
    }

    // We stop the service; so the widgets should not suggest we are running
    disableWidgets(this);

    // Cancel any alarm in progress
    if (alarmManager != null) {
      alarmManager.cancel(screenOffAlarm1);
      alarmManager.cancel(screenOffAlarm2);
    }

    // Stop receiving rotation changes
    if (rotationObserver != null) {
      // Unregisters the observer directly; no new baseline is read.
      getContentResolver().unregisterContentObserver(rotationObserver);
    }

    // Stop listening to the accelerometer
    if (autoRotation != null) {
      autoRotation.stop();
    }

    // Unregister the preference listener and the global broadcast receiver
    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
    if (screenReceiver != null) {
      unregisterReceiver(screenReceiver);
    }

    // Requests cancellation of the notification
    ApiCompat.instance.removeNotification(this);
    // Drop any cached value for the last notification
    lastShowNotification = false;

    // Unregister with the LicenseChecker
    if (amr != null) {
      amr.removeListener(this);
    }

    // Get rid of any remaining event scheduled with the handler
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      // Set the system rotation settings back to the default
      try {
        // Restores auto-rotation and the first user rotation when the service goes away. Errors
        // are ignored, for example when settings cannot be written. This is skipped if onCreate
        // never created the handler.
        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 0);
      } catch (Exception ignored) {
      }
    }

  }

  /**
   * Static utility function to send an intent without action to this service.
   *
   * @param context The context used to send the intent to the service
   * @see #send(Context, String, boolean)
   */
  public static void start(Context context) {
    send(context, null, false);
  }

  /**
   * Static utility function to send an intent with the given action to this service.
   *
   * @param context The context used to send the intent to the service
   * @param action  The action send to intent to the service
   * @see #send(Context, String, boolean)
   */
  public static void startAction(Context context, String action) {
    send(context, action, false);
  }

  /**
   * Static utility function to send an intent with the given action to this service, or to
   * disable the widgets if the application is not enabled.
   *
   * @param context    The context used to send the intent to the service
   * @param action     The action send to intent to the service
   * @param fromTasker Boolean indicating whether we were invoked from the Tasker interface
   */
  public static void send(Context context, String action, boolean fromTasker) {
    // Check whether the services is enabled or not
    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EnableApp", true)) {
      // Disable the widgets, because they might not be up-to-date (and we are not (longer) running)
      disableWidgets(context);
    } else {
      // When the app is disabled, the service is not started; only the widgets are reset.
      ServiceLauncher.start(
          context,
          new Intent(action, null, context, RotateService.class).putExtra("nl.vallano.rotate.FROMTASKER", fromTasker)
      );
    }
  }

  /**
   * This static function is responsibly for the startup and binding to this service
   *
   * @param context    The context to use to connect to the service
   * @param connection A ServiceConnection callback
   */
  public static void bind(Context context, ServiceConnection connection) {
    // Just like start()
    send(context, null, false);
    // Then we ensure to receive callbacks on the binder
    //noinspection all
    context.bindService(new Intent(context, RotateService.class), connection,
        Context.BIND_ABOVE_CLIENT);
  }

  @SuppressWarnings("deprecation")
  @TargetApi(5)
  @Override
  public void onStart(Intent intent, int startId) {
    // Old entry point for API levels without onStartCommand. The start flags are passed as 0.
    onStartCommand(intent, 0, startId);
  }

  /**
   * The main entry point of the service; called when started by the class or through the static
   * functions above.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The sticky result is replaced only when the app is disabled, so the system does not restart
    // a service that would stop at once.
    int result = START_STICKY;
    // Stop the application if not enabled
    if (!prefs.getBoolean("EnableApp", true)) {
      // Disable the widgets, because they are not up-to-date anymore (and we stop right now)
      disableWidgets(this);
      // Set the flag to indicate STICKY will not help
      result = START_NOT_STICKY;
      stopSelf();
    } else if (intent == null || intent.getAction() == null || Intent.ACTION_BOOT_COMPLETED
        .equals(intent.getAction())) {
      // Just verify we are updated to the current state
      refreshState(false);
    } else if ("nl.vallano.rotate.SELECTACTIVITY".equals(intent.getAction())) {
      // Request a UI (pop-up from notification)
      // In case the user selects nothing, we update the notification to prevent confusion
      handler.removeCallbacks(updateRunnable);
      // Any pending check is removed first so only one remains. It runs after 1000 ms, so the
      // notification is corrected if nothing is selected.
      handler.postDelayed(updateRunnable, 1000);
      startActivity(new Intent(this, SelectActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } else if ("nl.vallano.rotate.UPDATE".equals(intent.getAction())) {
      // Update the rotation (not the state)
      applyRotation(false);
    } else if ("nl.vallano.rotate.ACCESSIBILITY_OFF".equals(intent.getAction())) {
      // The accessibility service has shut down; reschedule the foreground check
      scheduleForegroundCheck();
    } else if (intent.getBooleanExtra("nl.vallano.rotate.FROMTASKER", false)) {
      // Update the rotation from Tasker
      Rotation newRotation = Rotation.parse(intent.getAction());
      if (newRotation != null) {
        // A rotation from Tasker always becomes the global rotation, whatever source was active.
        state.rotation = newRotation;
        state.source = RotationKey.GLOBAL;
        saveRotation();
        refreshState(true);
      }
    } else if (binder.handleIntent(intent)) {
      // Nothing else to do; just need to update the notification
      updateNotification();
    } else if (intent.getAction().equals("nl.vallano.rotate.NEXT")) {
      // Select the next rotation from the notification
      state.rotation = state.rotation.nextRotation(enabledRotations);
      // source is left as it is, so the next rotation is saved to the preference of whichever
      // source is active, such as the current app's per-app entry.
      saveRotation();
      refreshState(true);

    } else {
      // Update the rotation from user-activation
      try {
        final Rotation newRotation = Rotation.parse(intent.getAction());
        if (newRotation != null) {
          // As with NEXT, the source is kept, and saveRotation writes to the active source's
          // preference.
          state.rotation = newRotation;
          saveRotation();
          refreshState(true);
        }
      } catch (Exception ignored) {
      }
    }
    // Done...
    return result;
  }

  /**
   * Schedule a handler update to get regular updates on the active application when it cannot be
   * obtained from the accessibility service.
   */
  private void scheduleForegroundCheck() {
    // Polling runs only while per-app preferences are on and the device is interactive, and only
    // when the accessibility service is not running but foreground polling is possible. In every
    // other case, any pending poll is removed.
    if (prefs.getBoolean("PerAppPreferences", true) && ApiCompat.instance.isInteractive(this)) {
      // If the accessibility service is running, we don't run this check
      if (!RotateAccessibilityService.isServiceConnected() && RotateAccessibilityService.isPreLollipop()) {
        handler.postDelayed(updateRunnable, 250);
      } else {
        // No need to get regular updates
        handler.removeCallbacks(updateRunnable);
      }
    } else {
      // Nothing to do
      handler.removeCallbacks(updateRunnable);
    }
  }

  /**
   * Apply the change in orientation, either taking per-application preferences into account or not.
   *
   * If no value is applied for the active preferences, the global preference is used.
   *
   * @param recheck Boolean specifying whether the state has to be re-evaluated even if the
   *                foreground application did not change.
   */
  void applyRotation(boolean recheck) {
    // Drop out if no license
    if ((amr == null) || !amr.isDetermined()) {
      return;
    }
    // A stop requested by the license manager takes priority over applying any rotation.
    if (amr.debuggable) {
      stopSelf();
    } else {
      // Verify whether per-app rotations should be updated first
      if (checkForegroundChanged() || recheck) {
        // Store the current state
        RotationState lastState = new RotationState(state);
        // The keyguard rule applies while locked, unless another app than the last allowed one is in front
        boolean skipkeyguard = keyguardLocked &&
            (foregroundComponent == null ||
            foregroundComponent.equals(lastAllowedComponent)) &&
            state.load(RotationKey.KEYGUARD);
        // Per-app rules are used only when the foreground app can be known, either by polling or
        // through the accessibility service.
        boolean canUseAccessibilityAPI = prefs.getBoolean("PerAppPreferences", true) &&
            (RotateAccessibilityService.isPreLollipop() || RotateAccessibilityService.isServiceConnected());
        // Rules are tried in a fixed order: per-app, keyguard, docked, keyboard, headphone,
        // charging, then global. Each load() runs only when its condition holds, and because of
        // short-circuiting the first rule that loads a rotation ends the chain. GLOBAL is loaded
        // only when none of them did. Moving a clause changes which source wins.
        if (!skipkeyguard &&
            (!canUseAccessibilityAPI || foregroundPackage.equals(this.getPackageName()) || !state
                .load(RotationKey.PERAPP)) &&
            (!keyguardLocked || !state.load(RotationKey.KEYGUARD)) &&
            (!docked || !state.load(RotationKey.DOCKED)) &&
            (!keyboardOpen || !state.load(RotationKey.KEYBOARD)) &&
            (!headphonesPlugged || !state.load(RotationKey.HEADPHONE)) &&
            (!charging || !state.load(RotationKey.CHARGING))) {
          // Loaded as the last resort. If the stored global name is unknown, load() still yields
          // the default rotation.
          state.load(RotationKey.GLOBAL);
        }
        // Unless there are actual updates, nothing needs to be refreshed
        if (!state.rotation.equals(lastState.rotation) || !state.source.equals(lastState.source)) {
          // If changes were observed, trigger a global refresh of the state
          refreshState(true);
        }
      }
    }
  }

  /**
   * Obtain the current application and check if we have moved from one application to the next,
   * or if the keyguard state changed. If so, update our state accordingly.
   *
   * @return Boolean indicating whether the foreground package or keyguard state changed or not
   */
  private boolean checkForegroundChanged() {
    // Remember the lastState foreground app
    String lastForegroundPackage = foregroundPackage;
    boolean lastKeyguard = keyguardLocked;

    // Determine the keyguard before picking up the foreground app, so we cannot mix up the
    // value of keyguard and the current foreground application

    keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();

    try {
      // Now we pick up the current foreground app
      ComponentName topActivity;
      // The accessibility service is preferred. Otherwise the first running task is used, and an
      // empty task list throws and is caught below, leaving the known foreground unchanged.
      if (RotateAccessibilityService.isServiceConnected()) {
        topActivity = RotateAccessibilityService.getCurrentComponent();
      } else {
        //noinspection deprecation
        topActivity = activityManager.getRunningTasks(1).get(0).topActivity;
      }
      // A component missing any of its names is treated as unknown.
      if ((topActivity == null) ||
          (topActivity.getPackageName() == null) ||
          (topActivity.flattenToString() == null) ||
          (topActivity.getClassName() == null)) {
        // If we cannot read the top activity for some (rare?) reason
        topActivity = null;
      } else if (topActivity.getPackageName().equals(this.getPackageName()) ||
          topActivity.getClassName().contains("AlertDialog")) {
        // If our own activity or a dialog is foreground, do not update our known foreground app
        topActivity = null;
      } else if (Build.VERSION.SDK_INT < 21 && (
          topActivity.getPackageName().equals("com.android.systemui")
              || topActivity.flattenToString()
              .startsWith("com.google.android.googlequicksearchbox/android.widget.")
          ))
      {
        // Before API level 21, skip over the system UI and the search widget
        topActivity = null;
      }
      // A null component keeps the previous foregroundPackage, so per-app rules stay with the last
      // real app while this app or a dialog is in front.
      foregroundComponent = topActivity;
      // If we have a known foreground package, we update the foreground package name
      if (foregroundComponent != null) {
        foregroundPackage = foregroundComponent.getPackageName();
        if (foregroundPackage == null) {
          foregroundPackage = "";
        }
        // Remember the component, unless the device is locked or not interactive
        if (!keyguardLocked && ApiCompat.instance.isInteractive(this)) {
          // Only components seen while unlocked and interactive count as allowed, and the keyguard
          // rule compares against them.
          lastAllowedComponent = topActivity;
        }
      } else {
        // Otherwise, if we are locked on 5+, we clear the foreground package.
        if (Build.VERSION.SDK_INT >= 21 && keyguardLocked) {
          // From API 21 on, an unknown component while locked clears the package, which counts as
          // a change.
          foregroundPackage = "";
        }
        // Otherwise, we continue with the last known foreground package.
      }
    } catch (Exception ignored) {
    }
    // Example: a move from "com.a" to "com.b" returns true, and so does a locked/unlocked toggle
    // with the same app in front.
    return !foregroundPackage.equals(lastForegroundPackage) || lastKeyguard != keyguardLocked;
  }

  /**
   * Function to save the current state in the appropriate preferences
   */
  final void saveRotation() {
    // PERAPP values are stored under the foreground package name. Every other source is stored
    // under its own key.
    if (state.source.equals(RotationKey.PERAPP)) {
      perAppPrefs.edit().putString(foregroundPackage, state.rotation.toString()).apply();
    } else {
      prefs.edit().putString(state.source.prefKey, state.rotation.toString()).apply();
    }
    BackupManager.dataChanged(getPackageName());
  }

  /**
   * Function to obtain the correct intent-handler for activating the notifications action button.
   * If enabled, this pops up a selection dialog; otherwise it selects the next rotation.
   *
   * @return The PendingIntent to be used when the notification is pressed.
   */

  private PendingIntent getNotificationIntent() {
    // With NotificationPopup on, a tap opens the selection dialog; otherwise it moves to the next
    // enabled rotation.
    return prefs.getBoolean("NotificationPopup", true) ? selectIntent : nextIntent;
  }

  /**
   * Comparison routine to allow comparison of nullable objects
   *
   * @param o1 Object to compare
   * @param o2 Object to compare to
   * @return Boolean set if objects are equal or not
   */
  private static boolean equalsNullable(Object o1, Object o2) {
    // Two nulls are equal; otherwise equals is used. An EnumSet reloaded with the same members
    // therefore counts as unchanged.
    return o1 == o2 || (o1 != null && o1.equals(o2));
  }

  /**
   * Function to update the notification
   */
  @SuppressLint({"InlinedApi", "ObsoleteSdkInt"})
  private void updateNotification() {
    // Fetch application label only once
    String label = getString(R.string.app_label);
    // Determine the title and the text for the notification
    String text;
    int iconRes;
    // Without a license, the notification shows the unlicensed text with the MANUAL icon.
    if (amr == null || !amr.isDetermined()) {
      text = getString(R.string.unlicensed);
      iconRes = Rotation.MANUAL.statIcon;
    } else {
      if (state.source.equals(RotationKey.GLOBAL)) {
        text = getString(state.rotation.labelRes);
      } else {
        text = getString(state.rotation.labelRes) + " " + getString(state.source.titleRes);
      }
      iconRes = state.rotation.statIcon;
    }
    // Reassigned below on API 26+, where the preference no longer applies.
    boolean showNotification = prefs.getBoolean("ShowNotification", true);
    //noinspection all
    if (Build.VERSION.SDK_INT >= 26) {
      // From Oreo on the notification is always shown
      showNotification = true;
    }
    boolean showIcon = prefs.getBoolean("ShowNotificationIcon", true);
    //noinspection AndroidLintInlinedApi,all
    if (Build.VERSION.SDK_INT < 16) {
      // Below API 16, the icon is always shown.
      showIcon = true;
    }

    // Launch the notification if changed, or if not set beforehand
    if (!text.equals(lastText) ||
        iconRes != lastIconRes ||
        !equalsNullable(enabledRotations, lastRotations) ||
        !equalsNullable(state.rotation, lastRotation) ||
        !equalsNullable(label, lastLabel) ||
        lastShowIcon != showIcon ||
        lastShowNotification != showNotification) {
      // Creation of the base notification
      PendingIntent pendingIntent = getNotificationIntent();

      // The channel follows showIcon. CHANNELDEFAULT (low importance) is used when the icon is
      // shown, and CHANNELLOW (minimum importance) when it is hidden.
      NotificationSupport.Builder builder = new NotificationSupport.Builder(this,
          showIcon ? "nl.vallano.rotate.CHANNELDEFAULT" : "nl.vallano.rotate.CHANNELLOW");
      // Once-only
      builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
      // Small icon defined by the rotation
      builder.notification.icon = iconRes;
      // Application label
      builder.title = NotificationSupport.Builder.limitLength(label);
      // Description based on status
      builder.text = NotificationSupport.Builder.limitLength(text);
      builder.localOnly = true;
      // Make the notification permanent
      builder.addFlag(Notification.FLAG_ONGOING_EVENT);
      builder.contentIntent = pendingIntent;
      builder.visibility = Notification.VISIBILITY_SECRET;
      builder.category = Notification.CATEGORY_SERVICE;
      // Set priority and sort order according to the settings
      if (showIcon) {
        builder.priority = Notification.PRIORITY_DEFAULT;
        // Integer.MAX_VALUE as the timestamp sorts the notification first among those of equal
        // priority. Integer.MIN_VALUE below sorts the hidden variant last.
        builder.setWhen(Integer.MAX_VALUE);
      } else {
        // Makes the notification disappear from the status bar to make it behave more like a
        // hidden notification
        builder.priority = Notification.PRIORITY_MIN;
        builder.setWhen(Integer.MIN_VALUE);
      }
      // Set custom view for all API levels from Honeycomb on
      //noinspection all
      if (Build.VERSION.SDK_INT >= 11) {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification);
        rv.setTextViewText(R.id.title, getString(R.string.app_label));
        rv.setTextViewText(R.id.text, text);
        // The button loop walks the ids from button1 to button4 by incrementing, so these ids must
        // be contiguous and in order. A button shows its active icon when it is the current
        // rotation. The LOCK button also shows it while the state is one of the four fixed
        // orientations. Buttons beyond the size of enabledRotations are hidden.
        rv.setImageViewResource(R.id.icon, iconRes);
        if (Build.VERSION.SDK_INT < 21) {
          rv.setInt(R.id.notification_layout, "setBackgroundResource", getResources().getIdentifier("@android:drawable/notification_bg", null, null));
          rv.setInt(R.id.icon, "setBackgroundResource", getResources().getIdentifier("@android:drawable/notification_template_icon_bg", null, null));
        }
        // Obtain iterator to the set of 1-click rotation to add to the notification view
        Iterator<Rotation> i = enabledRotations != null ? enabledRotations.iterator() : null;
        // Update all remaining buttons to display something sensible
        for (int b = R.id.button1; b <= R.id.button4; ++b) {
          // Check if we have / need to show something for this item
          if (i != null && i.hasNext()) {
            // If so, retrieve the associated option
            final Rotation opt = i.next();
            // And set-up the button
            rv.setViewVisibility(b, View.VISIBLE);
            // Unless the current item is displayed, update the icon; for lock, we use a keylock to
            // make clear that the current rotation is persisted
            rv.setImageViewResource(
                    b,
                    opt != state.rotation
                            && (
                            opt != Rotation.LOCK || !EnumSet.of(
                                    Rotation.PORTRAIT,
                                    Rotation.LANDSCAPE,
                                    Rotation.PORTRAITFLIPPED,
                                    Rotation.LANDSCAPEFLIPPED
                            ).contains(state.rotation)
                    )
                            ? opt.statIcon
                            : opt.statIconHighlight
            );
            // Add click handler to the button
            rv.setOnClickPendingIntent(b, opt.getPendingIntent(this));
            // If not, we hide the button
          } else {
            rv.setViewVisibility(b, View.GONE);
          }
        }
        // Set the associated view
        builder.notification.contentView = rv;
      }
      // Create notification
      Notification n = builder.build();
      // And push the notification, or cancel it if we don't want notifications anymore
      if (showNotification) {
        try {
          // If the notification type changed, we need to cancel the previous one
          if (showIcon != lastShowIcon) {
            // Switching showIcon also switches the channel, so the old notification is removed
            // before posting the new one.
            ApiCompat.instance.removeNotification(this);
          }
          // And replace the notification
          ApiCompat.instance.postNotification(this, n);
        } catch (Exception ignored) {
          // Retry once after cancelling the previous notification
          try {
            // On a first failure, the notification is removed and posted once more. A second
            // failure is thrown as a RuntimeException.
            ApiCompat.instance.removeNotification(this);
            ApiCompat.instance.postNotification(this, n);
          } catch (Exception e) {
            throw new RuntimeException("Cannot update notification on second try.");
          }
        }
      } else {
        ApiCompat.instance.removeNotification(this);
      }
      // Store the rendered notification parameters for a later comparison
      lastText = text;
      lastIconRes = iconRes;
      lastRotations = enabledRotations;
      lastRotation = state.rotation;
      lastLabel = label;
      lastShowIcon = showIcon;
      lastShowNotification = showNotification;
    }
  }

  /**
   * Function to disable both the APP (colored) and APP_BLACK (monochrome) widgets. This function is
   * called when the application is disabled or the service is destroyed.
   *
   * @param context The context used to update the widgets
   */

  private static void disableWidgets(Context context) {
    // For the widgets, the click handler is now always the main settings activity
    PendingIntent resetRemotePendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, RotateSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
    // Cancels the current PendingIntent for this intent, so the one created next is a new instance
    // that replaces whatever the widgets held.
    resetRemotePendingIntent.cancel();
    PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, RotateSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
    // Then create remote view instances for widgets
    RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.smallwidget);
    rvs.setOnClickPendingIntent(R.id.smallWidgetButton, mainPendingIntent);
    rvs.setImageViewResource(R.id.smallWidgetButton, Rotation.MANUAL.getWidgetIcon(null));
    RemoteViews rvs_black = new RemoteViews(context.getPackageName(), R.layout.smallwidgetblack);
    rvs_black.setImageViewResource(R.id.smallWidgetButton, Rotation.MANUAL.getBlackWidgetIcon(null));
    rvs_black.setOnClickPendingIntent(R.id.smallWidgetButton, mainPendingIntent);
    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
    RemoteViews rv_black = new RemoteViews(context.getPackageName(), R.layout.widgetblack);
    // Process the first button separately from the rest
    rv.setViewVisibility(R.id.widgetButton1, View.VISIBLE);
    rv.setImageViewResource(R.id.widgetButton1, Rotation.MANUAL.getWidgetIcon(null));
    rv.setOnClickPendingIntent(R.id.widgetButton1, mainPendingIntent);
    rv_black.setViewVisibility(R.id.widgetButton1, View.VISIBLE);
    rv_black.setImageViewResource(R.id.widgetButton1, Rotation.MANUAL.getBlackWidgetIcon(null));
    rv_black.setOnClickPendingIntent(R.id.widgetButton1, mainPendingIntent);
    // Process all other buttons in a loop
    for (int i = R.id.widgetButton2; i <= R.id.widgetButton18; ++i) {
      // The ids from widgetButton2 to widgetButton18 must be contiguous and in order, just as in
      // refreshState.
      rv.setViewVisibility(i, View.GONE);
      rv.setOnClickPendingIntent(i, mainPendingIntent);
      rv_black.setViewVisibility(i, View.GONE);
      rv_black.setOnClickPendingIntent(i, mainPendingIntent);
    }
    // and update the widgets
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // Every instance of all four widget providers gets the disabled layout: only the first button
    // is visible, and it opens settings.
    appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, RotateAppWidgetProvider.class)), rv);
    appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, RotateAppWidgetSmallProvider.class)), rvs);
    appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, RotateAppWidgetBlackProvider.class)), rv_black);
    appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, RotateAppWidgetSmallBlackProvider.class)), rvs_black);
  }

  /**
   * Keeps track of preference changes that should be propagated immediately and updates the state
   * accordingly.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
    // Changes to these keys do not affect the rotation and are ignored.
    if (key.equals("FirstUseDate") || key.equals("HashKey")) {
      return;
    }
    // Stop the application if not enabled
    if (key.equals("EnableApp") && !prefs.getBoolean("EnableApp", true)) {
      stopSelf();
    } else {
      // Register a new check if we just changed the per-app preferences
      if (key.equals("PerAppPreferences")) {
        scheduleForegroundCheck();
      }
      // Update components and notification (run in handler); and inform the user when changing
      // the global rotation without a valid license or with an almost expired trial.
      handler.post(
              new Runnable() {
                // Posted so that the preference write has finished before the state is
                // re-evaluated. key is final because it is captured here.
                public final void run() {
                  applyRotation(true);
                  refreshState(true);
                  // The two warnings are independent, so a global change can start both
                  // activities.
                  if (key.equals(RotationKey.GLOBAL.prefKey) && (amr == null || !amr.isDetermined())) {
                    startActivity(
                            new Intent(RotateService.this, WarningActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("MESSAGE",
                                            getResources().getString(R.string.trialexpired))
                    );
                  }
                  if (key.equals(RotationKey.GLOBAL.prefKey) && amr != null && amr.needsWarning()) {
                    startActivity(
                            new Intent(RotateService.this, WarningActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("MESSAGE",
                                            getResources()
                                                    .getString(
                                                            R.string.trialalmostexpired,
                                                            amr.getRemainingTrialDays()
                                                    ))
                    );
                  }
                }
              }
      );
    }
  }

  /**
   * Observer of the system auto-rotate setting, which applies the configured rotation when it is
   * changed.
   */
  final class RotationObserver extends ContentObserver {

    public RotationObserver(Handler handler) {
      super(handler);
    }

    int lastAutoRotation;

    final void unregister() {
      getContentResolver().unregisterContentObserver(this);
    }

    /**
     * Registering also records the current setting, and onChange compares against it. Every
     * unregister/register pair in refreshState therefore resets the baseline.
     */
    final void register() {
      getContentResolver().registerContentObserver(
              Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
              false,
              this
      );
      // We remember the last value of the accelerometer-based rotation
      lastAutoRotation =
              Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    /**
     * Called when the system accelerometer rotation setting is changed
     *
     * @param selfChange Set to true when this observer is being notified by your own app's content
     *                   changes
     */

    @Override
    public final void onChange(boolean selfChange) {
      // Only a value different from the recorded one triggers work. The reaction is posted to the
      // handler, which maps the new setting to the SystemAutoRotation or SystemManualRotation
      // preference. FORCEDAUTO is the auto default only where Rotation.hasSensor();
      // otherwise it is LOCK.
      super.onChange(selfChange);
      // Only do something when the accelerator based rotation is actually changed
      if (lastAutoRotation != Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)) {
        handler.post(
                new Runnable() {
                  public final void run() {
                    Rotation newRotation;
                    if (Settings.System.getInt(
                            getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION,
                            0
                    ) == 1) {
                      newRotation = Rotation.parse(prefs.getString("SystemAutoRotation", (Rotation.hasSensor() ? Rotation.FORCEDAUTO : Rotation.LOCK).name()));
                    } else {
                      newRotation = Rotation.parse(prefs.getString("SystemManualRotation", Rotation.LOCK.name()));
                    }
                    if (newRotation != null) {
                      state.rotation = newRotation;
                      saveRotation();
                      refreshState(true);
                    }
                  }
                }
        );
      }
    }

  }

  /**
   * Updates the license state, the system rotation settings, the notification and the widgets
   * according to the current state.
   *
   * @param notify Boolean indicating whether a toast should be shown to the user
   */

  void refreshState(boolean notify) {
    // Ensure that if the license object is not present, we stop running
    if (amr == null) {
      stopSelf();
    } else {
      // Re-check the license once a day; otherwise start a pending check
      long currentTimeMillis = System.currentTimeMillis();
      // 86400000 ms is 24 hours, so each branch triggers at most one check per day, after which
      // any pending check is started.
      if (!amr.isLicensed() && currentTimeMillis > amr.lastCheck + 86400000L) {
        amr.lastCheck = currentTimeMillis;
        amr.refresh();
      } else if (amr.isLicensed() && currentTimeMillis > amr.lastCheck + 86400000L) {
        amr.lastCheck = currentTimeMillis;
        amr.refresh();
      } else if (amr.isNotLicensed() && !amr.isInTrialPeriod()) {
        amr.updateState(null, false);
      }
      // Check whether the license is valid or not
      if (!amr.isDetermined()) {
        stopSelf();
      } else {
        try {
          // If the revocation check throws, this is treated as revoked.
          if (amr.isDebuggerConnected()) {
            stopSelf();
            return;
          }
        } catch (Exception ignored) {
          stopSelf();
          return;
        }
        // Load the set of 1-click rotations
        enabledRotations = Rotation.loadSelection(this, "NotificationRotations");
        boolean locked = Rotation.LOCK.equals(state.rotation);
        // Lock uses the current (absolute) orientation
        if (locked) {
          // LOCK is turned into the orientation currently on screen and saved, so the stored state
          // holds a concrete orientation after a refresh. The local flag still remembers LOCK for
          // the toast text below.
          state.rotation = Rotation.getCurrent(this);
          // Save the new locked rotation state
          saveRotation();
        }
        // The service keeps running only while the flags equal those saved in onCreate, or while
        // unlicensed; with any other flags it stops in the else branch below.
        final int newFlags = amr.responseNonce;
        final int oldFlags = savedFlags;
        // If the license flags have changed, we stop
        if (!amr.isDetermined() || newFlags == oldFlags) {
          // Remove the dummy view if no orientation has to be forced
          if ((state.rotation.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || amr == null || !amr.isDetermined()) && dummyView.getParent() != null) {
            // Removal failures are ignored, because the view may already be detached.
            try {
              windowManager.removeView(dummyView);
            } catch (Exception ignored) {
            }
          }
          // Update system settings if we have a valid license
          if (amr != null && amr.isDetermined()) {
            // Set the Accelerometer rotation and the user rotation
            if (state.rotation.needsSensor) {
              // The observer is unregistered around its own write so the change doesn't come back
              // through onChange and replace the chosen rotation. register() then re-reads the
              // stored value.
              rotationObserver.unregister();
              try {
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
              } catch (SecurityException ignored) {
                showPermissionRequest();
              }
              rotationObserver.register();
            } else {
              try {
                // Without a fixed orientation, use the current one
                if (state.rotation.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                  Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, Rotation.getCurrent(this).getUserRotation(this));
                } else {
                  Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, state.rotation.getUserRotation(this));
                }
              } catch (SecurityException ignored) {
                // Ask for permission to write settings
                showPermissionRequest();
              }
              // Now, we disable the accelerometer, posted so the user rotation is applied first
              handler.post(
                  new Runnable() {
                    // Posted so that the USER_ROTATION write above happens before the
                    // accelerometer is switched off.
                    public final void run() {
                      rotationObserver.unregister();
                      try {
                        Settings.System.putInt(
                            getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION,
                            0
                        );
                      } catch (SecurityException ignored) {
                        // Ask for permission to write settings
                        showPermissionRequest();
                      }
                      rotationObserver.register();
                    }
                  }
              );
            }
          }
          // Update the orientation and the notification
          updateOrientation();
          // The notification is redrawn only if a displayed value changed since the last post.
          updateNotification();
          // Update both widgets
          RemoteViews rvs = new RemoteViews(getPackageName(), R.layout.smallwidget);
          rvs.setOnClickPendingIntent(R.id.smallWidgetButton, getNotificationIntent());
          // Both small widgets use the same click intent as the notification, which depends on
          // NotificationPopup.
          rvs.setImageViewResource(R.id.smallWidgetButton, state.rotation.getWidgetIcon(state.rotation));
          RemoteViews rvs_black = new RemoteViews(getPackageName(), R.layout.smallwidgetblack);
          rvs_black.setOnClickPendingIntent(R.id.smallWidgetButton, getNotificationIntent());
          rvs_black.setImageViewResource(R.id.smallWidgetButton, state.rotation.getBlackWidgetIcon(state.rotation));
          RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget);
          RemoteViews rv_black = new RemoteViews(getPackageName(), R.layout.widgetblack);
          // Update all buttons to display something sensible
          Iterator<Rotation> i = enabledRotations != null ? enabledRotations.iterator() : null;
          // The widget ids from widgetButton1 to widgetButton18 are walked by incrementing and
          // must be contiguous and in order. At most 18 enabled rotations are shown; the rest of
          // the buttons are hidden. A null enabledRotations hides all of them.
          for (int b = R.id.widgetButton1; b <= R.id.widgetButton18; ++b) {
            if (i != null && i.hasNext()) {
              final Rotation opt = i.next();
              // And set-up the button
              rv.setViewVisibility(b, View.VISIBLE);
              rv.setImageViewResource(b, opt.getWidgetIcon(state.rotation));
              rv.setOnClickPendingIntent(b, opt.getPendingIntent(this));
              rv_black.setViewVisibility(b, View.VISIBLE);
              rv_black.setImageViewResource(b, opt.getBlackWidgetIcon(state.rotation));
              rv_black.setOnClickPendingIntent(b, opt.getPendingIntent(this));
              // If not, we hide the button
            } else {
              rv.setViewVisibility(b, View.GONE);
              rv_black.setViewVisibility(b, View.GONE);
            }
          }
          // And update the widgets on the screen
          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
          appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetProvider.class)), rv);
          appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetSmallProvider.class)), rvs);
          appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetBlackProvider.class)), rv_black);
          appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(this, RotateAppWidgetSmallBlackProvider.class)), rvs_black);
          // Post (lock or rotation) toast if requested and enabled
          if (amr.isDetermined() && notify && prefs.getBoolean("ShowToast", false)) {
            if (locked) {
              Toast.makeText(
                      this,
                      getString(R.string.locked_orientation, getString(state.rotation.labelRes)),
                      Toast.LENGTH_SHORT
              ).show();
            } else {
              Toast.makeText(
                      this,
                      getString(R.string.changed_orientation, getString(state.rotation.labelRes)),
                      Toast.LENGTH_SHORT
              ).show();
            }
          }
          // If the license lacks required features, we quit
          if (amr.isLicensed() && (amr.checkMask & amr.computeCheckMask()) != amr.computeCheckMask()) {
            // All required feature bits must be set. For example, features 0b0110 with required
            // 0b0010 pass, while required 0b1000 stops the service.
            stopSelf();
          }
          // The license flags changed; we quit
        } else {
          stopSelf();
        }
      }
    }
  }

  final void showPermissionRequest() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        RequestPermissionActivity.launchIfNeeded(RotateService.this, false);
      }
    });
  }

  /**
   * Check whether we just upgraded, and if so, add default per-app preferences for known
   * packages and for the packages listed in the exception list asset
   */
  private void migratePreferences() {
    int version;
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      version = 0;
    }
    // Runs once per installed versionCode. The stored version is updated first, so a failure
    // further down does not cause a rerun.
    if (prefs.getInt("Version", 0) < version) {
      prefs.edit().putInt("Version", version).apply();
      // Add default per-app preferences, keeping existing values
      SharedPreferences.Editor editor = perAppPrefs.edit();
      for (PackageInfo pi : getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
        if (pi.packageName.startsWith("com.parrot.")) {
          // The existing per-app value is passed as the default, so user choices are kept and only
          // missing packages get AUTO.
          editor.putString(pi.packageName, perAppPrefs.getString(pi.packageName,
              Rotation.AUTO.toString()));
        }
      }
      // A missing or unreadable asset only skips the list; the defaults added above are still
      // applied.
      try {
        InputStream is = getAssets().open("ExceptionList.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        for (
            line = br.readLine();
            line != null;
            line = br.readLine()
            ) {
          line = line.trim();
          // Blank lines and lines starting with ';' or '#' are skipped; any other trimmed line is
          // taken as a package name.
          if (line.length() > 0 && !line.startsWith(";") && !line.startsWith("#")) {
            editor.putString(line, perAppPrefs.getString(line, Rotation.AUTO.toString()));
          }
        }
        is.close();
      } catch (IOException e) {
        // File could not be read
      }
      editor.apply();
      BackupManager.dataChanged(getPackageName());
    }
  }


  /**
   * Keeps track of configuration changes of interest and triggers the update of the state
   * accordingly.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Remember keyboard state
    keyboardOpen = (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
    // This causes the orientation to be updated
    applyRotation(true);
    // Call the superclass as this might cause some more settings to be updated
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Checks whether the device is docked, charging or has a headset plugged in.
   */
  @SuppressLint("InlinedApi")
  private void readSystemState() {
    // Set-up the filter to read the dock state
    IntentFilter dockFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
    //noinspection all
    Intent dockStatusIntent = registerReceiver(null, dockFilter);
    // Read the dock state
    if (dockStatusIntent != null) {
      // EXTRA_DOCK_STATE 0 is undocked; any other dock state counts as docked. registerReceiver
      // with a null receiver only returns the last sticky broadcast and registers nothing.
      docked = (dockStatusIntent.getIntExtra(Intent.EXTRA_DOCK_STATE, 0) != 0);
    } else {
      docked = false;
    }

    // Set-up the filter to read the power state
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    //noinspection all
    Intent batteryStatusIntent = registerReceiver(null, ifilter);
    // Read the charging state
    if (batteryStatusIntent != null) {
      // EXTRA_PLUGGED 0 means the device runs on battery; any plug type counts as charging.
      charging = (batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
    } else {
      charging = false;
    }

    // Read the headset state
    IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    //noinspection all
    Intent headsetStatusIntent = registerReceiver(null, filter);
    // Read the headset plug state
    if (headsetStatusIntent != null) {
      // Only a "state" extra of 0 counts as unplugged, so a sticky intent without the extra (-1)
      // reads as plugged.
      headphonesPlugged = (headsetStatusIntent.getIntExtra("state", -1) != 0);
    } else {
      headphonesPlugged = false;
    }
  }

  /**
   * Callback used by the license manager when the status changes.
   */
  @Override
  public final void onResult(String message) {
    // License callbacks may arrive on any thread, so the refresh is posted to the handler created
    // in onCreate.
    handler.post(
        new Runnable() {
          public final void run() {
            // Apply the changes on the main thread.
            refreshState(false);
          }
        }
    );
  }

  @Override
  public IBinder onBind(Intent intent) {
    RotateBinder result;
    // When disabled, binding yields a null binder and the service stops.
    if (!prefs.getBoolean("EnableApp", true)) {
      stopSelf();
      result = null;
    } else {
      result = binder;
    }
    return result;
  }

  /**
   * Utility class for handling the auto-rotation state of the current device. Auto-rotation adjusts
   * the phones orientation to the gravity vector on the phone.
   */
  final class AutoRotationHandler extends OrientationSensor {

    public AutoRotationHandler(Context context) {
      super(context);
    }

    /**
     * On-change callback for the auto-rotation events.
     */
    @Override
    public final void onOrientationChanged() {
      // Sensor updates only re-apply the forced orientation; they do not re-evaluate the rules.
      updateOrientation();
    }

  }

  /**
   * Application binder, which provides a reference to the current state of the service. This
   * reference only is used for UI propagation; it is not required for normal execution.
   */
  final class RotateBinder extends Binder {

    /**
     * The service itself, for the activities bound to it
     */
    final RotateService service = RotateService.this;

    final int currentIndex() {
      // Update the current rotation based on accelerometer, applications...
      applyRotation(true);
      // Determine the index corresponding to the current state
      int result = 0;
      // The result is the position of the current rotation in Rotation.getSupported, or -1 if it
      // is not in that list.
      for (final Rotation rot : Rotation.getSupported(RotateService.this)) {
        if (state.rotation.equals(rot)) {
          return result;
        }
        ++result;
      }
      return -1;
    }

    /**
     * Method that handles the system and alarm intents.
     *
     * @param intent The intent sent to or broadcast by our service
     * @return Boolean indicating whether the intent was handled
     */

    @SuppressLint("InlinedApi")
    final boolean handleIntent(Intent intent) {
      // Returns false for anything that is not a system or alarm action, so onStartCommand goes on
      // to its other branches.
      if (intent == null || intent.getAction() == null) {
        return false;
      } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
        if (amr != null) { // Avoid pre-start events
          amr.refresh();
        }
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        ApiCompat.instance.setInteractive(false);
        autoRotation.stop();
        // Screen-off starts a chain of two alarms. The first fires after 1000 ms of elapsed time
        // and schedules the second after the lock timeout; screen-on cancels both.
        // ELAPSED_REALTIME_WAKEUP lets them fire while the device sleeps.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000,
                screenOffAlarm1
        );
      } else if (intent.getAction().equals("nl.vallano.rotate.SCREEN_OFF_ALARM_1")) {
        // Read the timeout used to lock the device automatically
        int timeout = 30;
        try {
          // If the secure setting does not exist, the default of 30 is kept.
          timeout = Settings.Secure.getInt(getContentResolver(), "lock_screen_lock_after_timeout");
        } catch (Settings.SettingNotFoundException ignored) {
        }
        // Set-up the second alarm
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + timeout,
                screenOffAlarm2
        );
        // Screen on turns off the alarm
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        ApiCompat.instance.setInteractive(true);
        // Unregister both alarms
        alarmManager.cancel(screenOffAlarm1);
        alarmManager.cancel(screenOffAlarm2);
        // Re-enable the accelerometer (if appropriate)
        if (state.rotation.needsSensor && !state.rotation.equals(Rotation.AUTO)) {
          autoRotation.start();
        }
      } else if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT) ||
              intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) ||
              intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) ||
              intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
        // Re-read the system state after a short delay and apply the rotation
        handler.postDelayed(
                new Runnable() {
                  public final void run() {
                    readSystemState();
                    applyRotation(true);
                    scheduleForegroundCheck();
                  }
                },
                750
        );
        // These events return at once. Their state is re-read after 750 ms, and the rotation is
        // reapplied at that point.
        return true;
      } else if (!intent.getAction().equals("nl.vallano.rotate.SCREEN_OFF_ALARM_2") &&
              !intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        // No other actions are handled
        return false;
      }
      // Reached by PACKAGE_ADDED, SCREEN_OFF, both alarms, SCREEN_ON and USER_PRESENT. Each of
      // them reapplies the rotation and reschedules polling before reporting that it handled the
      // intent.
      applyRotation(true);
      scheduleForegroundCheck();
      return true;
    }

  }

  /**
   * Updates the orientation forced through the dummy view, using the accelerometer for
   * auto-portrait.
   */
  private void updateOrientation() {
    // With allRotations, or for any rotation other than AUTOPORTRAIT, the rotation's own
    // screenOrientation is used and the sensor is stopped.
    if (allRotations || !state.rotation.equals(Rotation.AUTOPORTRAIT)) {
      autoRotation.stop();
      layoutParams.screenOrientation = state.rotation.screenOrientation;
    } else {
      autoRotation.start();
      int sensorOrientation =
              autoRotation.listening ? autoRotation.listener.orientation : -1;
      // -1 means no reading is available (the sensor is not listening), and the orientation is
      // then left as it was.
      if (sensorOrientation >= 0) {
        Rotation newAutoRotation = Rotation.fromOrientation(RotateService.this, sensorOrientation);
        if (state.rotation.equals(Rotation.AUTOPORTRAIT)) {
          if (
              !newAutoRotation.equals(Rotation.PORTRAIT) &&
                      !newAutoRotation.equals(Rotation.PORTRAITFLIPPED)
              ) {
            // A landscape reading under AUTOPORTRAIT keeps whichever portrait variant is already
            // set, and falls back to plain portrait only if neither is set. This avoids flipping
            // between the two portrait variants.
            if (layoutParams.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT &&
                    layoutParams.screenOrientation !=
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
              layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
          } else {
            layoutParams.screenOrientation = newAutoRotation.screenOrientation;
            autoRotation.orientation = newAutoRotation.getUserRotation(RotateService.this);
          }
        } else if (state.rotation.equals(Rotation.AUTOLANDSCAPE)) {
          if (!newAutoRotation.equals(Rotation.LANDSCAPE) &&
                  !newAutoRotation.equals(Rotation.LANDSCAPEFLIPPED)
                  ) {
            if (layoutParams.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                    layoutParams.screenOrientation !=
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
              layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
          } else {
            layoutParams.screenOrientation = newAutoRotation.screenOrientation;
            autoRotation.orientation = newAutoRotation.getUserRotation(RotateService.this);
          }
        } else if (state.rotation.equals(Rotation.FORCEDAUTO)) {
          layoutParams.screenOrientation = newAutoRotation.screenOrientation;
          autoRotation.orientation = newAutoRotation.getUserRotation(RotateService.this);
        }
      }
    }
    // The overlay is attached only while an orientation is being forced (not UNSPECIFIED) and
    // the service is licensed. Otherwise refreshState removes it.
    if (state.rotation.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && amr != null && amr.isDetermined()) {
      try {
        if (dummyView.getParent() != null) {
          windowManager.updateViewLayout(dummyView, layoutParams);
        } else {
          windowManager.addView(dummyView, layoutParams);
        }
      } catch (SecurityException e) {
        // Ask for permission to draw the overlay
        showPermissionRequest();
      } catch (WindowManager.BadTokenException token) {
        // Ask for permission to draw the overlay
        showPermissionRequest();
      } catch (Exception e) {
        // If an unexpected error occurs, the view is removed; if removing fails, it is added
        // instead.
        try {
          windowManager.removeView(dummyView);
        } catch (Exception f) {
          windowManager.addView(dummyView, layoutParams);
        }
      }
    }
  }

}
