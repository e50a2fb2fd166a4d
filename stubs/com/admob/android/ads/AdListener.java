/*
 * Stand-in for the old AdMob SDK's listener interface (not the real SDK): what AdView tells the
 * app about its requests.
 */
package com.admob.android.ads;

public interface AdListener {

	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onReceiveRefreshedAd(AdView adView);

	void onFailedToReceiveRefreshedAd(AdView adView);
}
