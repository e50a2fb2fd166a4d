package com.elmelia.client.android;

import android.view.View;
import android.widget.Button;

/**
 * Turns the bSkip label into a working skip button and attaches the touch toggle to the video. It
 * must run on the UI thread.
 */
final class EnableSkipRunnable implements Runnable {
	final SkipTimerTask task;
	private final View.OnTouchListener touchListener;

	EnableSkipRunnable(SkipTimerTask skipTimerTask, View.OnTouchListener touchListener) {
		this.task = skipTimerTask;
		this.touchListener = touchListener;
	}

	@Override
	public void run() {
		task.controller.videoView.setOnTouchListener(touchListener);
		((Button) task.controller.viewsByName.get("bSkip")).setText("Skip");
		((Button) task.controller.viewsByName.get("bSkip")).setClickable(true);
		((Button) task.controller.viewsByName.get("bSkip")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip reports action 1, sends the tsk trackers, then pauses the video.
				task.controller.session.handleAction(1);
				AdVideoController.trackEvents(task.controller.adData, task.controller.videoView, AdUtils.AdEvents.tsk); 	    
				task.controller.pauseVideo();
			}
		});
	}
}
