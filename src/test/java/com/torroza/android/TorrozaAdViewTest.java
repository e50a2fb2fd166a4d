/*
 * Robolectric tests that put TorrozaAdView banners and TorrozaInterstitial screens into a plain
 * activity, then check the ads, clicks, expansions and reports they produce against a local server
 * whose recorded requests and reports the tests read. setUp starts that server once for the class,
 * clears TorrozaContext and builds a resumed activity holding a LinearLayout. banner() adds each
 * view both to that layout and to m_Views, and tearDown takes every such view off the screen
 * before waiting for the flush. Ads arrive from background threads, so the await helpers alternate
 * short sleeps with idling the main looper until the expected state appears or a bound is reached.
 * ReportMgr's database is reached by reflection to count the rows it keeps.
 */
package com.torroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOActivity;
import com.google.ads.GoogleAdView;
import com.torroza.android.rules.AdTag;
import com.torroza.android.sdks.IElmeliaAd;
import com.torroza.android.rules.Rule;

import com.torroza.android.reports.AdReport;
import com.torroza.android.reports.AdService;
import com.torroza.android.reports.ReportMgr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Banners, each a TorrozaAdView in an activity, and interstitials, against the stand-in Torroza server. */
@RunWith(RobolectricTestRunner.class)
public class TorrozaAdViewTest {

	/**
	 * Kept static and started only by the first setUp, so every test of the class shares it; the
	 * tests never clear its lists, and a search such as request() can match an entry made by an
	 * earlier test.
	 */
	private static StandInServer s_Server;
	private Activity m_Activity;
	private LinearLayout m_Layout;
	/**
	 * Every banner made through banner(), so tearDown can detach each one from its parent.
	 */
	private final List<TorrozaAdView> m_Views = new ArrayList<TorrozaAdView>();

	@Before
	public void setUp() throws Exception {
		if (s_Server == null)
			s_Server = StandInServer.start(0);
		s_Server.useAsProxy();
		TorrozaContext.s_Context = null; // each test has its own application
		// setup() drives the activity through create, start and resume, so the views added below
		// are attached to a live window.
		m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
		m_Layout = new LinearLayout(m_Activity);
		m_Activity.setContentView(m_Layout);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Removing through the parent detaches each view from the window; the looper is then idled
		// so that whatever the removal posted runs before the sleep.
		for (TorrozaAdView v : m_Views)
			((ViewGroup) v.getParent()).removeView(v);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000); // no banner left: the report is flushed
	}

	private TorrozaAdView banner(String position) {
		TorrozaAdView view = new TorrozaAdView(position, m_Activity);
		// Each banner refreshes every 10000, matched by the idleMainLooper(10, SECONDS) calls the
		// tests use to reach the next ad.
		view.setRefreshInterval(10000);
		m_Layout.addView(view);
		m_Views.add(view);
		return view;
	}

	/** Runs the UI thread until the view shows an ad other than previous; plays its page as loaded. */
	static WebView awaitAd(TorrozaAdView view, AdLayout previous) throws InterruptedException {
		awaitLayout(view, previous);
		// The ad's WebView is the first child of the layout's view. Robolectric's shadow WebView
		// only records loadDataWithBaseURL and never calls the client back, so onPageFinished is
		// invoked here by hand.
		WebView web = (WebView) ((ViewGroup) view.m_Layout.getView()).getChildAt(0);
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		return web;
	}

	private static void awaitLayout(TorrozaAdView view, AdLayout previous) throws InterruptedException {
		// Polls at most 300 times with 50 ms sleeps (about 15 s), idling the UI thread each round
		// so that ads posted from other threads are applied; a null previous accepts any first ad,
		// and the comparison is by identity.
		for (int i = 0; i < 300 && (view.m_Layout == null || view.m_Layout == previous); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no new ad", view.m_Layout != null && view.m_Layout != previous);
	}

	private static String html(WebView web) {
		// The HTML of the last loadDataWithBaseURL call the shadow recorded, so only the newest
		// page of that WebView is seen.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static String request(String prefix) {
		// Returns the earliest recorded request that starts with prefix, or null when none does.
		for (String r : s_Server.torroza.requests)
			if (r.startsWith(prefix))
				return r;
		return null;
	}

	@Test
	public void bannerShowsFirstTagAdInPageColoursAndRefreshes() throws Exception {
		TorrozaAdView view = banner("header");
		WebView web = awaitAd(view, null);
		// the rules' page colours, and the ad the stand-in made for the first tag's request
		assertTrue(html(web).startsWith("<body style=\"margin:0;padding:0;background-color:#FFFFCC;color:#000080\""
				+ " link=\"#000080\"><div align=\"center\"><a href=\"http://ads.example/adClick.do?ad="));
		assertTrue(html(web).contains("&tag=html-1\"><img"));
		assertEquals("http://ads.example", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertSame(view.m_Layout.getView(), ((ViewGroup) view.getChildAt(0)).getChildAt(0));

		AdLayout first = view.m_Layout;
		// Ten seconds of looper time fire the refresh scheduled by the 10000 interval; awaitAd
		// then waits for a layout other than first.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		WebView next = awaitAd(view, first);
		assertTrue(!html(next).equals(html(web)));
		// The new layout's view has taken the first slot of the banner's container, so the old ad
		// was replaced rather than stacked.
		assertSame(view.m_Layout.getView(), ((ViewGroup) view.getChildAt(0)).getChildAt(0));
	}

	@Test
	public void noAdTagFallsThroughToRtbWhosePriceAndBuyerAreReported() throws Exception {
		TorrozaAdView view = banner("footer");
		WebView web = awaitAd(view, null);
		String rtb = request("GET http://ads.example/rtb?");
		assertNotNull(rtb);
		// The html-0 request with fill=0 comes before the RTB request, which shows the footer
		// moving to its next tag only after the first one gave no ad.
		assertTrue(s_Server.torroza.requests.indexOf(request("GET http://ads.example/banner?tag=html-0&fill=0"))
				< s_Server.torroza.requests.indexOf(rtb));
		assertTrue(rtb, rtb.contains("?tag=rtb-2&uid=") && rtb.contains("&dua="));
		assertTrue(html(web).contains("<a href=\"http://ads.example/adClick.do?ad="));
		assertTrue(html(web).contains("&tag=rtb-2\"><img src="));

		String report = null;
		// Each round forces flushReport(true), waits 100 ms and scans every report for the RTB
		// buyer, up to 100 rounds (about 10 s).
		for (int i = 0; i < 100 && report == null; i++) {
			AdReport.flushReport(true);
			Thread.sleep(100);
			for (String r : s_Server.torroza.reports)
				if (r.contains("\"buyer\":\"buyer-rtb-2\""))
					report = r;
		}
		assertNotNull(report);
		// The tag's entry must have status 1 and a price unit made of digits followed by " CPM".
		assertTrue(report.matches(".*\"tagId\":\"rtb-2\",\"status\":1,.*\"priceUnit\":\"\\d+ CPM\".*"));
	}

	private static SQLiteDatabase db() throws Exception {
		// Both fields are private, so reflection fetches the static ReportMgr instance and then
		// its reader database, letting the tests count the rows it stored.
		Field mgr = ReportMgr.class.getDeclaredField("s_ReportMgr");
		mgr.setAccessible(true);
		Field reader = ReportMgr.class.getDeclaredField("reader");
		reader.setAccessible(true);
		return (SQLiteDatabase) reader.get(mgr.get(null));
	}

	private static int count(String sql, String arg) throws Exception {
		Cursor c = db().rawQuery(sql, new String[] { arg });
		// moveToFirst must run before getInt; the queries used here aggregate, so they yield a
		// single row.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void requestsAndClicksAreKeptThenUploadedInBatchesAndDeleted() throws Exception {
		TorrozaAdView view = banner("header");
		awaitAd(view, null);
		// the next ad is one fetched by this test (the first may be one prefetched, and reported, before)
		AdLayout first = view.m_Layout;
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		WebView web = awaitAd(view, first);
		// Stored request rows for the first tag show the fetch was persisted, not only sent.
		assertTrue(count("select count(*) from reqTable where tagId=?", "html-1") > 0);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ads.example/adClick.do?ad=1");
		// The highest seq for html-1 is the row of the click just made; it is kept so its deletion
		// can be checked after upload.
		int click = count("select max(seq) from eventTable where tagId=?", "html-1");
		assertTrue(click > 0);

		// each new ad checks the batch size (3 ad services)
		String report = null;
		AdLayout shown = view.m_Layout;
		// At most 10 refreshes; after each one, up to 20 rounds of 50 ms look for a report whose
		// first ad event is an html-1 event of type 1.
		for (int i = 0; i < 10 && report == null; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			awaitAd(view, shown);
			shown = view.m_Layout;
			for (int j = 0; j < 20 && report == null; j++) {
				Thread.sleep(50);
				for (String r : s_Server.torroza.reports)
					if (r.contains("\"adEvents\":[{\"tagId\":\"html-1\",\"type\":1,"))
						report = r;
			}
		}
		assertNotNull(s_Server.torroza.reports.toString(), report);
		// Deletion follows the upload asynchronously, so the click's row is polled for up to 50
		// rounds of 50 ms before the final check.
		for (int i = 0; i < 50 && count("select count(*) from eventTable where seq=?", "" + click) > 0; i++)
			Thread.sleep(50);
		assertEquals(0, count("select count(*) from eventTable where seq=?", "" + click));
	}

	@Test
	public void clickOpensBrowserAndRichMediaExpandsAndCollapses() throws Exception {
		TorrozaAdView view = banner("header");
		WebView web = awaitAd(view, null);
		String url = "http://ads.example/adClick.do?ad=7";
		// A true return means the view handled the click URL itself instead of letting the WebView
		// navigate.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		Intent browser = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
		// A mailto URL becomes an ACTION_SEND intent, with the address as the first entry of
		// EXTRA_EMAIL and the subject query value as EXTRA_SUBJECT.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:ads@example.com?subject=Hi"));
		Intent mail = awaitStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("ads@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		TorrozaAdView rich = banner("rich");
		WebView rm = awaitAd(rich, null);
		ViewGroup inline = (ViewGroup) rm.getParent();
		assertTrue(html(rm).contains("var _mm4rm_click = \"#mm4rm=click\""));
		// A resource load carrying the expand fragment makes the banner start TorrozaActivity from
		// the original activity.
		shadowOf(rm).getWebViewClient().onLoadResource(rm, "http://ads.example/#mm4rm=expand");
		shadowOf(Looper.getMainLooper()).idle();
		Intent expand = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(TorrozaActivity.class.getName(), expand.getComponent().getClassName());
		ActivityController<TorrozaActivity> full = Robolectric.buildActivity(TorrozaActivity.class, expand).setup();
		// Sharing a root view shows the very same WebView was moved into the full-screen window
		// rather than copied.
		assertSame(full.get().getWindow().getDecorView().getRootView(), rm.getRootView());

		shadowOf(rm).getWebViewClient().onLoadResource(rm, "http://ads.example/#mm4rm=collapse");
		shadowOf(Looper.getMainLooper()).idle();
		// The collapse fragment finishes the full-screen activity; only after its destroy, and an
		// idle, is the WebView back in its inline parent.
		assertTrue(full.get().isFinishing());
		full.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(inline, rm.getParent());

		// released: a new expansion shows again, and Back restores it too
		shadowOf(rm).getWebViewClient().onLoadResource(rm, "http://ads.example/#mm4rm=expand");
		shadowOf(Looper.getMainLooper()).idle();
		full = Robolectric.buildActivity(TorrozaActivity.class, shadowOf(m_Activity).getNextStartedActivity()).setup();
		assertSame(full.get().getWindow().getDecorView().getRootView(), rm.getRootView());
		// Back ends the expansion just as the collapse fragment does, so the same inline parent is
		// expected after destroy.
		full.get().onBackPressed();
		full.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(inline, rm.getParent());
	}

	@Test
	public void richMediaCollapsedWhileQueuedBehindAnotherTorrozaActivityReturnsInline() throws Exception {
		TorrozaAdView rich = banner("rich");
		WebView rm = awaitAd(rich, null);
		ViewGroup inline = (ViewGroup) rm.getParent();
		// While lock() is held, the expand request cannot show and has to wait.
		assertTrue(TorrozaActivity.lock()); // another TorrozaActivity shows
		shadowOf(rm).getWebViewClient().onLoadResource(rm, "http://ads.example/#mm4rm=expand");
		shadowOf(Looper.getMainLooper()).idle();
		// A collapse arriving while the expansion still waits puts the WebView back inline without
		// ever showing full screen.
		shadowOf(rm).getWebViewClient().onLoadResource(rm, "http://ads.example/#mm4rm=collapse");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(inline, rm.getParent());
		Robolectric.buildActivity(TorrozaActivity.class).setup(); // the other one goes: nothing queued shows
		assertNull(shadowOf(m_Activity).getNextStartedActivity());
	}

	@Test
	public void adSenseTagShowsTheSdkViewAndCountsItsClick() throws Exception {
		// The names set here appear in the placeholder text asserted below; finally resets both to
		// null so later tests see no names.
		TorrozaAdManager.setCompanyName("Garlalix");
		TorrozaAdManager.setApplicationName("DJ Mr King");
		try {
			TorrozaAdView view = banner("adsense");
			// awaitLayout, not awaitAd, because this layout's view is a GoogleAdView with no
			// WebView to finish.
			awaitLayout(view, null);
			GoogleAdView google = (GoogleAdView) view.m_Layout.getView();
			assertSame(google, ((ViewGroup) view.getChildAt(0)).getChildAt(0));
			TextView ad = (TextView) google.getChildAt(0);
			assertEquals("Ad for DJ Mr King (Garlalix) channel chan-1", ad.getText().toString());
			int clicks = count("select count(*) from eventTable where tagId=?", "as-1");
			ad.performClick();
			// The count is checked straight after performClick, so the click row must be written
			// on this thread before the call returns.
			assertEquals(clicks + 1, count("select count(*) from eventTable where tagId=?", "as-1"));
		} finally {
			TorrozaAdManager.setCompanyName(null);
			TorrozaAdManager.setApplicationName(null);
		}
	}

	/** Runs the UI thread until an activity is started, as a thread of the library asks. */
	private Intent awaitStarted() throws InterruptedException {
		Intent started = null;
		// At most 200 rounds of 50 ms (about 10 s); the shadow's queue yields each started intent
		// only once.
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(m_Activity).getNextStartedActivity();
		}
		assertNotNull("nothing started", started);
		return started;
	}

	private void awaitRules(String position) throws InterruptedException {
		// The banner is also tracked in m_Views, so tearDown removes it; the wait below ends after
		// 100 rounds of 50 ms without asserting, leaving a failure to the caller's checks.
		banner("header"); // the app's banner loads the rules
		for (int i = 0; i < 100 && Rule.getPosition(position) == null; i++)
			Thread.sleep(50);
	}

	@Test
	public void iElmeliaTagPlaysTheVdoInterstitialInTorrozaActivity() throws Exception {
		com.elmelia.client.android.Stage.fresh(m_Activity.getApplicationContext());
		awaitRules("video");
		// the first interstitial starts VDO's download and has no ad; the next one has, once VDO's files are there
		new TorrozaInterstitial("video", m_Activity);
		// Up to 400 rounds of 50 ms (about 20 s) for VDO's files; 44290 is the same value the
		// started VDO intent's vik_adType extra is checked against.
		for (int i = 0; i < 400 && !VDO.isAdAvailable(44290, m_Activity); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		new TorrozaInterstitial("video", m_Activity);
		// The interstitial's TorrozaActivity is built from the intent it started; it asks for
		// landscape and starts VDOActivity for a result.
		ActivityController<TorrozaActivity> host = Robolectric.buildActivity(TorrozaActivity.class, awaitStarted()).setup();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.get().getRequestedOrientation());
		Intent video = shadowOf(host.get()).getNextStartedActivityForResult().intent;
		assertEquals(VDOActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(44290, video.getIntExtra("vik_adType", 0));
		// Handing RESULT_OK back to the host is what finishes it.
		shadowOf(host.get()).receiveResult(video, Activity.RESULT_OK, null);
		assertTrue(host.get().isFinishing());
		host.pause().stop().destroy();
	}

	/** On the thread of its context's handler (here the UI thread), IElmeliaAd records VDO's answer at once. */
	@Test
	public void iElmeliaAdOnItsHandlersThreadRecordsTheAnswer() throws Exception {
		com.elmelia.client.android.Stage.fresh(m_Activity.getApplicationContext());
		AdTag tag = new AdTag(new JSONObject().put("networkId", "IELMELIA").put("tagId", "vdo-1").put("siteId", "site-1").put("adSpaceId", "inapp"));
		AdService svc = AdReport.getService("video");
		long start = System.currentTimeMillis();
		// The timeout given is 3000, so an elapsed time below it shows the constructor did not
		// wait the timeout out; the second check only excludes -2 as the recorded value.
		new IElmeliaAd(TorrozaAdFetcherTest.CTX, svc, m_Activity, tag, 3000);
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertTrue(TorrozaAdFetcherTest.recorded(svc) != -2);
	}

	@Test
	public void htmlInterstitialShowsFullScreenInTorrozaActivity() throws Exception {
		awaitRules("footer");
		// Same footer tags as the banner test, so the interstitial falls through to the rtb-2 ad.
		new TorrozaInterstitial("footer", m_Activity);
		Intent intent = awaitStarted();
		assertEquals(TorrozaActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<TorrozaActivity> host = Robolectric.buildActivity(TorrozaActivity.class, intent).setup();
		ViewGroup content = host.get().findViewById(android.R.id.content);
		// The WebView sits inside a container that is the content view's first child, and it fills
		// the width of the screen.
		WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertTrue(html(web).contains("&tag=rtb-2\"><img src="));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
		host.get().onBackPressed();
		assertTrue(host.get().isFinishing());
		host.pause().stop().destroy();
	}
}
