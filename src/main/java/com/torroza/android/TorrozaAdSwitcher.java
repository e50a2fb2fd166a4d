package com.torroza.android;

import android.view.View;

interface TorrozaAdSwitcher {

	/**
	 * TorrozaAdLayout calls this each time an ad page finishes loading.
	 */
	void addAdView(View view);
	View removeAdView();

	void setAnimationType(String type);
	
	boolean animated();
}
