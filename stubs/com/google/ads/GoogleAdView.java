/*
 * Stand-in for the old Google AdSense/DoubleClick SDK's ad view (not the real SDK, no ad service):
 * shows a plain placeholder ad for the spec it is given and tells its listener; a spec with no
 * publisher id or key fails.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class GoogleAdView extends ViewSwitcher {

	private AdViewListener m_Listener;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	public GoogleAdView(Context context) {
		super(context);
	}

	public void setAdViewListener(AdViewListener listener) {
		m_Listener = listener;
	}

	/** Fetches (here: makes) the ad; the listener hears of it on the UI thread. */
	public void showAds(final AdSpec spec) {
		m_Handler.post(new Runnable() {
			public void run() {
				AdViewListener l = m_Listener;
				if (l != null)
					l.onStartFetchAd();
				String key = spec == null ? null : spec.getKey();
				if (key == null || key.trim().length() == 0) {
					if (l != null)
						l.onAdFetchFailure();
					return;
				}
				TextView ad = new TextView(getContext());
				ad.setText(spec.describe());
				ad.setTextColor(Color.WHITE);
				ad.setBackgroundColor(Color.rgb(0x20, 0x60, 0xC0));
				ad.setGravity(Gravity.CENTER);
				ad.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (m_Listener != null)
							m_Listener.onClickAd();
					}
				});
				removeAllViews();
				addView(ad);
				if (l != null)
					l.onFinishFetchAd();
			}
		});
	}
}
