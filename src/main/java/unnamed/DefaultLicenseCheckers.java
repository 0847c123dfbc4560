package unnamed;

final class DefaultLicenseCheckers extends LicenseCheckers {

  DefaultLicenseCheckers(LicenseChecker licenseChecker) {
    // These strategies must be in the list before the LicenseChecker constructor ORs their nonces
    // into checkMask; list order is also poll order.
    licenseChecker.checkers.add(this.defaultChecker = new GoogleCheckerStrategy(licenseChecker));
    licenseChecker.checkers.add(this.alternateChecker = new LicenseChecker2(licenseChecker));
  }
}
