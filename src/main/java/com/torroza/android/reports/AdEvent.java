/*
 * A click record keyed by tag id and stamped with the creation time; toJson writes tagId, type and
 * timestamp, but not the database row.
 */
package com.torroza.android.reports;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click on an ad.
 */
public class AdEvent 
{
	static final int CLICK = 1;

	/** The database row, -1 until persisted. */
	int clickSequence = -1;
	int type = CLICK;
	long timestamp = System.currentTimeMillis();
	String tagId;

	public AdEvent(String tagId)
	{
		this.tagId = tagId;
	}

	JSONObject toJson() throws JSONException
	{
		JSONObject event = new JSONObject();
		event.put("tagId", tagId);
		event.put("type", type);
		event.put("timestamp", timestamp);
		return event;
	}
}
