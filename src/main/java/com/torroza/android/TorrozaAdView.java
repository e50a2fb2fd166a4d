package com.torroza.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.reports.AdService;
import com.torroza.android.reports.ReportMgr;
import com.torroza.android.rules.AdMaxPosition;
import com.torroza.android.rules.Rule;
import com.torroza.android.rules.RuleMgr;

/**
 * The banner view an application adds to its layout: it shows the ads of its position, a new one
 * after each refresh interval, while it is attached and shown.
 */
public class TorrozaAdView extends RelativeLayout {

	private static final int BANNER_HEIGHT_DIP = 50;

	private final String m_Position;
	private final Activity m_Activity;
	private final PlainSwitcher m_Switcher;
	private final AdContext m_Context = new AdContext();
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	/**
	 * Milliseconds; setRefreshInterval raises any value below the minimum to it.
	 */
	private int m_RefreshInterval = Constants.DEFAULT_AD_REFRESH_INTERVAL;
	/** When the next ad may be fetched: FROZEN while an ad is expanded, INFINITE while one is on its way. */
	private volatile long m_NextFetch = 0;
	private volatile boolean m_Attached = false;
	AdLayout m_Layout;
	private AdService m_Service;

	private final Runnable m_Refresh = new Runnable() {
		public void run() {
			m_Context.nudgeAdFetcher();
		}
	};

	public TorrozaAdView(String position, Activity activity) {
		super(activity);
		m_Position = position;
		m_Activity = activity;
		setup(activity);
		m_Switcher = new PlainSwitcher(activity);
		m_Switcher.setAnimationType(Constants.DEFAULT_ANIMATION_TYPE);
		addView(m_Switcher, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * What the library needs before its first ad, done by the first view.
	 */
	static synchronized void setup(Activity activity) {
		// Checked and set under the class lock, so views made together still set up only once.
		if (TorrozaContext.s_Context != null) {
			return;
		}
		TorrozaContext.s_Context = activity.getApplicationContext();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		TorrozaContext.s_Dip2Px = dm.density;
		// The longer screen side, which is the width in landscape: 480x800 gives 800.
		TorrozaContext.s_LandscapeWidth = Math.max(dm.widthPixels, dm.heightPixels);
		CookieSyncManager.createInstance(TorrozaContext.s_Context);
		synchronized (TorrozaContext.class) {
			// A WebView is made only to read the default user agent, on the UI thread like any
			// view.
			TorrozaContext.s_UserAgent = new WebView(activity).getSettings().getUserAgentString();
			// Wakes any thread waiting on TorrozaContext for the user agent.
			TorrozaContext.class.notifyAll();
		}
		// Reports and rules start only once the context and the user agent are set.
		ReportMgr.start(TorrozaContext.s_Context);
		RuleMgr.start();
	}

	public void setRefreshInterval(int ms) {
		// A value below MIN_AD_REFRESH_INTERVAL is raised to it; the new interval applies from the
		// next schedule.
		m_RefreshInterval = Math.max(ms, Constants.MIN_AD_REFRESH_INTERVAL);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		m_Attached = true;
		// Registers with the fetcher for this position while attached.
		TorrozaAdFetcher.getFetcher(m_Position).add(m_Context);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared first so a fetch racing the detach sees the view as not visible.
		m_Attached = false;
		// Drops a pending refresh so it cannot wake the fetcher for a detached view.
		m_Handler.removeCallbacks(m_Refresh);
		TorrozaAdFetcher.getFetcher(m_Position).remove(m_Context);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Asks for an ad at once; readyForAdFetch still holds it until m_NextFetch has passed.
		if (visibility == VISIBLE && m_Attached) {
			m_Context.nudgeAdFetcher();
		}
	}

	/**
	 * On the UI thread: puts the ad in place of the one shown.
	 */
	private void display(Ad ad) {
		// Null when the position has no rule; then no colors or alignment are set.
		AdMaxPosition pos = Rule.getPosition(m_Position);
		ad.setSwitcher(m_Switcher);
		// 50 dip in pixels: at density 1.5 this is 75.
		ad.setSize(LayoutParams.MATCH_PARENT, (int) (BANNER_HEIGHT_DIP * TorrozaContext.s_Dip2Px));
		if (pos != null) {
			ad.setAttributes(color(pos.bgColor), color(pos.textColor), pos.align);
		}
		AdLayout layout = ad.getLayout(m_Activity);
		if (layout != null) {
			// TorrozaAd layouts enter the switcher themselves once their page is loaded
			if (ad.getSwitcher() == null && layout.getView() != null) {
				m_Switcher.addAdView(layout.getView());
			}
			// The old layout's WebView is freed only when a different layout takes its place.
			if (m_Layout != null && m_Layout != layout) {
				m_Layout.destroyWebView();
			}
			m_Layout = layout;
			if (m_Service != null) {
				// The previous service is told it may report before the new one takes over.
				m_Service.okToReport();
			}
			m_Service = ad.getService();
			m_Service.setAdView(this);
		}
		// A refresh is scheduled even when the ad gave no layout.
		scheduleFetch();
	}

	private static Integer color(String hex) {
		return hex == null ? null : Integer.valueOf(TorrozaAd.hexToInt(hex));
	}

	private void scheduleFetch() {
		// uptimeMillis is the clock Handler delays use, so both agree, sleep included.
		m_NextFetch = SystemClock.uptimeMillis() + m_RefreshInterval;
		m_Handler.removeCallbacks(m_Refresh);
		m_Handler.postDelayed(m_Refresh, m_RefreshInterval);
	}

	/**
	 * The view as the ad fetcher and the ads see it.
	 */
	private class AdContext extends TorrozaContext {

		@Override
		public View getView() {
			return TorrozaAdView.this;
		}

		@Override
		public Activity getActivity() {
			return m_Activity;
		}

		@Override
		public InterstitialLayout interstitialLayout() {
			return null;
		}

		@Override
		public String getPosition() {
			return m_Position;
		}

		/** Called on the fetch thread. */
		@Override
		public boolean showAd(final Ad ad) {
			// Hidden views get no ad, and none is shown while an ad is expanded.
			if (!visible() || m_NextFetch == Constants.FROZEN) {
				return false;
			}
			// Blocks further fetches until display reschedules on the UI thread.
			m_NextFetch = Constants.INFINITE;
			m_Handler.post(new Runnable() {
				public void run() {
					display(ad);
				}
			});
			return true;
		}

		@Override
		public boolean mm4rmExpanded(Ad ad) {
			// Stays frozen until mm4rmRestored schedules the next fetch.
			m_NextFetch = Constants.FROZEN;
			m_Handler.removeCallbacks(m_Refresh);
			return true;
		}

		@Override
		public void mm4rmRestored(Ad ad) {
			scheduleFetch();
		}

		@Override
		public boolean visible() {
			return m_Attached && isShown();
		}

		@Override
		public boolean readyForAdFetch() {
			return visible() && SystemClock.uptimeMillis() >= m_NextFetch;
		}

		@Override
		public void nudgeAdFetcher() {
			TorrozaAdFetcher.getFetcher(m_Position).wake();
		}

		/** Called on the fetch thread when no tag gave an ad: try again after the interval. */
		@Override
		public void failed() {
			// As in showAd, no fetch runs until the UI thread schedules the retry.
			m_NextFetch = Constants.INFINITE;
			m_Handler.post(new Runnable() {
				public void run() {
					scheduleFetch();
				}
			});
		}

		@Override
		public void SDKAdVisible(boolean visible) {
			// An SDK ad showing itself hides the switcher; GONE also gives up its space.
			m_Switcher.setVisibility(visible ? VISIBLE : GONE);
		}
	}
}
