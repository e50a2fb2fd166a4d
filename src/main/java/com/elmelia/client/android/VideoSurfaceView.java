/*
 * Plays one video from a Uri or a FileDescriptor on a SurfaceView and provides the
 * MediaPlayerControl calls a MediaController needs. The source setters store the source and call
 * openVideo, which builds and asynchronously prepares a new MediaPlayer only once surfaceHolder is
 * set. currentState tracks what the player is doing and targetState what callers asked for; the
 * listener objects built with this view receive the player's events. Control calls act on the
 * player only in a playback state and otherwise just record the request.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.io.IOException;

final class VideoSurfaceView extends SurfaceView implements MediaController.MediaPlayerControl {
	String						TAG						= "VVidView";

	/**
	 * Values used here: -1 error, 0 idle, 1 preparing, 3 started, 4 paused; isInPlaybackState
	 * treats any value except -1, 0 and 1 as playable.
	 */
	int							currentState				= 0;
	/**
	 * Requested state, which start and pause set even before the player is prepared.
	 */
	int							targetState				= 0;

	// All the stuff we need for playing and showing a video
	private Uri							pendingUri;
	private FileDescriptor				pendingFd;

	SurfaceHolder				surfaceHolder				= null;
	MediaPlayer					mediaPlayer				= null;

	int							videoWidth;
	int							videoHeight;
	int							surfaceWidth;
	int							surfaceHeight;

	MediaPlayer.OnCompletionListener		completionListener;
	MediaPlayer.OnPreparedListener			preparedListener;
	int							bufferPercentage;
	MediaPlayer.OnErrorListener				errorListener;
	/**
	 * Position saved by seekTo while the player is not yet playable; the source setters set it
	 * back to 0.
	 */
	int							seekWhenPrepared;
	boolean						canPauseFlag;
	boolean						canSeekForwardFlag;
	private Context				context;
	/**
	 * -1 means unknown; it is reset on each open and whenever getDuration finds no playable
	 * player.
	 */
	private int					cachedDuration;

	/**
	 * These listeners are attached anew to each MediaPlayer that openVideo creates.
	 */
	private MediaPlayer.OnVideoSizeChangedListener	videoSizeListener		= new VideoSizeListener(this);

	private MediaPlayer.OnPreparedListener	internalPreparedListener	= new PreparedListener(this);

	private MediaPlayer.OnCompletionListener	internalCompletionListener	= new CompletionListener(this);

	private MediaPlayer.OnErrorListener			internalErrorListener		= new ErrorListener(this);
	private MediaPlayer.OnInfoListener				internalInfoListener= new InfoListener(this);
	private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new BufferingListener(this);

	private SurfaceHolder.Callback				surfaceCallback			= new SurfaceCallback(this);

	public VideoSurfaceView(Context context) {
		super(context);
		this.context = context;
		initVideoView();
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fits the video's aspect ratio into the given space. Example: a 640x360 video in
		// 1080x1920 gives 640*1920 > 360*1080, so height becomes 360*1080/640 = 607 and width
		// stays 1080.
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			if (videoWidth * height > videoHeight * width) {
				height = videoHeight * width / videoWidth;
			} else if (videoWidth * height < videoHeight * width) {
				width = videoWidth * height / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		getHolder().addCallback(surfaceCallback);
		// Push-buffer surfaces are the type MediaPlayer output needs on older Android releases.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = 0;
		targetState = 0;
	}

	/**
	 * If no surface exists yet, openVideo returns and the stored Uri waits for a later openVideo
	 * call.
	 */
	public final void setVideoURI(Uri uri) {
		seekWhenPrepared = 0;
		pendingUri = uri;
		openVideo();
		requestLayout();
		invalidate();
	}

	public final void setVideoFileDescriptor(FileDescriptor fd) {
		seekWhenPrepared = 0;
		pendingUri = null;
		pendingFd = fd;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Unlike resetPlayer(false), this also clears targetState, so an earlier start request is
	 * dropped.
	 */
	public final void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = 0;
			targetState = 0;
		}
	}

	/**
	 * Asks the music service to pause, frees any previous player while keeping targetState, then
	 * sets up and prepares a new player asynchronously. An IOException or IllegalArgumentException
	 * marks both states as errors and calls the internal error listener with the partly built
	 * player.
	 */
	final void openVideo() {
		if (surfaceHolder == null)
			return;

		if (pendingUri == null && pendingFd == null) {
			return;
		}
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		context.sendBroadcast(i);

		resetPlayer(false);

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			cachedDuration = -1;
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnInfoListener(internalInfoListener);
			mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
			bufferPercentage = 0;
			if(pendingUri!=null)
			mediaPlayer.setDataSource(context, pendingUri);
			else mediaPlayer.setDataSource(pendingFd);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			// Preparation finishes asynchronously; later states are set by the listeners.
			currentState = 1;
		} catch (IOException ex) {
			Log.w(TAG, "Unable to open content: u=" + pendingUri + ", f=" + pendingFd, ex);
			currentState = -1;
			targetState = -1;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalArgumentException ex) {
			Log.w(TAG, "Unable to open content: u=" + pendingUri + ", f=" + pendingFd, ex);
			currentState = -1;
			targetState = -1;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
	}

	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		completionListener = l;
	}

	public final void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		errorListener = l;
	}

	/**
	 * With false, the requested state survives, so openVideo can replace the player without losing
	 * an earlier start or pause.
	 */
	void resetPlayer(boolean clearTargetState) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = 0;
			if (clearTargetState) {
				targetState = 0;
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		// Touch and trackball events are never consumed, so they go on to the views behind.
		return false;
	}

	@Override
	public final boolean onTrackballEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void start() {
		// The request is recorded even when the player is not playable yet.
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = 3;
		}
		targetState = 3;
	}

	@Override
	public final void pause() {
		if (isInPlaybackState()) {
			// Only a player that is actually playing is paused, so currentState stays as it is
			// otherwise.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				currentState = 4;
			}
		}
		targetState = 4;
	}

	@Override
	public final int getDuration() {
		if (isInPlaybackState()) {
			// The first positive duration is kept; zero or negative results are asked for again on
			// the next call.
			if (cachedDuration > 0) {
				return cachedDuration;
			}
			cachedDuration = mediaPlayer.getDuration();
			return cachedDuration;
		}
		cachedDuration = -1;
		return cachedDuration;
	}

	@Override
	public final int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public final void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			// Outside a playback state the position is saved in seekWhenPrepared instead.
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	@Override
	public final boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public final int getBufferPercentage() {
		if (mediaPlayer != null) {
			return bufferPercentage;
		}
		return 0;
	}

	private boolean isInPlaybackState() {
		// Preparing (1) is excluded as well as idle and error, so controls never touch a player
		// that is not yet prepared.
		return (mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1);
	}

	@Override
	public final int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public final boolean canPause() {
		return canPauseFlag;
	}

	@Override
	public final boolean canSeekBackward() {
		// Backward seeking is always reported as unsupported; canPause and canSeekForward return
		// the package-visible flags.
		return false;
	}

	@Override
	public final boolean canSeekForward() {
		return canSeekForwardFlag;
	}
}
