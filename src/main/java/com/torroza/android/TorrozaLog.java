/*
 * Every message goes to the single tag Constants.SDK_LOG. The two-argument forms prefix the
 * sub-tag in brackets: tag "RULE" with "New rules" is logged as "[RULE] New rules".
 */
package com.torroza.android;

import android.util.Log;

/**
 * The library's log: one Android log tag, with the position or part as a sub-tag.
 */
public final class TorrozaLog {

	/**
	 * Only static members, so no instances.
	 */
	private TorrozaLog() {
	}

	private static String msg(String tag, String msg) {
		return "[" + tag + "] " + msg;
	}

	public static void v(String msg) {
		Log.v(Constants.SDK_LOG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(Constants.SDK_LOG, msg(tag, msg));
	}

	public static void d(String msg) {
		Log.d(Constants.SDK_LOG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(Constants.SDK_LOG, msg(tag, msg));
	}

	public static void i(String tag, String msg) {
		Log.i(Constants.SDK_LOG, msg(tag, msg));
	}

	public static void w(String tag, String msg) {
		Log.w(Constants.SDK_LOG, msg(tag, msg));
	}

	public static void e(String tag, String msg) {
		Log.e(Constants.SDK_LOG, msg(tag, msg));
	}
}
