package com.torroza.android.rules;

import android.app.Activity;

import com.torroza.android.Ad;
import com.torroza.android.Constants;
import com.torroza.android.TorrozaAdFetcher;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.reports.AdReport;
import com.torroza.android.reports.AdService;
import com.torroza.android.sdks.AdSenseAd;
import com.torroza.android.sdks.IElmeliaAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules of one position: its tags in the order they are tried, and the banner colours.
 */
public class AdMaxPosition {

	private final String m_Position;
	private final ArrayList<AdTag> m_Tags = new ArrayList<AdTag>();
	/** "#RRGGBB" or null. */
	public final String bgColor;
	public final String textColor;
	public final String align;

	AdMaxPosition(String position, JSONObject json) throws JSONException {
		m_Position = position;
		// A missing colour or alignment stays null.
		bgColor = json.optString("bgColor", null);
		textColor = json.optString("textColor", null);
		align = json.optString("align", null);
		// "tags" is required: a position without it throws.
		JSONArray tags = json.getJSONArray("tags");
		for (int i = 0; i < tags.length(); i++) {
			m_Tags.add(new AdTag(tags.getJSONObject(i)));
		}
	}

	/**
	 * One ad service: tries the tags in order and returns the first ad, or null.
	 */
	public Ad fetchAd(TorrozaContext ctx, Activity activity) {
		// The service is completed and reported once per call, also when no tag gave an ad.
		AdService svc = AdReport.getService(m_Position);
		Ad ad = null;
		for (AdTag tag : m_Tags) {
			try {
				if (tag.networkId.equals("ADSENSE")) {
					// An SDK tag whose SDK is not loaded leaves ad null, and the next tag is
					// tried.
					if (AdSenseAd.SDKLoaded()) {
						ad = sdkAd(new AdSenseAd(ctx, svc, activity, tag, Constants.AD_REQUEST_TIMEOUT), activity);
					}
				} else if (tag.networkId.equals("IELMELIA")) {
					// IELMELIA tags also need an interstitial layout in the context.
					if (ctx.interstitialLayout() != null && IElmeliaAd.SDKLoaded()) {
						ad = sdkAd(new IElmeliaAd(ctx, svc, activity, tag, Constants.AD_REQUEST_TIMEOUT), activity);
					}
				} else {
					ad = TorrozaAdFetcher.getAd(ctx, svc, activity, m_Position, tag, Constants.AD_REQUEST_TIMEOUT);
				}
			} catch (RuntimeException e) {
				// A failing tag is logged and skipped rather than ending the whole fetch.
				TorrozaLog.w(m_Position, "Tag " + tag.tagId + ": " + e);
				ad = null;
			}
			if (ad != null) {
				break;
			}
		}
		// Runs after the loop whether or not an ad was found.
		svc.requestCompleted();
		AdReport.add(svc);
		return ad;
	}

	/** An SDK ad is there only once its SDK answered. */
	private static Ad sdkAd(Ad ad, Activity activity) {
		// A null layout means this SDK gave no ad, so the loop moves on.
		return ad.getLayout(activity) != null ? ad : null;
	}
}
