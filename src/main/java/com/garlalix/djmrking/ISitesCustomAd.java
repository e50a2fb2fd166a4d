package com.garlalix.djmrking;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * The house (Garlalix) ad: a page loaded from the ad link into the browser's ad container.
 */
public class ISitesCustomAd {

	private static BrowserActivity mActivity;
	
	private static LinearLayout mAdLayout;
	
	private static WebView mAdWebView;
	
	/**
	 * Remembers the activity and the container the ad is shown in.
	 */
	public static void setLayout(BrowserActivity inActivity, LinearLayout inLayout) {
		mActivity = inActivity;
		mAdLayout = inLayout;
		// A new container needs a new WebView, so it is built again on the next displayAd.
		mAdWebView = null;
	}
	
	/**
	 * Loads the ad from the url into the container; it is shown only when the screen is not
	 * rotated (orientation 0), otherwise the container is hidden.
	 */
	public static void displayAd(String adUrl, int orientation) {
		// Does nothing until setLayout has been called, or when the url is null or empty.
		if (mAdLayout == null || adUrl == null || adUrl.equals(""))
			return;
		if (mAdWebView == null) {
			mAdWebView = new WebView(mActivity);
			// Full width and 50 pixels high.
			mAdWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 50));
			// The WebView is made once per container and replaces whatever the container held.
			mAdLayout.removeAllViews();
			mAdLayout.addView(mAdWebView);
		}
		mAdWebView.loadUrl(adUrl);
		if (orientation == 0) {
			mAdLayout.setVisibility(View.VISIBLE);
		} else {
			mAdLayout.setVisibility(View.GONE);
		}
	}
}
