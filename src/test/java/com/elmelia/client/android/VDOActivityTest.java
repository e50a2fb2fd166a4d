/*
 * Drives the video ad activity under Robolectric and checks what it shows, which events it reports
 * and which tracking hits it sends. Each test builds a new Stage, usually with an ad cached, and
 * launches the activity with an ad type in the vik_adType extra. It then finds views in the decor
 * tree with find, clicks them, and polls with Stage.waitFor for hits that arrive asynchronously.
 * assertTracked checks each hit's parameters and signature. tearDown stops the stage after every
 * test, so each test must assign stage first.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.FileInputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.ElmeliaHost;

@RunWith(RobolectricTestRunner.class)
public class VDOActivityTest {
	/**
	 * JUnit makes a new instance per test, so this is null until the test assigns it, and tearDown
	 * would then fail.
	 */
	private Stage stage;

	@After
	public void tearDown() {
		stage.stop();
	}

	/**
	 * The intent is built on the stage's context, so the stage must exist first. setup() takes the
	 * activity through create, start, resume and visible before it is returned.
	 */
	private VDOActivity launch(int adType) {
		Intent intent = new Intent(stage.context, VDOActivity.class).putExtra("vik_adType", adType);
		return Robolectric.buildActivity(VDOActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the given type whose text
	 * matches, or null. A null text matches any view of the type. A non-null text casts the view
	 * to Button, so it suits only Button types. Example: find(decor, Button.class, "") returns the
	 * first Button with an empty label.
	 */
	static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((Button) root).getText().toString()))) {
			return type.cast(root);
		}
		// Only groups are descended into; a leaf that did not match ends its branch.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The hit text serves as the failure message. Each parameter is checked with its & delimiters,
	 * so a hit with &du=20& does not pass for du 2. The timestamp must be exactly ten digits, and
	 * the signature over the whole hit must check as well.
	 */
	private static void assertTracked(String hit, String du) {
		assertTrue(hit, hit.contains("ak=pub-42&") && hit.contains("&du=" + du + "&") && hit.matches(".*&ts=\\d{10}&.*"));
		assertTrue(hit, ElmeliaHost.signatureOk(hit));
	}

	/** The pre-app interstitial plays the cached ad; Skip comes after skipas and ends it. */
	@Test
	public void interstitialPlaysAndSkips() throws Exception {
		// cached() puts an ad in place before launch; without it the activity reports
		// noAdsAvailable, as the last test shows.
		stage = new Stage().cached();
		final VDOActivity activity = launch(44289);
		// By the time setup returns, the first recorded event is the start for this ad type.
		assertEquals("adStart 44289", stage.events.get(0));
		// The view hit is sent off the main thread, so it is polled rather than asserted right
		// after launch.
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("vi", "preapp").size() == 1; }
		});
		assertTracked(stage.hits("vi", "preapp").get(0), "0");

		// The skip button starts with the loading label and is not clickable. The test holds the
		// reference and waits until it becomes clickable, by which time the label reads Skip.
		final Button skip = find(activity.getWindow().getDecorView(), Button.class, "Loading app ...");
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return skip.isClickable(); }
		});
		assertEquals("Skip", skip.getText().toString());
		skip.performClick();
		// The activity is already finishing when performClick returns, but the skip hit arrives
		// later and is waited for.
		assertTrue(activity.isFinishing());
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("sk", "preapp").size() == 1; }
		});
		assertTracked(stage.hits("sk", "preapp").get(0), "0");
	}

	/** After Skip the talk2me page shows; Done returns to it; a replay: link replays the video. */
	@Test
	public void companionPageAfterSkipWithReplay() throws Exception {
		stage = new Stage().cached();
		final VDOActivity activity = launch(44290);
		assertEquals("adStart 44290", stage.events.get(0));
		// For this ad type the skip button is found by an empty label, not the loading label.
		final Button skip = find(activity.getWindow().getDecorView(), Button.class, "");
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return skip.isClickable(); }
		});
		skip.performClick();
		// After Skip this ad type stays open, and the flipper's current view becomes the companion
		// page.
		AdFlipper flipper = find(activity.getWindow().getDecorView(), AdFlipper.class, null);
		AdView page = find(activity.getWindow().getDecorView(), AdView.class, null);
		assertTrue(!activity.isFinishing() && flipper.getCurrentView() == page);
		String talk2me = "http://cdn.adserver.example/ads/talk2me.html";
		WebView web = page.getWebView();
		assertEquals(talk2me, shadowOf(web).getLastLoadedUrl());

		// The client callbacks are called by hand so the test sets the order of navigation events.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// the JavaScript bridge is the ad page's own, not a linked page's
		assertTrue(shadowOf(web).getJavascriptInterface("Elmelia") != null);
		// Overriding a link to another site removes the Elmelia bridge, so the linked page cannot
		// reach it; Done later reloads the ad page and adds the bridge back.
		client.shouldOverrideUrlLoading(web, "http://advertiser.example/offer");
		assertTrue(shadowOf(web).getJavascriptInterface("Elmelia") == null);
		// loadUrl followed by onPageStarted stands for the WebView going on to the linked page,
		// which is what makes Done visible.
		web.loadUrl("http://advertiser.example/offer");
		client.onPageStarted(web, "http://advertiser.example/offer", null);
		Button done = find(page, Button.class, "Done");
		assertEquals(View.VISIBLE, done.getVisibility());
		done.performClick();
		assertEquals(talk2me, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("Elmelia") != null);

		// A replay: URL puts the video view back in the flipper. The wait then expects two in-app
		// view hits in all and the one in-app skip hit from the earlier Skip.
		client.shouldOverrideUrlLoading(web, "replay:");
		assertTrue(find(flipper.getCurrentView(), VideoSurfaceView.class, null) != null);
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("vi", "inapp").size() == 2 && stage.hits("sk", "inapp").size() == 1; }
		});
	}

	/**
	 * Leaving the ad pauses it; back on it, the ad plays on from its still open file (a device
	 * remakes the surface, which reopens the file; a closed one fails there). Finishing releases it.
	 */
	@Test
	public void pausedAdPlaysOnWhenBack() throws Exception {
		stage = new Stage().cached();
		// Every data source reports a 60000 ms duration, so playback cannot end during the test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Data sources are named by whether the descriptor is still valid, and the closed one
		// throws on setDataSource. Reopening from a closed file therefore fails, and the later
		// isPlaying wait would not pass.
		DataSource.setFileDescriptorTransform((fd, offset) -> fd.valid() ? "open file" : "closed file");
		ShadowMediaPlayer.addException(DataSource.toDataSource("closed file"), new java.io.IOException("EBADF"));
		Intent intent = new Intent(stage.context, VDOActivity.class).putExtra("vik_adType", 44289);
		ActivityController<VDOActivity> controller = Robolectric.buildActivity(VDOActivity.class, intent).setup();
		final VideoSurfaceView video = find(controller.get().getWindow().getDecorView(), VideoSurfaceView.class, null);
		SurfaceHolder holder = video.getHolder();
		// The fake holder's registered callback, driven by hand because no real surface is
		// created.
		SurfaceHolder.Callback surface = shadowOf(video).getFakeSurfaceHolder().getCallbacks().iterator().next();
		surface.surfaceCreated(holder);
		Stage.waitFor(video::isPlaying);
		// Pause must stop playback. The surface is then destroyed and recreated across stop,
		// restart and start, which reopens the file descriptor.
		controller.pause();
		assertFalse(video.isPlaying());
		surface.surfaceDestroyed(holder);
		controller.stop().restart().start();
		surface.surfaceCreated(holder);
		// The reopen must not end the activity before it is resumed.
		assertFalse(controller.get().isFinishing());
		controller.resume();
		Stage.waitFor(video::isPlaying);
		controller.get().finish();
		controller.pause().stop();
		// After finish, pause and stop release the player and null the field.
		assertTrue(video.mediaPlayer == null);
	}

	/** A file given after a URL is the one the video plays. */
	@Test
	public void fileGivenAfterUrlPlays() throws Exception {
		stage = new Stage().cached();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A bare view, outside any activity, with its holder field set directly.
		VideoSurfaceView video = new VideoSurfaceView(stage.context);
		video.surfaceHolder = video.getHolder();
		video.setVideoURI(Uri.parse("http://cdn.adserver.example/ads/clip.mp4"));
		// Needs at least one file in the ad cache, left there by cached(); an empty cache makes
		// the index fail.
		FileInputStream file = new FileInputStream(AdUtils.getCacheDir(stage.context).listFiles()[0]);
		video.setVideoFileDescriptor(file.getFD());
		// The later descriptor replaces the earlier URI: the player's data source is that
		// descriptor at offset 0 with this length.
		assertEquals(DataSource.toDataSource(file.getFD(), 0, 0x7ffffffffffffffL), shadowOf(video.mediaPlayer).getDataSource());
		file.close();
	}

	/** Learn more sends tcl and opens the click URL. */
	@Test
	public void learnMoreOpensClickUrl() throws Exception {
		stage = new Stage().cached();
		VDOActivity activity = launch(44289);
		// Learn more starts an activity on the ad's click URL, finishes the interstitial and sends
		// a click hit.
		find(activity.getWindow().getDecorView(), Button.class, "Learn more").performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://advertiser.example/landing/5001", opened.getDataString());
		assertTrue(activity.isFinishing());
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("cl", "preapp").size() == 1; }
		});
		assertTracked(stage.hits("cl", "preapp").get(0), "0");
	}

	/** The video played to its end ends the interstitial and sends tae with the position. */
	@Test
	public void completionEndsInterstitial() throws Exception {
		stage = new Stage().cached();
		// With a 2000 ms duration the shadow player completes quickly. The end hit then reports
		// du=2, the position in whole seconds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		final VDOActivity activity = launch(44289);
		VideoSurfaceView video = find(activity.getWindow().getDecorView(), VideoSurfaceView.class, null);
		SurfaceHolder holder = video.getHolder();
		// Each registered callback is told the surface exists, which starts playback.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return activity.isFinishing(); }
		});
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.hits("ae", "preapp").size() == 1; }
		});
		assertTracked(stage.hits("ae", "preapp").get(0), "2");
	}

	/** Without a cached ad the in-app type gives up at once, the pre-app type after its wait. */
	@Test
	public void noCachedAdReportsNoAds() throws Exception {
		// No cached() call, so the cache holds no ad.
		stage = new Stage();
		// The in-app type finishes within setup, and its noAdsAvailable event is recorded before
		// launch returns.
		assertTrue(launch(44290).isFinishing());
		assertEquals("noAdsAvailable 44290 0", stage.events.get(0));
		// The pre-app type first stays open for a while, so its finishing is polled; its event is
		// the second one recorded.
		final VDOActivity preapp = launch(44289);
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return preapp.isFinishing(); }
		});
		assertEquals("noAdsAvailable 44289 0", stage.events.get(1));
	}
}
