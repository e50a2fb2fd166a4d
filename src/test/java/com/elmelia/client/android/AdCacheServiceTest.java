package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ElmeliaHost;

@RunWith(RobolectricTestRunner.class)
public class AdCacheServiceTest {
	private Stage stage;

	@After
	public void tearDown() {
		stage.stop();
	}

	/** Job 1: a bad playlist is refused and retried; the good one is stored and its files fetched. */
	@Test
	public void initializeFetchesPlaylistStoresAdsAndDownloadsFiles() throws Exception {
		stage = new Stage();
		final ElmeliaHost host = stage.server.elmelia;
		host.valid = 0;
		VDO.initialize("pub-42", stage.context);
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return host.playlistRequests.size() >= 1; }
		});
		long refusedAt = System.currentTimeMillis();
		host.valid = 3600;
		assertFalse(VDO.isAdAvailable(44289, stage.context));
		Stage.waitFor(new Callable<Boolean>() {
			public Boolean call() { return host.downloads.size() >= 4 && VDO.isAdAvailable(44294, stage.context); }
		});
		// retried after the back-off, with a signed request that carries the key
		assertTrue(System.currentTimeMillis() - refusedAt >= 1500);
		assertEquals(2, host.playlistRequests.size());
		String request = host.playlistRequests.get(1);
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
			assertEquals(4 * 4, trackers.getCount());
			trackers.close();
			assertEquals("1", db.getSetting("skipas"));
			assertEquals("7", db.getSetting("channelid"));
			assertEquals("4", db.getSetting("maxcached.banner"));
		} finally {
			db.close();
		}
	}
}
