package com.torroza.android;

import android.view.View;

/**
 * What an ad gives to be displayed: its view (null when the ad shows itself) and the ad.
 */
public abstract class AdLayout {

	public abstract View getView();

	public Ad getAd() {
		return null;
	}

	/**
	 * Called when another layout replaces this one; does nothing by default.
	 */
	public void destroyWebView() {
	}
}
