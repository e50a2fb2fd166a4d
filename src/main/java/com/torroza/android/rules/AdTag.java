package com.torroza.android.rules;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad network tag of a position, as the rules document gives it.
 */
public class AdTag {

	/** "RTB", "ADTECH", "ADSENSE", "IELMELIA"; any other id is a plain HTML ad server. */
	public final String networkId;
	public final String tagId;
	public final String adRequestUrl;
	/** POST body; empty for a GET. */
	public final String adPostParams;
	/** ADTECH: a regex matching an answer that is not an ad; may be null. */
	public final String adValidateRegex;
	public final String siteId;
	public final String adSpaceId;

	public AdTag(JSONObject json) throws JSONException {
		// networkId and tagId are required. Missing either throws, which fails the whole position.
		networkId = json.getString("networkId");
		tagId = json.getString("tagId");
		// adRequestUrl, adValidateRegex and siteId stay null when absent. adPostParams and
		// adSpaceId default to an empty string.
		adRequestUrl = json.optString("adRequestUrl", null);
		adPostParams = json.optString("adPostParams", "");
		adValidateRegex = json.optString("adValidateRegex", null);
		siteId = json.optString("siteId", null);
		adSpaceId = json.optString("adSpaceId", "");
	}
}
