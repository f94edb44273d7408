/*
 * Checks the licence policy that Main uses. One part is how answer codes fed to CustomPolicy turn
 * into allowed or denied access. The other is how the policy keeps its state: encrypted with a key
 * built from a salt, the package name and a device id, in the preferences file that prefs opens,
 * so store can set up a state directly.
 */
package emp.hbu.daka;

import static emp.hbu.daka.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.CustomPolicy;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Obfuscator obfuscator = new AESObfuscator(GDownloaderService.SALT, "emp.hbu.daka", "device");
	/**
	 * The same preferences file the policy writes, read here in raw form.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("com.android.vending.licensing.CustomPolicy", Context.MODE_PRIVATE);

	@Test
	public void theRefusedCheckFinishesTheActivityAtTheNextAction() throws Exception {
		Main main = startOnSample(new Intent());
		// The refused check only sets licenseViolation, and Main keeps running until the next
		// action, a tap on the first list line that opens apple.
		assertTrue((Boolean) field(main, "licenseViolation"));
		assertFalse(main.isFinishing());

		tapLine(direction(main).listDisplay1, 0);
		waitUntil(() -> "{bapple}".equals(title(main)));
		assertTrue(main.isFinishing());
	}

	@Test
	public void licensedGrantsAccessWithAGracePeriodThatOutlastsTheRetries() {
		CustomPolicy policy = new CustomPolicy(context, obfuscator);
		// After a 256 answer access is allowed, and it stays allowed after twelve 291 answers in a
		// row.
		policy.processServerResponse(256, null);
		assertTrue(policy.allowAccess());
		for (int i = 0; i < 12; i++) {
			policy.processServerResponse(291, null);
		}
		assertTrue(policy.allowAccess());
	}

	@Test
	public void notLicensedDeniesAtOnceAndLeavesNoRetries() {
		CustomPolicy policy = new CustomPolicy(context, obfuscator);
		policy.processServerResponse(256, null);
		// A 561 after a 256 denies at once, and a later 291 does not bring access back.
		policy.processServerResponse(561, null);
		assertFalse(policy.allowAccess());
		policy.processServerResponse(291, null);
		assertFalse(policy.allowAccess());
	}

	@Test
	public void retryIsAllowedWhileRetriesAreLeftAfterTheGracePeriod() {
		// The stored state holds a 256 answered now, a next check time one second past, and no
		// retries yet. Each of the first nine 291 answers keeps access; the tenth denies it.
		store(256, System.currentTimeMillis(), System.currentTimeMillis() - 1000, 0);
		CustomPolicy policy = new CustomPolicy(context, obfuscator);
		for (int i = 1; i < 10; i++) {
			policy.processServerResponse(291, null);
			assertTrue("retry " + i, policy.allowAccess());
		}
		policy.processServerResponse(291, null);
		assertFalse(policy.allowAccess());
	}

	@Test
	public void theStateIsStoredObfuscatedAndSurvivesANewPolicy() {
		new CustomPolicy(context, obfuscator).processServerResponse(256, null);
		// The raw preferences must not show 256 in clear; a new policy with the same key reads it
		// back, while one with another device id reads nothing and denies.
		assertFalse(prefs.getAll().toString().contains("256"));
		assertTrue(new CustomPolicy(context, obfuscator).allowAccess());
		assertFalse("another device's key reads nothing",
				new CustomPolicy(context, new AESObfuscator(GDownloaderService.SALT, "emp.hbu.daka", "other")).allowAccess());
	}

	@Test
	public void anAnswerOlderThanAMinuteGrantsNoAccess() {
		long now = System.currentTimeMillis();
		// A 256 answered two minutes ago is refused, even with the next check far ahead.
		store(256, now - 2 * 60 * 1000, now + 1000000, 0);
		assertFalse(new CustomPolicy(context, obfuscator).allowAccess());
	}

	@Test
	public void preferenceObfuscatorGivesTheDefaultForWhatDoesNotDecode() {
		// garbage is not valid base64 and plain is unencrypted. elsewhere holds moved's encrypted
		// value under another key and must also give the default, so a value reads back only under
		// the key it was written with.
		prefs.edit().putString("garbage", "not base64 at all!").putString("plain", "256").commit();
		PreferenceObfuscator po = new PreferenceObfuscator(prefs, obfuscator);
		po.putString("moved", "256");
		po.commit();
		prefs.edit().putString("elsewhere", prefs.getString("moved", null)).commit();
		assertEquals("256", po.getString("moved", "d"));
		assertEquals("d", po.getString("garbage", "d"));
		assertEquals("d", po.getString("plain", "d"));
		assertEquals("d", po.getString("elsewhere", "d"));
		assertEquals("d", po.getString("missing", "d"));
	}

	private void store(int result, long responseTime, long nextCheck, int retries) {
		PreferenceObfuscator po = new PreferenceObfuscator(prefs, obfuscator);
		// Writes the four values a policy reads, encrypted, so a test can start from a chosen
		// state.
		po.putString("lastResult", "" + result);
		po.putString("lastResponseTime", "" + responseTime);
		po.putString("nextCheckTime", "" + nextCheck);
		po.putString("noOfRetries", "" + retries);
		po.commit();
	}
}
