package com.elmelia.client.android;

import java.util.TimerTask;

/**
 * Timer-thread step of the preapp poll. It retries the load and hands the result to the UI thread.
 */
final class AdCheckTask extends TimerTask {
	final AdVideoController controller;
	private final long delayMillis;

	AdCheckTask(AdVideoController adVideoController, long delayMillis) {
		controller = adVideoController;
		this.delayMillis = delayMillis;
	}

	@Override
	public void run() {
		// Runs on the timer thread, so the load happens off the UI thread.
		controller.adData = controller.session.loadAd();
		if (controller.adData != null) {
			try {
				controller.activity.runOnUiThread(new ShowAdRunnable(this));
			} catch (Exception e) {
				AdUtils.AdLogger.warn(this, "caught expception:" + e.toString());
				controller.activity.finish();
			}
		} else {
			try {
				controller.activity.runOnUiThread(new CheckElapsedRunnable(this, delayMillis));
			} catch (Exception e) {
				AdUtils.AdLogger.warn(this, "caught expception:" + e.toString());
				controller.session.activity.finish();
			}
		}
	}
}
