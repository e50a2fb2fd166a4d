/*
 * Stand-in for the old AdMob SDK's banner view (not the real SDK, no ad service): a request
 * shows a plain placeholder ad when AdManager holds a publisher id, and fails without one; the
 * listener hears of it on the UI thread.
 */
package com.admob.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {

	private AdListener m_Listener;
	private boolean m_GoneWithoutAd;
	private boolean m_HasAd;
	private final TextView m_AdText;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	/** Inflated from XML; the colours and isGoneWithoutAd come from the app's own attributes. */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int background = 0xFF000000, text = 0xFFFFFFFF;
		if (attrs != null) {
			String ns = "http://schemas.android.com/apk/res/" + context.getPackageName();
			background = attrs.getAttributeUnsignedIntValue(ns, "backgroundColor", background);
			text = attrs.getAttributeUnsignedIntValue(ns, "textColor", text);
			m_GoneWithoutAd = attrs.getAttributeBooleanValue(ns, "isGoneWithoutAd", false);
		}
		m_AdText = new TextView(context);
		m_AdText.setBackgroundColor(background);
		m_AdText.setTextColor(text);
		m_AdText.setGravity(Gravity.CENTER);
		m_AdText.setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
		m_AdText.setVisibility(GONE);
		addView(m_AdText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (m_GoneWithoutAd)
			setVisibility(GONE);
	}

	public void setGoneWithoutAd(boolean gone) {
		m_GoneWithoutAd = gone;
		if (gone && !m_HasAd)
			setVisibility(GONE);
	}

	public void setAdListener(AdListener listener) {
		m_Listener = listener;
	}

	/** The first ad is reported as received, later ones as refreshed (likewise for failures). */
	public void requestFreshAd() {
		final String publisherId = AdManager.getPublisherId();
		m_Handler.post(new Runnable() {
			public void run() {
				boolean refresh = m_HasAd;
				if (publisherId == null || publisherId.trim().length() == 0) {
					if (m_GoneWithoutAd && !m_HasAd)
						setVisibility(GONE);
					if (m_Listener != null) {
						if (refresh)
							m_Listener.onFailedToReceiveRefreshedAd(AdView.this);
						else
							m_Listener.onFailedToReceiveAd(AdView.this);
					}
					return;
				}
				m_HasAd = true;
				m_AdText.setText("Ad (" + publisherId + ")");
				m_AdText.setVisibility(VISIBLE);
				if (m_Listener != null) {
					if (refresh)
						m_Listener.onReceiveRefreshedAd(AdView.this);
					else
						m_Listener.onReceiveAd(AdView.this);
				}
			}
		});
	}
}
