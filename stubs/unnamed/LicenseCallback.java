/*
 * Stand-in for the store's licensing client (not available here): the callback it answers on.
 */
package unnamed;

interface LicenseCallback {
	enum ErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, GOOGLE_PLAY_NOT_INSTALLED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}

	void onAllowed();

	void onFailure();

	void onStatusChanged(ErrorCode status);
}
