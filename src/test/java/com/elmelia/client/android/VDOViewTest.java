package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VDOViewTest {
	private Stage stage;
	private VDOView view;

	@After
	public void tearDown() {
		// detaching stops the view's refresh timer
		view.clearAnimation();
		((ViewGroup) view.getParent()).removeView(view);
		stage.stop();
	}

	private Activity show() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		view = new VDOView(controller.get(), true, 1);
		controller.get().setContentView(view);
		controller.start().resume().visible().windowFocusChanged(true);
		// the window manager's word that the window is shown (Robolectric does not give it)
		view.getViewRootImpl().dispatchAppVisibility(true);
		return controller.get();
	}

	/** Waits for the n-th banner to be shown and its flip to be over. */
	private ImageView shownBanner(final int n) throws Exception {
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The n-th banner is counted by stage events. It is settled once its FlipAnimation
				// has ended, a single child remains and that child is visible.
				Animation flip = view.getAnimation();
				return stage.events.size() >= n && flip instanceof FlipAnimation && flip.hasEnded()
						&& view.getChildCount() == 1 && view.getChildAt(0).getVisibility() == View.VISIBLE;
			}
		});
		ImageView banner = (ImageView) view.getChildAt(0);
		assertTrue(banner.getDrawable() != null);
		return banner;
	}

	/** Cached banners are shown in turn with the flip; a tap sends tcl and opens the click URL. */
	@Test
	public void bannersRotateAndOpenClickUrl() throws Exception {
		stage = new Stage();
		// A one-second interval brings the second banner within the wait. It is set before the ads
		// are cached.
		stage.server.elmelia.bannerSeconds = 1;
		stage.cached();
		Activity activity = show();
		ImageView first = shownBanner(1);
		assertEquals("adShown 44294", stage.events.get(0));
		ImageView second = shownBanner(2);
		assertNotSame(first, second);
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("vi", "banner").size() >= 2; }
		});
		// Banners carry no duration, so du is na.
		assertTrue(stage.hits("vi", "banner").get(0).contains("&du=na&"));

		// ACTION_UP on its own counts as a tap.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertTrue(opened.getDataString(), opened.getDataString().startsWith("http://advertiser.example/landing/600"));
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("cl", "banner").size() == 1; }
		});
	}

	/**
	 * With no banner for long enough, noAdsAvailable: refreshes count in seconds of the interval.
	 * The banner shown keeps its ad, and an ad whose image is gone counts as none.
	 */
	@Test
	public void noAdsAfterLongEnough() throws Exception {
		stage = new Stage().cached();
		Activity activity = show();
		shownBanner(1);
		// Deleting the cached files leaves nothing new to show, while the banner already on screen
		// stays.
		for (File file : AdUtils.getCacheDir(stage.context).listFiles()) {
			file.delete();
		}
		// Four refreshes without an ad report nothing.
		for (int i = 0; i < 4; i++) {
			view.requestAd();
		}
		assertEquals(1, stage.events.size());
		// The fifth refresh reports noAdsAvailable with 30.
		view.requestAd();
		assertEquals("noAdsAvailable 44294 30", stage.events.get(1));
		// The banner still shown keeps its click URL.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(shadowOf(activity).getNextStartedActivity() != null);
		// An ad recycled without its image file must not count as available: no event follows.
		AdPool.recycle(new AdPlistParser().new AdItem("9", "gone.png", null, null, null, null, 0, null, null, null));
		view.requestAd();
		assertEquals(2, stage.events.size());
	}
}
