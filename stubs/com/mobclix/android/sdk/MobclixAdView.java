/*
 * Stand-in for the Mobclix SDK's banner view (not the real SDK, no ad service): shows a plain
 * placeholder ad.
 */
package com.mobclix.android.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MobclixAdView extends RelativeLayout {

	public MobclixAdView(Activity context) {
		super(context);
		TextView ad = new TextView(context);
		ad.setText("Ad");
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.rgb(0x80, 0x30, 0xA0));
		ad.setGravity(Gravity.CENTER);
		addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
