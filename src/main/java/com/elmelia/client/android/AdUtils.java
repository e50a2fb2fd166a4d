/*
 * Provides shared helpers for an ad client. initialize loads skip, channel, banner and per-type
 * cache limits from AdDatabase into static atomics, and reads the device's Android ID once. The
 * build*Params methods produce maps from bracketed regex tokens to values. replaceTokens
 * substitutes those values into a URL template, and signUrl finishes it by inserting an MD5 over
 * the query, a path buildAdUrl runs end to end. initialize should run first, or the di token stays
 * "noinit". The cache helpers resolve names in one subdirectory of the app cache dir, and AdLogger
 * writes INFO and above to the system log under one tag.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class AdUtils {

	enum AdEvents {
		tvi, tcl, tsk, tae
	};

	/**
	 * Renders each byte as two lowercase hex digits, so a 16-byte MD5 becomes 32 characters.
	 * Masking with 0xff maps negative bytes to 0..255, and values below 0x10 are zero-padded
	 * because toHexString drops the leading zero: 0x0a gives "0a", 0xff gives "ff".
	 */
	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			if ((bytes[i] & 0xff) < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Yields the prefix AdLogger puts before each message. For an object it keeps the class name
	 * after the last dot, so a class named Foo in any package gives "Foo" and a nested class keeps
	 * its "$" part; a name with no dot gives index 0 and is kept whole.
	 */
	static String simpleName(Object o) {
		String name;
		if (o == null) {
			name = "";
		} else if (o instanceof String) {
			name = (String) o;
		} else {
			name = o.getClass().getName();
			int index = name.lastIndexOf('.') + 1;
			if (index > 0) {
				name = name.substring(index);
			}
		}
		return name;
	}

	/**
	 * Closing the PrintWriter flushes it into the StringWriter, so the returned text holds the
	 * whole trace, including causes.
	 */
	static String stackTraceToString(Exception ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		return writer.toString();
	}

	/**
	 * Keys are regular expressions and values are replaceAll replacement strings, which is why
	 * keys escape their brackets, and a value containing $ or a backslash is read as a group
	 * reference. Every occurrence of each token is replaced, in the HashMap's unspecified order.
	 */
	static String replaceTokens(String str, Map<String, String> paramMap) {
		String original = str;
		for (String token : paramMap.keySet()) {
			String value = paramMap.get(token);
			str = str.replaceAll(token, value);
		}
		String log = original + " converted to " + str;
		return str;
	}

	/**
	 * deviceId is read as initialize left it. UTF-8 is a required charset on every Java platform,
	 * so the empty catch is not reached and the dt token is always present. Only dt is
	 * URL-encoded; the other values go in as given.
	 */
	static Map<String, String> buildParams(String cid, String adId, AdType type, String apiKey) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("\\[vdo_ver\\]", "2_8_A");
		map.put("\\[vdo_ak\\]", apiKey);
		map.put("\\[vdo_ci\\]", cid);
		map.put("\\[vdo_ai\\]", adId);
		try {
			map.put("\\[vdo_dt\\]", URLEncoder.encode("A_" + Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		map.put("\\[vdo_di\\]", deviceId);
		map.put("\\[vdo_at\\]", type.toString());
		return map;
	}

	//Add network information
	private static Map<String, String> buildNetworkParams(String cid, String adId, AdType type, String apiKey, Context ctx) {
		// Wi-Fi wins when both radios report available. getNetworkInfo returns null on a device
		// without that radio type, and the resulting exception, like a missing network-state
		// permission, ends in "unknown".
		Map<String, String> map = buildParams(cid, adId, type, apiKey);		
		String networkType;
		
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo carrier = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			if (wifi.isAvailable()) {
				networkType = "wifi";
			} else if (carrier.isAvailable()) {
				networkType = "carrier";
			} else {
				networkType = "unknown";
			}
		} 
		catch (Exception e) {
			AdLogger.debug("ADSDK", "No permission to access network state");
			networkType = "unknown";
		}
		AdLogger.debug("ADSDK", Build.VERSION.RELEASE);
		AdLogger.debug("ADSDK", "network type = " + networkType);
		AdLogger.debug("ADSDK", "StartTime = " + VDO.getStartTimeSec(ctx));
		AdLogger.debug("ADSDK", "Duration " + ((System.currentTimeMillis()/1000) - VDO.getStartTimeSec(ctx)));
		map.put("\\[vdo_nt\\]", networkType);
		map.put("\\[vdo_st\\]", VDO.getStartTimeSec(ctx) + "");
		// du is whole seconds since VDO.getStartTimeSec, e.g. now 1000 s and start 940 s gives
		// "60"; the millisecond division truncates.
		map.put("\\[vdo_du\\]", ((System.currentTimeMillis()/1000) - VDO.getStartTimeSec(ctx)) + "");
		map.put("\\[vdo_os\\]", Build.VERSION.RELEASE);
		return map;
	}
	
	/**
	 * A negative duration is sent as "na", e.g. -1 gives "na" and 12 gives "12"; ts is the current
	 * Unix time in whole seconds.
	 */
	static Map<String, String> buildTimingParams(int duration) {
		String duration_str = duration >= 0 ? (new Integer(duration)).toString() : "na";
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("\\[vdo_du\\]", duration_str);
		hashMap.put("\\[vdo_ts\\]", new Long(System.currentTimeMillis() / 1000L).toString());
		return hashMap;
	}

	//Add the event's measure code (its name without the leading 't')
	static void putMeasure(Map<String, String> map, AdUtils.AdEvents event) {
		// replaceFirst takes "t" as a regex that matches only the literal letter, so tae gives
		// "ae" and tcl gives "cl".
		map.put("\\[vdo_measure\\]", event.toString().replaceFirst("t", ""));
	}

	/**
	 * Set even when reading settings failed, so a failed read is not retried and the defaults stay
	 * for the process.
	 */
	private static boolean initialized = false;
	//SETTINGS
	static String skipKey = "skipas";
	static String channelIdKey = "channelid";
	static String maxCachedKey = "maxcached";

	//KEY:VALUES
	static AtomicInteger skipSecs = new AtomicInteger(5);
	/**
	 * Atomics let other threads read values that initialize changes; a stored "channelid" setting
	 * replaces -1, and bannerSecs feeds refreshInterval.
	 */
	static AtomicInteger channelId = new AtomicInteger(-1);
	static AtomicInteger bannerSecs = new AtomicInteger(30);
	/**
	 * Replaced in initialize by ANDROID_ID or a fixed fallback.
	 */
	private static String deviceId = "noinit";

	//CACHE
	private static String cacheDirName = "vdo_239vhqeqf";
	static String cachePrefix = "vdo_239vhqeqf_";

	/**
	 * A setting absent from the database keeps its default. A parse or database error stops the
	 * remaining reads but keeps what was already applied, e.g. a bad channelid leaves skipSecs
	 * updated and every maxCached at default. The finally closes the database either way.
	 */
	static synchronized void initialize(Context ctx) {
		if (!initialized) {
			AdDatabase database = null;
			try {
				database = new AdDatabase(ctx).open();
				String skipStr = database.getSetting(skipKey);
				if (skipStr != null) {
					int newVal = Integer.parseInt(skipStr);
					skipSecs.set(newVal);
					String log = "Using DB value for skipSecs - " + skipSecs.get();
				} else {
					String log = "Keeping default value for skipSecs - " + skipSecs.get();
				}

				String chIdStr = database.getSetting(channelIdKey);
				if (chIdStr != null) {
					int newVal = Integer.parseInt(chIdStr);
					channelId.set(newVal);
					String log = "Using DB value for chId - " + channelId.get();
				} else {
					String log = "Keeping default value for chId - " + skipSecs.get();
				}

				// One optional setting per AdType, keyed by getMaxCachedKey, sets that type's
				// maxCached counter.
				AdType[] values = AdType.values();
				for (AdType type : values) {
					String value = database.getSetting(getMaxCachedKey(type));
					if (value != null) {
						int newVal = Integer.parseInt(value);
						type.maxCached.set(newVal);
						String log = "Using DB value for maxCached: " + type + " - " + type.maxCached.get();
					} else {
						String log = "Keeping default value for maxCached: " + type + " - " + type.maxCached.get();
					}
				}

				String bannerSecsStr = database.getSetting("bannersec");
				if (bannerSecsStr != null) {
					int newVal = Integer.parseInt(bannerSecsStr);
					bannerSecs.set(newVal);;
				}
			} catch (Throwable th) {
				AdLogger.info("AdSdk.initialize", "Exception while updating channel settings. " + th);
			} finally {
				if (database != null) {
					database.close();
				}
			}
			initialized = true;
			// ANDROID_ID can be null, and the fallback keeps the di token non-null.
			deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null) {
				deviceId = "NO_ID_FROM_ANDROID";
			}
			new AdDatabase(ctx).open().close();
		}
	}

	/**
	 * Banner refresh period in milliseconds, e.g. the default 30 s gives 30000.
	 */
	static int refreshInterval() {
		return 1000*bannerSecs.get();
	}

	/**
	 * Joins "maxcached", a dot and the type's toString.
	 */
	static String getMaxCachedKey(AdType type) {
		return maxCachedKey + "." + type; 
	}

	//Replace the sign token with a salted MD5 of the query between '?' and "&t="
	static String signUrl(String str) {
		String md5 = "";
		int startIndex = str.indexOf('?') + 1;
		int stopIndex = str.indexOf("&t=");
		// startIndex is one past '?', so a URL without '?' gives 0. For "a?x=1&t=[vdo_sign]", '?'
		// sits at 1 and "&t=" at 5, so "x=1" is hashed. Without "&t=" after the '?', md5 stays
		// empty.
		if (startIndex >= 0 && startIndex < str.length() && stopIndex > startIndex && stopIndex < str.length()) {
			String subStr = str.substring(startIndex, stopIndex);
			// The digest covers the query plus a fixed suffix, not the bare query.
			subStr += "test string to check logging";
			try {
				MessageDigest cript = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				md5 = toHex(cript.digest(subStr.getBytes()));
				String log =  "substr:" + subStr + ". " + "md5:" + md5 + ". str:" + str;
			} catch(Exception ex) {
				AdLogger.info("AdSdk", "Exception while creating digest");
			}
		}
		// Only the first sign token is replaced, and with an empty string when no hash was made,
		// so the URL never keeps the raw token.
		str = str.replaceFirst("\\[vdo_sign\\]", md5);
		return str;
	}

	/**
	 * FileNotFoundException is declared but every open failure is swallowed, so callers test for
	 * null instead.
	 */
	static FileInputStream openCachedFile(Context context, String fileName) throws FileNotFoundException{
		File cacheDir = new File(context.getCacheDir() , cacheDirName);
		File adSrcFile = new File(cacheDir, fileName);
		//null is returned if the file can't be opened
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(adSrcFile);
		} catch(Exception ex) {
			//ignore
		}
		return fi;
	}

	/**
	 * A missing file or any failure is ignored; File.delete reports failure only by its discarded
	 * boolean.
	 */
	static void deleteCachedFile(Context context, String fileName) {
		try {
			File cacheDir = new File(context.getCacheDir() , cacheDirName);
			File adSrcFile = new File(cacheDir, fileName);
			adSrcFile.delete();
		} catch (Exception ex) {
			//ignore
		}
	}
	
	/**
	 * Both names resolve in the same cache subdirectory, and renameTo's result is not passed back.
	 */
	static void renameCachedFile(Context context, String fileName1, String fileName2) {
		File cacheDir = new File(context.getCacheDir() , cacheDirName);
		File file1 = new File(cacheDir, fileName1);
		File file2 = new File(cacheDir, fileName2);
		
		file1.renameTo(file2);
	}

	/**
	 * mkdir on an existing directory just returns false, and the stream truncates any earlier
	 * content; unlike openCachedFile, a failed open throws to the caller.
	 */
	static FileOutputStream openCacheOutput(Context context, String fileName) throws FileNotFoundException{
		File cacheDir = new File(context.getCacheDir() , cacheDirName);
		try {
			cacheDir.mkdir();
		} catch(Exception ex) {
			AdLogger.warn("", "Exception while creating AdSdk cache dir: " + cacheDir);
		}
		File adSrcFile = new File(cacheDir, fileName);
		return new FileOutputStream(adSrcFile);
	}

	/**
	 * Check whether a cached file is valid or not; an invalid file is deleted
	 * @param context the android context
	 * @param fileName The name of the file
	 * @return true if the cached file can be opened
	 */
	static boolean isAdFileValid(Context context, String fileName) {
		boolean fileValid = false;
		try{
			FileInputStream stream = AdUtils.openCachedFile(context, fileName);
			if (stream != null) {
				fileValid = true;
				stream.close();
				// Caught by the Throwable clause below, which skips the debug line, so an openable
				// file returns true.
				throw new Throwable("We won't check the signature for the file.");
			}
			AdLogger.debug("checkAdFileValidity", "fileValid=" + fileValid + ". " + "bytes = " + 0);
		} catch (Exception ex) {
			AdLogger.info("checkAdFileValidity", "Exception while checking file " + fileName + ": " + ex);
		} catch (Throwable th) {
			String tempStr = "Throwable: " + th;
		}
		// Only a file that could not be opened reaches here with fileValid false, and it is
		// removed so it is not offered again.
		if (!fileValid) {
			AdUtils.deleteCachedFile(context, fileName);
		}
		return fileValid;
	}

	/**
	 * Same directory the other cache helpers use; it is not created here.
	 */
	static File getCacheDir(Context context) {
		return new File(context.getCacheDir() , cacheDirName);
	}

	/**
	 * The literal ids "cid" and "adid" and AdType.preapp feed tokens this template does not
	 * contain. The template contains ver, di, ak, nt, dt, st, du, os and sign. Signing must follow
	 * token replacement, because the hash covers the filled query.
	 */
	static String buildAdUrl(String apiKey, Context ctx) {
		String sign;
		sign = "http://serve.adserver.example/adserver/iphone.php?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]&dt=[vdo_dt]&al=0.0&lo=0.0&lt=0.0&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]";
		Map<String, String> paramMap = buildNetworkParams("cid", "adid", AdType.preapp, apiKey, ctx);
		String url = replaceTokens(sign, paramMap);
		url = signUrl(url);
		return url;
	}

	/**
	 * With minLevel INFO, debug and verbose calls are dropped, since Log.VERBOSE and Log.DEBUG
	 * sort below Log.INFO.
	 */
	final static class AdLogger {
		private static int minLevel = Log.INFO;

		static void error(Object o, String msg) {
			println(Log.ERROR, o, msg);
		}

		static void warn(Object o, String msg) {
			println(Log.WARN, o, msg);
		}

		static void info(Object o, String msg) {
			println(Log.INFO, o, msg);
		}

		static void debug(Object o, String msg) {
			println(Log.DEBUG, o, msg);
		}

		static void verbose(Object o, String msg) {
			println(Log.VERBOSE, o, msg);
		}

		private static void println(final int ltype, Object o, String msg) {
			if (ltype >= minLevel) {
				Log.println(ltype, "VDO", simpleName(o) + ":" + msg);
			}
		}

	}
}; //util
