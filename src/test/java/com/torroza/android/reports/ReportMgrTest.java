package com.torroza.android.reports;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Report persistence: what an ad service asked and what was clicked outlives the process. */
@RunWith(RobolectricTestRunner.class)
public class ReportMgrTest {

	/** A new process: no report in memory; the database is read again. */
	private static AdReport restart(Context ctx) throws Exception {
		set("s_ReportMgr", ReportMgr.class, null);
		set("s_Report", AdReport.class, AdReport.class.getDeclaredConstructor().newInstance());
		// s_Report is replaced before start(), so the report returned below is the one start()
		// found in place.
		ReportMgr.start(ctx);
		Field f = AdReport.class.getDeclaredField("s_Report");
		f.setAccessible(true);
		return (AdReport) f.get(null);
	}

	private static void set(String name, Class<?> c, Object value) throws Exception {
		// Static fields only: an instance field would make set(null, ...) throw.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** toJson below took the checkpoints as an upload would: the next test class starts with none pending. */
	@After
	public void tearDown() {
		AdReport.s_AdCheckPoint = 0;
		AdReport.s_ClickCheckPoint = 0;
	}

	@Test
	public void requestsAndClicksAreRestoredIntoTheirServiceAfterARestart() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		restart(ctx);
		long now = System.currentTimeMillis();
		AdService svc = AdReport.getService("persist");
		AdRequest miss = new AdRequest(-1, now - 50, "p-0", null);
		AdRequest hit = new AdRequest(1, now - 30, "p-1", null);
		svc.addRequest(miss);
		svc.addRequest(hit);
		svc.requestCompleted();
		AdReport.add(svc);
		svc.addEvent(new AdEvent("p-1"));
		// Sequence numbers are given as requests are added and rise, so the miss gets a smaller
		// one than the hit.
		assertTrue(miss.adSequence > 0 && hit.adSequence > miss.adSequence);

		// Both requests must come back in order with their timestamps and statuses, and the click
		// as type 1.
		String json = restart(ctx).toJson(true);
		assertTrue(json, json.matches(".*\\{\"position\":\"persist\",\"status\":1,\"timestamp\":" + (now - 50)
				+ ",\"responseTime\":\\d+,\"cached\":0,\"adNetRequests\":\\[\\{\"tagId\":\"p-0\",\"status\":-1,\"timestamp\":"
				+ (now - 50) + ",\"responseTime\":\\d+\\},\\{\"tagId\":\"p-1\",\"status\":1,\"timestamp\":" + (now - 30)
				+ ",\"responseTime\":\\d+\\}\\],\"adEvents\":\\[\\{\"tagId\":\"p-1\",\"type\":1,\"timestamp\":\\d+\\}\\]\\}.*"));
	}
}
