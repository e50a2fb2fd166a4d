/*
 * Checks how an ad request is judged and how ad HTML is rewritten. A local HttpServer is made the
 * HTTP proxy, so a request to any host lands in one handler whose path gives the status and body
 * to answer with. tag() builds such URLs, and status() runs getAd and reads back by reflection the
 * status its AdService recorded. The prepare tests feed markup straight to TorrozaAd and inspect
 * getHtml and the click fields afterwards.
 */
package com.torroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.reports.AdReport;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of an ad request (TorrozaAdFetcher.getAd) and of an HTML ad (TorrozaAd.prepare). */
@RunWith(RobolectricTestRunner.class)
public class TorrozaAdFetcherTest {

	private HttpServer m_Server;
	/**
	 * This is restored in tearDown; it is null when no proxy port was set before the test.
	 */
	private String m_ProxyPort;

	/**
	 * A context that shows nothing and is never ready; only the main-looper handler and the
	 * position "test" carry values.
	 */
	static final TorrozaContext CTX = new TorrozaContext() {
		public Handler getHandler() { return new Handler(Looper.getMainLooper()); }
		public View getView() { return null; }
		public Activity getActivity() { return null; }
		public InterstitialLayout interstitialLayout() { return null; }
		public String getPosition() { return "test"; }
		public boolean showAd(Ad ad) { return false; }
		public boolean mm4rmExpanded(Ad ad) { return false; }
		public void mm4rmRestored(Ad ad) { }
		public boolean visible() { return false; }
		public boolean readyForAdFetch() { return false; }
		public void nudgeAdFetcher() { }
		public void failed() { }
		public void SDKAdVisible(boolean visible) { }
	};

	/** Answers /<status>/<body> with that status and body; /slow/ after a second. */
	@Before
	public void setUp() throws Exception {
		TorrozaContext.s_Context = RuntimeEnvironment.getApplication();
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String[] p = ex.getRequestURI().getPath().split("/", 3);
				if (p[1].equals("slow")) {
					try { Thread.sleep(1000); } catch (InterruptedException e) { }
				}
				byte[] body = p[2].getBytes("UTF-8");
				// A slow answer, sent after a one-second sleep, is always 200; any other first
				// segment is parsed as the status, so it must be numeric.
				ex.sendResponseHeaders(p[1].equals("slow") ? 200 : Integer.parseInt(p[1]), body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		m_Server.start();
		m_ProxyPort = System.getProperty("http.proxyPort");
		// Connections that honor the standard proxy properties now go to the local server,
		// whatever host the tag's URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + m_Server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		m_Server.stop(0);
		if (m_ProxyPort != null)
			System.setProperty("http.proxyPort", m_ProxyPort);
		else
			System.clearProperty("http.proxyPort");
	}

	private static AdTag tag(String network, String url, String validate) throws Exception {
		int i = url.indexOf('/', 8);
		i = url.indexOf('/', i + 1) + 1;
		url = url.substring(0, i) + URLEncoder.encode(url.substring(i), "UTF-8").replace("+", "%20");
		return new AdTag(new JSONObject().put("networkId", network).put("tagId", "t").put("adRequestUrl", url)
				.put("adValidateRegex", validate));
	}

	/** Fetches and gives the status the request was reported with. */
	private static int status(AdTag tag, int timeout, Ad[] result) throws Exception {
		AdService svc = AdReport.getService("test");
		result[0] = TorrozaAdFetcher.getAd(CTX, svc, null, "test", tag, timeout);
		return recorded(svc);
	}

	/** The status the service's first request was reported with. */
	static int recorded(AdService svc) throws Exception {
		// adNetRequests and m_Status are private, so both are read by reflection, and a rename in
		// either class breaks this helper.
		Field requests = AdService.class.getDeclaredField("adNetRequests");
		requests.setAccessible(true);
		Object req = ((List<?>) requests.get(svc)).get(0);
		Field status = req.getClass().getDeclaredField("m_Status");
		status.setAccessible(true);
		return status.getInt(req);
	}

	@Test
	public void getAdStatusFollowsTheAnswer() throws Exception {
		Ad[] ad = new Ad[1];
		String banner = "<!-- c --><a href=\"http://x.test/c\"><img src=\"i.png\"/></a>";
		// Success is 1, and the leading comment is dropped from the HTML that is kept.
		assertEquals(1, status(tag("HTML", "http://ads.test/200/" + banner, null), 3000, ad));
		assertEquals("<a href=\"http://x.test/c\"><img src=\"i.png\"/></a>", ((TorrozaAd) ad[0]).getHtml());
		// A 500 answer reports -1 and leaves no ad in the result slot.
		assertEquals(-1, status(tag("HTML", "http://ads.test/500/" + banner, null), 3000, ad));
		assertNull(ad[0]);
		assertEquals(-1, status(tag("HTML", "http://ads.test/200/a long text answer that holds no ad markup", null), 3000, ad));
		assertEquals(-1, status(tag("HTML", "http://ads.test/200/<a href=\"x\">an ad</a>", null), 3000, ad));
		// The one-second answer outruns the 300 ms timeout, which gives -2; the unknown htp scheme
		// on the next line gives -3.
		assertEquals(-2, status(tag("HTML", "http://ads.test/slow/" + banner, null), 300, ad));
		assertEquals(-3, status(tag("HTML", "htp://ads.test/200/" + banner, null), 3000, ad));
		// RTB: an answer that is not its JSON is no ad
		assertEquals(-1, status(tag("RTB", "http://ads.test/200/" + banner, null), 3000, ad));
		// ADTECH: no markup needed; the tag's regex tells an answer that is no ad
		String script = "document.write('an ad written by its script');";
		assertEquals(1, status(tag("ADTECH", "http://ads.test/200/" + script, "NO_AD"), 3000, ad));
		assertEquals(-1, status(tag("ADTECH", "http://ads.test/200/" + script + "NO_AD", "NO_AD"), 3000, ad));
	}

	@Test
	public void getAdKeepsLineBreaksAndStripsALongComment() throws Exception {
		Ad[] ad = new Ad[1];
		String banner = "<script type=\"text/javascript\">// counts the view\nview();</script><a href=\"http://x.test/c\">ad</a>";
		// The 20,000-character comment and the line break after it are gone from the front. The
		// newline after the script's // comment stays, since without it view() would fall inside
		// that comment.
		assertEquals(1, status(tag("HTML", "http://ads.test/200/<!-- " + "x".repeat(20000) + " -->\n" + banner, null), 3000, ad));
		assertTrue(((TorrozaAd) ad[0]).getHtml().startsWith(banner));
	}

	@Test
	public void prepareKeepsMm4rmClickAndAddsDeviceIdToClicks() throws Exception {
		TorrozaAd rm = new TorrozaAd(CTX, AdReport.getService("test"));
		// The click URL is kept on the ad and replaced in the HTML by #mm4rm=click, so the page
		// never holds the real click URL. The source goes to m_MM4RMSource, and the markup gains a
		// closing noscript at its end.
		assertEquals(1, rm.prepare("<script type=\"text/javascript\">var _mm4rm_source = \"src-1\"; "
				+ "var _mm4rm_click = \"http://x.test/click?i=9\";</script><a href=\"#mm4rm=expand\">x</a>"));
		assertEquals("src-1", rm.m_MM4RMSource);
		assertEquals("http://x.test/click?i=9", rm.getMM4RMClick());
		assertTrue(rm.getHtml().contains("var _mm4rm_click = \"#mm4rm=click\";") && rm.getHtml().endsWith("</noscript>"));
		assertFalse(rm.getHtml().contains("x.test/click"));

		TorrozaAd plain = new TorrozaAd(CTX, AdReport.getService("test"));
		assertEquals(1, plain.prepare("<a href=\"http://x.test/adClick.do?ad=5&pos=h\"><img src=\"b.png\"/></a>"));
		// The device id goes after the first parameter: ?ad=5&pos=h becomes
		// ?ad=5&d(id)=<uuid>&pos=h.
		assertEquals("<a href=\"http://x.test/adClick.do?ad=5&d(id)=" + TorrozaContext.getUuid() + "&pos=h\"><img src=\"b.png\"/></a>",
				plain.getHtml());
		assertFalse(plain.isMM4RM());
		assertEquals(-1, plain.prepare(""));

		// markup over several lines; a click URL with a single parameter
		TorrozaAd lines = new TorrozaAd(CTX, AdReport.getService("test"));
		lines.prepare("<script type=\"text/javascript\">\nvar _mm4rm_source = \"s\";\nvar _mm4rm_click = \"http://x.test/c?i=8\";\n</script>");
		assertEquals("http://x.test/c?i=8", lines.getMM4RMClick());
		// With one parameter the device id goes at the end: ?ad=6 becomes ?ad=6&d(id)=<uuid>. The
		// same ad object is reused after its empty prepare was refused.
		assertEquals(1, plain.prepare("<a href=\"http://x.test/adClick.do?ad=6\"><img src=\"b.png\"/></a>"));
		assertEquals("<a href=\"http://x.test/adClick.do?ad=6&d(id)=" + TorrozaContext.getUuid() + "\"><img src=\"b.png\"/></a>", plain.getHtml());
	}

	@Test
	public void adRequestUrlWithoutPathIsTheLayoutsBase() throws Exception {
		TorrozaAd ad = new TorrozaAd(CTX, AdReport.getService("test"));
		// The request URL has no path, so the layout's base URL is the scheme and host alone,
		// without the query.
		ad.m_Tag = new AdTag(new JSONObject().put("networkId", "HTML").put("tagId", "t").put("adRequestUrl", "http://ads.test?tag=t"));
		ad.prepare("<a href=\"http://x.test/c\">ad</a>");
		WebView web = (WebView) new TorrozaAdLayout(ad, RuntimeEnvironment.getApplication()).getChildAt(0);
		assertEquals("http://ads.test", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}
}
