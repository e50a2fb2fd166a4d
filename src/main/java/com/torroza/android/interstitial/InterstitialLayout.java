package com.torroza.android.interstitial;

import android.app.Activity;
import android.content.Intent;

import com.torroza.android.Ad;
import com.torroza.android.TorrozaActivity;

/**
 * Where an interstitial context shows its ads: full screen, one at a time, hosted by TorrozaActivity.
 */
public class InterstitialLayout {

	/**
	 * Shows the activity of an SDK interstitial, or with no intent the ad's own view; false when
	 * another one is showing.
	 */
	public boolean add(Activity act, Intent intent, Ad ad) {
		// The false answer when another interstitial is showing comes from
		// TorrozaActivity.showInterstitial.
		return TorrozaActivity.showInterstitial(act, intent, ad);
	}
}
