package com.elmelia.client.android;

/**
 * Dismisses the loading dialog, then builds the ad layout on the UI thread.
 */
final class ShowAdRunnable implements Runnable {

	ShowAdRunnable(AdCheckTask adCheckTask) {
		this.task = adCheckTask;
	}

	private AdCheckTask task;
	@Override
	public void run() {
		task.controller.session.dismissDialog(7);
		task.controller.buildLayout();
	}
}
