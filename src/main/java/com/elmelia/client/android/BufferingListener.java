/*
 * Stores each buffering percentage the player reports in the view's bufferPercentage and logs it
 * at verbose level under the view's tag.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	private VideoSurfaceView videoView;
	
	BufferingListener(final VideoSurfaceView videoSurfaceView) {
		this.videoView = videoSurfaceView;
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		videoView.bufferPercentage = percent;
		Log.v(videoView.TAG, "MP Buffer:" + percent);
	}
}
