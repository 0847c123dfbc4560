/*
 * Checks LicenseChecker's trial clock. firstUse seeds a first-use time and a hash, correct or
 * spoiled, computed as HMAC-SHA1 over the GMT date string keyed by the device id. It then clears
 * the singleton so getInstance builds a checker that reads those values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private LicenseChecker checker;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Fixtures lives in another package, so fresh is looked up and invoked reflectively with
		// setAccessible.
		Method fresh = Class.forName("nl.vallano.rotate.Fixtures").getDeclaredMethod("fresh", boolean.class);
		fresh.setAccessible(true);
		Context app = (Context) fresh.invoke(null, true);
		checker = LicenseChecker.getInstance(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private LicenseChecker firstUse(long time, boolean rightHash) throws Exception {
		String hash = hmacSha1Of(time);
		prefs.edit().putLong("FirstUseDate", time).putString("HashKey", rightHash ? hash : hash + "x").commit();
		Field instance = LicenseChecker.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Resets the static instance so the next getInstance builds a new checker from the seeded
		// values.
		instance.set(null, null);
		return LicenseChecker.getInstance(checker.context);
	}

	private String hmacSha1Of(long time) {
		return LicenseChecker.hmacSha1(new Date(time).toGMTString(), checker.getDeviceId());
	}

	@Test
	public void trialDaysCountDownAndTamperingEndsTrial() throws Exception {
		long now = System.currentTimeMillis();
		// The fixture's own first-use date must already carry its matching hash.
		assertEquals(hmacSha1Of(prefs.getLong("FirstUseDate", 0)), prefs.getString("HashKey", null));
		// Three days and one hour ago leaves 4 days; ten days ago gives a negative count and ends
		// the trial; a wrong hash or a start three days ahead both give -1 and leave the result
		// undetermined.
		LicenseChecker c = firstUse(now - 3 * DAY - DAY / 24, true);
		assertEquals(4, c.getRemainingTrialDays());
		assertTrue(c.isInTrialPeriod() && c.isDetermined());
		c = firstUse(now - 10 * DAY, true);
		assertTrue(c.getRemainingTrialDays() < 0);
		assertFalse(c.isInTrialPeriod() || c.isDetermined());
		c = firstUse(now - DAY, false);
		assertEquals(-1, c.getRemainingTrialDays());
		assertFalse(c.isDetermined());
		c = firstUse(now + 3 * DAY, true);
		assertEquals(-1, c.getRemainingTrialDays());
		assertFalse(c.isDetermined());
	}
}
