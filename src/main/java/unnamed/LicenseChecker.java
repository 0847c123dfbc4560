/*
 * Process-wide singleton that merges the strategies' results, a stored hash key, a trial period
 * and an APK signature check into one license state, then reports it to weakly held listeners. The
 * constructor creates the strategies, ORs their nonces into checkMask, and runs the signature
 * check on a background thread before updating state again. updateState is the hub: each strategy
 * re-verifies its stored response, then the licensed, trial and verification results set
 * currentState and responseNonce. refresh polls the strategies, and checkLicense also opens a
 * store page.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LicenseChecker {

  private static LicenseChecker instance = null;

  /**
   * Only the first context is kept; later calls return the same instance whatever context they
   * pass.
   */
  public static synchronized LicenseChecker getInstance(Context context) {
    if(instance == null) {
      instance = new LicenseChecker(context);
    }
    return instance;
  }

  private final LicenseCheckers mechanisms;
  final List<CheckerStrategy> checkers;

  final SharedPreferences prefs;

  public final Context context;
  public final int nonce;
  /**
   * Equals nonce only while currentState is STATE_LICENSED or STATE_NOT_LICENSED.
   */
  public int responseNonce;
  public int checkMask = 0;
  final SecureRandom random = new SecureRandom();

  private LicenseChecker(Context context) {
    this.checkers = new LinkedList<CheckerStrategy>();
    this.context = context;
    this.nonce = this.random.nextInt();

    // Resolve the package manager and debugger calls reflectively
    try {
      this.getPackageManagerMethod = context.getClass().getMethod("getPackageManager");
      this.packageManager = this.getPackageManagerMethod.invoke(context);
      this.getPackageInfoMethod = this.packageManager.getClass().getMethod("getPackageInfo", String.class, int.class);
      this.invokeMethod = this.getPackageInfoMethod.getClass().getMethod("invoke", Object.class, Object[].class);
      this.isDebuggerConnectedMethod = Debug.class.getMethod("isDebuggerConnected");
      this.invokeDebugMethod = this.isDebuggerConnectedMethod.getClass().getMethod("invoke", Object.class, Object[].class);
      // 0x2 is ApplicationInfo.FLAG_DEBUGGABLE.
      this.debuggable = (0 != (context.getApplicationInfo().flags & (0x2)));
    } catch (Exception e) {
    }

    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // prefs must already be set, because strategies and updateState read it.
    this.mechanisms = new DefaultLicenseCheckers(this);
    for(CheckerStrategy checker : this.checkers) {
      this.checkMask |= checker.nonce;
    }
    // Keeps responseNonce distinct from nonce until updateState reaches a determined state.
    do {
      responseNonce = random.nextInt();
    } while(responseNonce == nonce);
    this.updateState(null, false);

    new Thread(new Runnable() {
      @Override
      public void run() {
        // The signature check runs once; its result moves verifyState to STATE_OK or to an error
        // value, which isErrorState reports. updateState, and so the listeners, then run on this
        // thread.
        if(verifyState == STATE_INITIAL) {
          boolean valid = false;
          if(isSignatureValid()) {
            valid = true;
          }

          verifyState = valid ? 98210221 : 34766983;
        }
        updateState(null, false);
      }
    }) {}.start();
  }

  public boolean debuggable = false;
  private byte[] signatureDigest = null;

  private static final byte[] signatureHashA = (new byte[]{});
  private static final byte[] signatureHashB = (new byte[]{});
  private static final byte[] signatureHashC = (new byte[]{});

  /**
   * Hashes only the first signing certificate; on failure it returns null and retries on the next
   * call.
   */
  public final byte[] getSignatureDigest() {
    if(signatureDigest == null) {
      try {
        PackageInfo pi = (PackageInfo) invokeMethod.invoke(getPackageInfoMethod, packageManager, new Object[]{context.getPackageName(), PackageManager.GET_SIGNATURES});
        MessageDigest messageDigest = MessageDigest.getInstance("");
        signatureDigest = messageDigest.digest(pi.signatures[0].toByteArray());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return signatureDigest;
  }

  private Method getPackageManagerMethod, getPackageInfoMethod, invokeMethod, isDebuggerConnectedMethod, invokeDebugMethod;
  private Object packageManager;

  @Override
  protected final void finalize() {
    try {
      super.finalize();
    } catch(Throwable e) {
      e.printStackTrace();
    }
    for(CheckerStrategy checker : checkers) {
      checker.dispose();
    }
    this.checkers.clear();
  }

  /**
   * Any failure, including unresolved reflection, counts as a connected debugger.
   */
  public final boolean isDebuggerConnected() {
    boolean debuggerConnected;
    try {
      debuggerConnected = (boolean) this.invokeDebugMethod.invoke(this.isDebuggerConnectedMethod, Debug.class, null);
    } catch(Exception e) {
      debuggerConnected = true;
    }
    return debuggerConnected;
  }

  private final Object marker = new Object();
  /**
   * Keys are weak, so a listener no longer referenced elsewhere can be dropped without
   * removeListener; marker is only a placeholder value.
   */
  private final WeakHashMap<Listener, Object> listeners = new WeakHashMap<Listener, Object>();

  public final synchronized void addListener(Listener listener) {
    this.listeners.put(listener, this.marker);
  }

  public final synchronized void removeListener(Listener listener) {
    this.listeners.remove(listener);
  }

  public interface Listener {
    public abstract void onResult(final String data);
  }
  private void notifyListeners(String data) {
    for(Listener listener : this.listeners.keySet()) {
      listener.onResult(data);
    }
  }

  private String deviceId = null;

  @SuppressLint("HardwareIds")
  private String buildDeviceId() {
    String id = (""+"Dev"+"ic"+"eID");
    try {
      id = "DeviceID" + (String) Build.class.getField("SERIAL").get(null);
    } catch (Throwable e) {
    }
    try {
      id += (Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
    } catch(Exception e) {
    }
    return id;
  }

  /**
   * Cached, because it keys the HMACs written to preferences; a changed value would make stored
   * hashes stop matching.
   */
  public final String getDeviceId() {
    if(this.deviceId == null) {
      this.deviceId = buildDeviceId();
    }
    return this.deviceId;
  }

  private String deviceHash;
  public final String getDeviceHash() {
    if(this.deviceHash == null) {
      this.deviceHash = hmacSha1(this.getDeviceId(), "");
    }
    return this.deviceHash;
  }

  public static final String hashPrefKey = new String(new byte[]{});

  /**
   * Returns the Base64 HMAC-SHA1 of data under a UTF-8 key, or the empty string if any step
   * throws.
   */
  static String hmacSha1(String data, String key) {
    String rv = "";
    try {
      SecretKeySpec secretKey = new SecretKeySpec(key.getBytes((""+"UTF-8"+"")), (""+"HmacSHA1"+""));
      Mac mac = Mac.getInstance((""+"HmacSHA1"+""));
      mac.init(secretKey);
      byte[] digest = mac.doFinal(data.getBytes((""+"UTF-8"+"")));
      rv = Base64Codec.encode(digest);
    } catch (Exception e) {
    }
    return rv;
  }

  /**
   * The first call stores the first-use time and its device-keyed HMAC; later calls return -1 if
   * the stored hash no longer matches. Example with the 8-day trial: first use at day 0, now at
   * day 3.5, gives (8 − 3.5) days / 1 day, truncated to 4.
   */
  public final long getRemainingTrialDays() {
    long remainingDays = -1;
    Date firstOpenDate = new Date(this.prefs.getLong("FirstUseDate", new Date().getTime()));
    String firstLicenseHash = hmacSha1(firstOpenDate.toGMTString(), this.getDeviceId());

    if(this.prefs.getLong("FirstUseDate", 0) == 0) {
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putLong("FirstUseDate", firstOpenDate.getTime());
      editor.putString("HashKey", firstLicenseHash);
      editor.apply();
    } else if(!firstLicenseHash.equals(this.prefs.getString("HashKey", ""))) {
      return remainingDays;
    }

    Date now = new Date();

    // Returns -1 if the clock is more than a day before first use.
    if(now.getTime() >= firstOpenDate.getTime() - (24L * 60L * 60L * 1000L)) {
      boolean gp_samsung = (""+"goo"+"gle"+"")
          .equals(""+"samsung"+"");
      long trialMax = (long)((long) (gp_samsung ? 91 : 8) * (long) (24L * 60L * 60L * 1000L));
      long trialExpireDate = firstOpenDate.getTime() + trialMax;

      remainingDays = ((trialExpireDate - now.getTime()) / (24L * 60L * 60L * 1000L));
    }
    return remainingDays;
  }

  /**
   * A partial last day truncates to 0 and already counts as outside the trial.
   */
  public final boolean isInTrialPeriod() {
    return !""
        .equals(""+"g"+"oo"+"gle"+"")
    &&
    (getRemainingTrialDays() > 0);
  }

  /**
   * Polls first, then opens the store of the first filled mechanism slot in this order, or throws
   * if none qualifies.
   */
  public final void checkLicense(Context context) {
    refresh();
    if((""+"goo"+"gle"+"")
      .equals(""+"bemobi"+"")
    &&
    null != this.mechanisms.bemobiChecker) {
      this.mechanisms.bemobiChecker.openStore(context);
    } else if((""+"goo"+"gle"+"")
      .equals(""+"samsung"+"")
    &&
    null != this.mechanisms.samsungChecker) {
        this.mechanisms.samsungChecker.openStore(context);
    } else if((""+"goo"+"gle"+"")
      .equals(""+"amazon"+"")
    &&
    null != this.mechanisms.amazonChecker) {
      this.mechanisms.amazonChecker.openStore(context);
    } else if(null != this.mechanisms.defaultChecker) {
      this.mechanisms.defaultChecker.openStore(context);
    } else if((""+"goo"+"gle"+"")
      .equals(""+""+"")
    &&
    null != this.mechanisms.fallbackChecker) {
      this.mechanisms.fallbackChecker.openStore(context);
    } else {
      throw (new RuntimeException("No Licensing mechanism available"));
    }
  }

  private static final int STATE_LICENSED  = 357839;
  private static final int STATE_NOT_LICENSED = 435675;
  private int currentState = STATE_NOT_LICENSED;

  public final boolean isLicensed() { return this.currentState == STATE_LICENSED; }
  public final boolean isNotLicensed() { return this.currentState == STATE_NOT_LICENSED; }
  public final boolean isDetermined() { return (this.currentState == STATE_LICENSED) || (this.currentState == STATE_NOT_LICENSED); }

  /**
   * Covers a failed signature check and the unconfirmed-response value set in updateState.
   */
  public final boolean isErrorState() {
    return (this.verifyState != STATE_OK)
    &&
    (this.verifyState != STATE_INITIAL);
  }

  public final void refresh() {
    for(CheckerStrategy checker : this.checkers) {
      checker.poll();
    }
    // Forces notification so listeners hear the unlicensed, out-of-trial result again.
    if(this.isNotLicensed() && !this.isInTrialPeriod()) {
      this.updateState(null, true);
    }
  }

  private boolean isSignatureValid() {
    boolean result = false;
    try {
      // Requires the reflected invoke to be declared by Method itself and the digest to equal one
      // of the two constants; any exception gives false.
      if(
        (invokeMethod.getDeclaringClass().equals(Method.class)) &&
        (Arrays.equals(getSignatureDigest(), signatureHashA) ||
        Arrays.equals(getSignatureDigest(), signatureHashC)))
        { result = true; }
    } catch(Exception e) {
      String error = e.getMessage();
    }

    return result;
  }

  /**
   * Each confirmed strategy contributes its nonce; a failed one contributes a random token.
   * Example: nonces 0101 and 0011 give checkMask 0111; if the second token is 1000, the mask is
   * 1101, and 0111 & 1101 = 0101, which differs, so updateState flags an error.
   */
  public final int computeCheckMask() {
    int checkMask = 0;
    for(CheckerStrategy checker : checkers) {
      checkMask |= checker.validate();
    }
    return checkMask;
  }

  private static final int STATE_INITIAL = 237687236;
  private static final int STATE_OK = 98210221;
  private static final int STATE_RETRY = 468376834;
  private int verifyState = STATE_INITIAL;

  /**
   * Static, so repeat notifications with the same text are suppressed for the whole process.
   */
  private static String lastResult = null;

  public final boolean updateState(String resultText, boolean forceNotify) {
    final int previousState = this.currentState;
    boolean notify = false;

    boolean allowed = false;
    for(CheckerStrategy checker : this.checkers) {
      checker.verifyStoredResponse(checker.prefix, checker.expectedResponse);
      // A strategy counts only if its status is the success value and validate returns its own
      // nonce.
      allowed |= ((checker.status == 312643299) && (checker.validate() == checker.nonce));
    }

    // A hash that could not be computed ("") matches no stored licence key.
    String licenseHash = hmacSha1("", getDeviceHash());
    // Precedence: (non-empty hash and it matches the stored key) OR allowed.
    boolean licensed = !licenseHash.isEmpty() && this.prefs.getString(LicenseChecker.hashPrefKey, "").equals(licenseHash) || allowed;

    if(licensed != (this.currentState == STATE_LICENSED)) {
      // Gaining a license moves the state to STATE_LICENSED; losing it moves to a value that is
      // neither determined state.
      this.currentState = (this.currentState == STATE_LICENSED) ?
              326872687
              :
              STATE_LICENSED;

      notify = true;
    }

    if(this.currentState != STATE_LICENSED) {
      boolean inTrial = this.isInTrialPeriod();
      // While the trial runs, this settles the state on STATE_NOT_LICENSED. Example: state
      // STATE_NOT_LICENSED and the trial over gives false != true, so the state moves to the other
      // value.
      if(inTrial != (this.currentState == STATE_NOT_LICENSED)) {
        this.currentState = (this.currentState == STATE_NOT_LICENSED) ?
                27869283
                :
                STATE_NOT_LICENSED;
        notify = true;
      }
    }

    // Response confirmation is checked only after the signature check succeeded.
    if(this.verifyState == STATE_OK) {
      int nonceMask = computeCheckMask();
      if(this.isLicensed() &&
      (
        (this.checkMask & nonceMask)       // Make sure all of the responses were confirmed
        !=
        nonceMask
      )) {
        this.verifyState = 47692387;
      }
    }

    // Any error keeps a non-STATE_NOT_LICENSED state at STATE_RETRY, notifying only on first
    // entry.
    if((this.verifyState != STATE_OK) && (this.verifyState != STATE_INITIAL)) {
      if(this.currentState != STATE_NOT_LICENSED) {
        this.currentState = STATE_RETRY;
        if(previousState != STATE_RETRY) {
          resultText = new String(new byte[]{});
          notify = true;
        }
      }
    }

    if((this.currentState == STATE_NOT_LICENSED) || (this.currentState == STATE_LICENSED)) {
      this.responseNonce = this.nonce;
    }
    else {
      do {
        this.responseNonce = this.random.nextInt();
      } while(responseNonce == nonce);
    }

    // Notifies when forced, when the state changed, or when non-null text differs from the last
    // sent.
    if(forceNotify || notify || !(resultText == null || resultText.equals(lastResult))) {
      lastResult = resultText;
      this.notifyListeners(resultText);
      return true;
    }
    return false;
  }

  public long lastCheck = 0;

  /**
   * Each threshold fires once: at 7 days left with the stored 91 it stores 10 and returns true; a
   * second call at 7 returns false; at 4 it stores 5 and returns true.
   */
  public final boolean needsWarning() {
    if((this.mechanisms.samsungChecker != null)
      && this.mechanisms.samsungChecker.isInstalledFromGooglePlay()
    ) {
      long remainingDays = getRemainingTrialDays();
      if (remainingDays < 5 && PreferenceManager.getDefaultSharedPreferences(this.context).getInt("LicenseWarning", 91) > 5) {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt("LicenseWarning", 5).apply();
        return true;
      } else if (remainingDays < 10 && PreferenceManager.getDefaultSharedPreferences(this.context).getInt("LicenseWarning", 91) > 10) {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt("LicenseWarning", 10).apply();
        return true;
      }
    }
    return false;
  }
}
