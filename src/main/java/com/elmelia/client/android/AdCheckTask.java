package com.elmelia.client.android;

import java.util.TimerTask;

/**
 * Timer-thread step of the preapp poll. It retries the load and hands the result to the UI thread.
 */
final class AdCheckTask extends TimerTask {
	final AdVideoController outer;
	private final long delayMillis;

	AdCheckTask(AdVideoController adVideoController, long delayMillis) {
		outer = adVideoController;
		this.delayMillis = delayMillis;
	}

	@Override
	public void run() {
		// Runs on the timer thread, so the load happens off the UI thread.
		outer.adData = outer.session.loadAd();
		if (outer.adData != null) {
			try {
				outer.activity.runOnUiThread(new ShowAdRunnable(this));
			} catch (Exception e) {
				AdUtils.AdLogger.warn(this, "caught expception:" + e.toString());
				outer.activity.finish();
			}
		} else {
			try {
				outer.activity.runOnUiThread(new CheckElapsedRunnable(this, delayMillis));
			} catch (Exception e) {
				AdUtils.AdLogger.warn(this, "caught expception:" + e.toString());
				outer.session.activity.finish();
			}
		}
	}
}
