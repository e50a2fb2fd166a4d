/*
 * Shows banner ads in a RelativeLayout that swaps in a new banner image on each timer tick. Once
 * VDO reports it is initialized, enableAds makes the view visible and starts a Timer that calls
 * requestAd every second until the first ad arrives, then switches to the refresh interval.
 * requestAd takes an ad from AdPool, loads its bitmap through a static LRU cache, and posts a new
 * ImageView to the UI thread, where it either replaces the old banner at once or flips in through
 * FlipRunnable. Window focus and visibility callbacks cancel the timer and restart it later, and
 * releaseAd subtracts the time each ad was on screen from its displayMillisLeft. refreshTimer,
 * currentAd, firstAdPending and emptyRequestCount are guarded by synchronized(this), because the
 * timer thread and the UI thread both change them.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VDOView extends RelativeLayout {
	/**
	 * Limit for emptyRequestCount, which counts roughly seconds without an ad: 1 per request
	 * before the first ad, refreshInterval/1000 per request after it.
	 */
	private static final int	MINIMUM_NETWORK_UNAVAILABLE_TIME	= 120;
	private Handler				handler								= new Handler();						// posts banner
																										// updates to the
																										// UI thread
	private AdPlistParser.AdItem			currentAd							= null;
	/**
	 * Banner now on screen; only UI-thread code replaces it, either directly or when the second
	 * half of a flip ends.
	 */
	private ImageView			currentBanner;
	private Context				context;
	/**
	 * Set once by enableAds so that setup, and the first polling timer, happen only once per view.
	 */
	private boolean				adsEnabled							= false;
	/**
	 * True from enableAds until an ad is shown; it selects 1-second polling over the refresh
	 * schedule and lets scheduleAdTimer run even when refreshing is off.
	 */
	private boolean				firstAdPending;
	private int					emptyRequestCount					= 0;
	private Timer				refreshTimer;
	private boolean				shouldRefresh						= true;
	/**
	 * A value of 1 selects the flip transition and any other value replaces the banner at once;
	 * the field starts at 0, but the XML attribute defaults to 1.
	 */
	private int					animationStyle						= 0;
	/**
	 * Smaller of the screen's two sides, so the width cap is the same in both orientations, e.g.
	 * 480 for a 480x800 screen.
	 */
	private int					deviceWidth;
	/**
	 * Static, so every VDOView shares it; it is created lazily with capacity 10.
	 */
	private static BitmapLruCache<String, Bitmap> imageCache			= null;
	private long				adShownTime, adHiddenTime;
	private Bitmap				adBitmap;

	public VDOView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Stays hidden until VDO is ready; a later setVisibility(VISIBLE) goes through enableAds.
		if (!VDO.isInitialized(getContext().getApplicationContext()))
			setVisibility(RelativeLayout.INVISIBLE);

		this.context = context;
		deviceWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources()
				.getDisplayMetrics().heightPixels);

		AdUtils.AdLogger.debug(this, "deviceWidth = " + deviceWidth + "\t height = "
				+ context.getResources().getDisplayMetrics().heightPixels);
		if (attrs != null) {
			// Attributes are read from the app's own resource namespace.
			String namespace = "http://schemas.android.com/apk/res/" + this.context.getPackageName();
			shouldRefresh = attrs.getAttributeBooleanValue(namespace, "shouldRefresh", true);
			animationStyle = attrs.getAttributeUnsignedIntValue(namespace, "animationStyle", 1);
		}
		AdUtils.AdLogger.debug(this, "VDOView contructor");
		// Does nothing yet if VDO is not initialized; focus or visibility callbacks try again
		// later.
		enableAds();
	}

	public VDOView(Context context) {
		this(context, null, 0);
	}

	public VDOView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * These fields are set after the delegated constructor has already run enableAds, so they
	 * affect only later scheduling and banners, not the first polling timer.
	 */
	public VDOView(Context context, boolean shouldRefresh, int animationStyle) {
		this(context, null);

		this.shouldRefresh = shouldRefresh;
		this.animationStyle = animationStyle;
	}

	/**
	 * Returns true only on the call that does the setup. Order matters: super.setVisibility (which
	 * avoids the enableAds call in the override) and firstAdPending must both be set before
	 * scheduleAdTimer, which refuses to run on a hidden view or when refreshing is off with no
	 * first ad pending.
	 */
	private boolean enableAds() {
		synchronized (this) {
			boolean retVal = false;
			if (VDO.isInitialized(context.getApplicationContext()) && !adsEnabled) {
				AdUtils.AdLogger.debug(this, "ENABLING ADS");
				AdUtils.initialize(context.getApplicationContext());
				AdCacheService.getInstance(context, VDO.getApiKey(context.getApplicationContext()));
				super.setVisibility(VISIBLE);
				firstAdPending = true;
				setFocusable(true);
				setClickable(true);
				retVal = true;
				scheduleAdTimer(1000, 1000);
				adsEnabled = true;
			}
			return retVal;
		}
	}

	/**
	 * Runs on the Timer thread; the UI work it needs is posted through handler.
	 */
	final void requestAd() {
		AdUtils.AdLogger.debug(this, "Visibility in request Ad = " + getVisibility());
		if (getVisibility() != VISIBLE) {
			AdUtils.AdLogger.warn(this, "Banner Ad View is not visible so aborting the ad request");
			return;
		}
		// The timer is cancelled, not paused; onWindowFocusChanged or onWindowVisibilityChanged
		// starts a new one.
		if (getWindowVisibility() != VISIBLE || !hasWindowFocus()) {
			AdUtils.AdLogger.warn(this, "Window is not visible so aborting");
			synchronized (this) {
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
			}
			return;
		}
		synchronized (this) {
			AdPlistParser.AdItem ad = AdPool.obtain(context);
			// loadBitmap returns null when the file cannot be read; such an ad counts as none, and
			// the banner shown keeps its ad.
			Bitmap bitmap = (ad == null) ? null : loadBitmap(ad.fileName);
			if (bitmap != null) {
				currentAd = ad;
				adBitmap = bitmap;
				AdUtils.AdLogger.debug(this, "lastAd = " + currentAd.toString());
				AdUtils.AdLogger.debug(this, "IMAGE INFO: Width = " + adBitmap.getWidth() + "\t Height = "
						+ adBitmap.getHeight());
				final VDOView view = this;
				final ImageView banner = new ImageView(context);

				handler.post(new Runnable() {

					@Override
					public final void run() {
						try {
							// banners keep a 320x48 aspect ratio
							android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
									Math.min(view.getMeasuredWidth(), view.deviceWidth), Math.min(view
											.getMeasuredWidth(), view.deviceWidth)
											* 48
											/ 320);
							AdUtils.AdLogger.debug(this, "device Width = " + view.deviceWidth + "\twidth = "
									+ params.width + "\theight = " + params.height);
							banner.setLayoutParams(params);
							banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
							banner.setImageBitmap(adBitmap);
							banner.setId(1);

							adShownTime = System.currentTimeMillis();

							view.addView(banner);

							// The whole view first turns 0 to -90 degrees while the new banner is
							// GONE; FlipRunnable then shows it and turns 90 to 0, removing the old
							// banner only at the end.
							if (view.animationStyle == 1) {
								banner.setVisibility(RelativeLayout.GONE);
								final float centerX = view.getWidth() / 2.0f;
								final float centerY = view.getHeight() / 2.0f;
								final float depthZ = -0.40f * view.getWidth();
								FlipAnimation rotation = new FlipAnimation(0, -90, centerX, centerY, depthZ, true);
								rotation.setDuration(700);
								rotation.setFillAfter(true);
								rotation.setInterpolator(new AccelerateInterpolator());
								rotation.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										handler.post(new FlipRunnable(banner)); // start 90 - 0 degree flip
									}
								});
								view.startAnimation(rotation);
							} else {
								// Without a flip, the old banner is removed before the new one
								// becomes current, so at most one banner stays attached.
								if (view.currentBanner != null) {
									view.removeView(view.currentBanner);
								}
								view.currentBanner = banner;
							}
							// Sent only if every step above succeeded, because any exception skips
							// to the catch.
							AdPool.sendTrackers(currentAd, AdUtils.AdEvents.tvi);
							VDO.adShown(AdType.banner.code);

						} catch (Exception e) {
							AdUtils.AdLogger.debug(this, "SIGHHHHHHHHHHHHHHHH!!!!");
						}
					}
				});
				// After the first ad, the first run waits displayMillisLeft ms and later runs wait the
				// refresh interval.
				if (firstAdPending) { // This is the first AD to be shown so switch to the regular refresh schedule
					// This is cleared before scheduleAdTimer, so when shouldRefresh is false no
					// new timer starts and the view keeps its first ad.
					firstAdPending = false;
					if (refreshTimer != null) {
						refreshTimer.cancel();
					}
					refreshTimer = null;
					AdUtils.AdLogger.debug(this, "THis was the first AD:");
					// displayMillisLeft is used as a delay; releaseAd lowers it by the time shown, and a
					// delay of zero or less runs at once.
					scheduleAdTimer(currentAd.displayMillisLeft, AdUtils.refreshInterval());
				}
				emptyRequestCount = 0;
			} else {
				// Example with a 30000 ms interval: each empty refresh adds 30, so the fifth one
				// reaches 150, passes 120, reports, and resets the count to 0.
				if (firstAdPending) {
					emptyRequestCount++;
					if (emptyRequestCount > MINIMUM_NETWORK_UNAVAILABLE_TIME) { // tell the app that no ads are
																					// available
						VDO.noAdsAvailable(AdType.banner.code, 1);
						emptyRequestCount = 0;
					}
				} else {
					emptyRequestCount += AdUtils.refreshInterval() / 1000;
					if (emptyRequestCount > MINIMUM_NETWORK_UNAVAILABLE_TIME) { // tell the app that no ads are
																					// available
						VDO.noAdsAvailable(AdType.banner.code, AdUtils.refreshInterval() / 1000);
						emptyRequestCount = 0;
					}
				}
			}
		}
	}

	/**
	 * Does nothing while refreshTimer exists, so callers that want a new schedule must cancel it
	 * and set it to null first. A negative initialDelay, left when displayMillisLeft has run out,
	 * becomes 0.
	 */
	private void scheduleAdTimer(long initialDelay, long period) { // setup AD request timer
		AdUtils.AdLogger.debug(this, "Visibility in request timer = " + getVisibility());

		if (getVisibility() != VISIBLE) {
			AdUtils.AdLogger.debug(this, "View is not visible so ignoring the ad request timer setup");
			return;
		}
		if (!VDO.isInitialized(context.getApplicationContext())) {
			AdUtils.AdLogger.warn(this, "VDO is not initialized so aborting the timer setup");
			return;
		}
		// With refreshing off, only the polling for the first ad may be scheduled.
		if (!shouldRefresh && !firstAdPending) {
			AdUtils.AdLogger.warn(this, "Refreshing is disabled");
			return;
		}
		AdUtils.AdLogger.debug(this, "Invalidating the view");

		synchronized (this) {
			AdUtils.AdLogger.debug(this, "Setting up Timer:" + initialDelay + "\t" + period);
			if (refreshTimer == null) {
				// The ad shown counts its time from here again.
				adShownTime = System.currentTimeMillis();
				refreshTimer = new Timer();
				final VDOView view = this;
				refreshTimer.schedule(new TimerTask() {

					@Override
					public final void run() {

						AdUtils.AdLogger.debug(this, "Requesting new AD");
						view.requestAd();
					}
				}, initialDelay > 0 ? initialDelay : 0, period);
			}
		}
	}

	/**
	 * Turning rotation on resumes from the current state. Turning it off cancels the timer only
	 * after the first ad, so polling for that ad goes on.
	 */
	public void rotateBanners(boolean shouldRotate) {
		shouldRefresh = shouldRotate;
		if (shouldRefresh) {
			if (firstAdPending) {
				scheduleAdTimer(1000, AdUtils.refreshInterval());
			} else {
				// Waits only the time the current ad still has left.
				if (currentAd != null)
					scheduleAdTimer(currentAd.displayMillisLeft, AdUtils.refreshInterval());
				else {
					scheduleAdTimer(AdUtils.refreshInterval(), AdUtils.refreshInterval());
				}
			}
		} else if (!firstAdPending && refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	public void setAnimationStyle(int style) {
		animationStyle = style;
	}

	@Override
	public void setVisibility(int visibility) {
		// enableAds must run before super.setVisibility; it sets VISIBLE itself first so that its
		// timer setup passes the visibility check.
		if (visibility == VISIBLE) {
			enableAds();
		}
		AdUtils.AdLogger.debug(this, "SUPER SETTING VISIBILITY =" + visibility);
		super.setVisibility(visibility);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		// Height follows the 320x48 banner ratio: a width of 720 on a 480 device gives 480 x 72.
		setMeasuredDimension(Math.min(width, deviceWidth), Math.min(width, deviceWidth) * 48
				/ 320);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		AdUtils.AdLogger.debug(this, "onFocusChanged");
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (hasFocus()) {
			// ENTER or DPAD_CENTER opens the ad only while the view has focus; super still gets
			// the key.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
				AdUtils.AdLogger.debug(this, "Key " + keyCode + " has been clicked... so bye bye kansas!!!");
				openAdLink();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each ACTION_UP opens the ad link, and super still handles the event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			openAdLink();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		// Below 160x24, half of 320x48, the view hides itself. The timer then keeps firing, but
		// requestAd returns early.
		if (width >= 160 && height >= 24) {
			if (getVisibility() == GONE) {
				setVisibility(VISIBLE);
			}
		} else {
			if (getVisibility() == VISIBLE) {
				setVisibility(GONE);
			}
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// GONE keeps the ad instead of recycling it, so its remaining display time is still there
		// when the window is shown again.
		if (visibility == GONE) {
			releaseAd(false);
		} else if (visibility == VISIBLE && refreshTimer == null) {
			if (!adsEnabled)
				enableAds();
			else if (!firstAdPending) {
				// Same restart rules as onWindowFocusChanged: poll each second before the first
				// ad, else wait the rest of the current ad.
				if (currentAd != null) {
					scheduleAdTimer(currentAd.displayMillisLeft, AdUtils.refreshInterval());
				} else
					scheduleAdTimer(AdUtils.refreshInterval(), AdUtils.refreshInterval());
			} else
				scheduleAdTimer(1000, 1000);
		}
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	public int getVisibility() {
		return super.getVisibility();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		AdUtils.AdLogger.debug(this, "Windows Focus has been changed to " + hasWindowFocus);
		// to get the AD when the app is coming back to focus
		if (hasWindowFocus) {
			// Restarts only if no timer is running, so repeated focus gains do not reset the
			// schedule.
			if (!adsEnabled)
				enableAds();
			else if (refreshTimer == null) {
				if (firstAdPending)
					scheduleAdTimer(1000, 1000);
				else if (currentAd != null)
					scheduleAdTimer(currentAd.displayMillisLeft, AdUtils.refreshInterval());
				else
					scheduleAdTimer(AdUtils.refreshInterval(), AdUtils.refreshInterval());
			}
		} else {
			// Losing focus stops refreshing but keeps the ad, like a GONE window.
			releaseAd(false);
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Reports a click tracker, then opens canvasUrl with ACTION_VIEW; it does nothing before any
	 * ad is shown.
	 */
	private void openAdLink() {
		if (currentAd != null) {
			AdPool.sendTrackers(currentAd, AdUtils.AdEvents.tcl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAd.canvasUrl));
			context.startActivity(intent);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// stop refreshing and give the current ad back
		AdUtils.AdLogger.debug(this, "onDetachedFromWindows");
		// Unlike the focus and visibility paths, this recycles the ad into AdPool and clears
		// currentAd.
		releaseAd(true);
		super.onDetachedFromWindow();
	}

	/**
	 * Cancels refreshing and takes the time shown off the ad's displayMillisLeft, so a later schedule
	 * waits only the remaining time; closeAd=true also returns the ad to AdPool.
	 */
	private synchronized void releaseAd(boolean closeAd) {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (currentAd != null) {
			adHiddenTime = System.currentTimeMillis();
			// Example: 30000 ms left and 12000 ms shown leave 18000 ms. Moving adShownTime to now
			// keeps a second release from subtracting the same span again.
			currentAd.displayMillisLeft -= (adHiddenTime - adShownTime);
			adShownTime = adHiddenTime;
			if (closeAd) {
				AdPool.recycle(currentAd);
				currentAd = null;
			}
		}
	}

	/**
	 * Returns the cached bitmap, else decodes the file from AdUtils.openCachedFile and caches it;
	 * any Throwable is logged and null is returned.
	 */
	private Bitmap loadBitmap(String fileName) {
		if (imageCache == null) {
			imageCache = new BitmapLruCache<String, Bitmap>(10);
		}
		Bitmap bitmap = imageCache.get(fileName);
		if (bitmap == null && fileName != null) {
			AdUtils.AdLogger.debug(this,
					"Unable to find the Image in the cache so reading it from the disk");

			FileInputStream fis = null;
			try {
				fis = AdUtils.openCachedFile(context, fileName);
				bitmap = BitmapFactory.decodeStream(fis);
				imageCache.put(fileName, bitmap);
			} catch (Throwable e) {
				AdUtils.AdLogger.warn(this, "Problem getting image:  " + fileName);
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Second half of the flip; it is posted to handler when the first half ends, so it runs on the
	 * UI thread.
	 */
	final class FlipRunnable implements Runnable {

		private ImageView	newBanner;
		private ImageView	oldBanner;

		public FlipRunnable(ImageView newBanner) {
			this.newBanner = newBanner;
		}

		@Override
		public final void run() {
			// Reads currentBanner only when it runs, so the banner hidden here is the one current
			// when the second half starts.
			this.oldBanner = currentBanner;
			if (oldBanner != null)
				oldBanner.setVisibility(RelativeLayout.GONE);
			newBanner.setVisibility(RelativeLayout.VISIBLE);

			final float centerX = getWidth() / 2.0f;
			final float centerY = getHeight() / 2.0f;
			final float depthZ = -0.40f * getWidth();

			FlipAnimation rotation = new FlipAnimation(90, 0, centerX, centerY, depthZ, false);
			rotation.setDuration(700);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			FlipRunnable self = this;
			rotation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Removing the old banner and setting currentBanner wait until the turn ends,
					// so the old view remains a child throughout the animation.
					if (self.oldBanner != null) {
						self.outer().removeView(self.oldBanner);
					}
					self.outer().currentBanner = self.newBanner;
				}
			});

			startAnimation(rotation);
		}

		/**
		 * Lets the anonymous listener reach the enclosing VDOView through self.
		 */
		final VDOView outer() {
			return VDOView.this;
		}
	}
}
