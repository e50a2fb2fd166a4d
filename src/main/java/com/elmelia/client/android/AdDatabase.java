/*
 * Wraps a SQLite store of ad playlists, ads, tracker URLs and key/value channel settings. open()
 * must be called first, because every query and write goes through the db handle it sets, and
 * close() releases it. Ads point at a playlist by plid and trackers at an ad by adId.
 * queryAds(AdType, boolean) finds the newest unexpired playlist and returns those of its ads that
 * are live now. Validity checks compare against seconds since the epoch, so validFrom and validTo
 * must be stored in seconds.
 */
package com.elmelia.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

final class AdDatabase {
	/**
	 * Projection used by both queryAds overloads; every name must exist in the ads table built in
	 * onCreate, or the query fails.
	 */
	protected static final String[] ADS_COLUMNS = new String[] { BaseColumns._ID, "plid", "cid", "adid", "adType", "fileUrl", "fileUrlLq", "campaignUrl", "validFrom", "validTo", "localFile", "md5", "adBytes", "duration", "closeImageUrl", "vdmsg", "talk2meUrl" };
	private static final String[] PLS_COLUMNS = new String[] { BaseColumns._ID, "validTo" };
	private static final String[] TRS_COLUMNS = new String[] { BaseColumns._ID, "adId", "url", "type" };

	static {
		String[] lockColumns = new String[] { "lockState", "updatedAt" };
	}

	private final Context context;
	private SQLiteDatabase db;
	private DatabaseHelper helper;

	AdDatabase(final Context context) {
		this.context = context;
	}

	/**
	 * Open the sqlite db connection.
	 */
	final AdDatabase open() throws SQLException {
		// getWritableDatabase runs onCreate on first use, or onUpgrade when the stored version is
		// older than DATABASE_VERSION, and throws a SQLException subclass if the file cannot be
		// opened.
		helper = new DatabaseHelper(this.context);
		db = helper.getWritableDatabase();
		return this;
	}

	final void close() {
		helper.close();
	}

	/**
	 * Returns the new row id, or -1 if the insert failed.
	 */
	final long insertTracker(final long adId, final String type, final String url) {
		long _id = -1;
		ContentValues initialValues = new ContentValues();
		initialValues.put("adId", adId);
		initialValues.put("url", url);
		initialValues.put("type", type);
		_id = db.insert("trs", null, initialValues);
		return _id;
	}

	final Cursor queryTrackers() {
		return db.query("trs", TRS_COLUMNS, null, null, null, null, null);
	}

	final Cursor queryTrackers(final long adId) {
		// Sorted by type so that an ad's trackers of the same type come out together.
		return db.query("trs", TRS_COLUMNS, "adId=" + adId, null, null, null, "type");
	}

	final int deleteTrackers(final long _id) {
		int deletedItems = 0;
		// _id is the primary key, so this removes 0 or 1 rows.
		deletedItems += db.delete("trs", "_id=" + _id, null);
		return deletedItems;
	}

	final long insertPlaylist(long validTo) {
		long _id = -1;
		ContentValues initialValues = new ContentValues();
		initialValues.put("validTo", validTo);
		_id = db.insert("pls", null, initialValues);
		return _id;
	}

	/**
	 * Returns the playlist entry with the latest validTo that is still valid after now.
	 */
	final Cursor queryPlaylist(final long now) {
		// Descending validTo with a limit of 1 keeps only the newest playlist; for now = 1000,
		// playlists ending at 900, 1500 and 2000 yield the one ending at 2000.
		return db.query("pls", PLS_COLUMNS, "validTo>" + now, null, null, null, "validTo desc", "1");
	}

	final int deletePlaylists(final long ts) {
		int deletedItems = 0;
		// Strictly before ts, so a playlist ending exactly at ts is kept.
		deletedItems += db.delete("pls", "validTo<" + ts, null);
		return deletedItems;
	}

	final long insertAd(final long plid, final String cid, final String adid, final String adType, final String fileUrl, final String fileUrlLq, final String campaignUrl, long validFrom, long validTo,
			final String localFile, final String md5, final long adBytes, int duration, final String closeImageUrl, final String vdmsg, final String talk2meUrl) {
		// Returns -1 if the insert failed, for example when a not-null column such as fileUrl,
		// localFile or md5 is given null.
		long _id = -1;
		ContentValues initialValues = new ContentValues();
		initialValues.put("cid", cid);
		initialValues.put("adid", adid);
		initialValues.put("adType", adType);
		initialValues.put("plid", plid);
		initialValues.put("fileUrl", fileUrl);
		initialValues.put("fileUrlLq", fileUrlLq);
		initialValues.put("campaignUrl", campaignUrl);
		initialValues.put("validFrom", validFrom);
		initialValues.put("validTo", validTo);
		initialValues.put("localFile", localFile);
		initialValues.put("md5", md5);
		initialValues.put("adBytes", adBytes);
		initialValues.put("duration", duration);
		initialValues.put("closeImageUrl", closeImageUrl);
		initialValues.put("vdmsg", vdmsg);
		initialValues.put("talk2meUrl",talk2meUrl);
		AdUtils.AdLogger.debug(this, "So the VALUES ARE = "+plid + "\t" + cid + "\t" + adid + "\t" + adType + "\t" + fileUrl + "\t" + fileUrlLq + "\t" + campaignUrl + "\t" + validFrom + "\t" + validTo + "\t" + localFile + "\t" + md5 + "\t" + adBytes);	
		_id = db.insert("ads", null, initialValues);
		return _id;
	}

	final Cursor queryAds() {
		return db.query("ads", ADS_COLUMNS, null, null, null, null, null);
	}

	/**
	 * Returns a cursor over the current ads of the given type in the latest
	 * valid playlist, or null if there is none.
	 * @param adType interstitial, overlay, or offerwall
	 * @param randomOrder whether to return the ads in random order
	 */
	final Cursor queryAds(final AdType adType, final boolean randomOrder) {
		// The returned cursor is left open for the caller to close; null means no valid playlist
		// or a failed query.
		Cursor cCurrentAds = null;
		Cursor c = null;
		try {
			// Seconds, to match the stored validity times; 1700000000500 ms becomes 1700000000.
			long now = (System.currentTimeMillis()) / 1000;
			c = queryPlaylist(now);
			if (c.moveToFirst()) {
				Map<String, Integer> cursorIndexes = columnIndexes(c, new String[] {BaseColumns._ID });
				long plid = c.getLong(cursorIndexes.get(BaseColumns._ID));
				// An ad is live when validFrom <= now < validTo, so one whose validTo equals now
				// is already excluded.
				String queryString = "adType='" + adType.toString() + "' AND plid=" + plid + " AND validFrom<=" + now + " AND validTo>" + now;
				// RANDOM() shuffles the rows on each query; null leaves SQLite's default order.
				cCurrentAds = db.query("ads", ADS_COLUMNS, queryString, null, null, null, randomOrder ? "RANDOM()" : null);
			}
		}
		catch (Exception ex) {
			// Any failure is only logged, and the method returns whatever cursor was built,
			// normally null.
			AdUtils.AdLogger.info(this, "Exception while fetching current ads "+ex);
		}
		// The playlist cursor is only needed for its id and is closed on both the success and the
		// exception path.
		if (c != null) c.close();
		return cCurrentAds;
	}

	final int deleteAds(final String cid, final String adid, final String adType) {
		int deletedItems = 0;
		// Values are bound as arguments, so they are matched literally; returns the number of rows
		// removed.
		deletedItems += db.delete("ads", "cid=? AND adid=? AND adType=?", new String[] { String.valueOf(cid), String.valueOf(adid), String.valueOf(adType) });
		return deletedItems;
	}

	final int deleteAds(final long ts) {
		int deletedItems = 0;
		// Removes every ad that expired before ts, whatever playlist it belongs to.
		deletedItems += db.delete("ads", "validTo<" + ts, null);
		return deletedItems;
	}

	/**
	 * A dumb get, not a synchronized access. Returns null if nothing is found.
	 */
	final String getSetting(final String key) {
		String value = null;
		Cursor c = null;
		try {
			final String[] columns = new String[] { "val" };
			String queryString = "key=?";
			c = db.query("ch", columns, queryString, new String[] { String.valueOf(key) }, null, null, null);
			if (c.moveToFirst()) {
				final int valColumnIndex = c.getColumnIndex("val");
				// getColumnIndex returns -1 for a missing column, which leaves value null.
				if (valColumnIndex >= 0) value = c.getString(valColumnIndex);
			}
		}
		catch (Exception ex) {
			AdUtils.AdLogger.info(this, "Exception while trying to retreive value from ch. " + ex);
		}
		finally {
			if (c != null) c.close();
		}
		return value;
	}

	/**
	 * A dumb put.
	 */
	final void setSetting(final String key, final String value) {
		final ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("val", value);
		// replace overwrites the row with the same key because key is the ch table's primary key;
		// a -1 result is only logged.
		if (db.replace("ch", null, values) < 0) AdUtils.AdLogger.info(this, "The update to the channel settings table was not applied - (" + key + "," + value + ")");
	}

	final void beginTransaction() {
		// Pair with endTransaction in a finally block; changes are committed only if
		// setTransactionSuccessful ran in between, and otherwise rolled back.
		db.beginTransaction();
	}

	final void endTransaction() {
		db.endTransaction();
	}

	final void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	/**
	 * Maps each required name to its column index in c; a null cursor gives an empty map, and a
	 * missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	static Map<String, Integer> columnIndexes(Cursor c, String[] requiredKeys) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		if (c == null) {
			return map;
		}
		for (String s : requiredKeys) {
			map.put(s, c.getColumnIndexOrThrow(s));
		}
		return map;
	}

	static final class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this number makes onUpgrade wipe all stored ads, playlists, trackers and
		 * settings on the next open.
		 */
		static final int DATABASE_VERSION = 31;
		static final String DATABASE_NAME = "elmelia_APP_ID_adclient";

		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public final void onCreate(final SQLiteDatabase db) {
			db.execSQL("create table ads (_id integer primary key autoincrement, plid integer not null, cid text not null, adid text not null, adType text not null, campaignUrl text, fileUrl text not null, fileUrlLq text, validFrom integer not null, validTo integer not null, localFile text not null, md5 text not null, adBytes integer not null, duration text, closeImageUrl text, vdmsg text, talk2meUrl text);");
			db.execSQL("create table pls (_id integer primary key autoincrement, validTo integer not null);");
			db.execSQL("create table trs (_id integer primary key autoincrement, adId integer not null, url text not null, type text not null);");
			// The primary key on key is what lets setSetting replace an existing value.
			db.execSQL("create table ch (key String primary key not null, val String not null);");
			db.execSQL("create table lck (lockState integer not null, updatedAt integer not null);");
			AdUtils.AdLogger.info(this, "Creating database " + DATABASE_NAME);
		}

		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Every upgrade, whatever oldVersion is, drops all five tables and recreates them
			// empty.
			AdUtils.AdLogger.info(this, "Upgrading db from v " + oldVersion + " to " + newVersion + ", all data destroyed.");
			db.execSQL("DROP TABLE IF EXISTS ads");
			db.execSQL("DROP TABLE IF EXISTS pls");
			db.execSQL("DROP TABLE IF EXISTS trs");
			db.execSQL("DROP TABLE IF EXISTS ch");
			db.execSQL("DROP TABLE IF EXISTS lck");
			onCreate(db);
		}
	}
}
