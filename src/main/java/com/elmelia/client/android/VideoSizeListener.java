/*
 * Keeps the view's video size in step with the player, reading it from the player instead of the
 * callback arguments, and fixes the holder to that size unless either dimension is zero.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
	private VideoSurfaceView videoView;
	
	VideoSizeListener(final VideoSurfaceView videoSurfaceView) {
		this.videoView = videoSurfaceView;
	}
	
	@Override
	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoView.videoWidth = mp.getVideoWidth();
		videoView.videoHeight = mp.getVideoHeight();
		if (videoView.videoWidth != 0 && videoView.videoHeight != 0) videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
	}
}
