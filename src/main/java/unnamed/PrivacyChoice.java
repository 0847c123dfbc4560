/*
 * Three states of a privacy choice: unknown, granted or refused.
 */
package unnamed;

public final class PrivacyChoice {

	public enum Choice {
		Unknown, Granted, Refused
	}
}
