/*
 * Builds the splash as a fresh launch would and advances the main looper clock by four seconds so
 * its delayed start fires. It then checks that the splash starts BrowserActivity, whose home view
 * holds a splash URL made from the device id and the app's string resources.
 */
package com.garlalix.djmrking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start as the launcher does it: splash, four seconds, then the home page of BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheHomePageWithTheDeviceAndAppIds() {
		Application app = RuntimeEnvironment.getApplication();
		// The phone state permission lets the app read the device id set below, which ends up as
		// devid in the home URL.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());

		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
		WebView home = (WebView) browser.findViewById(1003);
		// For the device id 356938035643809 the expected URL has dev=android, then appid, netid
		// and appver taken from the app_id, net_id and version strings, so a change to any of
		// those resources changes the URL.
		assertEquals("http://apps3.portal.example/iphone/splash.aspx?dev=android&appid=" + app.getString(R.string.app_id)
				+ "&devid=356938035643809&netid=" + app.getString(R.string.net_id) + "&appver="
				+ app.getString(R.string.version), shadowOf(home).getLastLoadedUrl());
	}
}
