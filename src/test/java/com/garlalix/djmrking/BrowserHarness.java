package com.garlalix.djmrking;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import standin.StandInServer;

/**
 * Starts the app as a device does (splash, its four seconds, then the browser it asks for) and
 * plays the portal's pages through the WebView client and the jBridge object.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserHarness {

	/**
	 * Base of every portal page URL the tests build. The page kind and the bridge depend on URLs
	 * under this prefix.
	 */
	static final String P = "http://apps3.portal.example/iphone/";
	static final String DEVICE_ID = "356938035643809";

	StandInServer server;
	Application app;
	ActivityController<BrowserActivity> controller;
	BrowserActivity browser;

	@Before
	public void startApp() throws Exception {
		// the app keeps these in statics, which outlive one test here
		setStatic(ISitesJavaScriptInterface.class, "sInstance", null);
		setStatic(ISitesToolbar.class, "sSelectedTab", 0);
		setStatic(ISitesToolbar.class, "sSshoutSelectedTab", 0);
		// Port 0 takes any free port. As proxy, it answers the app's requests to the remote hosts,
		// so no test reaches a real network.
		server = StandInServer.start(0).useAsProxy();
		app = RuntimeEnvironment.getApplication();
		setStatic(com.elmelia.client.android.VDO.class, "apiKey", null);
		com.elmelia.client.android.Stage.fresh(app);
		// READ_PHONE_STATE lets the app read DEVICE_ID, set just below; the uploads test expects
		// that id as the devid field.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		// GPS starts off in every test; a test that needs it calls gps(true).
		gps(false);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The splash starts the browser only after its four seconds. Without advancing the looper
		// clock this far, getNextStartedActivity gives null and the build below fails.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		// Built from the splash's own intent, so the browser gets the extras the splash put there.
		controller = Robolectric.buildActivity(BrowserActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		browser = controller.get();
		idle();
	}

	@After
	public void stopServer() {
		// the window goes: its banners stop refreshing and leave their fetchers
		browser.getWindowManager().removeViewImmediate(browser.getWindow().getDecorView());
		server.stop();
	}

	/**
	 * Sets a static field, private ones too, by reflection. The value must fit the field's type: a
	 * boxed 0 works for an int field.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	void gps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The WebView of the current tab. */
	WebView web() {
		// If several WebViews are visible, the last one wins. This gives null when none is
		// visible, and page(), link() and js() then throw.
		WebView shown = null;
		for (int i = 0; i < browser.mWebViewLayout.getChildCount(); i++) {
			View v = browser.mWebViewLayout.getChildAt(i);
			if (v instanceof WebView && v.getVisibility() == View.VISIBLE)
				shown = (WebView) v;
		}
		return shown;
	}

	/** The page loads the url: the client hears it start and finish. */
	void page(String url) {
		WebView w = web();
		// Started then finished, in the order of a real load. Nothing is fetched; only the
		// client's reactions run.
		shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
		shadowOf(w).getWebViewClient().onPageFinished(w, url);
		idle();
	}

	/** A link followed on the page; true when the app took it over. */
	boolean link(String url) {
		WebView w = web();
		boolean taken = shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		idle();
		return taken;
	}

	/** The bridge object as the page sees it. */
	ISitesJavaScriptInterface js() {
		return (ISitesJavaScriptInterface) shadowOf(web()).getJavascriptInterface("jBridge");
	}

	String last() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	void touch(int id, int action) {
		// The arguments are down time 0, event time 0, the action, x = 1, y = 1 and meta state 0.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
		browser.findViewById(id).dispatchTouchEvent(e);
		idle();
	}

	void tap(int id) {
		// Down then up, each followed by idle, as a finger would; touch() alone sends a single
		// action.
		touch(id, MotionEvent.ACTION_DOWN);
		touch(id, MotionEvent.ACTION_UP);
	}

	boolean shown(int id) {
		return browser.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String header() {
		return ((TextView) browser.findViewById(R.id.mainlabel)).getText().toString();
	}

	int background(int id) {
		// Works only while the view's background is a ColorDrawable; any other drawable throws
		// ClassCastException.
		return ((ColorDrawable) browser.findViewById(id).getBackground()).getColor();
	}

	int color(int res) {
		return browser.getResources().getColor(res);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static CharSequence message(AlertDialog d) {
		return shadowOf(d).getMessage();
	}

	Intent started() {
		return shadowOf(browser).getNextStartedActivity();
	}

	/** The home tab's first pages: splash → index → the channel (network) page. */
	void home() {
		page(P + "index.aspx?netid=17645");
		// The index page hands over the channel link through the bridge before the network page
		// loads.
		js().getChannelPageLink(P + "network.aspx?netid=17645");
		idle();
		page(P + "network.aspx?netid=17645&loc=");
	}

	/** Waits for a background thread to finish the activity. */
	static void awaitFinish(android.app.Activity a) throws InterruptedException {
		// Waits at most 200 × 50 ms = 10 s and returns without failing, so callers must assert on
		// the result themselves.
		for (int i = 0; i < 200 && !a.isFinishing(); i++) {
			Thread.sleep(50);
			idle();
		}
	}
}
