/*
 * Tracks which app component is in the foreground and asks RotateService to react. Window state
 * change events update the static currentComponent, and each update is followed by an UPDATE
 * intent to RotateService. On Lollipop and later, the interactive window list then decides the
 * final value. The static serviceConnected flag is set once the service info is applied and
 * cleared on unbind, when an ACCESSIBILITY_OFF intent is also sent.
 */
package nl.vallano.rotate;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

public class RotateAccessibilityService extends AccessibilityService {
	/**
	 * Read through getCurrentComponent. On Lollipop and later it is reset to null when the window
	 * list holds no application window with a root node.
	 */
	private static ComponentName currentComponent = null;
	private static boolean serviceConnected = false;

	public static boolean isPreLollipop() {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
	}

	// Briefly flips the application's enabled setting and restores it
	public static boolean restartPackage(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		int enabled = packageManager.getApplicationEnabledSetting(packageName);
		// Flips to the other state, then restores the saved one. If the saved state is DEFAULT it
		// goes DEFAULT to ENABLED to DEFAULT; any other state goes to DEFAULT and back.
		// DONT_KILL_APP keeps the process alive.
		packageManager.setApplicationEnabledSetting(packageName, enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		packageManager.setApplicationEnabledSetting(packageName, enabled, PackageManager.DONT_KILL_APP);
		// Returns the flag as it stands right after the toggle, without waiting for any reconnect.
		return serviceConnected;
	}

	public static boolean isServiceConnected() {
		return serviceConnected;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		info.notificationTimeout = 0;
		// Without this flag getWindows() in onAccessibilityEvent would not return the interactive
		// windows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
		setServiceInfo(info);
		serviceConnected = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		serviceConnected = false;
		startService(new Intent("nl.vallano.rotate.ACCESSIBILITY_OFF", null, this, RotateService.class));
		return super.onUnbind(intent);
	}

	static ComponentName getCurrentComponent() {
		return currentComponent;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// A full-screen event sets the component at once, but on Lollipop and later the window
		// scan below can overwrite it.
		if (event != null && event.getPackageName() != null && event.getClassName() != null) {
			if (event.isFullScreen()) {
				currentComponent = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
				startService(new Intent("nl.vallano.rotate.UPDATE", null, this, RotateService.class));
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<AccessibilityWindowInfo> windows = getWindows();
			if (windows == null || windows.isEmpty()) return;
			// The first application window with a non-null root wins. If that root lacks a package
			// or class name, the previous component is kept but an update is still sent.
			for (AccessibilityWindowInfo window : windows) {
				if (window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
					AccessibilityNodeInfo node = window.getRoot();
					if (node != null) {
						if (node.getPackageName() != null && node.getClassName() != null) {
							currentComponent = new ComponentName(node.getPackageName().toString(), node.getClassName().toString());
						}
						node.recycle();
						window.recycle();
						startService(new Intent("nl.vallano.rotate.UPDATE", null, this, RotateService.class));
						return;
					}
				}
				window.recycle();
			}
			// Reached only when the list was non-empty but held no usable application window. An
			// empty or null list returns earlier and leaves the old component in place.
			currentComponent = null;
			startService(new Intent("nl.vallano.rotate.UPDATE", null, this, RotateService.class));
		}
	}

	@Override
	public void onInterrupt() {
	}
}
