/*
 * Logs each info code pair at error level under the view's tag and returns false, which leaves the
 * info unhandled.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

final class InfoListener implements MediaPlayer.OnInfoListener {
	private VideoSurfaceView videoView;
	
	InfoListener(final VideoSurfaceView videoSurfaceView) {
		this.videoView = videoSurfaceView;
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e(videoView.TAG, "MP Info: " + what + "," + extra);
		return false;
	}
}
