package com.elmelia.client.android;

import java.util.TimerTask;

/**
 * Runs on a daemon timer one second after completion and defers the end handling to the UI thread.
 */
final class WaitAtEndTask extends TimerTask {
	final AdVideoController outer;

	WaitAtEndTask(AdVideoController adVideoController) {
		this.outer = adVideoController;
	}

	@Override
	public void run() {
		try {
			outer.activity.runOnUiThread(new ShowEndRunnable(this));
		} catch (Exception e) {
			AdUtils.AdLogger.warn(this, "caught expception:" + e.toString());
		}
	}
}
