/*
 * Queues ad requests per position and runs one background thread per position that fetches ads and
 * hands them to the requesting context. getFetcher keeps one fetcher per position in a static map,
 * add queues a context and starts or nudges the thread, and the thread loops until the queue is
 * empty. On each pass it picks a ready context, resolves the position's rules and calls fetchAd,
 * while the static getAd performs one HTTP request for a tag and validates the response. The map
 * doubles as the monitor for suspending downloads, and the class monitor pauses banner fetches
 * while an interstitial is being fetched.
 */
package com.torroza.android;

import android.app.Activity;

import com.torroza.android.interstitial.VideoAd;
import com.torroza.android.reports.AdReport;
import com.torroza.android.reports.AdService;
import com.torroza.android.rtb.RTBAd;
import com.torroza.android.rules.AdMaxPosition;
import com.torroza.android.rules.AdTag;
import com.torroza.android.rules.Rule;
import com.torroza.android.rules.RuleMgr;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fetches ads for one position.  TorrozaContexts are queued per position and served by a FetchThread.
 *   The AdMaxPosition method, fetchAd, performs the actual ad fetch, possibly using several Ad subclasses.
 */
public class TorrozaAdFetcher {
	/**
	 * Compiled lazily on the first non-ADTECH validation and shared by every fetcher.
	 */
	private static Pattern s_AdPattern = null;

	/**
	 * Maps a position to its fetcher. It is also the monitor that checkSuspend waits on and that
	 * remove and the fetch thread notify.
	 */
	static ConcurrentHashMap<String, TorrozaAdFetcher> s_FetcherMap = new ConcurrentHashMap<String, TorrozaAdFetcher>();

	private ArrayList m_InterstitialList = null;
	/**
	 * A position holds either banner or interstitial contexts, never both, and add compares
	 * against the first entry to enforce this.
	 */
	private final Vector<TorrozaContext> m_RequestQ = new Vector<TorrozaContext>();
	/**
	 * Set by wake or nudgeAllFetchers and cleared by myWait, so a wake that arrives before the
	 * wait is not lost.
	 */
	private volatile boolean m_Ready = false;
	private final String position;
	private FetchThread m_FetchThread = null;
	/**
	 * True when no queued context is visible or the thread has ended; checkSuspend blocks only
	 * when this holds for every fetcher.
	 */
	private boolean m_Suspended = false;

	public TorrozaAdFetcher(String pos) {
		position = pos;
	}

	/**
	 * Picks the Ad subclass from the tag: RTB gives RTBAd, and ADTECH with an interstitial layout
	 * gives VideoAd with the timeout forced to 4000 ms; anything else gives TorrozaAd. Returns the
	 * ad only when its status ends up as 1, otherwise null.
	 */
	public static Ad getAd(TorrozaContext context, AdService service, Activity activityContext, String position,
			AdTag tag, int timeout) {
		Ad ad;
		if (tag.networkId.equals("RTB")) {
			ad = new RTBAd(context, service);
		} else if (context.interstitialLayout() != null && tag.networkId.equals("ADTECH")) {
			ad = new VideoAd(context, service);
			timeout = 4000;
		} else {
			ad = new TorrozaAd(context, service);
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		BufferedReader reader = null;
		int blocking = 0;
		int status;
		try {
			// POST only when the params are longer than one character, so an empty or
			// one-character string gives a GET.
			boolean post = tag.adPostParams.length() > 1;
			String urlStr = ad.getRequestURL(tag);
			TorrozaLog.v(position, "getAd: " + urlStr);
			URL url = new URL(urlStr);
			// This setting is static and applies to every HttpURLConnection in the process.
			HttpURLConnection.setFollowRedirects(true);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setRequestProperty("Connection", "close");
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
			} else {
				conn.setRequestMethod("GET");
			}
			if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0) {
				conn.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
			}
			if (post) {
				OutputStream out = conn.getOutputStream();
				out.write(tag.adPostParams.getBytes("UTF-8"));
				TorrozaLog.v(position, "postParams: " + tag.adPostParams);
			}
			StringBuilder dataBuilder = new StringBuilder();
			// Reading the response code sends the request, including any POST body written above.
			// Only 200 and 201 are read; any other code leaves the builder empty, which becomes
			// status -1 below.
			int statuscode = conn.getResponseCode();
			if (statuscode == HttpURLConnection.HTTP_OK || statuscode == HttpURLConnection.HTTP_CREATED) {
				in = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in), 4096);
				String line;
				while ((line = reader.readLine()) != null) {
					dataBuilder.append(line).append('\n');
				}
			}
			String html = getAd(dataBuilder, tag);
			// A body shorter than 32 characters after comment stripping counts as no ad; for
			// example, a 20-character body gives -1 without calling prepare.
			if (html != null && html.length() >= 32) {
				status = ad.prepare(html);
			} else {
				status = -1;
				TorrozaLog.i(position, "Error: no ad -- empty");
			}
		} catch (SocketTimeoutException ex) {
			// Status codes here: -1 for an empty or invalid body, -2 for a timeout, -3 for network
			// or other errors; otherwise the value from prepare.
			status = -2;
		} catch (UnknownHostException ex) {
			// no network: hold this fetcher back before the next attempt
			status = -3;
			blocking = 45000;
		} catch (SocketException ex) {
			// Handled like an unknown host, including the 45-second hold.
			status = -3;
			blocking = 45000;
		} catch (Exception ex) {
			// Other failures are logged but do not hold the thread back.
			status = -3;
			TorrozaLog.w(position, "Fetch (URL) ad exception:" + ex.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ex) {
				}
			}
		}
		// The outcome is recorded for every attempt, failures included, before any hold.
		ad.addRequest(status, tag);
		if (blocking > 0) {
			// The calling thread waits on the ad's monitor for up to 45000 ms; an interrupt ends
			// the wait early and is ignored.
			synchronized (ad) {
				try {
					ad.wait(blocking);
				} catch (InterruptedException ex) {
				}
			}
		}
		if (status != 1) {
			ad = null;
		}
		return ad;
	}

	/**
	 * Returns the trimmed, comment-free body when it passes validation, otherwise null.
	 */
	private static String getAd(StringBuilder htmlBuilder, AdTag tag) {
		boolean adtech = tag.networkId.equals("ADTECH");
		// strip HTML comments before validating the response
		String vAd = htmlBuilder.toString().replaceAll("(?s)<!--.*?-->", "").trim();
		if (adtech) {
			// for ADTECH the validate regex describes a response that is not an ad
			if (tag.adValidateRegex != null) {
				// For ADTECH a match rejects the body, and a body with no markup still passes. The
				// regex is compiled on every call.
				Pattern adtechPattern = Pattern.compile(tag.adValidateRegex);
				Matcher adtechMatcher = adtechPattern.matcher(vAd);
				if (adtechMatcher.find()) {
					vAd = null;
				}
			}
		} else {
			if (s_AdPattern == null) {
				s_AdPattern = Pattern.compile("(?i)<((a|ref)\\s+href|script|embed|object|link|img|http://)");
			}
			Matcher m = s_AdPattern.matcher(vAd);
			vAd = m.find() ? vAd : null;
		}
		return vAd;
	}

	/**
	 * Only finds or creates the fetcher; nothing is queued or started here.
	 */
	static TorrozaAdFetcher getFetcher(String pos) {
		TorrozaAdFetcher fetcher = s_FetcherMap.get(pos);
		if (fetcher == null) {
			fetcher = new TorrozaAdFetcher(pos);
			s_FetcherMap.put(pos, fetcher);
		}
		return fetcher;
	}


	/**
	 * First honours the banner pause, then blocks the caller until notified, but only when every
	 * fetcher is suspended. It returns at once if any fetcher is active, and with an empty map it
	 * waits.
	 */
	public static void checkSuspend() {
		checkPause("RULE");
		synchronized (s_FetcherMap) {
			Collection<TorrozaAdFetcher> set = s_FetcherMap.values();
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				TorrozaAdFetcher adFetcher = (TorrozaAdFetcher) iterator.next();
				if (!adFetcher.m_Suspended) return;
			}
			// no one is running
			try {
				TorrozaLog.i("RULE", "Suspend download");
				// wait for wake up call
				s_FetcherMap.wait();
				// delay a quarter of a second before resuming
				s_FetcherMap.wait(250);
				TorrozaLog.i("RULE", "Resume download");
			} catch (InterruptedException ex) {
			}
		}
	}


	synchronized ArrayList getInterstitialList() {
		if (m_InterstitialList == null) {
			m_InterstitialList = new ArrayList();
		}
		return m_InterstitialList;
	}

	/**
	 * Mixing banner and interstitial contexts throws. An interstitial joining a non-empty queue is
	 * accepted only while the queue holds one entry: with [A] it is added, and with [A,B] it
	 * returns false.
	 */
	synchronized boolean add(TorrozaContext ctx) {
		if (!m_RequestQ.isEmpty() && (ctx.interstitialLayout() != null) != (m_RequestQ.get(0).interstitialLayout() != null)) throw
				new IllegalStateException("Cannot use the same Torroza Mediation position for both Interstitial Ad and Banner Ad");
		// The first context in an empty queue takes the normal start-or-nudge path even if it is
		// an interstitial.
		boolean interstitial = ctx.interstitialLayout() != null && !m_RequestQ.isEmpty();
		if (interstitial && m_RequestQ.size() > 1) {
			return false;
		}
		m_RequestQ.add(ctx);
		if (interstitial) {
			return true;
		}
		// Cleared by running() under this same lock, so an add after the thread ends starts a new
		// one.
		if (m_FetchThread == null) {
			m_FetchThread = new FetchThread();
			m_FetchThread.start();
		} else {
			ctx.nudgeAdFetcher();
		}
		return true;
	}

	/**
	 * Removing a banner schedules a report flush 500 ms later and wakes one checkSuspend waiter.
	 * Removing an interstitial nudges the next queued interstitial.
	 */
	public synchronized void remove(TorrozaContext ctx) {
		m_RequestQ.remove(ctx);
		if (ctx.interstitialLayout() == null) {
			RuleMgr.timer.schedule(new FlushReport(), 500);

			synchronized (s_FetcherMap) {
				s_FetcherMap.notify();
			}

		} else {
			if (!m_RequestQ.isEmpty()) {
				TorrozaContext next = m_RequestQ.get(0);
				if (next != null && next.interstitialLayout() != null) {
					next.nudgeAdFetcher();
				}
			}
		}
	}

	synchronized void wake() {
		m_Ready = true;
		notify();
	}

	/**
	 * Waits at most once and clears the flag whichever way it returns, so each wake satisfies one
	 * wait.
	 */
	private synchronized void myWait() {
		if (!m_Ready) {
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
		m_Ready = false;
	}

	/**
	 * Ends the thread's loop on an empty queue and marks the fetcher suspended so checkSuspend can
	 * block.
	 */
	private  synchronized boolean running() {
		boolean result = true;
		if (m_RequestQ.isEmpty()) {
			m_FetchThread = null;
			m_Suspended = true;
			result = false;
		}
		return result;
	}


	/**
	 * The waiting thread cannot resume until this lock is released, so setting the flag after
	 * notifyAll still takes effect.
	 */
	public static void nudgeAllFetchers() {
		// wake every fetch thread and mark it ready
		synchronized (s_FetcherMap) {
			Collection<TorrozaAdFetcher> set = s_FetcherMap.values();
			for (Iterator<TorrozaAdFetcher> iterator = set.iterator(); iterator.hasNext();) {
				TorrozaAdFetcher adFetcher = iterator.next();
				synchronized (adFetcher) {
					adFetcher.notifyAll();
					adFetcher.m_Ready = true;
				}
			}
		}
	}

	/**
	 * Uses a single check rather than a loop, so one notifyAll from pauseBannar(false) releases
	 * every waiter.
	 */
	public static synchronized void checkPause(String pos) {
		if (s_BannarPaused) {
			try {
				TorrozaAdFetcher.class.wait();
			} catch (InterruptedException ex) {
			}
		}
	}

	private static boolean s_BannarPaused = false;

	/**
	 * Shares the class lock with checkPause, so setting the flag and waking waiters cannot
	 * interleave with a check.
	 */
	private static synchronized void pauseBannar(boolean off) {
		s_BannarPaused = off;
		if (!off) {
			TorrozaAdFetcher.class.notifyAll();
		}
	}

	private class FlushReport extends TimerTask {

		public FlushReport() {
		}

		@Override
		public void run() {
			int count = 0;
			synchronized (s_FetcherMap) {
				Collection<TorrozaAdFetcher> set = s_FetcherMap.values();
				for (Iterator iterator = set.iterator(); iterator.hasNext();) {
					TorrozaAdFetcher adFetcher = (TorrozaAdFetcher) iterator.next();
					count += adFetcher.m_RequestQ.size();
				}
			}
			// Flushes only if no fetcher has queued requests when the timer fires, so a context
			// added within the 500 ms suppresses the flush.
			if (count == 0) {
				AdReport.flushReport(true);
			}
		}
	}

	/** The FetchThread run method is started by add() when
	 * there is a request to display an ad and the ad fetcher is not already
	 * running.  The thread ends once the request queue is empty.
	 */
	private class FetchThread extends Thread {

		@Override
		public void run() {
			AdMaxPosition pos;
			TorrozaContext displayCtx;
			TorrozaContext fetchCtx;
			Ad ad = null;
			
			// Polls every 2 s until the user agent is known; an interrupt abandons the wait.
			if (TorrozaContext.s_UserAgent == null) {
				synchronized (TorrozaContext.class) {
					try {
						while (TorrozaContext.s_UserAgent == null) {
							TorrozaContext.class.wait(2000);
						}
					} catch (InterruptedException ex) {
					}
				}
			}

			while (running()) {
				fetchCtx = null;
				boolean suspended = true;
				synchronized (TorrozaAdFetcher.this) {
					// The scan stops at the first interstitial entry. For example, with [hidden
					// banner, unready interstitial, ready banner], fetchCtx stays null.
					for (Iterator iterator = m_RequestQ.iterator(); iterator.hasNext();) {
						TorrozaContext ctx = (TorrozaContext) iterator.next();
						if (ctx.visible()) {
							suspended = false;
						}
						if (ctx.readyForAdFetch()) {
							fetchCtx = ctx;
							break;
						}
						if (ctx.interstitialLayout() != null) break;
					}
				}
				// Written without the map lock and read by checkSuspend; a visible context then
				// wakes one suspended caller.
				m_Suspended = suspended;
				if (!suspended) {
					synchronized (s_FetcherMap) {
						s_FetcherMap.notify();
					}
				}
				pos = null;
				// Retries until rules exist for the position. Each miss waits 2 s, fails every
				// queued interstitial and then blocks in myWait; if any interstitial failed, the
				// loop exits with pos still null.
				while (pos == null) {
					pos = Rule.getPosition(position);
					if (pos == null) {
						TorrozaLog.i(position, "No AD fetch rules for position '" + position + "'");
						boolean interstitial = false;
						try {
							synchronized (TorrozaAdFetcher.this) {
								for (Iterator iterator = m_RequestQ.iterator(); iterator.hasNext();) {
									final TorrozaContext ctx = (TorrozaContext) iterator.next();
									if (ctx.interstitialLayout() != null) {
										// give the rules a moment, then fail the interstitial request
										TorrozaAdFetcher.this.wait(2000);
										interstitial = true;
										ctx.failed();
									}
								}
								myWait();  // blocks until the fetcher is woken
							}
						} catch (Exception e) {
						}
						if (interstitial) {
							break;
						}
					}
				}

				if (pos != null) {
					// An ad that showAd declined is kept, so no new fetch happens until it is
					// shown.
					if (ad == null) {
						// use the context ready for a fetch, otherwise any visible one; this can stay null
						displayCtx = fetchCtx;
						if (displayCtx == null) {
							synchronized (TorrozaAdFetcher.this) {
								// get any visible TorrozaContext
								for (Iterator iterator = m_RequestQ.iterator(); iterator.hasNext();) {
									TorrozaContext ctx = (TorrozaContext) iterator.next();
									if (ctx.visible()) {
										displayCtx = ctx;
										break;
									}
									if (ctx.interstitialLayout() != null) break;
								}
							}
						}
						if (displayCtx != null) {
							// Interstitial and banner threads both block here while an
							// interstitial fetch holds the pause.
							checkPause(position);
							// banner fetches pause while an interstitial is fetched, and yield to a showing interstitial
							if (displayCtx.interstitialLayout() != null) {
								pauseBannar(true);
							} else {
								TorrozaActivity.yieldToInterstitial();
							}

							// Runs outside the fetcher lock, so add and remove are not blocked
							// during the network call.
							ad = pos.fetchAd(displayCtx, displayCtx.getActivity());

							if (displayCtx.interstitialLayout() != null) {
								pauseBannar(false);
							}

						}
					}
					// With no ready context the thread sleeps until woken, and any ad fetched for
					// a visible context is kept for the next ready one.
					if (fetchCtx == null) {
						myWait();
					} else if (ad == null) {
						fetchCtx.failed();
					} else {
						// When showAd returns false, the ad is retried on the next pass.
						if (fetchCtx.showAd(ad)) {
							ad = null;
							// only banner ads are reported from here
							if (fetchCtx.interstitialLayout() == null) {
								AdReport.checkSendReport();
							}
						}
					}
				}
			}
		}

	}
}
