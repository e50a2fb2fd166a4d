package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

	private static String md5(String s) throws Exception {
		// %032x keeps leading zeros, so the hex is always 32 characters.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/** The signature is the salted MD5 of the query up to "&t=", put in place of [vdo_sign]. */
	@Test
	public void signUrl() throws Exception {
		// The signed text is the part between '?' and "&t=", here "a=1&b=x", followed by the salt.
		assertEquals("http://h.example/p?a=1&b=x&t=" + md5("a=1&b=xtest string to check logging"),
				AdUtils.signUrl("http://h.example/p?a=1&b=x&t=[vdo_sign]"));
		// nothing to sign without "&t=" after the query: the token is emptied
		assertEquals("http://h.example/p?t=", AdUtils.signUrl("http://h.example/p?t=[vdo_sign]"));
	}

	/** Send-time macros: position in seconds or "na", and the time in epoch seconds. */
	@Test
	public void timingMacros() throws Exception {
		String template = "http://t.example/e?du=[vdo_du]&ts=[vdo_ts]&t=[vdo_sign]";
		long now = System.currentTimeMillis() / 1000;
		// 12 s gives du=12. A negative position gives du=na.
		String url = AdUtils.replaceTokens(template, AdUtils.buildTimingParams(12));
		assertTrue(url, url.startsWith("http://t.example/e?du=12&ts="));
		// ts is in seconds and within 2 s of now.
		assertTrue(Math.abs(Long.parseLong(url.replaceAll(".*ts=(\\d+)&.*", "$1")) - now) <= 2);
		assertTrue(AdUtils.replaceTokens(template, AdUtils.buildTimingParams(-1)).contains("du=na&"));
	}

	/** The playlist request has every token filled and is signed. */
	@Test
	public void playlistUrl() throws Exception {
		// Started 5 s ago, so du of 5 to 7 allows for a slow run.
		Stage.set(VDO.class, "startTimeSec", System.currentTimeMillis() / 1000 - 5);
		String url = AdUtils.buildAdUrl("pub-42", RuntimeEnvironment.getApplication());
		// No token is left unfilled.
		assertFalse(url, url.contains("[vdo_"));
		assertTrue(url, url.startsWith("http://serve.adserver.example/adserver/iphone.php?ver=2_8_A&di="));
		assertTrue(url, url.contains("&ak=pub-42&") && url.matches(".*&du=[5-7]&.*"));
		int t = url.indexOf("&t=");
		assertEquals(md5(url.substring(url.indexOf('?') + 1, t) + "test string to check logging"), url.substring(t + 3));
	}
}
