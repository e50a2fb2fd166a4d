/*
 * Renders an ad's HTML in a WebView inside a relative layout and reacts to what the page does. The
 * WebViewClient hands the layout to the ad's switcher when a page finishes loading and sends link
 * clicks to an external browser. URLs containing mm4rm markers trigger expand, collapse or click
 * handling. Expanding moves the WebView into a full-screen container that waits in a static queue
 * until TorrozaActivity claims it by ID. Collapsing or detaching moves the WebView back at its
 * captured bounds. The m_Expanding, m_Expanded and m_Closing flags are checked and set under the
 * instance lock, and the view changes are posted to the layout's message queue.
 */
package com.torroza.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * For internal use only - do not modify!
 */
public class TorrozaAdLayout extends RelativeLayout
{
	private final static int				FP			   = ViewGroup.LayoutParams.FILL_PARENT;
	private TorrozaAd						_ad;
	/**
	 * Set once, at the first navigation after a load, so the slot height stays frozen from then
	 * on.
	 */
	private boolean							m_FixedHeight;
	/**
	 * True from onPageFinished until the next onPageStarted; it gates mm4rm handling on resource
	 * loads and the one-time switcher handoff.
	 */
	private boolean							m_Finished;
	private boolean							m_Expanding;
	private boolean							m_Closing;
	/**
	 * The bounds are captured on the first expand, with -1 meaning not yet captured; the short
	 * casts wrap values above 32767.
	 */
	private short							originalLeft = -1;
	private short							originalTop = -1;
	private short							originalRight = -1;
	private short							originalBottom = -1;
	private ADView							_webView;
	/**
	 * Non-null only while the WebView sits inside the full-screen container.
	 */
	private volatile RelativeLayout			m_Expanded		   = null;
	private static volatile int				s_Sequence		   = 0;
	/**
	 * Expanded containers wait here until TorrozaActivity claims them through getWebView.
	 */
	private static ArrayList<RelativeLayout> s_ExpandedQueue				   = new ArrayList<RelativeLayout>();
	int								m_ID;
	private final AdLayout					m_Layout		   = new URLAdLayout();

	@SuppressWarnings("deprecation")
	public TorrozaAdLayout(TorrozaAd ad, Context cxt)
	{
		super(cxt);
		init(ad, cxt);
	}

	@SuppressWarnings("deprecation")
	private void init(TorrozaAd ad, Context cxt)
	{
		_ad = ad;
		_webView = new ADView(cxt);

		setLayoutParams(_webView, ad.getWidth(), ad.getHeight());

		_webView.setFocusableInTouchMode(false);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		_webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);
				// For mm4rm ads, resource URLs are scanned for markers only after the first page
				// has finished.
				if (m_Finished && _ad.isMM4RM())
					MM4RM(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// For other ads, the first navigation after a load pins the height to what is
				// currently rendered.
				if (m_Finished && !_ad.isMM4RM() && !m_FixedHeight)
				{
					m_FixedHeight = true;
					setLayoutParams(_webView, _ad.getWidth(), view.getHeight());
				}
				super.onPageStarted(view, url, favicon);
				// Cleared so that the next onPageFinished counts as a fresh load.
				m_Finished = false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url)
			{
				// Returning true stops the WebView loading the URL itself. For mm4rm ads the event
				// is counted in mm4rmClick instead.
				CookieSyncManager.getInstance().sync();

				if (!_ad.isMM4RM())
					_ad.addEvent();

				TorrozaContext.lauchBrowser(url, _ad.getPosition());
				TorrozaLog.v(_ad.getPosition(), "Launch Browser: " + url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// The switcher receives the layout only once per started page.
				if (!m_Finished)
				{
					TorrozaAdSwitcher switcher = _ad.getSwitcher();
					if (switcher != null)
						switcher.addAdView(TorrozaAdLayout.this);
				}
				m_Finished = true;
				if (_ad.isMM4RM())
					MM4RM(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				TorrozaLog.w(_ad.getPosition(), "WebView error: " + description + " errorCode=" + errorCode + " URL='" + failingUrl + "'");
			}
		});
		String baseURL = "http://ads.example";
		// The base URL is the directory of the ad request URL, so relative links in the HTML
		// resolve there; a request path of /a/b/req becomes /a/b. A path with no slash gives index
		// -1, which is clamped to 0, giving an empty path. A malformed URL keeps the default.
		try
		{
			URL url = new URL(_ad.m_Tag.adRequestUrl);
			String path = url.getPath();
			int idx = path.lastIndexOf('/');
			path = path.substring(0, Math.max(idx, 0));
			baseURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), path).toString();
		}
		catch (MalformedURLException e1)
		{
		}

		_webView.loadDataWithBaseURL(baseURL, _ad.getHtml(), "text/html", "utf-8", null);

		setFocusable(true);
		setClickable(true);
		setBackgroundColor(android.graphics.Color.TRANSPARENT);
		addView(_webView);
	}

	class ADView extends WebView
	{
		TorrozaActivity m_TorrozaActivity;

		int			   m_ID;

		public ADView(Context context)
		{
			super(context);
			// This ID travels in the TorrozaActivity intent so the activity can find this view in
			// s_ExpandedQueue.
			m_ID = s_Sequence++;
			clearCache(true);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Back collapses an expanded ad but is still passed on to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (m_Expanded != null)
				{
					TorrozaLog.v(_ad.getPosition(), "BACK key closes MM4RM");
					mm4rmCollapse();
				}
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
			synchronized (TorrozaAdLayout.this)
			{
				// A detach is ignored while an expand is pending or when the ad is not expanded.
				// The restore is posted so it runs after this callback returns.
				if (m_Expanding || m_Expanded == null)
					return;
				if (!m_Closing)
				{
					m_Closing = true;
					TorrozaLog.v(_ad.getPosition(), "BACK Key");
				}
			}
			TorrozaAdLayout.this.post(new Runnable()
			{
				public void run()
				{
					restoreAdView();
				}
			});
		}
	}

	/**
	 * This runs on the UI thread. It moves the web view into a full-screen container, queues it in
	 * s_ExpandedQueue, and starts TorrozaActivity only if the lock is obtained. m_Expanding stays true if
	 * mm4rmExpanded returns false.
	 */
	private synchronized void expandAd()
	{
		// Proceeds only for an expand requested through MM4RM that has not completed yet.
		if (m_Expanded == null && m_Expanding)
		{
			// If the ad refuses, m_Expanding stays set, and MM4RM keeps dropping further expand
			// markers.
			if (_ad.mm4rmExpanded())
			{
				removeView(_webView);
				// The layout's context must be an Activity, or this cast throws.
				Activity activity = (Activity) getContext();
				m_Expanded = new RelativeLayout(activity);
				setLayoutParams(m_Expanded, FP, FP);
				m_Expanded.addView(_webView);
				setLayoutParams(_webView, FP, FP);
				s_ExpandedQueue.add(m_Expanded);
				// Without the lock, the container stays queued, and a later displayMM4RM(null) can
				// start the activity for the oldest queued entry.
				if (TorrozaActivity.lock())
					displayMM4RM(_webView);
				m_Expanding = false;
			}
		}
		else
		{
			TorrozaLog.v(_ad.getPosition(), "Expand: already expanded");
			m_Expanding = false;
		}
	}

	/**
	 * With a null argument, the first child of the oldest queued container is used. Returns
	 * whether an activity was started.
	 */
	static boolean displayMM4RM(ADView webView)
	{
		if (webView == null && !s_ExpandedQueue.isEmpty())
		{
			RelativeLayout v = s_ExpandedQueue.get(0);
			if (v != null && v.getChildCount() > 0)
				webView = (ADView) v.getChildAt(0);
		}
		if (webView != null)
		{
			Activity activity = (Activity) webView.getContext();
			Intent i = new Intent(activity, TorrozaActivity.class);
			i.putExtra("com.torroza.MM4RM_AdID", webView.m_ID);
			activity.startActivity(i);
		}
		return (webView != null);
	}

	private void restoreSize(View v)
	{
		// Bounds of left 0, top 0, right 320, bottom 50 give layout params of 320 by 50.
		v.layout(originalLeft, originalTop, originalRight, originalBottom);
		setLayoutParams(v, originalRight - originalLeft, originalBottom - originalTop);
	}

	private void restoreAdView()
	{
		if (m_Expanded == null)
			return;

		// The WebView must leave the container before addView, because a view can have only one
		// parent.
		m_Expanded.removeView(_webView);
		m_Expanded = null;
		_webView.m_TorrozaActivity = null;
		restoreSize(_webView);
		addView(_webView);
		forceLayout();
		// m_Closing is cleared last so that collapse requests are accepted again only after the
		// restore.
		_ad.mm4rmRestored();
		m_Closing = false;
	}

	/**
	* Sets layout parameters for a screen element
	*/
	private void setLayoutParams(View view, int width, int height)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.setMargins(0, 0, 0, 0);
		view.setLayoutParams(lp);
	}

	private void MM4RM(WebView view, String url)
	{
		// A match at index 0 is not counted. Markers are tested in the order expand, collapse,
		// click, so expand wins when a URL holds several.
		if (url.indexOf("mm4rm=expand") > 0)
		{
			synchronized (this)
			{
				if (m_Expanding) // ignore requests while an expand is pending
				{
					TorrozaLog.d(_ad.getPosition(), "Expand: already expanding");
					return;
				}
				if (m_Expanded != null)
				{
					TorrozaLog.d(_ad.getPosition(), "Expand: already expanded -- ignore");
					return;
				}
				m_Expanding = true;
				// set the flag in syn block so that when they come in
				// simultaneously one is ignored
			}

			TorrozaLog.v(_ad.getPosition(), "Expand");

			// Later expansions reuse the first captured bounds.
			if (originalRight == -1)
			{
				originalLeft = (short) view.getLeft();
				originalTop = (short) view.getTop();
				originalRight = (short) view.getRight();
				originalBottom = (short) view.getBottom();
			}

			// Posting lets the flag update finish before expandAd runs from the message queue.
			post(new Runnable()
			{
				public void run()
				{
					expandAd();
				}
			});
		}
		else if (url.indexOf("mm4rm=collapse") > 0)
			mm4rmCollapse();
		else if (url.indexOf("mm4rm=click") > 0)
			mm4rmClick();
	}

	private void mm4rmClick()
	{
		_ad.addEvent();
		final String clickUrl = _ad.getMM4RMClick();
		// Click URLs shorter than 10 characters are skipped. The ping runs on its own thread, and
		// only its status is logged.
		if (clickUrl != null && clickUrl.length() >= 10)
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						URL url = new URL(clickUrl);
						// This setting is static and applies to every HttpURLConnection in the
						// process.
						HttpURLConnection.setFollowRedirects(true);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setRequestProperty("Connection", "close");
						conn.connect();
						conn.setConnectTimeout(30000);
						int status = conn.getResponseCode();
						TorrozaLog.d("MM4RM Click Status = " + status);
						conn.disconnect();
					}
					catch (Exception e)
					{
						TorrozaLog.d("MM4RM Click URL error: " + e.getMessage());
					}
				}
			}.start();
		}
	}

	private void mm4rmCollapse()
	{
		// Setting m_Closing under the lock means concurrent collapse requests run only once.
		synchronized (this)
		{
			// Collapse finishes the activity that shows the view. The view is moved back when it
			// detaches, and onDetachedFromWindow then sees m_Closing already set.
			if (m_Closing)
			{
				TorrozaLog.d(_ad.getPosition(), "Collapse: already closing");
				return;
			}
			if (m_Expanded == null)
			{
				TorrozaLog.d(_ad.getPosition(), "Collapse: already closed -- ignore");
				return;
			}
			m_Closing = true;
		}
		TorrozaLog.v(_ad.getPosition(), "Collapse");
		post(new Runnable()
		{
			public void run()
			{
				// a view still queued for TorrozaActivity is taken from the queue and restored here
				if (_webView.m_TorrozaActivity != null)
					_webView.m_TorrozaActivity.finish();
				else if (getWebView(_webView.m_ID, null) != null)
					restoreAdView();
			}
		});
	}

	/**
	 * Each container is handed out at most once: it is removed from s_ExpandedQueue when found. Returns
	 * null for an unknown ID.
	 */
	static synchronized View getWebView(int id, TorrozaActivity activity)
	{
		// Matches the ID against the first child of each container. The lock is on the class,
		// separate from the instance locks.
		RelativeLayout ret = null;
		for (RelativeLayout v : s_ExpandedQueue)
		{
			ADView adView = (ADView) v.getChildAt(0);
			if (id == adView.m_ID)
			{
				ret = v;
				adView.m_TorrozaActivity = activity;
				break;
			}
		}
		// Removal happens after the loop, because removing inside the for-each would throw
		// ConcurrentModificationException.
		if (ret != null)
			s_ExpandedQueue.remove(ret);
		return ret;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		// Forwarded to the WebView so the ad's background matches the slot's.
		super.setBackgroundColor(color);
		_webView.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundResource(int bgRes)
	{
		super.setBackgroundResource(bgRes);
		_webView.setBackgroundResource(bgRes);
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Forwarded so the WebView's visibility matches the layout's.
		super.setVisibility(visibility);
		_webView.setVisibility(visibility);
	}

	AdLayout getLayout()
	{
		return m_Layout;
	}

	private class URLAdLayout extends AdLayout
	{
		@Override
		public Ad getAd()
		{
			return _ad;
		}

		@Override
		public View getView()
		{
			return TorrozaAdLayout.this;
		}

		@Override
		public void destroyWebView()
		{
			// After this, _webView is null, so the background and visibility overrides must not be
			// called.
			_webView.destroy();
			_webView = null;
		}
	}
}
