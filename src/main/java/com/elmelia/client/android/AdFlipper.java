package com.elmelia.client.android;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * Holds the video page and the companion page of an interstitial.
 */
final class AdFlipper extends ViewFlipper {

	/**
	 * Built only in code; there is no constructor for XML inflation.
	 */
	AdFlipper(Context context) {
		super(context);
	}
}
