/*
 * Holds one slot per licensing mechanism; all start null until a subclass constructor, such as
 * DefaultLicenseCheckers, fills some.
 */
package unnamed;

public abstract class LicenseCheckers {
  CheckerStrategy extraCheckerA = null,
  extraCheckerB = null,
  amazonChecker = null,
  defaultChecker = null,
  samsungChecker = null,
  extraCheckerF = null,
  alternateChecker = null,
  bemobiChecker = null,
  fallbackChecker = null;
}
