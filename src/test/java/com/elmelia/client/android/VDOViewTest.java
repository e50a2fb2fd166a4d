package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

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
		stage.stop();
	}

	private Activity show() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		view = new VDOView(controller.get(), true, 1);
		controller.get().setContentView(view);
		controller.windowFocusChanged(true);
		return controller.get();
	}

	/** Ends the view's running flip, as the frames would. */
	private static void endFlip(View v) {
		Animation a = v.getAnimation();
		if (a instanceof FlipAnimation && !a.hasEnded()) {
			a.initialize(v.getWidth(), v.getHeight(), v.getWidth(), v.getHeight());
			Transformation t = new Transformation();
			a.getTransformation(SystemClock.uptimeMillis(), t);
			a.getTransformation(SystemClock.uptimeMillis() + 1000, t);
		}
	}

	private ImageView shownBanner() throws Exception {
		for (int i = 0; i < 40; i++) { Stage.waitFor(() -> true); Thread.sleep(100); System.out.println("DBG " + i + " children=" + view.getChildCount() + " anim=" + view.getAnimation() + " ended=" + (view.getAnimation() == null ? "-" : view.getAnimation().hasEnded()) + " vis=" + view.getVisibility() + " wv=" + view.getWindowVisibility() + " focus=" + view.hasWindowFocus() + " w=" + view.getWidth() + " events=" + stage.events); }
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return view.getAnimation() instanceof FlipAnimation && !view.getAnimation().hasEnded(); }
		});
		endFlip(view);
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return !view.getAnimation().hasEnded(); }
		});
		endFlip(view);
		assertEquals(1, view.getChildCount());
		ImageView banner = (ImageView) view.getChildAt(0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getDrawable() != null);
		return banner;
	}

	/** Job 4: cached banners are shown in turn with the flip; a tap sends tcl and opens the click URL. */
	@Test
	public void bannersRotateAndOpenClickUrl() throws Exception {
		stage = new Stage();
		stage.server.elmelia.bannerSeconds = 1;
		stage.cached();
		Activity activity = show();
		ImageView first = shownBanner();
		assertTrue(stage.events.contains("adShown 44294"));
		ImageView second = shownBanner();
		assertNotSame(first, second);
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("vi", "banner").size() >= 2; }
		});
		assertTrue(stage.hits("vi", "banner").get(0).contains("&du=na&"));

		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertTrue(opened.getDataString(), opened.getDataString().startsWith("http://advertiser.example/landing/600"));
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("cl", "banner").size() == 1; }
		});
	}
}
