/*
 * Exercises the portal browser activity through the BrowserHarness helpers. Tests load portal
 * pages, built on the prefix P, and call the bridge methods on js() as a page script would. They
 * let the main looper run with idle() and then check the URL last() reports, the header, colours,
 * dialogs, started intents and which views are shown. The app asks the page for data by loading
 * javascript: URLs, and the page answers through the bridge, so each answer is checked as the next
 * URL loaded. Ad tests choose a network with getAdServer and then give the publisher id, in that
 * order, and rotate the display to check that ads hide and come back.
 */
package com.garlalix.djmrking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.webkit.WebView;

/**
 * browser, controller, app and server, along with the page and view helpers, come from the
 * harness.
 */
public class BrowserActivityTest extends BrowserHarness {

	/** Lets background threads work, the main looper idle between tries: true once c holds. */
	static boolean until(int tries, java.util.function.BooleanSupplier c) throws InterruptedException {
		// The condition is checked before each sleep, so one that is already true returns at once.
		// At most tries sleeps of 50 ms are taken, so 100 tries waits about 5 s.
		for (int i = 0; i < tries && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// The condition is checked again after the last idle; some callers ignore the result and
		// assert on their own.
		return c.getAsBoolean();
	}

	/**
	 * Builds the script URL the browser loads to move the page without a new history entry, for
	 * example javascript:window.location.replace('x') for x.
	 */
	static String replace(String url) {
		return "javascript:window.location.replace('" + url + "')";
	}

	/**
	 * Each tab loads its page and turns light yellow while the tab left turns light grey, and it
	 * sets or hides the header.
	 */
	@Test
	public void tabsLoadTheirPagesAndSetHeaderAndFocus() {
		home();
		tap(R.id.categoriestab);
		// The categories page is asked for as the guest account.
		assertEquals(P + "categories.aspx?username=GUESTACCOUNT&networkid=", last());
		assertEquals(browser.getString(R.string.categories), header());
		assertEquals(color(R.drawable.lightyellow), background(R.id.categoriestab));
		assertEquals(color(R.drawable.lightgrey), background(R.id.hometab));

		tap(R.id.searchtab);
		assertEquals(P + "search.aspx?netid=", last());
		// The search tab hides the header altogether.
		assertFalse(shown(R.id.header));
		assertEquals(color(R.drawable.lightyellow), background(R.id.searchtab));

		tap(R.id.shouttab);
		// Only the start of the shouts URL is fixed; the shouts toolbar then takes the place of
		// the main layout.
		assertTrue(last().startsWith(P + "buzz.aspx?subpage=tweets&"));
		assertTrue(shown(R.id.shouts_toolbar));
		assertFalse(shown(R.id.mainlayout));
		assertEquals(color(R.drawable.lightyellow), background(R.id.shouttab));

		tap(R.id.settingstab);
		assertEquals(P + "more.aspx", last());
		assertEquals(browser.getString(R.string.more), header());
		// Only the more tab shows the market link, and the home tab hides it again.
		assertTrue(shown(R.id.market_app_link_textview));
		assertEquals(color(R.drawable.lightyellow), background(R.id.settingstab));

		tap(R.id.hometab);
		assertEquals(P + "network.aspx?netid=17645&loc=", last());
		assertEquals(browser.getString(R.string.app_name), header());
		assertFalse(shown(R.id.market_app_link_textview));
		assertEquals(color(R.drawable.lightyellow), background(R.id.hometab));
	}

	@Test
	public void pageBridgeSetsHeaderAndActsOnLinks() throws Exception {
		page(P + "index.aspx?netid=17645");
		// Loading the index page makes the browser ask the page for its channel link.
		assertEquals("javascript:getChannelPageLink()", last());
		js().getChannelPageLink(P + "network.aspx?netid=17645");
		idle();
		// The answer gets &loc= appended and is loaded in place, so ...netid=17645 becomes
		// ...netid=17645&loc=.
		assertEquals(replace(P + "network.aspx?netid=17645&loc="), last());

		page(P + "network.aspx?netid=17645&loc=");
		// Colours arrive as #RRGGBB strings and are applied fully opaque: #003366 gives
		// 0xFF003366.
		js().gethColor("#003366");
		js().gettColor("#FFFF00");
		js().getNetworkTitle("Daily News");
		idle();
		assertEquals("Daily News", header());
		assertEquals(0xFFFFFF00, ((android.widget.TextView) browser.findViewById(R.id.mainlabel)).getCurrentTextColor());
		assertEquals(0xFF003366, background(R.id.mainlayout));

		// a header skin that can't be fetched falls back to the plain header
		js().getHeaderSkin("http://apps3.portal.example/skins/missing.png");
		js().getNetworkTitle("Daily News");
		// The skin is fetched in the background, so the test polls until the header text changes.
		until(100, () -> !header().equals("Daily News"));
		assertEquals(browser.getString(R.string.home_name), header());

		js().getPreviousLink(P + "item.aspx?itemid=6");
		idle();
		// The previous and next links get &loc= appended and are loaded in place, like the channel
		// link.
		assertEquals(replace(P + "item.aspx?itemid=6&loc="), last());
		js().getNextLink(P + "item.aspx?itemid=8");
		idle();
		assertEquals(replace(P + "item.aspx?itemid=8&loc="), last());

		// the page can reach the bridge's page methods only (targetSdk 34)
		for (java.lang.reflect.Method m : ISitesJavaScriptInterface.class.getDeclaredMethods()) {
			// A page method here returns void, takes one argument and has a name not starting with
			// set. Exactly these must carry @JavascriptInterface, the only methods a page script
			// can reach.
			boolean pageMethod = m.getReturnType() == void.class && m.getParameterCount() == 1
					&& !m.getName().startsWith("set");
			assertEquals(m.getName(), pageMethod, m.isAnnotationPresent(android.webkit.JavascriptInterface.class));
		}
		// The argument of refreshPage is run as a javascript: URL.
		js().refreshPage("refreshList()");
		idle();
		assertEquals("javascript:refreshList()", last());

		// Choosing admob makes the browser ask the page for its publisher id; giving the id shows
		// the admob view.
		js().getAdServer("admob");
		idle();
		assertEquals("javascript:getPublisherID()", last());
		js().getPublisherID("a14publisher");
		idle();
		assertTrue(shown(R.id.admob));
	}

	@Test
	public void articleToolbarSharesCommentsFavouritesAndPages() {
		home();
		page(P + "item.aspx?itemid=7");
		assertTrue(shown(R.id.articletoolbar));
		assertFalse(shown(R.id.maintoolbar));
		// The page supplies the item id, mail subject, source link and share login key the article
		// toolbar uses.
		js().getItemId("7");
		js().getEmailSubject("Storm ahead");
		js().getSourceLink("http://source.example/7");
		js().getShareLoginLink("item7");

		// a guest is asked to log in first
		touch(R.id.text1, MotionEvent.ACTION_DOWN);
		// For a guest, share item 1 asks for a login first. Positive opens the login page with
		// refer set to the share login key.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(browser.getText(R.string.youneedtologin_to_tweet), message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(P + "login.aspx?refer=item7", last());
		touch(R.id.text3, MotionEvent.ACTION_DOWN);
		// Favourites need a login as well; Negative just closes the dialog.
		assertEquals(browser.getText(R.string.loginaddtofav), message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Once the page gives a user name, the items act. Item 0 starts a chooser that wraps an
		// ACTION_SEND mail with the subject and source link.
		js().getUserName("alice");
		touch(R.id.text1, MotionEvent.ACTION_DOWN);
		shadowOf(dialog()).clickOnItem(0);
		Intent chooser = started();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Storm ahead", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://source.example/7"));

		touch(R.id.text1, MotionEvent.ACTION_DOWN);
		shadowOf(dialog()).clickOnItem(1);
		// Item 1 is a round trip. The app asks for the link, then for the script, then runs the
		// script the page returns and confirms with a dialog.
		assertEquals("javascript:twitterThisLink()", last());
		js().twitterThisLink("");
		idle();
		assertEquals("javascript:twitterThis()", last());
		js().twitterThis("tweet(7)");
		idle();
		assertEquals("javascript:tweet(7)", last());
		assertEquals(browser.getText(R.string.tweet_posted_msg), message(dialog()));

		touch(R.id.text1, MotionEvent.ACTION_DOWN);
		shadowOf(dialog()).clickOnItem(2);
		// Item 2 asks the page for its post script and runs the one returned.
		assertEquals("javascript:postToFacebook()", last());
		js().postToFacebook("wall(7)");
		idle();
		assertEquals("javascript:wall(7)", last());

		touch(R.id.text3, MotionEvent.ACTION_DOWN);
		// A signed-in user gets the added message at once, and the page is asked for its
		// favourites script.
		assertEquals(browser.getText(R.string.favoriteaddedmsg), message(dialog()));
		assertEquals("javascript:addFavs()", last());
		js().addFavs("fav(7)");
		idle();
		assertEquals("javascript:fav(7)", last());

		touch(R.id.text4, MotionEvent.ACTION_DOWN);
		// text4 asks the page for the next link and text5 for the previous one.
		assertEquals("javascript:getNextLink()", last());
		touch(R.id.text5, MotionEvent.ACTION_DOWN);
		assertEquals("javascript:getPreviousLink()", last());

		touch(R.id.text2, MotionEvent.ACTION_DOWN);
		// Comments opens that item's comments page and sets the header.
		assertEquals(P + "comments.aspx?itemid=7", last());
		assertEquals(browser.getString(R.string.comments), header());
	}

	@Test
	public void shoutsSubTabsHistoryAndHeaderButtons() {
		home();
		tap(R.id.shouttab);
		page(P + "buzz.aspx?subpage=tweets&GUESTACCOUNT");
		tap(R.id.shouttoptab);
		assertEquals(P + "shouts.aspx?", last());
		assertTrue(shown(R.id.commentsshoutslayout));
		page(P + "shouts.aspx?");
		assertEquals(38, browser.mWebViewLayout.getMCurrentPage());
		tap(R.id.tweetstab);
		assertEquals(P + "buzz.aspx?subpage=tweets", last());
		assertFalse(shown(R.id.commentsshoutslayout));
		tap(R.id.buzztab);
		assertEquals(P + "buzz.aspx?subpage=buzz", last());
		page(P + "buzz.aspx?subpage=buzz");
		assertTrue(link("http://news.example/story"));
		page("http://news.example/story");

		WebView shouts = web();
		// Back with history left goes back once in the WebView and drops one entry from
		// urlHistory, and onKeyDown reports the key as handled.
		shadowOf(shouts).setCanGoBack(true);
		int pages = browser.mWebViewLayout.urlHistory.size();
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(shouts).getGoBackInvocations());
		assertEquals(pages - 1, browser.mWebViewLayout.urlHistory.size());

		// Login page → Register → Login button back to login; Cancel back to the article
		tap(R.id.hometab);
		// the shouts bar, hidden on leaving the shouts tab, stays hidden when asked to hide again
		assertFalse(shown(R.id.shoutstoolbar));
		ISitesToolbar.enableShoutsToolbar(0);
		assertFalse(shown(R.id.shoutstoolbar));
		WebView home = web();
		shadowOf(home).setCanGoBack(true);
		page(P + "item.aspx?itemid=7");
		page(P + "login.aspx?refer=item7");
		// The login page shows Cancel, and the register page shows a Login button.
		assertTrue(shown(R.id.cancel));
		page(P + "register.aspx");
		assertTrue(shown(R.id.login));
		// Login on the register page goes back once, which leaves the article on top of
		// urlHistory.
		touch(R.id.login, MotionEvent.ACTION_DOWN);
		assertEquals(1, shadowOf(home).getGoBackInvocations());
		assertEquals(P + "item.aspx?itemid=7", browser.mWebViewLayout.urlHistory.peek());
		page(P + "login.aspx?refer=item7");
		touch(R.id.cancel, MotionEvent.ACTION_DOWN);
		assertEquals(2, shadowOf(home).getGoBackInvocations());
		page(P + "item.aspx?itemid=7");
		// A page on another host shows Done, and Done also goes back.
		page("http://twitter.example/share?item=7");
		assertTrue(shown(R.id.done));
		touch(R.id.done, MotionEvent.ACTION_DOWN);
		assertEquals(3, shadowOf(home).getGoBackInvocations());
	}

	@Test
	public void imageViewerLinkShowsTheImages() throws Exception {
		home();
		page(P + "item.aspx?itemid=7");
		String cdn = "http://cdn.adserver.example/ads/";
		// Three URLs, joined by ##a## and ##b##, give the gallery three entries; the last is not
		// served.
		assertTrue(link("http://appurl/imageviewer/?list=" + cdn + "photo1.png##a##" + cdn + "photo2.png##b##"
				+ P + "i/missing.jpg"));
		Intent intent = started();
		assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
		ImageViewActivity viewer = org.robolectric.Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		Gallery gallery = viewer.findViewById(R.id.imagegallery);
		assertEquals(3, gallery.getCount());
		for (int i = 0; i < 3; i++) {
			gallery.setSelection(i);
			idle();
			// The two served images get long waits, and the missing one a short wait that is
			// expected to run out.
			until(i < 2 ? 100 : 10, () -> ((ImageView) gallery.getSelectedView()).getDrawable() != null);
			ImageView image = (ImageView) gallery.getSelectedView();
			// the two served images show; the missing one stays empty
			assertEquals("image " + i, i < 2, image.getDrawable() != null);
		}
		// The server records only the two served images as downloads.
		assertEquals(2, server.elmelia.downloads.size());
	}

	@Test
	public void mediaLinksOpenPlayerOrBrowser() {
		home();
		page(P + "item.aspx?itemid=7");
		// The video-site link and the mp3 link each start an outside activity.
		assertTrue(link("http://www.youtube.com/watch?v=1"));
		assertEquals("http://www.youtube.com/watch?v=1", started().getDataString());
		assertTrue(link("http://cdn.example/song.mp3"));
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		// While the page tags links for media, an outside link opens externally and leaves
		// miCurrentAction at 0. With the tag cleared, the link still opens but sets it to 46.
		js().tagForMedia("media");
		assertTrue(link("http://cdn.example/clip"));
		assertEquals("http://cdn.example/clip", started().getDataString());
		assertEquals(0, browser.miCurrentAction);
		js().tagForMedia("");
		assertTrue(link("http://other.example/story"));
		assertEquals("http://other.example/story", started().getDataString());
		assertEquals(46, browser.miCurrentAction);
		// A portal page link is not handled here, so link returns false.
		assertFalse(link(P + "comments.aspx?itemid=7"));
	}

	@Test
	public void loadErrorOffersOfflineScreenAndTryAgain() {
		home();
		WebView w = web();
		String failing = P + "network.aspx?netid=17645&loc=";
		// -2 is WebViewClient.ERROR_HOST_LOOKUP.
		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "host lookup", failing);
		AlertDialog d = dialog();
		assertEquals(browser.getText(R.string.unabletoconnect), message(d));
		// Negative loads the failing URL again.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(failing, last());

		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "host lookup", failing);
		// Positive opens the offline screen.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent offline = started();
		assertEquals(InternetNotAvailableActivity.class.getName(), offline.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<InternetNotAvailableActivity> offlineScreen =
				org.robolectric.Robolectric.buildActivity(InternetNotAvailableActivity.class, offline).setup();
		InternetNotAvailableActivity screen = offlineScreen.get();
		// On setup the offline screen starts the browser again.
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), back.getComponent().getClassName());
		// back from that browser, the screen stays: the browser is not opened again
		offlineScreen.pause().resume();
		assertNull(shadowOf(screen).getNextStartedActivity());
		// started with no extras, it just shows
		org.robolectric.Robolectric.buildActivity(InternetNotAvailableActivity.class).setup();
	}

	@Test
	public void locationConsentOnceAndLocationOnItemLinks() {
		gps(true);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(46.5);
		here.setLongitude(6.5);
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
		home();
		// With GPS on, home asks for location consent, and accepting stores locchanged as true.
		AlertDialog consent = dialog();
		assertTrue(message(consent).toString().contains(browser.getString(R.string.locationalert)));
		consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ISitesUtils.getPrefs(browser, "locchanged", false));
		page(P + "network.aspx?netid=17645&loc=");
		// Loading the channel page leaves the same dialog current, so consent is asked only once.
		assertSame(consent, browser.mDialog);
		assertTrue(link(P + "item.aspx?itemid=3"));
		// Item links get the last known location appended as &location=lat,long, here 46.5,6.5.
		assertEquals(P + "item.aspx?itemid=3&location=46.5,6.5", last());
	}

	@Test
	public void shakeReloadsPage() throws Exception {
		home();
		android.hardware.SensorManager sm = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
		android.hardware.Sensor accel = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		// A reading at rest comes first, then after a pause a large jump on x and y. The change
		// between the two readings triggers exactly one reload.
		shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(accel).setValues(new float[] { 0, 0, 9.8f }).build());
		idle();
		Thread.sleep(150);
		shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(accel).setValues(new float[] { 300, 300, 9.8f }).build());
		idle();
		assertEquals(1, shadowOf(web()).getReloadInvocations());
	}

	/**
	 * The new rotation only takes effect once onConfigurationChanged runs and the looper is idled.
	 */
	void rotate(int rotation) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		browser.onConfigurationChanged(new Configuration());
		idle();
	}

	/** The channel page chooses its ad network and gives the publisher id. */
	void adPage(String network, String publisher) {
		// Each bridge call is followed by idle so the browser acts on it before the next.
		page(P + "network.aspx?netid=17645&loc=");
		js().getAdServer(network);
		idle();
		js().getPublisherID(publisher);
		idle();
	}

	@Test
	public void eachAdNetworkShowsItsViewAndRotationHidesAds() throws Exception {
		home();
		LinearLayout ads = browser.findViewById(R.id.adview_layout);
		// networks and views are paired by index.
		String[] networks = { "doubleclick", "mobclix", "adwhirl", "torroza" };
		Class<?>[] views = { com.google.ads.GoogleAdView.class, com.mobclix.android.sdk.MobclixMMABannerXLAdView.class,
				com.adwhirl.AdWhirlLayout.class, com.torroza.android.TorrozaAdView.class };
		for (int i = 0; i < networks.length; i++) {
			// each channel page asks again: one banner, not one more per page
			adPage(networks[i], "pub-" + i);
			adPage(networks[i], "pub-" + i);
			assertEquals(networks[i], 1, ads.getChildCount());
			View ad = ads.getChildAt(0);
			assertTrue(networks[i], views[i].isInstance(ad) && ad.getVisibility() == View.VISIBLE);
			// Reloading the channel page keeps the ad visible.
			page(P + "network.aspx?netid=17645&loc=");
			assertEquals(networks[i], View.VISIBLE, ad.getVisibility());
		}
		View torroza = ads.getChildAt(0);
		// In landscape the network ad is hidden, and it shows again in portrait.
		rotate(Surface.ROTATION_90);
		assertEquals(View.GONE, torroza.getVisibility());
		rotate(Surface.ROTATION_0);
		assertEquals(View.VISIBLE, torroza.getVisibility());

		// the window is shown and has its focus, as on a device, before the page asks for elmelia
		browser.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		controller.windowFocusChanged(true);
		// A one-second banner interval lets the second banner arrive within the wait.
		server.elmelia.bannerSeconds = 1;
		adPage("elmelia", "vdo-key");
		assertTrue(shown(R.id.vidopia_ad_layout));
		final ViewGroup vdo = browser.findViewById(R.id.ad);
		final View[] banners = new View[2];
		// Waits for two image banners in turn, the second different from the first.
		for (int i = 0; i < 2; i++) {
			final View previous = i == 0 ? null : banners[0];
			// the banners are cached from the stand-in, then shown in turn
			com.elmelia.client.android.Stage.waitFor(new java.util.concurrent.Callable<Boolean>() {
				public Boolean call() {
					View shown = vdo.getChildAt(0);
					return vdo.getChildCount() == 1 && shown instanceof ImageView && shown != previous;
				}
			});
			banners[i] = vdo.getChildAt(0);
		}
		assertTrue(vdo.isShown());

		adPage("admob", "a14publisher");
		assertTrue(shown(R.id.admob));
		rotate(Surface.ROTATION_90);
		// In landscape both the admob and the elmelia layouts are hidden.
		assertFalse(shown(R.id.admob) || shown(R.id.vidopia_ad_layout));
		rotate(Surface.ROTATION_0);
		assertTrue(shown(R.id.admob));

		page(P + "network.aspx?netid=17645&loc=");
		// The house network asks the page for its ad link and loads it into a WebView in the house
		// layout, which replaces admob.
		js().getAdServer("house");
		idle();
		assertEquals("javascript:getAdLink()", last());
		js().getAdLink("http://apps3.portal.example/ads/house.aspx");
		idle();
		assertTrue(shown(R.id.genwiad));
		LinearLayout house = browser.findViewById(R.id.genwiad);
		assertEquals("http://apps3.portal.example/ads/house.aspx",
				shadowOf((WebView) house.getChildAt(0)).getLastLoadedUrl());
		rotate(Surface.ROTATION_90);
		assertFalse(shown(R.id.genwiad));
		rotate(Surface.ROTATION_0);
		assertTrue(shown(R.id.genwiad));
		assertFalse(shown(R.id.admob));
	}

	@Test
	public void enableAdShowsOnlyTheCurrentTypeOnPortalPages() {
		home();
		LinearLayout ads = browser.findViewById(R.id.adview_layout);
		String[] networks = { "mobclix", "doubleclick", "adwhirl", "torroza" };
		// types[i] is the only ad type that shows network i's view; mobclix, for example, shows
		// only at 3.
		int[] types = { 3, 4, 5, 7 };
		for (int i = 0; i < networks.length; i++) {
			js().getAdServer(networks[i]);
			idle();
			js().getPublisherID("pub");
			idle();
			View ad = ads.getChildAt(0);
			for (int type = 0; type <= 7; type++) {
				// Every type from 0 to 7 is tried. Besides the network views, type 1 shows admob,
				// 2 the house layout and 6 the elmelia layout.
				browser.mCurrentAdType = type;
				browser.enableAd();
				String at = networks[i] + "/" + type;
				assertEquals(at, type == types[i], ad.getVisibility() == View.VISIBLE);
				assertEquals(at, type == 1, shown(R.id.admob));
				assertEquals(at, type == 2, shown(R.id.genwiad));
				assertEquals(at, type == 6, shown(R.id.vidopia_ad_layout));
			}
		}
		// a page of another host, or a login page, shows no ad
		View torroza = ads.getChildAt(0);
		browser.mCurrentAdType = 7;
		// Pages on another host and login pages hide the ad, and a portal page shows it again.
		page("http://news.example/story");
		assertEquals(View.GONE, torroza.getVisibility());
		page(P + "network.aspx?netid=17645&loc=");
		assertEquals(View.VISIBLE, torroza.getVisibility());
		page(P + "login.aspx?refer=x");
		assertEquals(View.GONE, torroza.getVisibility());
	}
}
