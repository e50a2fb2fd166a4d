package com.torroza.android.rules;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules the server last gave: the tags of each position and how reports are batched.
 * Document: {"batchSize":n,"reportFrequency":ms,"positions":{"name":{"bgColor":"#RRGGBB",
 * "textColor":"#RRGGBB","align":"center","tags":[{AdTag fields}...]}}}
 */
public class Rule {

	private static final int DEFAULT_BATCH_SIZE = 10;
	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes. Both defaults apply only while no rules are loaded.
	 */
	private static final long DEFAULT_REPORT_FREQUENCY = 5 * 60 * 1000;

	/**
	 * Replaced whole by set(). Readers copy it to a local first, so one call sees one Rule.
	 */
	private static volatile Rule s_Rule = null;

	private final HashMap<String, AdMaxPosition> m_Positions = new HashMap<String, AdMaxPosition>();
	private final int m_BatchSize;
	private final long m_ReportFrequency;

	Rule(JSONObject json) throws JSONException {
		// batchSize, reportFrequency and positions are required. Any bad field throws before set()
		// is reached, so the previous rules stay.
		m_BatchSize = json.getInt("batchSize");
		m_ReportFrequency = json.getLong("reportFrequency");
		JSONObject positions = json.getJSONObject("positions");
		for (Iterator<String> it = positions.keys(); it.hasNext();) {
			String name = it.next();
			m_Positions.put(name, new AdMaxPosition(name, positions.getJSONObject(name)));
		}
	}

	static void set(Rule rule) {
		s_Rule = rule;
	}

	/**
	 * Null while no rules are loaded or the position has none.
	 */
	public static AdMaxPosition getPosition(String position) {
		Rule rule = s_Rule;
		return rule == null ? null : rule.m_Positions.get(position);
	}

	public static int batchSize() {
		Rule rule = s_Rule;
		return rule == null ? DEFAULT_BATCH_SIZE : rule.m_BatchSize;
	}

	public static long reportFrequency() {
		Rule rule = s_Rule;
		return rule == null ? DEFAULT_REPORT_FREQUENCY : rule.m_ReportFrequency;
	}
}
