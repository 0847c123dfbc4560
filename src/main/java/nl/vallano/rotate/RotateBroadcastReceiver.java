/*
 * Routes incoming broadcasts to RotateService. A plugin fire-setting broadcast sends its bundled
 * rotation directly. Any other action goes to the binder of a running service when there is one,
 * and otherwise starts the service with that action.
 */
package nl.vallano.rotate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RotateBroadcastReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) return;
		// Tasker/Locale fires the setting saved by TaskerEditActivity; its rotation becomes global.
		if (intent.getAction().equals("com.twofortyfouram.locale.intent.action.FIRE_SETTING")) {
			Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			if (bundle != null) RotateService.send(context, bundle.getString("Rotation"), true);
			return;
		}
		Intent serviceIntent = new Intent(intent.getAction(), null, context, RotateService.class);
		// Boot completion skips the peek and always starts the service.
		if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// peekService returns a binder only when the service is already running; it never
			// starts the service itself.
			RotateService.RotateBinder binder = (RotateService.RotateBinder)peekService(context, serviceIntent);
			if (binder != null) {
				binder.handleIntent(intent);
				return;
			}
		}
		RotateService.startAction(context, intent.getAction());
	}
}
