package com.torroza.android.reports;

import com.torroza.android.rtb.RTBAd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to one ad network tag within an ad service.
 */
public class AdRequest 
{
	/** 1 ad, -1 no ad, -2 timeout, -3 network or other error. */
	int m_Status;
	/** When the request started. */
	long m_Timestamp;
	/** ms from the start to the answer. */
	int responseTime;
	String tagId;
	/** The database row, -1 until persisted. */
	int adSequence = -1;
	private final String m_Source;
	private String m_PriceUnit;
	private String m_Buyer;

	/**
	 * @param source the MM4RM source of the ad, or null
	 */
	public AdRequest(int status, long timestamp, String tagId, String source)
	{
		m_Status = status;
		m_Timestamp = timestamp;
		this.tagId = tagId;
		m_Source = source;
		// Measured at construction, so build the request as soon as the answer or failure arrives.
		// A request started at 1000 ms and built at 1450 ms gives 450.
		responseTime = (int)(System.currentTimeMillis() - timestamp);
	}

	/**
	 * Adds the RTB price unit and buyer. Either one that is null is left out of the JSON.
	 */
	public void setRTB(RTBAd ad)
	{
		m_PriceUnit = ad.getPriceUnit();
		m_Buyer = ad.getBuyer();
	}

	JSONObject toJson() throws JSONException
	{
		JSONObject req = new JSONObject();
		req.put("tagId", tagId);
		req.put("status", m_Status);
		req.put("timestamp", m_Timestamp);
		req.put("responseTime", responseTime);
		// Optional fields are sent only when set.
		if (m_Source != null) {
			req.put("source", m_Source);
		}
		if (m_PriceUnit != null) {
			req.put("priceUnit", m_PriceUnit);
		}
		if (m_Buyer != null) {
			req.put("buyer", m_Buyer);
		}
		return req;
	}
}
