package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts RotateService; from Android 8 on as a foreground service, which posts its notification.
 */
public final class ServiceLauncher {
	public static void start(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
