/*
 * Logs a player error, sets both the current and the target state to -1, and passes the error to
 * the view's own error listener if one is set.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

final class ErrorListener implements MediaPlayer.OnErrorListener {
	private VideoSurfaceView videoView;
	
	ErrorListener(final VideoSurfaceView videoSurfaceView) {
		this.videoView = videoSurfaceView;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
		Log.e(videoView.TAG, "Error: " + framework_err + "," + impl_err);
		videoView.currentState = -1;
		videoView.targetState = -1;
		/* If an error handler has been supplied, use it and finish. */
		if (videoView.errorListener != null && videoView.errorListener.onError(videoView.mediaPlayer, framework_err, impl_err)) return true;
		// Returns true whether or not the delegate handled it, so the player does not go on to
		// call its completion listener.
		return true;
	}
}
