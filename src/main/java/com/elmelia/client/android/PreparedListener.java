/*
 * Handles the end of preparation: sets the view's state to 2, enables pause and forward seek,
 * notifies the view's own prepared listener, records the video size and applies any pending
 * seekWhenPrepared.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
	private VideoSurfaceView videoView;
	
	PreparedListener(final VideoSurfaceView videoSurfaceView) {
		this.videoView = videoSurfaceView;
	}

	@Override
	public final void onPrepared(MediaPlayer mediaPlayer) {
		videoView.currentState = 2;
		videoView.canPauseFlag = true;
		videoView.canSeekForwardFlag = true;
		if (videoView.preparedListener != null) videoView.preparedListener.onPrepared(videoView.mediaPlayer);
		videoView.videoWidth = mediaPlayer.getVideoWidth();
		videoView.videoHeight = mediaPlayer.getVideoHeight();
		int seekToPosition = videoView.seekWhenPrepared;
		if (seekToPosition != 0) videoView.seekTo(seekToPosition);
		// Playback starts only when targetState is 3 and, if the video has a size, the surface
		// already matches it; otherwise surfaceChanged starts it once the sizes agree.
		if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
			videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
			if (videoView.surfaceWidth == videoView.videoWidth && videoView.surfaceHeight == videoView.videoHeight) {
				if (videoView.targetState == 3) {
					videoView.start();
				} 
				else if (!videoView.isPlaying() &&
						(seekToPosition != 0
						|| videoView.getCurrentPosition() > 0)) {
				}
			}
		}
		else if (videoView.targetState == 3) {
			videoView.start();
		}
	}
}
