/*
 * Stand-in for the AdWhirl mediation layout (not the real SDK, no ad service): with a key it
 * shows a plain placeholder ad and tells its interface on the UI thread; without a key it stays
 * empty and gone.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdWhirlLayout extends RelativeLayout {

	/** The app's hook for the "generic" network, called each time an ad is placed. */
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	private AdWhirlInterface m_Interface;

	public AdWhirlLayout(Activity context, final String keyAdWhirl) {
		super(context);
		if (keyAdWhirl == null || keyAdWhirl.trim().length() == 0) {
			setVisibility(GONE);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				TextView ad = new TextView(getContext());
				ad.setText("Ad (" + keyAdWhirl + ")");
				ad.setTextColor(Color.BLACK);
				ad.setBackgroundColor(Color.rgb(0xFF, 0xA0, 0x30));
				ad.setGravity(Gravity.CENTER);
				addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (m_Interface != null)
					m_Interface.adWhirlGeneric();
			}
		});
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
		m_Interface = adWhirlInterface;
	}
}
