/*
 * Abstract base that keeps an Activity and an AdType and declares the dialog creation, key
 * handling, resume/pause/stop, layout setup and ad and type getters that each subclass must
 * supply.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

abstract class AdActivityBase {
	Activity activity;
	AdType adType;

	AdActivityBase(Activity activity, AdType adType) {
		this.activity = activity;
		this.adType = adType;
	}

	AdActivityBase() {
	}

	abstract Dialog createDialog(int id);

	abstract boolean onKeyDown(int keyCode, KeyEvent event);

	abstract void onResume();

	abstract void onPause();

	abstract void onStop();

	abstract void setupLayout();

	abstract AdPlistParser.AdItem getAd();

	abstract AdType getType();
}
