/*
 * An interstitial context for one position. The constructor registers it with that position's
 * fetcher. A call to showAd or failed sets the done flag and unregisters it, so from then on
 * visible and readyForAdFetch both return false. The ad is displayed on the main looper: an
 * IElmeliaAd displays itself, and any other ad goes into the interstitial layout.
 */
package com.torroza.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torroza.android.interstitial.InterstitialLayout;
import com.torroza.android.sdks.IElmeliaAd;

/**
 * An interstitial of one position: fetched once when it is created, then shown full screen.
 */
public class TorrozaInterstitial extends TorrozaContext {

	private final String m_Position;
	private final Activity m_Activity;
	private final InterstitialLayout m_Layout = new InterstitialLayout();
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because leave writes it on the thread that calls showAd or failed, while the
	 * fetcher can read it through visible and readyForAdFetch from another thread.
	 */
	private volatile boolean m_Done = false;

	public TorrozaInterstitial(String position, Activity activity) {
		m_Position = position;
		m_Activity = activity;
		TorrozaAdView.setup(activity);
		TorrozaAdFetcher.getFetcher(position).add(this);
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public Activity getActivity() {
		return m_Activity;
	}

	@Override
	public InterstitialLayout interstitialLayout() {
		return m_Layout;
	}

	@Override
	public String getPosition() {
		return m_Position;
	}

	@Override
	public Handler getHandler() {
		return m_Handler;
	}

	/** Called on the fetch thread: shows the ad on the UI thread. */
	@Override
	public boolean showAd(final Ad ad) {
		// Marks the context done and unregisters it before posting, so readyForAdFetch is already
		// false when the runnable runs.
		leave();
		m_Handler.post(new Runnable() {
			public void run() {
				if (ad instanceof IElmeliaAd) {
					((IElmeliaAd) ad).display();
				} else {
					m_Layout.add(m_Activity, null, ad);
				}
			}
		});
		// Returns true at once, without waiting for the posted display or the result of
		// m_Layout.add.
		return true;
	}

	@Override
	public boolean mm4rmExpanded(Ad ad) {
		return false;
	}

	@Override
	public void mm4rmRestored(Ad ad) {
	}

	@Override
	public boolean visible() {
		return !m_Done;
	}

	@Override
	public boolean readyForAdFetch() {
		return !m_Done;
	}

	@Override
	public void nudgeAdFetcher() {
		TorrozaAdFetcher.getFetcher(m_Position).wake();
	}

	@Override
	public void failed() {
		leave();
	}

	/** Shown or failed: this interstitial leaves its fetcher. */
	private void leave() {
		m_Done = true;
		TorrozaAdFetcher.getFetcher(m_Position).remove(this);
	}

	@Override
	public void SDKAdVisible(boolean visible) {
	}
}
