/*
 * Stores ad requests and click events in a SQLite database so unreported data survives a restart.
 * start creates the single instance once: it marks AdReport as restoring, opens the database,
 * compiles the insert and delete statements, reloads every stored row into AdService objects
 * through AdReport.findService, and then lets AdReport store whatever arrived during the restore.
 * Each insert hands back the row's primary key as the item's sequence, and after a successful
 * upload commitCheckPoint deletes all rows at or below the sent sequences. The static methods use
 * s_ReportMgr, so start must run before insert or commitCheckPoint.
 */
package com.torroza.android.reports;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaLog;

public class ReportMgr 
{
	private static final String s_LogSubTag = "Database";
	private static final String REQUEST_TABLE = "reqTable"; 
	private static final String EVENT_TABLE = "eventTable";
	
	private static final String TEXT = " TEXT";
	private static final String INTEGER = " INTEGER";
	/**
	 * INTEGER PRIMARY KEY makes the column SQLite's rowid, so executeInsert returns it as the new
	 * row's sequence.
	 */
	private static final String PRIMARY_KEY = " INTEGER PRIMARY KEY";

	private final static String SEQUENCE = "seq";
	private final static String SEQUENCE_TYPE = PRIMARY_KEY;
	private final static String POSITION = "pos";
	private final static String POS_TYPE = TEXT;
	/**
	 * Holds the owning AdService sequence, used with the position to regroup rows into services on
	 * restore.
	 */
	private final static String POS_SEQ = "posSeq";
	private final static String POS_SEQ_TYPE = INTEGER;
	private final static String STATUS = "st";
	private final static String STATUS_TYPE = INTEGER;
	private final static String RESPONSE_TIME = "respTime";
	private final static String RESPONSE_TIME_TYPE = INTEGER;
	private final static String TIMESTAMP = "ts";
	private final static String TIMESTAMP_TYPE = INTEGER;
	private final static String TAGID = "tagId";
	private final static String TAGID_TYPE = TEXT;
	private final static String TYPE = "type";
	private final static String TYPE_TYPE = INTEGER;
	
	private final Context context;
	private final SQLiteDatabase writer;
	private final SQLiteDatabase reader;
	
	private final SQLiteStatement insertRequestStmt ;
	private final SQLiteStatement insertEventStmt;
	private final SQLiteStatement deleteRequestsStmt;
	private final SQLiteStatement deleteEventsStmt;
	
	private static ReportMgr s_ReportMgr = null;
	
	private static class OpenHelper extends SQLiteOpenHelper 
	{

		private static final int DATABASE_VERSION = 4;
		/**
		 * The file name includes the value of TorrozaAdManager.getDCN(), so each such value gets
		 * its own database.
		 */
		private static final String DATABASE_NAME = "Torroza_" + TorrozaAdManager.getDCN() + "_Cache.db";

		/**
		 * Constructor
		 * @param context Context object
		 */
		OpenHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Called when the database does not exist yet
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			String sql;
			sql = "CREATE TABLE " + REQUEST_TABLE + "(" + SEQUENCE + SEQUENCE_TYPE + ","
										+ POSITION + POS_TYPE + ","
										+ POS_SEQ + POS_SEQ_TYPE + ","
										+ STATUS + STATUS_TYPE + ","
										+ TIMESTAMP + TIMESTAMP_TYPE + ","
										+ RESPONSE_TIME + RESPONSE_TIME_TYPE + ","
										+ TAGID + TAGID_TYPE + ")";
			db.execSQL(sql);

			sql = "CREATE TABLE " + EVENT_TABLE + "(" + SEQUENCE + SEQUENCE_TYPE + ","
										+ POSITION + POS_TYPE + ","
										+ POS_SEQ + POS_SEQ_TYPE + ","
										+ TYPE + TYPE_TYPE + ","
										+ TIMESTAMP + TIMESTAMP_TYPE + ","
										+ TAGID + TAGID_TYPE + ")";
			db.execSQL(sql);
		}

		/**
		 * Called when database versions do not match
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Any version change drops both tables, discarding stored unreported data, and
			// recreates them empty.
			TorrozaLog.w(s_LogSubTag, "Re-created" );
			db.execSQL("DROP TABLE IF EXISTS " + REQUEST_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
			onCreate(db);
		}
	}
	
	public synchronized static void start(Context ctx)
	{
		if (s_ReportMgr == null) {
			// Restoring is flagged first so the reload neither stores rows again nor lets a flush
			// start; commitRestore clears the flag afterwards.
			AdReport.restoring();
			s_ReportMgr = new ReportMgr( ctx );
			AdReport.commitRestore();
		}
	}
	
	private ReportMgr(Context ctx)
	{
		this.context = ctx;
		OpenHelper openHelper = new OpenHelper( context );
		writer = openHelper.getWritableDatabase();
		reader = openHelper.getReadableDatabase();
		String sql = "insert into " + REQUEST_TABLE 
				+ "(" + POSITION + "," 
				+ POS_SEQ + "," 
				+ STATUS + ","
				+ TIMESTAMP + ","
				+ RESPONSE_TIME 
				+ "," + TAGID  
				+ ") values(?,?,?,?,?,?)";
		insertRequestStmt = writer.compileStatement( sql );
		sql = "insert into " + EVENT_TABLE
				+ "(" + POSITION + "," 
				+ POS_SEQ + "," 
				+ TYPE + ","
				+ TIMESTAMP 
				+ "," + TAGID  
				+ ") values(?,?,?,?,?)";
		insertEventStmt = writer.compileStatement( sql );
		sql = "delete from " + REQUEST_TABLE + " WHERE "+SEQUENCE+"<=?";
		deleteRequestsStmt = writer.compileStatement(sql);
		sql = "delete from " + EVENT_TABLE + " WHERE "+SEQUENCE+"<=?";
		deleteEventsStmt = writer.compileStatement(sql);
		
		// The reload runs inside the constructor, after all statements are compiled.
		selectAll();
	}
	
	public static synchronized void insert(AdService svc, AdRequest req)
	{
		SQLiteStatement stmt = s_ReportMgr.insertRequestStmt;
		stmt.bindString(1, svc.position);
		stmt.bindLong(2,  svc.m_ServiceID);
		stmt.bindLong(3, req.m_Status);
		stmt.bindLong(4, req.m_Timestamp);
		stmt.bindLong(5, req.responseTime);
		stmt.bindString(6,  req.tagId);
		// The returned rowid becomes the request's sequence; executeInsert gives -1 on failure,
		// leaving the request marked as unstored.
		req.adSequence = (int)stmt.executeInsert();
	}

	public static synchronized void insert(AdService svc, AdEvent event)
	{
		SQLiteStatement stmt = s_ReportMgr.insertEventStmt;
		stmt.bindString(1, svc.position);
		stmt.bindLong(2,  svc.m_ServiceID);
		stmt.bindLong(3, event.type);
		stmt.bindLong(4, event.timestamp);
		stmt.bindString(5,  event.tagId);
		event.clickSequence = (int)stmt.executeInsert();
	}
	
	/**
	 * Example: with checkpoints 7 and 0, request rows 1 to 7 are deleted and no event row, since
	 * the rowids SQLite assigns here start at 1.
	 */
	static synchronized void commitCheckPoint(int adSequence, int clickSequence)
	{
		SQLiteStatement stmt = s_ReportMgr.deleteRequestsStmt;
		stmt.bindLong(1, adSequence);
		stmt.execute();
		stmt = s_ReportMgr.deleteEventsStmt;
		stmt.bindLong(1, clickSequence);
		stmt.execute();
	}
	
	private void selectAll()
	{
		try {
			readRequests();
			readEvents();
		} catch (Exception e ) {
			TorrozaLog.w(s_LogSubTag, e.getMessage() + ":" + e.toString() );
		}
	}
	
	private void readRequests()
	{
		String[] columns = {
				SEQUENCE,
				POSITION,
				POS_SEQ,
				STATUS,
				TIMESTAMP,
				RESPONSE_TIME,
				TAGID			
		};
		Cursor cursor = reader.query(REQUEST_TABLE, columns, null, null, null, null, null);
		if ( cursor.moveToFirst() ) {
			
			int seq, respTime, status, svcSeq, i;
			String posId, tag;
			long ts;
			do {
				i=0;
				seq =    cursor.getInt(i++);
				posId =  cursor.getString(i++);
				svcSeq =  cursor.getInt(i++);
				status = cursor.getInt(i++);
				ts = cursor.getLong(i++);
				respTime = cursor.getInt(i++);
				tag  = cursor.getString(i++);
				
				AdRequest req = new AdRequest( status, ts, tag, null );
				// The stored sequence keeps addRequest from changing the status and commitRestore
				// from storing the row again.
				req.adSequence = seq;
				req.responseTime = respTime;
				
				AdService svc = AdReport.findService( posId, svcSeq );
				
				svc.status = status;
				// A service just created by findService has timestamp -1, so the first row read
				// for it supplies its start time.
				if (svc.timestamp == -1) {
					svc.timestamp = ts;
				}
				
				// The service's response time becomes the latest request end measured from its
				// start; e.g. service start 1000, request at 1500 taking 200 gives 700.
				respTime += (ts - svc.timestamp);
				if (   respTime >  svc.responseTime ) {
					svc.responseTime =  respTime;
				}
				svc.addRequest( req );
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
	}
	
	private void readEvents()
	{
		String[] columns = {
				SEQUENCE,
				POSITION,
				POS_SEQ,
				TYPE,
				TIMESTAMP,
				TAGID			
		};
		Cursor cursor = reader.query(EVENT_TABLE, columns, null, null, null, null, null);
		if ( cursor.moveToFirst() ) {
			int seq, type, svcSeq, i;
			String posId, tag;
			long ts;
			do {
				i=0;
				seq =    cursor.getInt(i++);
				posId =  cursor.getString(i++);
				svcSeq =  cursor.getInt(i++);
				type = cursor.getInt(i++);
				ts = cursor.getLong(i++);
				tag  = cursor.getString(i++);
				
				AdEvent event = new AdEvent( tag );
				// With a stored sequence, addEvent does not store the click again.
				event.clickSequence = seq;
				event.type = type;
				event.timestamp = ts;
				
				AdService svc = AdReport.findService( posId, svcSeq );
				
				// A click means an ad was shown, so the service is marked displayed and given a
				// response time if it has none.
				svc.status = 1;
				if (svc.responseTime == -1) {
					svc.responseTime = (int)(ts - svc.timestamp);
				}
				
				// addEvent may call AdReport.add, but findService already queued the service, so
				// it is neither queued twice nor are its requests stored again.
				svc.addEvent( event );
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
	}

}
