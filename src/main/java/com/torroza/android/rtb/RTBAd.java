/*
 * Builds the request URL for a real-time-bidding ad tag from device, targeting and user-profile
 * settings, and reads the bid response into the ad's HTML, price unit and buyer. prepare fills
 * m_AdHtml and the two fields that getPriceUnit and getBuyer return. addRequest attaches this ad
 * to its report so the report can carry those bid details.
 */
package com.torroza.android.rtb;

import android.location.Location;
import android.text.format.DateFormat;

import com.torroza.android.TorrozaAd;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaContext;
import com.torroza.android.reports.AdRequest;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;
import com.torroza.android.rules.RuleMgr;

import org.json.JSONObject;

public class RTBAd extends TorrozaAd {
	/**
	 * Price unit from the "ad_pru" key of the last response parsed by prepare; null until a parse
	 * reaches that key.
	 */
	String m_PriceUnit;
	String m_Bidder;	

	public RTBAd(TorrozaContext parent, AdService adService) {
		super(parent, adService);
	}

	@Override
	public String getRequestURL(AdTag tag) {
		// The query starts with "tag=<tagId>" with no separator, e.g. tag id 7 gives "tag=7", and
		// every later pair is added by RuleMgr.appendParams. An exception at any step ends the
		// appending, and the URL still carries the pairs built so far.
		StringBuilder params = new StringBuilder();
		try {
			params.append("tag").append("=").append(tag.tagId);
			RuleMgr.appendParams(params, "uid", TorrozaContext.getUuid());
			if (TorrozaAdManager.isTestMode()) {
				RuleMgr.appendParams(params, "mode", "test");
			}
			RuleMgr.appendParams(params, "spcat", TorrozaAdManager.getCn());
			// location
			Location currentLocation = TorrozaContext.getCoordinates();
			if (currentLocation != null) {
				// Latitude and longitude joined by a comma, e.g. 40.5 and -3.7 give "40.5,-3.7".
				String latlong = String.valueOf(currentLocation.getLatitude()) + "," + String.valueOf(currentLocation.getLongitude());
				RuleMgr.appendParams(params, "dloc", latlong);
			}
			RuleMgr.appendParams(params, "skeywords", TorrozaAdManager.getRequestKeywords());
			RuleMgr.appendParams(params, "dua", TorrozaContext.s_UserAgent);
			
			RuleMgr.appendParams(params, "ucity", TorrozaAdManager.getCity());
			RuleMgr.appendParams(params, "ucountry", TorrozaAdManager.getCountryCode());
			RuleMgr.appendParams(params, "udma", TorrozaAdManager.getDesignatedMarketArea());
			if (TorrozaAdManager.getBirthday() != null) {
				// Only the four-digit year of the birthday is sent.
				RuleMgr.appendParams(params, "uyob", DateFormat.format(
						"yyyy", TorrozaAdManager.getBirthday()).toString());
			}
			if (TorrozaAdManager.getEnthnicity() != null) {
				RuleMgr.appendParams(params, "ueth", "" + TorrozaAdManager.getEnthnicity().code());
			}
			if (TorrozaAdManager.getGender() != null) {
				RuleMgr.appendParams(params, "ugender", TorrozaAdManager.getGender().code());
			}
			// Zero or negative income counts as unset and is left out.
			if (TorrozaAdManager.getHouseholdIncome() > 0) {
				RuleMgr.appendParams(params, "uhhi", "" + TorrozaAdManager.getHouseholdIncome());
			}
			
			RuleMgr.appendParams(params, "ukeywords", TorrozaAdManager.getKeywords());
			// Tri-state flag: null leaves the pair out, otherwise Y or N is sent.
			if (RuleMgr.s_HasKids != null) {
				RuleMgr.appendParams(params, "ukids", RuleMgr.s_HasKids ? "Y" : "N");
			}
			if (TorrozaAdManager.getMarital() != null) {
				RuleMgr.appendParams(params, "umarital", TorrozaAdManager.getMarital().code());
			}
			RuleMgr.appendParams(params, "ustate", TorrozaAdManager.getState());
			RuleMgr.appendParams(params, "uzip", TorrozaAdManager.getPostCode());
		} catch (Exception ae) {
		}
		return tag.adRequestUrl + "?" + params;
	}

	/**
	 * Expects a JSON object with "ad", "ad_pru" and "ad_buyer". getString throws on a missing key,
	 * so the fields after that key keep their previous values, and the answer is no ad (-1).
	 */
	public int prepare(String response) {
		try {
			JSONObject rtb = new JSONObject(response);
			m_AdHtml = rtb.getString("ad");
			m_PriceUnit = rtb.getString("ad_pru");
			m_Bidder = rtb.getString("ad_buyer");
			return 1;
		} catch (Exception e) {
		}
		return -1;
	}

	public String getPriceUnit() {
		return m_PriceUnit;
	}
	
	public String getBuyer() {
		return m_Bidder;
	}
	
	public AdRequest addRequest(int status, AdTag currentTag) {
		AdRequest report = super.addRequest(status, currentTag);
		// Links the report to this ad so it can read the price unit and buyer.
		report.setRTB(this);
		return report;
	}
}
