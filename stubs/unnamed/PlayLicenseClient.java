/*
 * Stand-in for the store's licensing client, a store service that can't be had here. It answers
 * "not licensed" to every check, later on the main thread as the store would.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

final class PlayLicenseClient {
	final Set<LicenseCallback> checksInProgress = new HashSet<>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	PlayLicenseClient(Context context, String packageName, LicensePolicy policy, String publicKey) {
	}

	final synchronized void checkAccess(final LicenseCallback callback) {
		checksInProgress.add(callback);
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (PlayLicenseClient.this) {
					if (!checksInProgress.remove(callback)) return;
				}
				callback.onFailure();
			}
		});
	}

	final synchronized void destroy() {
		checksInProgress.clear();
	}
}
