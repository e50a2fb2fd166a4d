/*
 * Stand-in for the Mobclix SDK's 320x50 banner view (not the real SDK): the placeholder of
 * MobclixAdView.
 */
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {

	public MobclixMMABannerXLAdView(Activity context) {
		super(context);
	}
}
