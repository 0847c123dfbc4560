package unnamed;

import android.util.Base64;

/**
 * Base64 for the key specs, signatures and hashes of the licence checks.
 */
final class Base64Codec {
	static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	static byte[] decode(byte[] text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
