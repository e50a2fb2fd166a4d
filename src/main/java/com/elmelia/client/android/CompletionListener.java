/*
 * On completion, sets the view's current and target state to 5 and forwards the event with the
 * view's player to the view's own completion listener if one is set.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
	private VideoSurfaceView videoView;
	
	CompletionListener(final VideoSurfaceView videoSurfaceView) {
		this.videoView = videoSurfaceView;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		videoView.currentState = 5;
		videoView.targetState = 5;
		if (videoView.completionListener != null) videoView.completionListener.onCompletion(videoView.mediaPlayer);
	}
}
