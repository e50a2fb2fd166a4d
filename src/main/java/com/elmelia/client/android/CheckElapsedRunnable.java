package com.elmelia.client.android;

/**
 * Adds one poll interval and gives up after more than 2000 ms. With 300 ms steps that happens on
 * the seventh check, at 2100 ms.
 */
final class CheckElapsedRunnable implements Runnable {
	private final long delayMillis;

	CheckElapsedRunnable(AdCheckTask adCheckTask, long delayMillis) {
		this.task = adCheckTask;
		this.delayMillis = delayMillis;
	}

	private AdCheckTask task;
	@Override
	public void run() {
		task.controller.elapsedMillis += delayMillis;
		if (task.controller.elapsedMillis > 2 * 1000l) {
			task.controller.session.dismissDialog(7);
			task.controller.session.handleAction(5);
		} else {
			task.controller.scheduleAdCheck(delayMillis);
		}
	}
}
