package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ElmeliaHost;

@RunWith(RobolectricTestRunner.class)
public class AdCacheServiceTest {
	/**
	 * Assigned by each test and stopped in tearDown.
	 */
	private Stage stage;

	@After
	public void tearDown() {
		stage.stop();
	}

	/** A bad playlist is refused and retried; the good one is stored and its files fetched. */
	@Test
	public void initializeFetchesPlaylistStoresAdsAndDownloadsFiles() throws Exception {
		stage = new Stage();
		final ElmeliaHost host = stage.server.elmelia;
		// Serves a playlist with valid 0, which the cache thread refuses.
		host.valid = 0;
		VDO.initialize("pub-42", stage.context);
		// the cache thread outlives earlier tests, so wait until it is in its back-off after a refusal
		final Thread cacheThread = (Thread) Stage.field(AdCacheService.class, "thread").get(Stage.field(AdCacheService.class, "instance").get(null));
		// TIMED_WAITING after at least one request means the thread is sleeping in its back-off.
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return host.playlistRequests.size() >= 1 && cacheThread.getState() == Thread.State.TIMED_WAITING; }
		});
		// Counts the requests made so far, so the next index in playlistRequests is the retry.
		int refused = host.playlistRequests.size();
		long refusedAt = System.currentTimeMillis();
		// From now on the served playlist is accepted.
		host.valid = 3600;
		// Nothing is available yet, because the only playlist so far was refused.
		assertFalse(VDO.isAdAvailable(44289, stage.context));
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return stage.cachedFiles() == 4 && VDO.isAdAvailable(44294, stage.context); }
		});
		// retried after the back-off, with a signed request that carries the key
		assertTrue(System.currentTimeMillis() - refusedAt >= 1500);
		// Exactly one more request, so the first retry succeeded.
		assertEquals(refused + 1, host.playlistRequests.size());
		String request = host.playlistRequests.get(refused);
		assertTrue(request, request.contains("ak=pub-42&") && ElmeliaHost.signatureOk(request));

		String[] files = AdUtils.getCacheDir(stage.context).list();
		Arrays.sort(files);
		assertEquals(4, files.length);
		for (String name : files) {
			assertTrue(name, name.startsWith("vdo_239vhqeqf_") && new File(AdUtils.getCacheDir(stage.context), name).length() > 0);
		}
		assertTrue(VDO.isAdAvailable(44289, stage.context) && VDO.isAdAvailable(44290, stage.context));

		AdDatabase db = new AdDatabase(stage.context).open();
		try {
			Cursor trackers = db.queryTrackers();
			// Four ads with four trackers each.
			assertEquals(4 * 4, trackers.getCount());
			trackers.close();
			assertEquals("1", db.getSetting("skipas"));
			assertEquals("7", db.getSetting("channelid"));
			// Channel settings are stored as strings, and maxcached entries are stored per type
			// under "maxcached.<type>".
			assertEquals("4", db.getSetting("maxcached.banner"));
		} finally {
			db.close();
		}
	}

	/**
	 * Writes a three-byte file, so it counts as non-empty.
	 */
	private static File write(File dir, String name) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return file;
	}

	/** After a new playlist: expired rows and their trackers go, stray files go, files over the limit go. */
	@Test
	public void cleanupAfterNewPlaylist() throws Exception {
		stage = new Stage();
		// With room for one banner, exactly one of the two seeded banner files may remain, as the
		// XOR assertion below checks.
		stage.server.elmelia.maxBanners = 1;
		File dir = AdUtils.getCacheDir(stage.context);
		dir.mkdirs();
		File stray = write(dir, "stray.bin");
		File[] banners = new File[2];
		for (int i = 0; i < 2; i++) {
			String url = "http://cdn.adserver.example/ads/banner" + (i + 1) + ".png";
			// Named cachePrefix plus the name UUID of the URL, the same scheme the parser uses for
			// localFile.
			banners[i] = write(dir, AdUtils.cachePrefix + UUID.nameUUIDFromBytes(url.getBytes()) + ".png");
		}
		long now = System.currentTimeMillis() / 1000;
		AdDatabase db = new AdDatabase(stage.context).open();
		// The playlist expired 10 s ago, and its ad ended 10 s ago with one tracker. The final
		// counts of 4 ads and 16 trackers show that both rows are gone.
		long old = db.insertPlaylist(now - 10);
		long expired = db.insertAd(old, "9", "9", "preapp", "http://cdn.example/9.mp4", null, null, now - 100, now - 10, "old.mp4", "m", 0, 0, null, null, null);
		db.insertTracker(expired, "tvi", "http://t.example/");
		db.close();

		VDO.initialize("pub-42", stage.context);
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return VDO.isAdAvailable(44289, stage.context) && VDO.isAdAvailable(44290, stage.context); }
		});
		// The file without the cache prefix is removed.
		assertFalse(stray.exists());
		assertTrue(banners[0].exists() ^ banners[1].exists());
		assertEquals(2, stage.server.elmelia.downloads.size());
		db = new AdDatabase(stage.context).open();
		try {
			Cursor ads = db.queryAds();
			assertEquals(4, ads.getCount());
			ads.close();
			Cursor trackers = db.queryTrackers();
			assertEquals(4 * 4, trackers.getCount());
			trackers.close();
		} finally {
			db.close();
		}
	}
}
