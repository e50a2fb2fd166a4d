/*
 * Batches ad-service records in one process-wide AdReport and uploads them as a single JSON POST.
 * Callers queue services with add, and checkSendReport or flushReport turns each reportable
 * service into JSON, which records in s_AdCheckPoint and s_ClickCheckPoint the highest stored
 * request and click sequence included, then schedules a ReportTask on the shared RuleMgr timer.
 * The task's HTTP result decides the next step: 200 or 201 runs commitCheckPoint, which drops sent
 * data from memory and deletes stored rows up to those sequences, and anything else runs rollback.
 * A nonzero checkpoint blocks further flushes, so only one upload is in flight at a time, and the
 * restore hooks reuse this by setting s_AdCheckPoint to -1 while ReportMgr reloads stored rows.
 */
package com.torroza.android.reports;

import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.rules.Rule;
import com.torroza.android.rules.RuleMgr;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pending report is a collection of events (1 per ad service triggered) that will be uploaded in one HTTP POST.
 */
public class AdReport 
{
	/**
	 * Tag passed to TorrozaLog for this file's messages; ReportTask also passes it to
	 * RuleMgr.saveCookies.
	 */
	private static final String s_LogSubTag = "REPORT";
	/**
	 * Services waiting to be reported, in insertion order; toJson walks it from the front and
	 * stops at the first service not yet cleared to report.
	 */
	private	final ArrayList<AdService> events = new ArrayList<AdService>();
	/**
	 * Advanced only when a report is actually scheduled, so the time trigger in checkSendReport
	 * counts from the last upload rather than the last attempt.
	 */
	private long m_LastReport = System.currentTimeMillis();
	private final Timer m_timer = RuleMgr.timer;
	private static AdReport s_Report = new AdReport();
	/**
	 * Highest request row sequence in the report being uploaded; 0 when none is pending and -1
	 * while restoring from the database.
	 */
	static int s_AdCheckPoint = 0;
	/**
	 * Highest click row sequence in the report being uploaded; 0 when none is pending.
	 */
	static int s_ClickCheckPoint = 0;

	String toJson(boolean canceled) throws JSONException
	{
		JSONObject report = new JSONObject();
		JSONArray svcArray = new JSONArray();
		int idx = 0;
		for (AdService svc : events) {
			if (svc.isEmpty()) {
				continue;
			}
			JSONObject svcObj = svc.toJson(canceled);
			if (svcObj != null) {
				svcArray.put(idx++, svcObj);
			} else {
				// Only when the very first reportable service is blocked is it forced to
				// okToReport, so the next flush includes it instead of stalling every report
				// behind it.
				if (idx == 0) {
					svc.okToReport();
					TorrozaLog.d(s_LogSubTag, "Would block report -- push over" );
				}
				// Services after a blocked one wait for a later report.
				break;
			}
		}
		
		String json = null;
		// Returns null when no service produced JSON, which tells flushReport to skip the upload.
		if (idx > 0) {
			report.put("events", svcArray);
			json = report.toString();
		}
		return json;
	}
	
	/**
	 * Builds a new service with the next sequence number but does not queue it; add does that
	 * later. Example: an empty service of the same position created at t=0 is dropped by a call at
	 * t=120001 ms.
	 */
	public static synchronized AdService getService(String position)
	{
		AdService svc = new AdService( position );

		// drop empty services of this position that are more than 2 minutes old
		long now = System.currentTimeMillis();
		for (int i=0; i<s_Report.events.size(); ) {
			AdService s = s_Report.events.get(i);
			if (position.equals(s.position) && now > (s.timestamp + 120000) && s.isEmpty())
			{
					s_Report.events.remove(i);
			}
			else {
				// Advance only when nothing was removed, since a removal shifts the next element
				// into index i.
				i++;
			}
		}
		return svc;
	}
	
	/**
	 * Used while restoring stored rows: returns the service holding this position and sequence, or
	 * creates and queues one with the stored sequence. Its timestamp of -1 lets the first restored
	 * request row supply it, and it is cleared to report at once.
	 */
	static synchronized AdService findService(String position, int svcSeq)
	{
		for (AdService s : s_Report.events) {
			if (position.equals(s.position) && s.m_ServiceID == svcSeq) {
				return s;
			}
		}
		AdService svc = AdReport.getService(position);
		s_Report.events.add(svc);
		svc.timestamp = -1;
		svc.setSequence( svcSeq );
		svc.okToReport();
		return svc;
	}
	
	
	public static synchronized void checkSendReport() 
	{
		// Either trigger suffices: with a batch size of 10, the tenth queued service flushes even
		// before the report interval elapses.
		if (s_Report.events.size() >= Rule.batchSize()
			|| System.currentTimeMillis() >= s_Report.m_LastReport + Rule.reportFrequency() ) 
		{
			flushReport(false);
		}
	}
	
	public static synchronized void add(AdService event) 
	{
		// The contains check keeps a service from being queued, and its requests stored, twice.
		if (!s_Report.events.contains(event)) {
			s_Report.events.add(event);
			event.persist();
		}
	}
	
	static synchronized void remove(AdService event) 
	{
		s_Report.events.remove(event);
	}

	static private synchronized void commitCheckPoint()
	{
		int deleted = 0;
		for (int i=0; i<s_Report.events.size(); ) {
			AdService svc = s_Report.events.get(i);
			if (svc.commitCheckPoint()) {
				s_Report.events.remove(i);
				++deleted;
			}
			else {
				i++;
			}
		}
		// Stored rows at or below the sent sequences are deleted before the checkpoints are reset,
		// which reopens flushReport.
		ReportMgr.commitCheckPoint(s_AdCheckPoint, s_ClickCheckPoint);
		s_AdCheckPoint = 0;
		s_ClickCheckPoint = 0;
	}

	static private synchronized void rollback()
	{
		for (AdService svc : s_Report.events) {
			// Clears each service's in-flight marks so the same data is sent again on the next
			// flush; stored rows are left as they are.
			svc.rollback();
		}
		s_AdCheckPoint = 0;
		s_ClickCheckPoint = 0;
	}
	
	static void restoring()
	{
		// -1 also makes flushReport return early, so nothing uploads while stored rows are
		// reloaded.
		s_AdCheckPoint = -1;
	}
	
	static void commitRestore()
	{
		s_AdCheckPoint = 0;
		for (AdService svc : s_Report.events) {
			// Stores anything added during the restore that still has no database sequence.
			svc.commitRestore();
		}
	}
	
	static boolean isRestoring()
	{
		return s_AdCheckPoint == -1;
	}
	
	private static boolean prepare()
	{
		// False on an empty list, so flushReport skips JSON building; otherwise each service first
		// fills in its response time and reportability.
		if (s_Report.events == null || s_Report.events.size() == 0) {
			return false;
		}
		for (AdService svc : s_Report.events) {
			svc.prepare();
		}
		return true;
	}
	
	private static String getReportServlet() {
	    return "http://reports.example/adEvents";
	}
	
    /**
     * Uploads the given report.
     */
    private static class ReportTask extends TimerTask {
        private final String m_Report;

        /**
         * Create an upload service for the given reports.
         * @param report The service request + click data to send in the HTTP POST.
         */
        ReportTask(String report) {
            m_Report = report;
        }

        @Override
        public void run() {
			String servletURL = getReportServlet();
			OutputStream os = null;
			HttpURLConnection con = null;
        		// Stays -1 if any step throws, which leads to rollback below.
        		int respCode = -1;
			try {
				URL url = new URL(servletURL);
		        HttpURLConnection.setFollowRedirects(true);
				con = (HttpURLConnection)url.openConnection();		
				
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.setDoOutput(true);
		        con.setRequestProperty("Connection", "close");
				con.setRequestMethod("POST");
	   		
			if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0) {
				con.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
			}

			RuleMgr.setCookies( con );
			os = con.getOutputStream();
			StringBuilder sb = RuleMgr.getTorrozaRequestParams();
		        // The JSON report travels as the data parameter appended to the common request
		        // parameters, encoded as UTF-8.
		        RuleMgr.appendParams(sb, "data", m_Report);
			os.write( sb.toString().getBytes("UTF-8") );

			RuleMgr.saveCookies(con, s_LogSubTag); 
			
			respCode = con.getResponseCode();
			TorrozaLog.d(s_LogSubTag, "Report upload status = " + respCode );
        		} catch ( Exception e) {
				TorrozaLog.w(s_LogSubTag, "Report upload exception: " + e.getMessage() + ":" + e.toString() );
        		}
			finally {
				// Only 200 OK or 201 Created count as delivered; any other code, or an exception,
				// keeps the data for another try.
				if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_CREATED) {
		    			commitCheckPoint();
				}
				else {
		    			rollback();
				}
				if ( os != null ) {
					try {
						os.close();
					} catch (Exception e) {
					}
				}
				if ( con != null ) {
					try {
						con.disconnect();
					} catch ( Exception e ) {
					}
				}
        		}
        }
    }

	
	public static synchronized void flushReport(boolean canceled) 
	{
		// A nonzero checkpoint means an upload still awaits its result or a restore is running, so
		// this flush is skipped.
		if (s_AdCheckPoint != 0 || s_ClickCheckPoint != 0 ) {
			return;
		}
		if (prepare()) {
			try {
				String json = s_Report.toJson(canceled);
				if (json != null) {
					// post once
					s_Report.m_timer.schedule(new ReportTask(json), 100);
					s_Report.m_LastReport = System.currentTimeMillis();
				}
			}
			catch (JSONException e) {
			}
		}
	}
}
