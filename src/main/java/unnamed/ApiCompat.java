package unnamed;

import android.app.NotificationManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;

/**
 * Version-dependent calls used by RotateService: the service notification (a foreground service
 * notification when posted by a service) and the interactive state of the screen.
 */
public final class ApiCompat {
	public static final ApiCompat instance = new ApiCompat();

	private static final int NOTIFICATION_ID = 1;

	/**
	 * Last interactive state told by the screen broadcasts; read from the PowerManager until then.
	 */
	private Boolean interactive = null;

	/**
	 * Keeps the invisible overlay view out of the accessibility events the app follows.
	 */
	public final void prepareView(View view) {
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	public final void postNotification(Context context, Notification notification) {
		if (context instanceof Service) {
			((Service) context).startForeground(NOTIFICATION_ID, notification);
		} else {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}
	}

	public final void removeNotification(Context context) {
		if (context instanceof Service) {
			((Service) context).stopForeground(true);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	public final boolean isInteractive(Context context) {
		if (interactive == null) {
			interactive = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
		}
		return interactive;
	}

	public final void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}
}
