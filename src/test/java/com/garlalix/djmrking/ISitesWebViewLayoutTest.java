package com.garlalix.djmrking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.view.KeyEvent;
import android.webkit.WebView;

public class ISitesWebViewLayoutTest extends BrowserHarness {

	/**
	 * Only onPageStarted is sent: the page kind, the header and the buttons already change on
	 * start.
	 */
	void start(String url) {
		WebView w = web();
		shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
		idle();
	}

	boolean back() {
		boolean r = browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		return r;
	}

	@Test
	public void pageStartedSetsPageKindAndHeaderButtons() {
		home();
		ISitesWebViewLayout layout = browser.mWebViewLayout;
		start(P + "item.aspx?itemid=7");
		// Page kinds as the layout reports them: 11 item, 42 comments, 9 login, 23 register, 16
		// the twitter host, 12 another host, 4 a user's network list, 27 search, 38 shouts.
		assertEquals(11, layout.getMCurrentPage());
		assertTrue(shown(R.id.articletoolbar));
		start(P + "comments.aspx?itemid=7");
		assertEquals(42, layout.getMCurrentPage());
		assertTrue(shown(R.id.commentstop));
		start(P + "login.aspx?refer=x");
		assertEquals(9, layout.getMCurrentPage());
		assertTrue(shown(R.id.cancel));
		assertFalse(shown(R.id.articletoolbar) || shown(R.id.maintoolbar));
		assertEquals(browser.getString(R.string.login), header());
		start(P + "register.aspx");
		assertEquals(23, layout.getMCurrentPage());
		assertFalse(shown(R.id.commentstop));
		start("http://twitter.example/oauth");
		assertEquals(16, layout.getMCurrentPage());
		assertTrue(shown(R.id.done));
		start("http://www.facebook.example/login");
		assertEquals(browser.getString(R.string.fblogin), header());
		start("http://news.example/story");
		assertEquals(12, layout.getMCurrentPage());
		assertFalse(shown(R.id.cancel) || shown(R.id.done));
		start(P + "network.aspx?username=alice&list=items&order=favs");
		assertEquals(4, layout.getMCurrentPage());
		start(P + "search.aspx?netid=17645");
		assertEquals(27, layout.getMCurrentPage());
		js().getUserName("alice");
		start(P + "logout.aspx");
		// Starting logout.aspx alone sets the user name back to GUESTACCOUNT.
		assertEquals("GUESTACCOUNT", js().getMUserName());
		start(P + "shouts.aspx?");
		assertEquals(38, layout.getMCurrentPage());
		// The shouts page also selects the tab of the same number.
		assertEquals(38, browser.getCurrentTab());

		// a channel page opened on the More tab is shown on the Home tab
		tap(R.id.settingstab);
		start(P + "network.aspx?netid=99");
		assertEquals(2, browser.getCurrentTab());
		assertEquals(P + "network.aspx?netid=99", last());
	}

	@Test
	public void backStepsThroughHistoryAndReloadsForNewLogin() {
		home();
		ISitesWebViewLayout layout = browser.mWebViewLayout;
		WebView home = web();
		// With no history to go back to, back would leave the page; this makes it go through
		// goBack.
		shadowOf(home).setCanGoBack(true);
		// article → channel page
		page(P + "item.aspx?itemid=7&username=GUESTACCOUNT");
		back();
		assertEquals(1, shadowOf(home).getGoBackInvocations());
		// After going back, the top of urlHistory is the page now shown.
		assertEquals(P + "network.aspx?netid=17645&loc=", layout.urlHistory.peek());

		// comments → the article, as a guest
		page(P + "item.aspx?itemid=7&username=GUESTACCOUNT");
		page(P + "comments.aspx?itemid=7");
		back();
		assertEquals(2, shadowOf(home).getGoBackInvocations());
		assertEquals(P + "item.aspx?itemid=7&username=GUESTACCOUNT", layout.urlHistory.peek());

		// logged in since the article was opened: the article is loaded again for the user
		page(P + "comments.aspx?itemid=7");
		js().getUserName("alice");
		back();
		// goBack is not called again: the article is loaded anew with the user's name in place of
		// GUESTACCOUNT.
		assertEquals(2, shadowOf(home).getGoBackInvocations());
		assertEquals(P + "item.aspx?itemid=7&username=alice", last());
		assertEquals(2, browser.mActresultaddcomments);

		// categories list loaded as a guest is loaded again for the user
		tap(R.id.categoriestab);
		page(P + "categories.aspx?username=GUESTACCOUNT&networkid=");
		page(P + "tos.aspx");
		back();
		assertEquals(P + "categories.aspx?username=alice&networkid=", last());
	}

	@Test
	public void bridgeOnlyOnPortalPagesAndBackFromSearchArticle() {
		home();
		// a page of another host, in the home or the shouts view, gets no bridge; the portal's pages do
		page("http://news.example/story");
		assertNull(js());
		page(P + "network.aspx?netid=17645&loc=");
		assertNotNull(js());
		tap(R.id.shouttab);
		page("http://news.example/story");
		assertNull(js());

		// logged in, back from an article opened in the search tab with no search page in the history
		tap(R.id.searchtab);
		js().getUserName("alice");
		// The logged-in flag is set on the layout as well as the user name on the bridge.
		browser.mWebViewLayout.isUserLoggedIn = true;
		shadowOf(web()).setCanGoBack(true);
		page(P + "item.aspx?itemid=7&username=alice");
		back();
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
	}
}
