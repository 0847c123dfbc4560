/*
 * Stand-in for the store's licensing client (not available here): the policy it is given.
 */
package unnamed;

import android.content.Context;

final class LicensePolicy {
	final Context context;
	final LicenseObfuscator obfuscator;

	LicensePolicy(Context context, LicenseObfuscator obfuscator) {
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
