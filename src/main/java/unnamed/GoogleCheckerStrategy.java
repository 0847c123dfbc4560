/*
 * Licensing strategy backed by a PlayLicenseClient that is built on a background thread at
 * construction. poll waits for that client, retrying once a second for up to 30 seconds, then
 * starts a check with CheckerCallback. The callback sends an allowed result to handleResponse and
 * failures to fail with distinct status codes. It also opens the app's store page and checks the
 * installer package.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

final class GoogleCheckerStrategy extends CheckerStrategy {

  private static final byte[] salt = new byte[] {};
  /**
   * Appended to the package name for the license client and for both store links.
   */
  private static final String packageSuffix = new String(new byte[]{});

  private CheckerCallback callback = null;
  private PlayLicenseClient checker = null;
  /**
   * Set at construction; poll measures its 30-second wait for the client from here.
   */
  private final long startTime = System.currentTimeMillis();

  public GoogleCheckerStrategy(final LicenseChecker owner) {
    // The prefix namespaces this strategy's preference keys; onAllowed passes the same literal
    // given here as expectedResponse, so an allowed result takes handleResponse's matching branch.
    super(owner,
      "Google_",
      "");
    this.callback = new CheckerCallback();
    // checker stays null until this thread finishes; poll treats null as "not yet created".
    new Thread(new Runnable() {
      @Override
      public void run() {
        GoogleCheckerStrategy.this.checker = new PlayLicenseClient(
          GoogleCheckerStrategy.this.owner.context,
          (GoogleCheckerStrategy.this.owner.context.getPackageName() + GoogleCheckerStrategy.packageSuffix),
          new LicensePolicy(
            GoogleCheckerStrategy.this.owner.context,
            new LicenseObfuscator(
              GoogleCheckerStrategy.salt,
              GoogleCheckerStrategy.this.owner.context.getPackageName(),
              GoogleCheckerStrategy.this.owner.getDeviceId()
            )),
            ""
          );
      }
    }).start();
  }

  @Override
  public final void dispose() {
    // Acts only once a client exists; after this, a later poll waits for a client again and fails
    // once 30 seconds have passed since construction.
    if(this.checker != null) {
      this.checker.destroy();
      this.checker = null;
      this.callback = null;
    }
  }

  @Override
  final boolean isInstalledFromGooglePlay() {
    String installer = InstallerSource.Lookup.getInstallerPackageName(this.owner.context, this.owner.context.getPackageName());
    // A null installer yields false; otherwise the name must contain either substring.
    return ((null != installer)
    &&
    (
      (installer.contains(""+"goo"+"gle"+""))
      ||
      (installer.contains(""+"com"+"."+"and"+"roid"+"."+"vend"+"ing"+""))
    ));
  }

  @Override
  @SuppressLint("InlinedApi")
  final void openStore(Context context) {
    // The market: link is tried first; any exception from resolving or starting it falls through
    // to the web URL below.
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // NEW_TASK lets a non-Activity context start the activity; CLEAR_TASK clears that task
      // first.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      intent.setData(Uri.parse(""+"mark"+"et://det"+"ails?id="+context.getPackageName() + GoogleCheckerStrategy.packageSuffix));
      context.startActivity(intent);
      return;
    } catch (Exception ignored) {

    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    // fall back to the web store page when no market app handles the link
    intent.setData(Uri.parse(""+"http://market.android.com/details?id="+context.getPackageName() + GoogleCheckerStrategy.packageSuffix));
    context.startActivity(intent);
  }

  @Override
  final void poll() {
    // Example: 12 s after construction with no client, another poll is posted for 1 s later; past
    // 30 s it fails instead. new Handler() binds to the calling thread's Looper, so poll must run
    // on a Looper thread.
    if(this.checker == null) {
      boolean timeout = System.currentTimeMillis() > (this.startTime + 30000);
      if(timeout) {
        fail(34268894, (""+"CHEC"+"KER_NOT_CREATED"+""));
      }
      else {
       new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          GoogleCheckerStrategy.this.poll();
        }
      }, 1000);
      }
    }
    else {
      // Skips starting a second check while the client still lists one in progress.
      if(!this.checker.checksInProgress.isEmpty()) {
        return; /* a check is already in progress */
      }
      this.checker.checkAccess(this.callback);
    }
  }

  final class CheckerCallback implements LicenseCallback {
    @Override
    public final void onAllowed() {
      GoogleCheckerStrategy.this.handleResponse("");
    }

    @Override
    public final void onFailure() {
      GoogleCheckerStrategy.this.fail(679872908, new String(new byte[]{}));
    }

    @Override
    public final void onStatusChanged(LicenseCallback.ErrorCode status) {
      String statusString = status.toString();

      if(!status.equals(LicenseCallback.ErrorCode.CHECK_IN_PROGRESS)) {
        if(status.equals(LicenseCallback.ErrorCode.GOOGLE_PLAY_NOT_INSTALLED)) {
          GoogleCheckerStrategy.this.fail(264576343, null);
        }
        else if(status.equals(LicenseCallback.ErrorCode.INVALID_PACKAGE_NAME)) {
          GoogleCheckerStrategy.this.fail(9457985, null);
        }
        else {
          GoogleCheckerStrategy.this.fail(34268894, statusString);
        }
      }
    }
  }
}
