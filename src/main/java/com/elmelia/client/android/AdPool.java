package com.elmelia.client.android;

import android.content.Context;

import com.elmelia.client.android.AdPlistParser.AdItem;
import com.elmelia.client.android.AdUtils.AdEvents;

import java.util.Vector;

/**
 * {@link AdPool} holds a collection of ads that can be recycled when ads are
 * reloaded.
 */
final class AdPool {

    /** Collection of ads that can be recycled. */
    private static Vector<AdItem> pool = new Vector<AdItem>();

    /** Object to lock on whenever we are accessing shared data, poolLock. */
    private static final Object poolLock = new Object();

    /**
     * Find an ad entry.  If pool is non-empty, it returns an entry
     * from the pool, otherwise it picks a random banner ad.
     *
     * @param context
     *
     * @return an ad entry
     */
    static AdItem obtain(Context context) {
        synchronized (poolLock) {
            if (pool.size() != 0) {
                return pool.remove(0);
            }
            // With an empty pool, a random banner ad is chosen for each call. The lock is held
            // during that lookup.
            return AdPlistParser.findRandomAd(context, AdType.banner, false);
        }
    }

    /**
     * Recycle the entry.  This adds the entry to the pool so it can be
     * reused instead of going back out to set up a new ad.  An entry
     * is only recycled if its displayMillisLeft value is positive.
     *
     * @param ad an entry that can be put back in our pool
     */
    static void recycle(AdItem ad) {
        synchronized (poolLock) {
            // Ads with a displayMillisLeft of zero or less are never pooled.
            if (ad.displayMillisLeft > 0) {
            	pool.add(ad);
            }
        }
    }

    
    static void sendTrackers(AdItem ad, AdEvents event) {
    	// if we have trackers for the given event, then send the
        // them back to the ad-server for tracking
        if ((ad != null) &&
           ((ad.trackers != null) &&
            (ad.trackers.get(event) != null)) &&
            ((ad.displayMillisLeft >= AdUtils.refreshInterval() ||
             (event != AdEvents.tvi)))) {
            for(String tracker : ad.trackers.get(event)) {
                String finalUrl = AdUtils.replaceTokens(tracker, AdUtils.buildTimingParams(-1));
                finalUrl = AdUtils.signUrl(finalUrl);

                // Each tracker URL is sent as its own background request, so this call does not
                // block on the network.
                new TrackingRequest().execute(finalUrl);
            }
        }
    }
}
