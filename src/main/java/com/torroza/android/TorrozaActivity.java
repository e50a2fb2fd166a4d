package com.torroza.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torroza.android.sdks.IElmeliaAd;

/**
 * Full-screen host of an expanded (MM4RM) ad, or of an interstitial. One shows at a time.
 */
public class TorrozaActivity extends Activity {

	private static final String EXTRA_INTERSTITIAL = "com.torroza.Interstitial";

	/**
	 * These statics are read and written only under the TorrozaActivity class lock.
	 */
	private static boolean s_Locked = false;
	private static boolean s_Interstitial = false;
	private static Intent s_PendingIntent;
	private static Ad s_PendingAd;

	private View m_Content;
	private boolean m_Interstitial;
	private boolean m_Released;

	/**
	 * Takes the right to show a TorrozaActivity; false while one is showing.
	 */
	static synchronized boolean lock() {
		if (s_Locked) {
			return false;
		}
		s_Locked = true;
		return true;
	}

	/**
	 * Holds a banner fetch back while an interstitial shows.
	 */
	static void yieldToInterstitial() {
		synchronized (TorrozaActivity.class) {
			// A loop, so a wake-up while an interstitial is still showing waits again.
			while (s_Interstitial) {
				try {
					TorrozaActivity.class.wait();
				} catch (InterruptedException e) {
					// An interrupt stops the wait and lets the fetch go ahead.
					return;
				}
			}
		}
	}

	public static synchronized boolean showInterstitial(Activity act, Intent intent, Ad ad) {
		// Fails while an expanded ad or another interstitial holds the lock.
		if (!lock()) {
			return false;
		}
		s_Interstitial = true;
		s_PendingIntent = intent;
		s_PendingAd = ad;
		// The intent and ad pass through statics, not extras; onCreate takes them.
		act.startActivity(new Intent(act, TorrozaActivity.class).putExtra(EXTRA_INTERSTITIAL, true));
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(EXTRA_INTERSTITIAL, false)) {
			m_Interstitial = true;
			Intent intent;
			Ad ad;
			synchronized (TorrozaActivity.class) {
				intent = s_PendingIntent;
				ad = s_PendingAd;
				// Cleared so a later activity cannot take the same ad again.
				s_PendingIntent = null;
				s_PendingAd = null;
			}
			if (ad instanceof IElmeliaAd) {
				((IElmeliaAd) ad).init(this);
			}
			if (intent != null) {
				// Any return from the ad's own activity closes this one in onActivityResult.
				startActivityForResult(intent, 1);
			} else if (ad != null) {
				// any other interstitial ad is shown here, full screen
				m_Content = ad.getLayout(this).getView();
				setContentView(m_Content);
			} else {
				// Nothing was pending; finish still runs release, which frees the lock.
				finish();
			}
			return;
		}
		// -1 when the extra is missing.
		m_Content = TorrozaAdLayout.getWebView(getIntent().getIntExtra("com.torroza.MM4RM_AdID", -1), this);
		if (m_Content == null) {
			finish();
			return;
		}
		setContentView(m_Content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

	@Override
	public void finish() {
		// release runs here and again in onDestroy; m_Released makes the second call do nothing.
		super.finish();
		release();
	}

	@Override
	protected void onDestroy() {
		release();
		// leaving detaches the expanded ad, which moves it back into its banner
		if (m_Content != null && m_Content.getParent() != null) {
			((ViewGroup) m_Content.getParent()).removeView(m_Content);
		}
		super.onDestroy();
	}

	private void release() {
		synchronized (TorrozaActivity.class) {
			if (m_Released) {
				return;
			}
			m_Released = true;
			// Only an interstitial wakes the fetches held in yieldToInterstitial.
			if (m_Interstitial) {
				s_Interstitial = false;
				TorrozaActivity.class.notifyAll();
			}
			s_Locked = false;
			// the next expansion waiting takes the lock over
			if (TorrozaAdLayout.displayMM4RM(null)) {
				s_Locked = true;
			}
		}
	}
}
