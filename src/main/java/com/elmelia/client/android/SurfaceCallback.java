/*
 * Links the surface lifecycle to playback: creation stores the holder and opens the video, and
 * destruction clears the holder and resets the player. On a size change it records the surface
 * size, and when a player exists, targetState is 3 and the video size matches, it applies any
 * pending seek and starts playback.
 */
package com.elmelia.client.android;

import android.view.SurfaceHolder;

final class SurfaceCallback implements SurfaceHolder.Callback {
	private VideoSurfaceView videoView;
	
	SurfaceCallback(final VideoSurfaceView videoSurfaceView) {
		this.videoView = videoSurfaceView;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		videoView.surfaceWidth = w;
		videoView.surfaceHeight = h;
		boolean isValidState = (videoView.targetState == 3);
		boolean hasValidSize = (videoView.videoWidth == w && videoView.videoHeight == h);
		if (videoView.mediaPlayer != null && isValidState && hasValidSize) {
			if (videoView.seekWhenPrepared != 0) videoView.seekTo(videoView.seekWhenPrepared);
			videoView.start();
		}
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		videoView.surfaceHolder = holder;
		videoView.openVideo();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		videoView.surfaceHolder = null;
		videoView.resetPlayer(true);
	}
}
