package com.torroza.android;

import android.app.Activity;

import com.torroza.android.reports.AdEvent;
import com.torroza.android.reports.AdRequest;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;

/**
 * An ad from one ad network, fetched within one ad service (one walk of a position's tags).
 */
public abstract class Ad {

	protected TorrozaContext m_TorrozaContext;
	private final AdService m_Service;
	/** When the request for this ad started. */
	private final long m_Start = System.currentTimeMillis();
	AdTag m_Tag;
	String m_MM4RMSource;

	protected Ad(TorrozaContext ctx, AdService service) {
		m_TorrozaContext = ctx;
		m_Service = service;
	}

	/**
	 * Returns 1 when the response holds an ad, -1 otherwise.
	 */
	public int prepare(String response) {
		// The base never finds an ad; subclasses that parse a response override this.
		return -1;
	}

	public abstract AdLayout getLayout(Activity activity);

	public String getRequestURL(AdTag tag) {
		return tag.adRequestUrl;
	}

	protected AdRequest addRequest(int status, AdTag tag) {
		m_Tag = tag;
		// Every request of this ad carries m_Start, the time the ad object was made.
		AdRequest req = new AdRequest(status, m_Start, tag.tagId, m_MM4RMSource);
		m_Service.addRequest(req);
		return req;
	}

	protected void addEvent() {
		// Needs m_Tag, so addRequest must have run first.
		m_Service.addEvent(new AdEvent(m_Tag.tagId));
	}

	protected String getPosition() {
		return m_TorrozaContext.getPosition();
	}

	AdService getService() {
		return m_Service;
	}

	boolean mm4rmExpanded() {
		return m_TorrozaContext.mm4rmExpanded(this);
	}

	void mm4rmRestored() {
		m_TorrozaContext.mm4rmRestored(this);
	}

	void setAttributes(Integer bgColor, Integer textColor, String align) {
	}

	void setSize(int w, int h) {
	}

	void setSwitcher(TorrozaAdSwitcher switcher) {
	}

	/**
	 * A null switcher makes TorrozaAdView add the layout's view itself.
	 */
	TorrozaAdSwitcher getSwitcher() {
		return null;
	}

	/**
	 * True once the banner that showed an ad is gone: no view, not in a window, or not shown.
	 */
	public static boolean isViewClosed(TorrozaAdView view) {
		return view == null || view.getWindowToken() == null || !view.isShown();
	}
}
