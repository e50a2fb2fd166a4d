/*
 * Hosts one interstitial through an AdDialogActivity session made in onCreate. Dialog creation and
 * key presses go only to the session. The resume, pause and stop callbacks reach it after the
 * superclass has run.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The interstitial screen; the int extra vik_adType (44289 pre-app, 44290 in-app) picks the ad type.
 */
public class VDOActivity extends Activity {
	private AdDialogActivity session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unknown vik_adType extra gives a null ad type, which is passed on as is.
		session = new AdDialogActivity(this, AdType.fromCode(getIntent().getIntExtra("vik_adType", 0)), null);
		session.setupLayout();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return session.createDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The session's answer replaces the default key handling, including the back key.
		return session.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		session.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		session.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		session.onStop();
	}
}
