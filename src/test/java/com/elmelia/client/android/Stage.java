package com.elmelia.client.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Test support: the stand-in server, a fresh library state per test, waiting and event recording. */
public final class Stage {
	final StandInServer server;
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write, because listener callbacks may add from other threads while the test reads.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	Stage() throws Exception {
		fresh(context);
		// Port 0 picks a free port. As proxy, this server receives the library's requests.
		server = StandInServer.start(0).useAsProxy();
		VDO.setListener(new VDO.AdEventListener() {
			public void adStart(int adType) { events.add("adStart " + adType); }
			public void noAdsAvailable(int adType, int timeToWait) { events.add("noAdsAvailable " + adType + " " + timeToWait); }
			public void adShown(int adType) { events.add("adShown " + adType); }
		});
	}

	/**
	 * The library keeps its cache thread, settings and ad pool in statics, which outlive a test: the
	 * one cache thread is handed this test's application, whose cache and pool start empty.
	 */
	public static void fresh(Context context) throws Exception {
		Object cache = field(AdCacheService.class, "instance").get(null);
		if (cache != null) {
			// The surviving cache thread is pointed at this test's application.
			field(AdCacheService.class, "context").set(cache, context);
		}
		set(AdUtils.class, "initialized", false);
		((List<?>) field(AdPool.class, "pool").get(null)).clear();
		// The database and cache dir start empty, so every count starts at zero.
		context.deleteDatabase(AdDatabase.DatabaseHelper.DATABASE_NAME);
		File[] files = AdUtils.getCacheDir(context).listFiles();
		// listFiles() returns null when the directory does not exist.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/** Initializes the library and waits until the cache thread has every ad file. */
	Stage cached() throws Exception {
		VDO.initialize("pub-42", context);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cachedFiles() == 4 && VDO.isAdAvailable(44289, context) && VDO.isAdAvailable(44290, context);
			}
		});
		return this;
	}

	/** The number of complete ad files in the cache. */
	int cachedFiles() {
		String[] names = AdUtils.getCacheDir(context).list();
		int count = 0;
		for (int i = 0; names != null && i < names.length; i++) {
			// Only prefixed names count. Other files in the directory are ignored.
			count += names[i].startsWith(AdUtils.cachePrefix) ? 1 : 0;
		}
		return count;
	}

	/** Tracker hits of one measure (vi, sk, cl, ae) for one ad type. */
	List<String> hits(String measure, String type) {
		List<String> list = new CopyOnWriteArrayList<String>();
		for (String hit : server.elmelia.hits) {
			// The trailing '&' stops a value from matching a longer one that starts with it.
			if (hit.contains("m=" + measure + "&") && hit.contains("at=" + type + "&")) {
				list.add(hit);
			}
		}
		return list;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Runs due main-looper tasks, then gives background threads time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// A last idle runs whatever the final check posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		// Allows access to private fields too.
		f.setAccessible(true);
		return f;
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		// Static fields only, so the target is null.
		field(c, name).set(null, value);
	}

	void stop() {
		server.stop();
	}
}
