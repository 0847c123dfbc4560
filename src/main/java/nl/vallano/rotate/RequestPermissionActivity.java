/*
 * Walks the user through three grants in a fixed order: drawing over other apps, changing system
 * settings, then turning on the accessibility service. Each prompt method shows a dialog and
 * returns true only when its grant is missing, so the chained && stops at the first one that needs
 * the user, and the activity finishes when none do. After the user returns from a settings screen,
 * onActivityResult picks up the chain at the next step by request code, and a failed launch
 * reports a cancelled result the same way. launchIfNeeded starts the activity from any context and
 * records that it ran.
 */
package nl.vallano.rotate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class RequestPermissionActivity extends Activity {
	public static void launchIfNeeded(Context context, boolean forceCheck) {
		int versionChecked = PreferenceManager.getDefaultSharedPreferences(context).getInt("PermissionsVersionChecked", 0);
		// Runs when forced or when the stored marker differs from 6035; the marker is written
		// right after, so later calls skip it until forced.
		if (forceCheck || versionChecked != 6035) {
			// NEW_TASK lets the activity start from a context that is not itself an activity.
			context.startActivity(new Intent(context, RequestPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("PermissionsVersionChecked", 6035).apply();
		}
	}

	// Checks the system-alert-window app op (24) through reflection.
	private static boolean isOverlayOpAllowed(Context context) {
		// Any failure of the reflective call leaves the result false, so the grant then counts as
		// missing.
		boolean allowed = false;
		try {
			AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Integer checkOp = (Integer) AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
					.invoke(appOpsManager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
			allowed = checkOp == AppOpsManager.MODE_ALLOWED;
		} catch (Exception ignored) {
		}
		return allowed;
	}

	private boolean hasOverlayPermission() {
		boolean allowed;
		// Before API 23 the overlay grant is taken as given; where canDrawOverlays is absent at
		// run time, the app-op check stands in.
		if (Build.VERSION.SDK_INT < 23)
			allowed = true;
		else {
			try {
				allowed = Settings.canDrawOverlays(this);
			} catch (NoSuchMethodError ignored) {
				allowed = isOverlayOpAllowed(this);
			}
		}
		return allowed;
	}

	private SharedPreferences prefs;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes continue the chain: 370 follows the overlay prompt, so write settings and
		// then accessibility come next; 371 follows write settings, so only accessibility remains;
		// any other code, including 372 from the accessibility prompt, finishes the activity.
		if (requestCode == 370) {
			if (!promptWriteSettingsPermission() && !promptAccessibilityService())
				finish();
		} else if (requestCode == 371) {
			if (!promptAccessibilityService())
				finish();
		} else {
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!promptOverlayPermission() && !promptWriteSettingsPermission() && !promptAccessibilityService())
			finish();
	}

	protected void onDestroy() {
		// If per-app preferences are on, the default, but the accessibility service is still
		// unavailable when the activity ends, the option is switched off.
		if (prefs.getBoolean("PerAppPreferences", true) && !isAccessibilityEnabled())
			prefs.edit().putBoolean("PerAppPreferences", false).apply();
		super.onDestroy();
	}

	private boolean promptAccessibilityService() {
		boolean prompt = false;
		// Shown only while per-app preferences are on; cancelling goes straight to the 372 result,
		// which finishes the activity.
		if (prefs.getBoolean("PerAppPreferences", true) && !isAccessibilityEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_accessibility_service_title))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getString(R.string.dialog_accessibility_service_message))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialogInterface, int which) {
							try {
								startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 372);
							} catch (Exception ignored) {
								onActivityResult(372, RESULT_CANCELED, null);
							}
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.cancel();
					RequestPermissionActivity.this.onActivityResult(372, RESULT_CANCELED, null);
				}
			}).show();
			prompt = true;
		}
		return prompt;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean promptOverlayPermission() {
		boolean prompt = false;
		if (!hasOverlayPermission()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_permission_title))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getString(R.string.dialog_permission_overlay_message))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.M)
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Tries more and more general settings screens until one starts: this
							// app's overlay page, its app details, the app list, then the app
							// settings. If all of them fail, a cancelled result is reported so the
							// chain still moves on.
							try {
								startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", getPackageName(), null)), 370);
							} catch (Exception ignored1) {
								try {
									startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)), 370);
								} catch (Exception ignored2) {
									try {
										startActivityForResult(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), 370);
									} catch (Exception ignored3) {
										try {
											startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), 370);
										} catch (Exception ignored4) {
											onActivityResult(370, RESULT_CANCELED, null);
										}
									}
								}
							}
						}
					}).show();
			prompt = true;
		}
		return prompt;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean promptWriteSettingsPermission() {
		boolean prompt = false;
		// Only API 23 and later need this grant; on earlier versions this step never prompts.
		if (Build.VERSION.SDK_INT >= 23)
			prompt = !Settings.System.canWrite(this);
		if (prompt) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_permission_title))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getString(R.string.dialog_permission_writesettings_message))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.M)
						public final void onClick(DialogInterface dialogInterface, int which) {
							try {
								// Same fallback order as the overlay prompt, under request code
								// 371.
								startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.fromParts("package", getPackageName(), null)), 371);
							} catch (Exception ignored1) {
								try {
									startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)), 371);
								} catch (Exception ignored2) {
									try {
										startActivityForResult(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), 371);
									} catch (Exception ignored3) {
										try {
											startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), 371);
										} catch (Exception ignored4) {
											RequestPermissionActivity.this.onActivityResult(371, RESULT_CANCELED, null);
										}
									}
								}
							}
						}
					}).show();
		}
		return prompt;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A result for request code 373 with at least one permission restarts the whole chain from
		// the overlay check.
		if (requestCode == 373 && permissions.length > 0) {
			if (!promptOverlayPermission() && !promptWriteSettingsPermission() && !promptAccessibilityService()) {
				finish();
			}
		}
	}

	private boolean isAccessibilityEnabled() {
		// Counts as enabled when the service is connected or restartPackage reports true.
		return RotateAccessibilityService.isServiceConnected() || RotateAccessibilityService.restartPackage(this);
	}
}
