package com.elmelia.client.android;

import android.view.View;

import java.util.TimerTask;

/**
 * Fires on a daemon timer thread and moves skip enabling onto the UI thread, since views may only
 * change there.
 */
final class SkipTimerTask extends TimerTask {
	final AdVideoController controller ;
	private final View.OnTouchListener touchListener;

	SkipTimerTask(AdVideoController adVideoController, View.OnTouchListener touchListener) {
		controller = adVideoController;
		this.touchListener = touchListener;
	}

	@Override
	public void run() {
		try {
			controller.activity.runOnUiThread(new EnableSkipRunnable(this, touchListener));
		} catch (Exception e) {
			AdUtils.AdLogger.warn(this, "caught expception:" + e.toString());
		}
	}
}
