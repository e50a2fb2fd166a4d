/*
 * Robolectric tests of the playlist parser, fed plist XML built in memory. They cover which ads
 * and channel settings are kept, the playlist lifetime, the empty-playlist case and tracker URLs
 * filled at parse time. setUp fixes the API key through reflection and deletes the database, so
 * each test reads back only what its own parse stored.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPlistParserTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Stage.set(VDO.class, "apiKey", "pub-42");
		context.deleteDatabase(AdDatabase.DatabaseHelper.DATABASE_NAME);
	}

	/**
	 * One key with a string value.
	 */
	private static String s(String key, String value) {
		return "<key>" + key + "</key><string>" + value + "</string>";
	}

	/**
	 * A minimal ad with ci 101, type preapp and a file URL derived from the ad id; extra is
	 * appended inside the dict.
	 */
	private static String ad(String ai, String extra) {
		return "<dict>" + s("ci", "101") + s("ai", ai) + s("at", "preapp") + s("fu", "http://cdn.example/" + ai + ".mp4") + extra + "</dict>";
	}

	private AdPlistParser parse(String top, String... ads) throws Exception {
		// Wraps the top-level entries and the ads array in a plist document.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>").append(top).append("<key>ads</key><array>");
		for (String a : ads) {
			xml.append(a);
		}
		xml.append("</array></dict></plist>");
		return new AdPlistParser(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")), context);
	}

	/**
	 * Reads one column from every stored ad row and closes the cursor and the database.
	 */
	private List<String> stored(String column) {
		AdDatabase db = new AdDatabase(context).open();
		Cursor c = db.queryAds();
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndexOrThrow(column)));
		}
		c.close();
		db.close();
		return values;
	}

	/** Ad values must be strings, chsettings values integers; required keys and limits reject an ad. */
	@Test
	public void valueTypesRequiredKeysAndLimits() throws Exception {
		// Only ad 1 survives. The others are dropped: ad 2 gives ci as an integer, ad 3 has no fu,
		// ad 4 has sz 6<<20 = 6291456, ad 5 has vf equal to vt, ad 6 has type video, and ad 7
		// gives tvi as a string. In chsettings, skipas as a string is ignored, while the integers
		// channelid 8 and maxcached.inapp 2 are kept.
		AdPlistParser parser = parse(s("valid", "120")
				+ "<key>chsettings</key><dict>" + s("skipas", "9") + "<key>channelid</key><integer>8</integer>"
				+ "<key>maxcached</key><dict><key>inapp</key><integer>2</integer></dict></dict>",
				ad("1", s("dur", "500")),
				"<dict><key>ci</key><integer>101</integer>" + s("ai", "2") + s("at", "preapp") + s("fu", "http://cdn.example/2.mp4") + "</dict>",
				"<dict>" + s("ci", "101") + s("ai", "3") + s("at", "preapp") + "</dict>",
				ad("4", s("sz", "" + (6 << 20))),
				ad("5", s("vf", "600") + s("vt", "600")),
				"<dict>" + s("ci", "101") + s("ai", "6") + s("at", "video") + s("fu", "http://cdn.example/6.mp4") + "</dict>",
				ad("7", "<key>tvi</key><string>http://t.example/</string>"));
		assertEquals(120, parser.getMaxDurationSecs());
		assertEquals(List.of("1"), stored("adid"));
		// Ad 1's dur of 500 ends up stored as duration "0".
		assertEquals(List.of("0"), stored("duration"));
		assertEquals(List.of(AdUtils.cachePrefix + java.util.UUID.nameUUIDFromBytes("http://cdn.example/1.mp4".getBytes()) + ".mp4"), stored("localFile"));

		AdDatabase db = new AdDatabase(context).open();
		assertNull(db.getSetting("skipas"));
		assertEquals("8", db.getSetting("channelid"));
		assertEquals("2", db.getSetting("maxcached.inapp"));
		db.close();
		// The parsed limit also reaches the static AdType.inapp.maxCached, which outlives the
		// test; it is set to 3 afterwards so later tests don't see 2.
		assertEquals(2, AdType.inapp.maxCached.get());
		AdType.inapp.maxCached.set(3);
	}

	/** valid must be a string within 0..31 days, else it defaults to 600; with no valid ad nothing is kept. */
	@Test
	public void playlistLifetimeAndEmptyPlaylist() throws Exception {
		// An integer valid is not accepted and falls back to 600.
		assertEquals(600, parse("<key>valid</key><integer>120</integer>", ad("1", "")).getMaxDurationSecs());
		// 2678401 is one second over 31 days (31 × 86400 = 2678400), so the value falls back to
		// 600.
		assertEquals(600, parse(s("valid", "2678401"), ad("1", "")).getMaxDurationSecs());
		// A fresh database, so the emptiness checks below see only this parse.
		context.deleteDatabase(AdDatabase.DatabaseHelper.DATABASE_NAME);
		// vt -1 rejects the only ad; with no valid ad the result is 0 and neither an ad row nor a
		// playlist row is stored.
		assertEquals(0, parse(s("valid", "120"), ad("1", s("vt", "-1"))).getMaxDurationSecs());
		assertTrue(stored("adid").isEmpty());
		AdDatabase db = new AdDatabase(context).open();
		Cursor playlists = db.queryPlaylist(0);
		assertFalse(playlists.moveToFirst());
		playlists.close();
		db.close();
		try {
			// A playlist without an ads key must throw.
			new AdPlistParser(new ByteArrayInputStream("<plist><dict>".concat(s("valid", "1")).concat("</dict></plist>").getBytes()), context);
			fail("a playlist without ads was accepted");
		} catch (RuntimeException expected) {
		}
	}

	/** Trackers are stored per event: the base tracker and the ad's own, with the key, ids and measure filled in. */
	@Test
	public void trackerMacrosAtParseTime() throws Exception {
		// The &amp; entities decode to '&'. [vdo_du] and [vdo_sign] are send-time macros, so they
		// stay unreplaced in the stored URLs.
		parse(s("valid", "120") + s("basetracker", "http://t.example/b?ak=[vdo_ak]&amp;ci=[vdo_ci]&amp;ai=[vdo_ai]&amp;at=[vdo_at]&amp;m=[vdo_measure]&amp;du=[vdo_du]&amp;t=[vdo_sign]"),
				ad("1", "<key>tsk</key><array><string>http://t.example/s?ai=[vdo_ai]&amp;ver=[vdo_ver]</string></array>"));
		AdDatabase db = new AdDatabase(context).open();
		Cursor c = db.queryTrackers();
		List<String> urls = new ArrayList<String>();
		while (c.moveToNext()) {
			urls.add(c.getString(c.getColumnIndexOrThrow("type")) + " " + c.getString(c.getColumnIndexOrThrow("url")));
		}
		c.close();
		db.close();
		// Five rows: the base tracker stored once for each of four measures, plus the ad's own
		// tsk.
		assertEquals(5, urls.size());
		assertTrue(urls.toString(), urls.contains("tvi http://t.example/b?ak=pub-42&ci=101&ai=1&at=preapp&m=vi&du=[vdo_du]&t=[vdo_sign]"));
		assertTrue(urls.toString(), urls.contains("tae http://t.example/b?ak=pub-42&ci=101&ai=1&at=preapp&m=ae&du=[vdo_du]&t=[vdo_sign]"));
		// [vdo_ver] is filled with 2_8_A, the version the playlist URL also carries.
		assertTrue(urls.toString(), urls.contains("tsk http://t.example/s?ai=1&ver=2_8_A"));
	}
}
