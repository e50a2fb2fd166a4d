package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives one ad screen: builds the layout, plays the ad video, and maps session lifecycle
 * callbacks onto the player. It is registered as the session's listener in the constructor.
 */
final class AdVideoController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener, AdDialogActivity.AdEventListener {


	AdDialogActivity session;
	Activity activity;

	private LinearLayout rootLayout;
	VideoSurfaceView videoView;
	Map<String, View> viewsByName = new HashMap<String, View>();

	AdPlistParser.AdItem adData;
	long elapsedMillis = 0L;
	/**
	 * True from the start of prepareVideo until onPrepared, so resumeVideo never calls start on a
	 * player that is not yet prepared.
	 */
	private final AtomicBoolean preparing = new AtomicBoolean(false);


	AdVideoController(Activity activity, AdDialogActivity session) {
		this.activity = activity;
		this.session = session;
		session.setListener(this);
		this.rootLayout = new LinearLayout(activity);
		this.rootLayout.setOrientation(LinearLayout.VERTICAL);
		this.rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		this.rootLayout.setBackgroundColor(Color.BLACK);
	}


	private void createButton(String text, String name, boolean clickable) {
		Button newButton = new Button(activity);
		newButton.setText(text);
		
		GradientDrawable normalGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xAA888888, 0xAA333333});
		normalGradient.setCornerRadius(10f);
		GradientDrawable greyGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF333333, 0xFF888888});
		greyGradient.setCornerRadius(10f);

		StateListDrawable buttonBackground = new StateListDrawable();
		buttonBackground.addState(new int[] { android.R.attr.state_pressed }, greyGradient);
		buttonBackground.addState(new int[] {}, normalGradient);

		newButton.setBackgroundDrawable(buttonBackground);
				
		newButton.setTextSize(15);
		newButton.setPadding(10, 0, 10, 0);
		newButton.setTextColor(0xAAFFFFFF);
		viewsByName.put(name, newButton);
		newButton.setClickable(clickable);
	}

	/**
	 * With no ad loaded, a preapp session shows dialog 7 and polls every 300 ms. Any other type
	 * goes straight to action 5.
	 */
	void showAd() {
		adData = session.loadAd();
		if (adData != null) {
			buildLayout();
		} else if (session.adType == AdType.preapp) {
			session.activity.showDialog(7);
			scheduleAdCheck(300L);
		} else {
			session.handleAction(5);
		}
	}


	/**
	 * Must run on the UI thread because it creates views; AdCheckTask reaches it through
	 * ShowAdRunnable.
	 */
	void buildLayout() {
		String skipText = (session.adType == AdType.preapp) ? "Loading app ..." : "";
		createButton("Ads by iElmelia", "bElmelia", false);
		createButton(skipText, "bSkip", false);
		createButton("Learn more", "bLearnMore", true);

		// Setup the learn-more button
		((Button) viewsByName.get("bLearnMore")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvents(adData, videoView, AdUtils.AdEvents.tcl);
				session.handleAction(2);
			}
		});

		LinearLayout topLayout = new LinearLayout(activity);
		topLayout.setOrientation(LinearLayout.HORIZONTAL);
		TableLayout tableLayout = new TableLayout(activity);
		tableLayout.setStretchAllColumns(true);
		tableLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TableRow tableRow = new TableRow(activity);
		tableRow.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		tableRow.addView(viewsByName.get("bElmelia"));
		tableRow.addView(viewsByName.get("bSkip"));
		tableLayout.addView(tableRow);
		this.rootLayout.addView(tableLayout);

		videoView = new VideoSurfaceView(activity);
		
		// Height 10 with weight 1 lets the video take all vertical space left between the top row
		// and the learn-more button.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10);
		layoutParams.setMargins(1, 2, 1, 2);
		layoutParams.weight = 1.0f;
		videoView.setLayoutParams(layoutParams);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		this.rootLayout.addView(videoView);
		this.rootLayout.addView(viewsByName.get("bLearnMore"));

		// Enable skipping once the minimum viewing time has passed
		Timer timer = new Timer("ChangeSkipButton", true);
		// The delay is read in seconds and scheduled in milliseconds, for example 5 becomes 5000
		// ms. The timer thread is a daemon, so it does not keep the process alive.
		timer.schedule(new SkipTimerTask(this, this), 1000 * AdUtils.skipSecs.get());
		AdUtils.AdLogger.info(this, "Allow skip after " + 1000 * AdUtils.skipSecs.get() + "ms.");

		// A false return means the file could not be opened, so the activity is closed instead of
		// reporting action 4.
		if (!prepareVideo()) {
			this.activity.finish();
		} else {
			session.handleAction(4);
		}
	}

	void scheduleAdCheck(long delayMillis) {
		Timer timer = new Timer("AdCheckTimer", true);
		timer.schedule(new AdCheckTask(this, delayMillis), delayMillis);
	}

	/**
	 * This override pauses playback and onResume resumes it; onStop below releases the player once
	 * the activity finishes.
	 */
	@Override
	public void onPause() {
		pauseVideo();
	}

	@Override
	public void onResume() {
		resumeVideo();
	}

	private FileInputStream adFile = null;
	/**
	 * Returns true once the video source is queued on the UI thread. Errors inside that runnable
	 * are only logged and do not change the result. A missing file name or unopened file throws
	 * and returns false.
	 */
	private boolean prepareVideo() {
		// Set up the video, make sure no exception thrown
		this.preparing.set(true);
		try {
			if (adData.fileName != null) {
				adFile = AdUtils.openCachedFile(this.activity, adData.fileName);
			}
			if (adFile == null) {
				throw new FileNotFoundException(adData.fileName);
			}
			// adFile is never null past the check above, so the URL branch in the runnable is not
			// reached from here.
			final FileInputStream fileStream = adFile;
			final String fileUrl = adData.fileUrlLq;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (fileStream != null) {
							AdUtils.AdLogger.warn(this, "requested file=" + activity.getFilesDir().getAbsolutePath() + "/" + adData.fileName);
							videoView.setVideoFileDescriptor(fileStream.getFD());
						} else {
							AdUtils.AdLogger.warn(this, "requested url=" + fileUrl);
							videoView.setVideoURI(Uri.parse(fileUrl));
						}
						trackEvents(adData, videoView, AdUtils.AdEvents.tvi); 
					} catch (Exception e) {
						AdUtils.AdLogger.warn(this, e.toString());
					}
				}
			});
			return true;
		} catch (Exception e) {
			AdUtils.AdLogger.warn(this, "Error setting up video to run. " + e.toString());
			return false;
		}
	}

	//Override the abstract method to listen for errors in the MediaPlayer;
	//if so, finish this adTransition
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AdUtils.AdLogger.error(this, "OnError called");
		activity.finish();
		// Returning true marks the error as handled, so no completion callback follows.
		return true;
	}

	//Override the abstract method to listen for when Video loads
	@Override
	public void onPrepared(MediaPlayer mp) {
		AdUtils.AdLogger.debug(this, "Prepared called");
		// Cleared before resumeVideo so that its not-preparing guard allows start.
		preparing.set(false);
		resumeVideo();
	}

	//Override abstract method to listen for when Video completes
	@Override
	public void onCompletion(MediaPlayer mp) {
		AdUtils.AdLogger.debug(this, "Completion called");
		// Waits one second after the video ends before reporting action 3 and the tae tracker.
		Timer timer = new Timer("WaitForABitAtEnd", true);
		timer.schedule(new WaitAtEndTask(this), 1000);
	}

	//Override the abstract method to listen for KeyStrokes;
	//its hard to accidentally press a key anyway, but we may as well block them.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume and mute keys return false so the system still handles them. All other keys
		// except an enabled back press fall through and are consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MUTE:
			return false;
		case KeyEvent.KEYCODE_HOME:
			this.activity.finish();
			return false;
		case KeyEvent.KEYCODE_BACK:
			// Back acts as skip only after SkipTimerTask has made bSkip clickable. Before then it
			// is consumed.
			if (((Button) viewsByName.get("bSkip")).isClickable()) {
				session.handleAction(1);
				trackEvents(adData, videoView, AdUtils.AdEvents.tsk);
				pauseVideo();
				return false;
			}
			break;
		}

		// Return true to "eat" this event, so that it isnt handled by anything else
		AdUtils.AdLogger.debug(this, "Ignoring " + event.toString() + "button");
		return true;
	}

	@Override
	public void onStop() {
		// A stopped screen may come back, and its surface then reopens the same file.
		if (!activity.isFinishing()) {
			return;
		}
		// Release the player; onPause has paused it already
		if (videoView != null) {
			videoView.release();
		}
		// Closes the stream that holds the descriptor given to the player, and nulls it so the
		// close happens only once.
		if (adFile != null) {
			try {
				adFile.close();
			} catch (Exception e) {
				AdUtils.AdLogger.warn(this, "Error while closing the ad's file input stream: " + e);
			}
			adFile = null;
		}
	}

	@Override
	public Dialog createDialog(final int id) {
		ProgressDialog dialog = null;
		// Only id 7 builds a dialog; every other id returns null.
		switch (id) {
		case 7: {
			dialog = new ProgressDialog(activity);
			dialog.setMessage("Loading...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
		}
		break;
		}
		return dialog;
	}

	void pauseVideo() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (videoView != null && videoView.isPlaying()) {
						videoView.pause();
					}
				} catch (Exception e) {
					AdUtils.AdLogger.warn(this, "Caught exception trying to resume video - " + e);
				}
			}
		});
	}

	/**
	 * Skips start while preparing, because onPrepared will start playback itself.
	 */
	private void resumeVideo() {		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (videoView != null && !videoView.isPlaying() && !preparing.get()) {
						videoView.start();
					}
				} catch (Exception e) {
					AdUtils.AdLogger.debug(this, "Caught exception trying to resume video - " + e);
				}
			}
		});
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Touch toggles play and pause. It is attached only once skipping is
						// enabled.
						if (videoView.isPlaying()) {
							videoView.pause();
						} else {
							videoView.start();
						}
					} catch (Exception e) {
						AdUtils.AdLogger.debug(this, "Caught exception trying to respond to touch - " + e);
					}
				}
			});
		} catch (Exception e) {
			AdUtils.AdLogger.warn(this, "caught expception:" + e.toString());
		}
		// Returning false leaves the touch unconsumed for other handlers.
		return false;
	}

	View getView() {
		return this.rootLayout;
	}


	/**
	 * Sends one request per tracker URL for the event, with the current position inserted as whole
	 * seconds. For example, 12 345 ms becomes 12, and a negative position is clamped to 0. It does
	 * nothing when the item, its trackers, or that event's list is null.
	 */
	static void trackEvents(AdPlistParser.AdItem adItem, VideoSurfaceView videoView, AdUtils.AdEvents eventType) {
		if (adItem!=null && adItem.trackers!=null && adItem.trackers.get(eventType)!=null) {
			int elapsedSeconds = videoView.getCurrentPosition() / 1000;
			if (elapsedSeconds < 0) elapsedSeconds = 0;
			for (String url : adItem.trackers.get(eventType)) {
				url = AdUtils.replaceTokens(url, AdUtils.buildTimingParams(elapsedSeconds));
				url = AdUtils.signUrl(url);
				new TrackingRequest().execute(new String[]{url});
			}	    
		}
	}
}
