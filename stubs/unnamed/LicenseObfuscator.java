/*
 * Stand-in for the store's licensing client (not available here): the obfuscator of its cache.
 */
package unnamed;

final class LicenseObfuscator {
	final byte[] salt;
	final String packageName;
	final String deviceId;

	LicenseObfuscator(byte[] salt, String packageName, String deviceId) {
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
