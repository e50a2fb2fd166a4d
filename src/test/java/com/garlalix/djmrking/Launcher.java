package com.garlalix.djmrking;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import standin.StandInServer;

/**
 * Starts the program on its host here, Robolectric, as a device would: the launcher activity with a
 * device id and the permissions a device grants, its four seconds, then the activity it asks for.
 * Prints what the screen shows. Run it with `mvn -q test -Dtest=Launcher`; the stand-in server answers
 * for the remote hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// Port 0 takes any free port. As proxy, the server answers the requests the app makes to
		// the remote hosts.
		StandInServer server = StandInServer.start(0).useAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The id is read through READ_PHONE_STATE, granted above, and shows up as devid in the
		// home page URL.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		View logo = splash.findViewById(R.id.splashlogo);
		System.out.println("Splash screen: logo " + (logo.isShown() ? "shown" : "hidden"));
		// The splash starts the browser only once the looper clock has passed its four seconds.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("After 4 s the splash starts " + next.getComponent().getShortClassName()
				+ (splash.isFinishing() ? " and finishes" : ""));

		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		// Indexed by the numbers getCurrentTab returns. The length 40 covers the largest, 38; any
		// other index prints null.
		String[] tabs = new String[40];
		tabs[2] = "Home";
		tabs[3] = "Categories";
		tabs[27] = "Search";
		tabs[38] = "Shouts";
		tabs[5] = "More";
		// 1003 is the view id the home WebView has here; StartTest looks it up the same way.
		WebView home = (WebView) browser.findViewById(1003);
		System.out.println("Home screen:");
		System.out.println("  header title: " + ((TextView) browser.findViewById(R.id.mainlabel)).getText());
		System.out.println("  selected tab: " + tabs[browser.getCurrentTab()]);
		System.out.println("  home page:    " + shadowOf(home).getLastLoadedUrl());
		server.stop();
	}
}
