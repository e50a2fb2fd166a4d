/*
 * Keeps the library's process-wide state in static volatile fields. initialize stores the key,
 * records the start time once, and starts the utilities and the cache service with the application
 * context. The event methods forward to whichever listener is set at the moment, or do nothing
 * when none is.
 */
package com.elmelia.client.android;

import android.content.Context;

/**
 * Entry point of the video-ad library: initialization, ad availability and ad events.
 */
public final class VDO {

	/** Receives the ad events; the callbacks can arrive off the UI thread. */
	public interface AdEventListener {
		void adStart(int adType);
		void noAdsAvailable(int adType, int timeToWait);
		void adShown(int adType);
	}

	private static volatile String apiKey;
	private static volatile long startTimeSec;
	private static volatile AdEventListener listener;

	private VDO() {
	}

	public static synchronized void initialize(String key, Context ctx) {
		// The services get the application-wide context, not the caller's context, which may be an
		// activity.
		Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		apiKey = key;
		// Only the first initialize records the time, in seconds since the epoch; later calls keep
		// it.
		if (startTimeSec == 0) {
			startTimeSec = System.currentTimeMillis() / 1000;
		}
		AdUtils.initialize(appCtx);
		AdCacheService.getInstance(appCtx, key);
	}

	public static boolean isAdAvailable(int adType, Context ctx) {
		AdType type = AdType.fromCode(adType);
		// An unknown code makes fromCode return null, so this returns false without searching for
		// an ad.
		return type != null && AdPlistParser.findRandomAd(ctx, type, false) != null;
	}

	public static void setListener(AdEventListener l) {
		listener = l;
	}

	public static boolean isInitialized(Context ctx) {
		// The context is ignored; initialize with a null key leaves this false.
		return apiKey != null;
	}

	public static String getApiKey(Context ctx) {
		return apiKey;
	}

	public static long getStartTimeSec(Context ctx) {
		return startTimeSec;
	}

	public static void adStart(int adType) {
		// The volatile field is read once, so a concurrent setListener(null) cannot clear it
		// between the check and the call.
		AdEventListener l = listener;
		if (l != null) {
			l.adStart(adType);
		}
	}

	public static void adShown(int adType) {
		AdEventListener l = listener;
		if (l != null) {
			l.adShown(adType);
		}
	}

	public static void noAdsAvailable(int adType, int timeToWait) {
		AdEventListener l = listener;
		if (l != null) {
			l.noAdsAvailable(adType, timeToWait);
		}
	}
}
