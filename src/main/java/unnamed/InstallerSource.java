package unnamed;

import android.content.Context;

final class InstallerSource {
	static final class Lookup {
		/**
		 * The package that installed the given package, or null when unknown.
		 */
		@SuppressWarnings("deprecation")
		static String getInstallerPackageName(Context context, String packageName) {
			try {
				return context.getPackageManager().getInstallerPackageName(packageName);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
}
