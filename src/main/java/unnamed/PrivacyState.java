package unnamed;

public final class PrivacyState {

	public enum PermissionState {
		Unknown, Granted, Refused
	}
}
