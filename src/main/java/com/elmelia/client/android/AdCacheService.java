package com.elmelia.client.android;

import android.content.Context;
import android.database.Cursor;

import com.elmelia.client.android.AdUtils.AdLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link AdCacheService} manages ingestion of ad-content into our service.
 * It fetches playlist and downloads the actual videos and other ad-content
 */
final class AdCacheService implements Runnable {
	private Context context;
	private String apiKey;
	private Thread thread;

	/** Object to hold singleton instance of this class. */
    private static AdCacheService instance = null;

    /** Object to lock on with wait/notify - no deadlocks because this object is private. */
    private static final Object lock = new Object();

    /** Seconds to wait before the next pass of the main loop. */
    private long retryDelaySeconds;

    /**
     * Start an instance of {@link AdCacheService}.
     * If thread is not already running, it will be started.
     *
     * @param context
     * @param apiKey API key for this application
     * @return
     */
    static synchronized AdCacheService getInstance(
            Context context,
            String apiKey) {

        // The first call builds the instance, and its constructor already starts the worker
        // thread, so the state check below finds it running and does not start a second one.
        if (instance == null) {
            instance = new AdCacheService(context, apiKey);
        }

        // Each call replaces the API key, so the next fetch uses whatever key the most recent
        // caller passed.
        instance.apiKey = apiKey;

        // A thread is created again only when none exists or the previous one has terminated. The
        // context is replaced only in that case, so a live thread keeps the context it started
        // with.
        if ((instance.thread == null) ||
            (instance.thread.getState() == Thread.State.TERMINATED)) {
            instance.context = context;
            instance.thread = new Thread(instance);
            instance.thread.start();
        }

        // This wakes the worker from its back-off or expiry wait, so each call to getInstance
        // triggers an immediate pass of the main loop.
        synchronized (lock) {
            lock.notifyAll();
        }

        return instance;
    }

    /**
     * Construct this instance, start new thread on which to do background work.
     *
     * @param context
     * @param apiKey
     */
    private AdCacheService(
            Context context,
            String apiKey) {

        this.context = context;
        this.apiKey = apiKey;

        thread = new Thread(this);
        thread.start();
    }

    /**
     * This is the main loop: it fetches play-lists and then periodically
     * allocates a thread to get ad-content
     */
    public final void run() {
        AdLogger.debug(this, "run method called on thread:"+thread.getId());

        long numConsecutiveErrors = 0;
        while (true) {
            // The delay is reset on every pass. maybeFetchPlaylist may set it to the playlist
            // lifetime or the time until expiry; otherwise it stays 0 and is raised to 1 below.
            retryDelaySeconds = 0;

            try {
                if (maybeFetchPlaylist()) {
                    // if we just fetched a new playlist, give a short
                    // grace period before cleaning up
                    try {
                        synchronized(lock) {
                            // This waits for 1 ms, or until getInstance notifies, before cleanup
                            // runs against the freshly stored playlist.
                            lock.wait(1);
                        }
                    } catch (InterruptedException ie) {
                    }
                    cleanup();
                }
                maybeFetchAdFiles();

                // if we made it this far, then no exception, so reset error count
                numConsecutiveErrors = 0;

            } catch (Exception e) {
                AdLogger.debug(this,
                        "Exception in background thread: " + AdUtils.stackTraceToString(e) +e);
                // The error count is cleared only by a pass that completes without an exception,
                // so repeated failures keep lengthening the back-off.
                numConsecutiveErrors++;
            } finally {
                // if there were any consecutive errors, back off by 2^numErrors seconds, at most 600
                if (numConsecutiveErrors > 0) {
                    // The back-off doubles with each consecutive failure: 1 error waits 2 s, 5
                    // errors wait 32 s, and 10 or more are capped at 600 s. This overrides any
                    // delay set by the playlist.
                    retryDelaySeconds = Math.min(((long) Math.pow(2.0, numConsecutiveErrors)), 600);
                }

                // A floor of 1 second keeps the loop from spinning, because a wait of 0 ms would
                // block until notified rather than return at once.
                if (retryDelaySeconds <= 1) {
                    retryDelaySeconds = 1;
                }
                try {
                    synchronized(lock) {
                        AdLogger.debug(this, "Calling after seconds "+retryDelaySeconds);
                        // This sleep can end early when getInstance calls notifyAll on the same
                        // lock.
                        lock.wait(retryDelaySeconds * 1000);
                    }
                } catch (InterruptedException ie) {
                }

            }
        }
    }

    /**
     * Returns true only when a new playlist was downloaded and parsed. Returns false while a
     * stored playlist is still valid, and in that case the delay is set to its remaining lifetime.
     * Example: validTo 1000 at now 940 gives a 60 s wait.
     */
    private boolean maybeFetchPlaylist() throws Exception {
        AdDatabase helper = null;
        Cursor cursor = null;
        InputStream is = null;
        try {
            // make sure we have somewhere to track our files!
            helper = new AdDatabase(context).open();
            if (helper == null) {
                throw new Exception(" No dbhelper");
            }

            // first, check if we have a suitable playlist.  If we do, we don't
            // need to fetch one save our network resources.
            long now = System.currentTimeMillis() / 1000L;
            cursor = helper.queryPlaylist(now);
            if (cursor.moveToFirst()) {
                int validToColumn = cursor.getColumnIndex("validTo");
                if (validToColumn < 0) {
                    throw new Exception(" No valid_to col in play-list result. Possible db corruption");
                }
                long expiresAt = cursor.getLong(validToColumn);
                // If a row is returned but has already expired, execution falls through to a new
                // download, the same as when no row is returned.
                if (now < expiresAt) {
                	retryDelaySeconds = expiresAt - now;
                    return false;
                }
            }

            // if we get here, we couldn't read an available playlist, so we need to fetch one

            AdLogger.debug(this, "Starting plist download");
            String url = AdUtils.buildAdUrl(apiKey, context);
            AdLogger.error(this, "PL url = "+url);
            is = new URL(url).openConnection().getInputStream();
            AdPlistParser parser = new AdPlistParser(is, context);

            // A non-positive duration would give no usable retry delay, so it is treated as a
            // failure and the error back-off applies.
            if (parser.getMaxDurationSecs() <= 0) {
                throw new Exception("Playlist with non-positive duration.");
            }

            // The next pass is scheduled after the playlist's maximum duration in seconds.
            retryDelaySeconds = parser.getMaxDurationSecs();
            return true;
        } finally {
            if (is != null) {
                is.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    private final class AdFileDownload {
        private int bufferSize = 1024*64;
        private String url;
        private String md5;
        private String localFile;

        AdFileDownload(String url, String md5, String localFile) {
            this.url = url;
            this.md5 = md5;
            this.localFile = localFile;
        }

        /**
         * Returns true only when this call downloaded and renamed a file. An already present local
         * file gives false, so the caller does not count it toward the number required.
         */
        final boolean download() throws Exception { 
	        int bytes = 0;
        	final String TEMP_FILENAME_PREFIX = "vdo_298379dks_partial";
	        boolean filesDownloaded = false;
        	InputStream is = null;
        	FileOutputStream fos = null;    	
        	try {
				byte[] buf = new byte[bufferSize];
	        	boolean localFileExists = AdUtils.isAdFileValid(context, localFile);
	        	if(!localFileExists) {
	        		AdLogger.debug(this, "Going to dowload file: " + url);
	        		// Any partial download left over from an earlier failure is removed first. The
	        		// single shared temp name means downloads must stay sequential.
	        		AdUtils.deleteCachedFile(context, TEMP_FILENAME_PREFIX);
				    is = new URL(url).openConnection().getInputStream();
				    fos = AdUtils.openCacheOutput(context, TEMP_FILENAME_PREFIX);		            
		        	int readCount = 0;
		            // read returns -1 at end of stream, which ends the loop. A read of 0 bytes
		            // writes nothing and continues.
		            while (readCount >= 0) {
	                    readCount = is.read(buf);
                        if (readCount > 0) {
                        	bytes += readCount;
			                fos.write(buf, 0, readCount);
                        }
	                }
	                fos.close();
	                is.close();
		            localFileExists = AdUtils.isAdFileValid(context, TEMP_FILENAME_PREFIX);	     
	                if(localFileExists) {
	                	// The data is written under the temp name and then renamed, so a local
	                	// file name only appears once its download has completed.
	                	AdUtils.renameCachedFile(context, TEMP_FILENAME_PREFIX, localFile);	
	                	filesDownloaded = true;
	                }
		        }
	        	AdLogger.error(this, localFile + ": valid=" + localFileExists + ". bytes = " + bytes);
        	} catch(Exception e) {
        		AdLogger.warn(this, "Caught exception during file download - " + e);
        		// The cause is logged but the rethrown exception carries only a generic message.
        		throw new Exception("Error in Download");
        	} finally {
        		if (fos != null) fos.close();
        		if (is != null) is.close();
        	}
        	return filesDownloaded;
        }	        
    }
    
    /**
     * Tops each ad type up to its maxCached. Candidates are read while the database is open,
     * and the downloads run after it is closed so that no cursor is held during network I/O.
     */
    private void maybeFetchAdFiles() throws Exception {
        AdDatabase helper = null;
        Cursor cursor = null;

        try {            			
            helper = new AdDatabase(context).open();
            if (helper == null) {
                throw new Exception("Can't proceed because we can't open db.");
            }

			// first, create map of type of file to list of File entries
            Map<AdType, List<File>> existingFiles = buildFileMap(helper);
            
            // -- for ad-files that we don't have yet
            // 1. Create list of ad-files that we need
            // 2. Download available files - ad file entries that are not downloaded yet 
            //and available in DB
			// Read count of files from DB and GetFile
            Map<AdType, Integer> currentNumberMap = new HashMap<AdType, Integer>();
            Map<AdType, List<AdFileDownload>> downloadFileMap = new HashMap<AdType, List<AdFileDownload>>();

            for (AdType type : AdType.values()) {
            
            	// This can be zero or negative when the cache is full. In that case no candidates
            	// are collected and no download is attempted.
            	int numRequired = type.maxCached.get()
                    - existingFiles.get(type).size();

		        List<AdFileDownload> fileList = new LinkedList<AdFileDownload>();
            	currentNumberMap.put(type, numRequired);
	            downloadFileMap.put(type, fileList);
	            // The cursor from the previous type is closed before it is reassigned, so only one
	            // cursor is open at a time.
	            if (cursor != null) {
	                cursor.close();
	                cursor = null;
	            }
	            cursor = helper.queryAds(type, true);
	            if (cursor != null) {
	                if (cursor.moveToFirst() && (numRequired > 0)) {
	                    String[] nameList = {
	                            "fileUrl",
	                            "localFile",
	                            "adType",
	                            "md5"
	                    };

	                    Map<String, Integer> idx = AdDatabase.columnIndexes
	                        (cursor, nameList);
	                    do {
	                        String url = cursor.getString(idx.get("fileUrl"));                        
	                        String localFile = cursor.getString(idx.get("localFile"));
	                        String md5 = cursor.getString(idx.get("md5"));
	                        AdFileDownload fileDownload = new AdFileDownload(url, md5, localFile);
	                        fileList.add(fileDownload);
	                    } while(cursor.moveToNext());
	                }
	            }
            }
            // This assumes queryAds returned a cursor for the last type.
            cursor.close();
            helper.close();
            // Both are nulled so the finally block does not close them a second time.
            cursor = null;
            helper = null;

            // -- Start downloading all the files
	        for (AdType type: AdType.values()) {
            	int numRequired = currentNumberMap.get(type);
	            List<AdFileDownload> files = downloadFileMap.get(type);
	            // The loop stops when enough downloads have succeeded or the candidates run out.
	            // Failed or skipped downloads do not reduce numRequired, but an exception from
	            // download aborts every remaining type.
	            for (int i = 0, size = files.size(); (i < size) && (numRequired > 0); ++i) {
	           		AdFileDownload file = files.remove(0);
	           		if(file.download()) {
	           			--numRequired;
	           		}
	            }
	        }
        } catch(Exception e) { 
            // log and rethrow
            AdLogger.warn(this, "finished maybeFetchAdFiles with exception: "+
                    AdUtils.stackTraceToString(e)+ e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Returns, for each type, the files in the ad directory whose names are recorded for that
     * type. Every entry exists even when its list is empty. Files that no type claims are deleted
     * from disk as a side effect, unless a query fails.
     */
    private Map<AdType, List<File>> buildFileMap(AdDatabase helper) {
        // first, create map of type of file to list of File entries
        Map<AdType, List<File>> existingFiles = new HashMap<AdType, List<File>>();
        Map<AdType, Set<String>> existingNamesMap = new HashMap<AdType, Set<String>>();
        for (AdType type : AdType.values()) {
            existingFiles.put(type, new LinkedList<File>());
            existingNamesMap.put(type, new HashSet<String>());
        }
        Cursor cursor = null;
        try {
            for (AdType type : AdType.values()) {
                if (cursor != null) { cursor.close(); }
                cursor = helper.queryAds(type, false);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex("localFile");
                        if (idx >= 0) {
                            do {
                                existingNamesMap.get(type).add(cursor.getString(idx));
                            } while(cursor.moveToNext());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If a query fails, the name sets are incomplete, so no disk file is deleted and the
            // lists stay empty.
            AdLogger.warn(this, "Ignoring exception while creating file map: "+e);
            return existingFiles;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        File[] diskFiles = AdUtils.getCacheDir(context).listFiles();
        if (diskFiles != null) {
	        for (File file : diskFiles) {
	            boolean recognized = false;
	            for (AdType type : AdType.values()) {
	            	// A file whose name appears under several types is counted in each of them.
	            	if (existingNamesMap.get(type).contains(file.getName())) {
	                    existingFiles.get(type).add(file);
	                    recognized = true;
	            	}
	            }

	            if (recognized == false) {
	                // File was not in database for our application!  spurious file.
	                try {
	                    AdLogger.error(this, "Deleting uncategorized file: " +
	                                file.getName());
	                    file.delete();
	                } catch (Exception e) {
	                    // ignore exception, if any
	                }
	            }
	        }
        }
        return existingFiles;
    }

    /**
     * Cleanup old playlists, ads, trackers and video files
     */
    private void cleanup() {

        AdDatabase helper = null;
        Cursor cursor = null;
        Cursor trackerCursor = null;

        // make sure we have somewhere to track our files!
        helper = new AdDatabase(context).open();
        if (helper == null) {
            AdLogger.info(this,
                            "Can't proceed with cleanup because we can't open db.");
            return;
        }

        // delete old playlists
        int deleted = 0;
        try {
            deleted = helper.deletePlaylists(System.currentTimeMillis() / 1000L);
            AdLogger.debug(this, "playlists deleted = " + deleted);
        } catch (Exception e) {
            // log but ignore exceptions
            AdLogger.warn(this,
                    "Exception while deleting playlists: " + e);
        }

        // delete any ads that no longer seem valid
        try {
            deleted = helper.deleteAds(System.currentTimeMillis() / 1000L);
            AdLogger.debug(this, "ads deleted = " + deleted);
        } catch (Exception e) {
            // log but ignore exceptions
            AdLogger.warn(this,
                    "Exception while deleting ads: " + e);
        }

        // delete trackers for ads that are no-longer in the play-list
        try
        {
            // This maps each tracker row id to the ad id it belongs to.
            Map<Long, Long> trackerAdIds = new HashMap<Long, Long>();
            trackerCursor = helper.queryTrackers();
            if (trackerCursor.moveToFirst()) {
                String[] nameList = {
                        "_id",
                        "adId",
                };
                Map<String, Integer> idx = AdDatabase.columnIndexes(trackerCursor, nameList);
                do {
                    trackerAdIds.put(new Long(trackerCursor.getLong(idx.get("_id"))),
                                     new Long(trackerCursor.getLong(idx.get("adId"))));
                } while(trackerCursor.moveToNext());
            }

            Set<Long> playlistAdIds = new HashSet<Long>();
            cursor = helper.queryAds();
            if (cursor.moveToFirst()) {
                String[] nameList = { "_id", };
                Map<String, Integer> idx = AdDatabase.columnIndexes(cursor, nameList);
                do {
                    playlistAdIds.add(new Long(cursor.getLong(idx.get("_id"))));
                } while(cursor.moveToNext());
            }

            deleted = 0;
            for (Long key : trackerAdIds.keySet()) {
                // A tracker is deleted when its ad id is not among the ids returned by
                // queryAds.
                if (!playlistAdIds.contains(trackerAdIds.get(key))) {
                    deleted += helper.deleteTrackers(key);
                }
            }

            AdLogger.debug(this, "trackers deleted = " + deleted);
        } catch (Exception e) {
            // log but ignore exceptions
            AdLogger.warn(this,
                    "Exception while deleting old trackers: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
                // The cursor is nulled so that the file stage's close-before-reuse check does not
                // close it a second time.
                cursor = null;
            }
            if (trackerCursor != null) {
                trackerCursor.close();
            }
        }

        // delete cached files if we have gone over the allowance.
        try
        {
            // first, get set of all files that ads in the database refer to
            Set<String> fileNames = new HashSet<String>();
            for (AdType type : AdType.values()) {
                if (cursor != null) { cursor.close(); }
                cursor = helper.queryAds(type, false);
                if (cursor.moveToFirst()) {
                    String[] nameList = { "localFile", };
                    Map<String, Integer> idx = AdDatabase.columnIndexes(cursor, nameList);
                    do {
                        fileNames.add(cursor.getString(idx.get("localFile")));
                    }  while(cursor.moveToNext());
                }
            }

            // create map of File objects for each type
            Map<AdType, List<File>> existingFiles = buildFileMap(helper);

            // next, delete any files that we don't need
            for (AdType type: AdType.values()) {
                // Example: 7 files cached with a limit of 5 gives a surplus of 2. Files that no ad
                // references are deleted first, then referenced ones, in random order.
                int surplus =
                    existingFiles.get(type).size()
                    -  type.maxCached.get();
                if (surplus <= 0) {
                    continue;
                }

                // we need to delete files, so first delete the files
                // that are not in our current set of files
                ArrayList<File> keepList =
                    new ArrayList<File>(existingFiles.get(type).size());
                ArrayList<File> deleteList =
                    new ArrayList<File>(existingFiles.get(type).size());
                for(File file : existingFiles.get(type)) {
                    if (fileNames.contains(file.getName())) {
                            keepList.add(file);
                    } else {
                        // File was not seen in use by any ad in the playlist
                        deleteList.add(file);
                    }
                }

                // now randomly clear any old files.
                Collections.shuffle(deleteList);
                for(File file : deleteList) {
                    if (surplus <= 0) {
                        // not a big deal if we didn't delete all files
                        break;
                    }
                    AdLogger.debug(this,
                            "Deleting old file: " + file.getName());
                    // A delete that fails does not count, so the next file is tried instead.
                    if (file.delete()) {
                        --surplus;
                    }
                }

                // if we still have a surplus, remove new files by randomly
                // deleting ad-files until we have no surplus
                Collections.shuffle(keepList);
                for(File file : keepList) {
                    if (surplus <= 0) {
                        // not a big deal if we didn't delete all files
                        break;
                    }
                    AdLogger.debug(this,
                            "Deleting new file: "
                                    + file.getName());
                    if (file.delete()) {
                        --surplus;
                    }
                }
            }
        } catch (Exception e) {
            // log but ignore exceptions
            AdLogger.warn(this,
                    "Exception while deleting old files: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }
}
