package com.elmelia.client.android;

/**
 * Reports action 3 first, then sends the tae trackers using the final playback position.
 */
final class ShowEndRunnable implements Runnable {

	ShowEndRunnable(WaitAtEndTask waitAtEndTask) {
		this.task = waitAtEndTask;
	}

	private WaitAtEndTask task;
	@Override
	public void run() {
		task.controller.session.handleAction(3);
		AdVideoController.trackEvents(task.controller.adData, task.controller.videoView, AdUtils.AdEvents.tae); 	    
	}
}
