package com.elmelia.client.android;

import java.util.TimerTask;

/**
 * Runs on a daemon timer one second after completion and defers the end handling to the UI thread.
 */
final class WaitAtEndTask extends TimerTask {
	final AdVideoController controller;

	WaitAtEndTask(AdVideoController adVideoController) {
		this.controller = adVideoController;
	}

	@Override
	public void run() {
		try {
			controller.activity.runOnUiThread(new ShowEndRunnable(this));
		} catch (Exception e) {
			AdUtils.AdLogger.warn(this, "caught expception:" + e.toString());
		}
	}
}
