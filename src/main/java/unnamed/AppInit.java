package unnamed;

/**
 * Run when the service is created: the rotation sets and the display's natural orientation are
 * derived again on their next use.
 */
public final class AppInit {
	public static void init() {
		Rotation.initialized = false;
	}
}
