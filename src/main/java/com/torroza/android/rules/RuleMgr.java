/*
 * Loads the ad rules from the Torroza server on a daemon Timer. start schedules the first RuleTask
 * once, and each run downloads, then schedules a fresh task an hour later on success or a minute
 * later on failure. download POSTs the shared form parameters with the stored cookies, keeps any
 * Set-Cookie values, turns an HTTP 200 JSON body into the installed Rule and nudges all fetchers.
 * The parameter and cookie helpers are public so other server calls can share them.
 */
package com.torroza.android.rules;

import android.os.Build;

import com.torroza.android.Constants;
import com.torroza.android.TorrozaAdFetcher;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Downloads the rules from the Torroza server, now and then again every hour (every minute while
 * it fails), and keeps what the server calls share: parameters and cookies.
 */
public class RuleMgr {

	private static final String s_LogSubTag = "RULE";
	private static final long RULES_PERIOD = 60 * 60 * 1000;
	private static final long RETRY_PERIOD = 60 * 1000;

	/**
	 * A daemon timer (true), so it does not keep the process alive; all rule tasks run one after
	 * another on its single thread.
	 */
	public static final Timer timer = new Timer("Torroza", true);
	public static Boolean s_HasKids = null;

	private static final Map<String, String> s_Cookies = new LinkedHashMap<String, String>();
	/**
	 * Guarded by the class lock of the synchronized start, so the task chain is begun once.
	 */
	private static boolean s_Started = false;

	public static synchronized void start() {
		if (!s_Started) {
			s_Started = true;
			timer.schedule(new RuleTask(), 0);
		}
	}

	private static class RuleTask extends TimerTask {
		@Override
		public void run() {
			// no download while no banner is shown anywhere
			TorrozaAdFetcher.checkSuspend();
			boolean ok = download();
			// A new task each time, because java.util.Timer refuses to schedule a TimerTask that
			// has already been scheduled.
			timer.schedule(new RuleTask(), ok ? RULES_PERIOD : RETRY_PERIOD);
		}
	}

	static boolean download() {
		HttpURLConnection con = null;
		try {
			URL url = new URL(Constants.ADMAX_SDK_URL_BASE + "/sdk/rules");
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(Constants.AD_REQUEST_TIMEOUT);
			con.setReadTimeout(Constants.AD_REQUEST_TIMEOUT);
			con.setDoOutput(true);
			con.setRequestProperty("Connection", "close");
			con.setRequestMethod("POST");
			// The User-Agent header is set only when a non-empty agent is known.
			if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0) {
				con.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
			}
			setCookies(con);
			OutputStream os = con.getOutputStream();
			os.write(getTorrozaRequestParams().toString().getBytes("UTF-8"));
			os.close();
			// getHeaderFields sends the request and reads the answer headers, so this must follow
			// writing the body; cookies are kept even when the status is not 200.
			saveCookies(con, s_LogSubTag);
			int respCode = con.getResponseCode();
			if (respCode != HttpURLConnection.HTTP_OK) {
				TorrozaLog.w(s_LogSubTag, "Rules download status = " + respCode);
				return false;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			// A parse error or a missing key throws; the catch returns false, so the previous
			// rules stay and the retry comes a minute later.
			Rule.set(new Rule(new JSONObject(body.toString("UTF-8"))));
			TorrozaLog.i(s_LogSubTag, "New rules");
			TorrozaAdFetcher.nudgeAllFetchers();
			return true;
		} catch (Exception e) {
			TorrozaLog.w(s_LogSubTag, "Rules download exception: " + e.toString());
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Appends "&name=value", the value URL-encoded; null or empty values are left out.
	 */
	public static void appendParams(StringBuilder sb, String name, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		try {
			// Every parameter after the first sdkv= needs the leading '&'; for example name "x"
			// with value "a b" appends "&x=a+b".
			sb.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
		}
	}

	/**
	 * The form parameters every call to the Torroza server carries.
	 */
	public static StringBuilder getTorrozaRequestParams() {
		StringBuilder sb = new StringBuilder("sdkv=").append(Constants.ADMAX_SDK_VERSION);
		appendParams(sb, "dcn", TorrozaAdManager.getDCN());
		appendParams(sb, "uid", TorrozaContext.getUuid());
		appendParams(sb, "op", TorrozaContext.getOperator());
		appendParams(sb, "os", "Android " + Build.VERSION.RELEASE);
		appendParams(sb, "dev", Build.MANUFACTURER + " " + Build.MODEL);
		return sb;
	}

	public static void setCookies(HttpURLConnection con) {
		StringBuilder sb = new StringBuilder();
		synchronized (s_Cookies) {
			// The LinkedHashMap keeps the cookies in the order they were first received, giving
			// "a=1; b=2".
			for (Map.Entry<String, String> c : s_Cookies.entrySet()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(c.getKey()).append('=').append(c.getValue());
			}
		}
		if (sb.length() > 0) {
			con.setRequestProperty("Cookie", sb.toString());
		}
	}

	/**
	 * Keeps the name=value of each Set-Cookie of the answer (this sends the request).
	 */
	public static void saveCookies(HttpURLConnection con, String logTag) {
		for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
			// The status line's entry has a null key.
			if (h.getKey() == null || !h.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String cookie : h.getValue()) {
				// Keeps the part before the first ';' and drops the attributes; eq > 0 rejects
				// pairs with no name. A later cookie with the same name replaces the value.
				String pair = cookie.split(";", 2)[0];
				int eq = pair.indexOf('=');
				if (eq > 0) {
					synchronized (s_Cookies) {
						s_Cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
					TorrozaLog.d(logTag, "Cookie " + pair.substring(0, eq).trim());
				}
			}
		}
	}
}
