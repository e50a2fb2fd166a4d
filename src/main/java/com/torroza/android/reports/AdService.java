/*
 * Records one ad service call for a position: the ad-network requests issued and at most one click
 * event, plus timing and a global sequence number. Requests and clicks are stored through
 * ReportMgr, which assigns the database sequences later used as checkpoints. During a report,
 * toJson marks which parts were included and raises AdReport's checkpoints; commitCheckPoint then
 * discards those parts after a successful upload, while rollback only clears the marks so they are
 * sent again.
 */
package com.torroza.android.reports;

import com.torroza.android.Ad;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report event represents one ad list traversal (during which multiple ad requests may be issued).
 */
public class AdService 
{
	/**
	 * position this event is associated with
	 */
	final String position;
	
	/**
	 * One of:
	 *   -1 -- in progress
	 *    1 -- ad displayed
	 */

	int status;

	/**
	 * Time of the call.
	 */
	long timestamp;

	/**
	 * Always 0.
	 */
	final int cached;

	/**
	 * Response time of the ad service call.  Accurate only upon status != -1 
	 */
	int responseTime;
	
	/**
	 * Next sequence to hand out; checkSequence keeps it above any restored sequence.
	 */
	private static int s_ServiceID = 0;

	/**
	 * sequence number identifying this service
	 */
	int m_ServiceID;
	
	/**
	 * true if considered safe to report
	 */
	boolean m_OkToReport;
	
	/**
	 * true while a report containing the events or requests is in progress;
	 * reset on rollback.
	 */
	private boolean m_EventCheckPoint;
	private boolean m_RequestCheckPoint;
	
	private final ArrayList<AdRequest> adNetRequests = new ArrayList<AdRequest>();
	
	private AdEvent adEvents;

	TorrozaAdView m_AdView = null;
	
	private static synchronized int getSequence()
	{
		return s_ServiceID++;
	}
	
	private static synchronized void checkSequence( int sequence )
	{
		// Example: restoring sequence 12 while the counter is 5 moves the counter to 13, so new
		// services never reuse 12.
		if (sequence >= s_ServiceID) {
			s_ServiceID = sequence + 1;
		}
	}
	
	AdService(String position)
	{
		this.position = position;
		this.status = -1;
		this.timestamp = System.currentTimeMillis();
		this.cached = 0;
		this.responseTime = -1;
		this.m_ServiceID = AdService.getSequence();
	}
	
	synchronized JSONObject toJson(boolean canceled) throws JSONException
	{
		if (adNetRequests.isEmpty() && adEvents == null) {
			return null;
		}
		
		// A service that displayed an ad is held back until cleared to report, unless the report
		// is sent on cancel.
		if (status == 1 && !m_OkToReport && !canceled) {
			return null;
		}
		JSONObject svc = new JSONObject();
		svc.put("position",position);
		svc.put("status",status);
		svc.put("timestamp",timestamp);
		svc.put("responseTime",responseTime);
		svc.put("cached",cached);
		if (!adNetRequests.isEmpty()) {
			JSONArray requests = new JSONArray();
			m_RequestCheckPoint = true;
			int idx = 0;
			for (AdRequest req : adNetRequests) {
				JSONObject json = req.toJson();
				// Tracks the largest request row sequence in the report, so the commit deletes
				// every stored row up to it.
				if (req.adSequence > AdReport.s_AdCheckPoint) {
					AdReport.s_AdCheckPoint = req.adSequence;
				}
				requests.put(idx++, json);
			}
			svc.put("adNetRequests", requests);
		}
		if (adEvents != null)
		{
			JSONArray events = new JSONArray();
			m_EventCheckPoint = true;
			JSONObject json = adEvents.toJson();
			if (adEvents.clickSequence > AdReport.s_ClickCheckPoint) {
				AdReport.s_ClickCheckPoint = adEvents.clickSequence;
			}
			events.put(0, json);
			svc.put("adEvents", events);
		}
		return svc;
	}
	
	public synchronized void addRequest(AdRequest adNetReq) 
	{
		// Only a new request (sequence -1) that succeeded marks an in-progress service as
		// displayed; restored requests keep the status read from storage.
		if (adNetReq.adSequence ==  -1 && this.status==-1 && adNetReq.m_Status == 1) {
			this.status = 1;
		}
		adNetRequests.add(adNetReq);
	}
	
	public void requestCompleted()
	{
		responseTime=(int)(System.currentTimeMillis() - timestamp);
	}
	
	public synchronized void addEvent(AdEvent adEvent) 
	{
		// Only the first click counts; a click arriving while a sent click awaits its commit is
		// also ignored.
		if ( adEvents != null || m_EventCheckPoint) {
			TorrozaLog.i(position, "AD Clicked again. Stats will only reflect the first click." );
			return;
		}
		if (adEvent.clickSequence == -1 && !AdReport.isRestoring()) {
			// persist new events unless restoring
			ReportMgr.insert(this, adEvent);
		}
		
		adEvents = adEvent;
		
		TorrozaLog.i(position, "AD Clicked");
		
		// A click queues the service only once it has requests.
		if (!adNetRequests.isEmpty()) {
			AdReport.add(this);
		}
	}
	
	synchronized void commitRestore()
	{
		for (AdRequest req : adNetRequests) {
			if (req.adSequence == -1) {
				ReportMgr.insert(this, req);
			}
		}
		if (adEvents != null && adEvents.clickSequence == -1) {
			ReportMgr.insert(this, adEvents);
		}
	}
	
	void prepare()
	{
		// Fills in an elapsed time for a service never marked complete, so each reported service
		// has a response time.
		if (responseTime == -1) {
			this.responseTime = (int)( System.currentTimeMillis() - this.timestamp );
		}
		
		if (m_AdView != null && !m_OkToReport) {
			if (Ad.isViewClosed( m_AdView )) {
				m_OkToReport = true;
			}
		}
	}
	
	synchronized boolean commitCheckPoint()
	{
		if ( m_RequestCheckPoint ) {
			adNetRequests.clear();
		}
		
		if ( m_EventCheckPoint ) {
			adEvents = null;
		}
		
		// True tells AdReport to drop the service: its requests were sent and it has no click
		// left.
		return ( m_RequestCheckPoint && adEvents == null);
	}
	
	synchronized void rollback()
	{
		m_RequestCheckPoint = false;
		m_EventCheckPoint = false;
	}
	
	public void okToReport()
	{
		m_OkToReport = true;
		m_AdView = null;
	}

	boolean isEmpty()
	{
		return (adNetRequests.isEmpty() && adEvents == null);
	}
	
	void setSequence( int svcId )
	{
		m_ServiceID = svcId;
		checkSequence( svcId );
	}
	
	public void setAdView ( TorrozaAdView view )
	{
		m_AdView = view;
	}

	void persist()
	{
		for (AdRequest req: adNetRequests) {
			ReportMgr.insert(this, req);
		}
	}

}
