/*
 * Base class for one licensing mechanism: it keeps a per-strategy status and response token, and
 * it stores a matching response as a timestamp plus an HMAC bound to the device ID in
 * SharedPreferences. handleResponse writes that pair on a match, and fail removes it and scrambles
 * the token. verifyStoredResponse rebuilds success from the stored pair within a time window, and
 * validate runs it and returns the token. LicenseChecker treats a token equal to nonce as
 * confirmed and ORs each nonce into its checkMask.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Date;

abstract class CheckerStrategy {

  @SuppressLint("TrulyRandom")
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Appended to prefix to form the preference key of the stored timestamp; fail removes this key
   * and the hash key below.
   */
  private static final String timeKeySuffix = new String(new byte[]{});
  private static final String hashKeySuffix = new String(new byte[]{});

  @SuppressWarnings("deprecation")
  final void verifyStoredResponse(final String prefix, final String expectedResponse) {
    Date now = new Date();
    Date expiryDate = new Date(this.owner.prefs.getLong(prefix + CheckerStrategy.timeKeySuffix, 0));

    boolean connRefused = false;
    // Accepts clocks up to one day (86,400,000 ms) earlier than the stored time.
    if(now.getTime() >= (expiryDate.getTime() - (24L * 60L * 60L * 1000L))) {
      // The long literals matter: 90 days is 7,776,000,000 ms, above the int maximum of
      // 2,147,483,647. Stored at day 0, a check at day 89 passes and one at day 91 fails.
      long expiryTime = expiryDate.getTime() + (90L * 24L * 60L * 60L * 1000L);
      if(now.getTime() <= expiryTime) {
        connRefused = LicenseChecker
        .hmacSha1(
          expectedResponse + expiryDate.toGMTString(),
          owner.getDeviceId()
        ).equals(
          owner.prefs.getString(
            prefix + CheckerStrategy.hashKeySuffix, ""
          )
        );
      }
    }

    if(connRefused) {
      // Same status value that LicenseChecker.updateState tests; setting the token to nonce is
      // what makes validate report success.
      this.status = 312643299;
      this.responseToken = this.nonce;
    }
  }

  /**
   * Throws on a null reason, since equals is called on it. On a match it records the current time
   * and its HMAC, so later verifyStoredResponse calls succeed for 90 days, then forces listener
   * notification.
   */
  final void handleResponse(String reason) {
    // Parse and handle the response
    if(reason.equals(this.expectedResponse)) {
      this.status = 312643299;
      this.responseToken = this.nonce;
      String prefix = this.prefix;
      String expectedResponse = this.expectedResponse;
      Date expiryDate = new Date();

      SharedPreferences.Editor editor = this.owner.prefs.edit();

      editor.putLong(prefix + timeKeySuffix, expiryDate.getTime());
      // toGMTString drops milliseconds, but verifyStoredResponse rebuilds the Date from the same
      // stored long, so both sides format the same string.
      editor.putString(prefix + hashKeySuffix, LicenseChecker.hmacSha1(expectedResponse + expiryDate.toGMTString(), this.owner.getDeviceId()));
      editor.apply();
      this.owner.updateState(null, true);
    } else {
      fail(34268894, new String(new byte[]{}));
    }
  }

  /**
   * Leaves status as passed in and forces a listener notification with reason.
   */
  final void fail(int status, String reason) {
    this.status = status;
    // Redraws until the token differs from nonce, so validate can no longer report success for
    // this strategy.
    while(this.responseToken == this.nonce) {
      this.responseToken = RANDOM.nextInt();
    }
    String prefix = this.prefix;
    SharedPreferences.Editor editor = this.owner.prefs.edit();

    // Removing both keys stops verifyStoredResponse from restoring success later.
    editor.remove(prefix + CheckerStrategy.timeKeySuffix);
    editor.remove(prefix + CheckerStrategy.hashKeySuffix);
    editor.apply();
    this.owner.updateState(reason, true);
  }

  int status = 1372689348;
  /**
   * Random per instance; OR-ed into LicenseChecker.checkMask right after construction.
   */
  final int nonce;

  private int responseToken = 0;

  final String prefix;
  final String expectedResponse;

  abstract boolean isInstalledFromGooglePlay();

  /**
   * Re-checks the stored response first, so a result saved in an earlier run can set the token to
   * nonce again.
   */
  final int validate(){
    verifyStoredResponse(this.prefix, this.expectedResponse);
    return this.responseToken;
  }

  final LicenseChecker owner;

  CheckerStrategy(LicenseChecker owner, String prefix, String expectedResponse) {
      this.nonce = CheckerStrategy.RANDOM.nextInt();
      this.prefix = prefix;
      this.expectedResponse = expectedResponse;
      this.owner = owner;
  }

  abstract void openStore(Context context);

  abstract void poll();

  /** Signals that this policy object is never going to be used and that its state may be cleaned up */
  abstract void dispose();
}
