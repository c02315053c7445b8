/*
 * Runs an Android service that keeps audio download state in memory and hands the real work to
 * separate loader, saver, updater and downloader services through intents. The current
 * AudioCacheMap sits in the cache field, and a static map keyed by cache file name holds caches
 * that outlive one service instance or are passed to the saver. Start commands and API calls send
 * requests out, and the four receivers registered in onCreate turn the helpers' broadcasts back
 * into item status changes and AudioCache broadcasts for the screens. Status changes stamp
 * lastChangeTime and completed saves stamp lastSaveTime, so comparing the two tells whether a save
 * is needed. Each download handed to the downloader raises activeDownloads and puts the service in
 * the foreground; finished, cancelled or failed downloads lower it, and at zero the service saves
 * and leaves the foreground.
 */
package com.pelvitix.mckekeloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service is a facade for AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader services that 
 * manages audio caches. It allows a client application to download audio files and keeps one in-memory cache map
 * per cache file. The default size (maximum number of items for individual audio file caches) is 1024.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Cache API
    
    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is created around this instance on each bind, so bound clients in the
        // same process call the AudioCacheApi methods directly instead of sending start intents.
        return new LocalBinder<>(this);
    }
    
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        // The action string picks one branch below; an action that matches none of them does
        // nothing and only the return value applies.
        String action = pIntent.getAction();
        // START has no work of its own: starting the service is enough, because onCreate has
        // already set up the cache, the channel and the receivers.
        if (action.equals("com.pelvitix.mckekeloffline.AudioCache.action.START")) {
        } else if (action.equals("com.pelvitix.mckekeloffline.AudioCache.action.SAVE_CACHE")) {
            String filename = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. If that is empty
            // too, filename stays null or empty and startSaving returns without doing anything.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is always requested. With it, a save is requested
            // only when a status change is newer than the start of the last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (action.equals("com.pelvitix.mckekeloffline.AudioCache.action.LOAD_CACHE")) {
            String filename = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // startLoading drops empty names and a name that is already being loaded, so repeated
            // LOAD_CACHE commands for one file start the loader only once.
            startLoading(filename);
        } else if (action.equals("com.pelvitix.mckekeloffline.AudioCache.action.SET_ITEM")) {
            
            // Nothing to do for this action.
            
        } else if (action.equals("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD")) {
            
            String fromUri = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FROM_URI");
            boolean overwrite = pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.OVERWRITE", false);
            boolean autoplay = pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", false);
            // The PendingIntent is passed on to the downloader and is sent back to the client from
            // the DOWNLOADED or updater SAVED handling when autoplay is set.
            PendingIntent autoplayIntent = pIntent.getParcelableExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pelvitix.mckekeloffline.AudioCache.action.DELETE")) {
            
            String fromUri = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FROM_URI");
            deleteAudio(fromUri);
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker is initialised here with this context, before startDownload and
        // deleteAudio ask isOnline.
        NetworkChecker.init(this);
        
        // Every broadcast sent or received by this class goes through this in-process
        // LocalBroadcastManager, so it must be set before any receiver or listener fires.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder, or foreground notifications on those versions have no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // The channel is low importance, hidden on the lock screen and has no badge, lights or
            // vibration, so the frequent progress updates stay silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing cache or the shared default one with a fresh cache.
        
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // With this listener attached, every status change on the current cache stamps
        // lastChangeTime and sends a STATUS_CHANGE broadcast.
        cache.statusListener = broadcastListener;

        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and sets it back to null, so a recreated service registers exactly one of
        // each.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvitix.mckekeloffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvitix.mckekeloffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelvitix.mckekeloffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.mckekeloffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
    
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelvitix.mckekeloffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.mckekeloffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFilename means no save is running. startSaving rejects empty
                // names, so "" never matches a real file in the saver receiver's checks.
                savingFilename = "";
            }
        }
    
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty loadingFilename means no load is running, for the same reason as
                // savingFilename.
                loadingFilename = "";
            }
        }
    
        if (updaterReceiver == null) {
            // The updater's SAVED means a finished download was recorded in a cache file other
            // than the current one; AudioCacheUpdaterReceiver handles it.
            IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelvitix.mckekeloffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.mckekeloffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the cache is cleared, so no helper broadcast arriving
        // during teardown reaches a null cache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaving reads the cache field and publishes it in cacheMaps under the file name, so
        // it has to run while cache is still set.
        saveIfChanged();
        if (cache != null) {
            // The map may stay reachable in the static cacheMaps after this instance is gone;
            // removing both listeners stops it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent pIntent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent pIntent) {
        super.onTaskRemoved(pIntent);
    }
    
    // Implementation (AudioCacheApi)
    
    /**
     * Downloads file at specified URI without overwriting and without autoplay.
     * @param fromUri Online URI of file to download.
     * @return False if not downloaded due to offline or limited connectivity, else true.
     */
    @Override
    public boolean download(String fromUri) {
        // Uses the default arguments: no overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUri, false, false, null);
    }
    
    /**
     * Requests download of specified file to the current cache. (Does not wait until file is loaded.) 
     * @param fromUri Online URI of file to download.
     * @param overwrite True to download again even if the file is already in the cache.
     * @param autoplay True to automatically play after download.
     * @param autoplayIntent If autoplay is true, this is sent after the download.
     * @return True if the download is pending or started or the file is already in the cache, else false.
     */
    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, 
    	PendingIntent autoplayIntent) {
    	
    	// A URI already handed to the downloader and not yet finished counts as success. No second
    	// download is queued and activeDownloads is not raised again.
    	if (isPending(fromUri)) return true;
        
        boolean downloaded = false;
        // A null cache, or a null or empty URI, skips everything and returns false.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
        	// The cached copy is reused only when overwrite is false, the item is marked available
        	// and the file is still on disk. If the file was removed outside this class, control
        	// falls through to a fresh download.
        	if (!overwrite && cache.isAvailable(fromUri)) {
        		String filePath = cache.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
            		cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            		broadcastAlreadyInCache(fromUri, filePath);
            		downloaded = true;
            	}
        	}
        	
	        // Example: overwrite false, item not available, device offline. downloaded stays
	        // false, no status changes, and the method returns false.
	        if (!downloaded && NetworkChecker.isOnline()) {
	            cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
	            // The cache directory is created before the downloader writes to TO_PATH. The
	            // result of mkdirs is ignored, so an existing directory is fine.
	            new File(cache.getDirectory()).mkdirs();
	        	// The new file name is stored on the item before getFilePath is called a few lines
	        	// down, so TO_PATH is built from this name.
	        	String filename = cache.makeFilename(fromUri);
	            cache.setFilename(fromUri, filename);
	            Intent intent = new Intent(this, FileDownloader.class);
	            intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", fromUri);
	            intent.putExtra("com.pelvitix.mckekeloffline.extra.TO_PATH", cache.getFilePath(fromUri));
	            intent.putExtra("com.pelvitix.mckekeloffline.extra.ACCEPT_HEADER", "audio/*");
	            intent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", autoplay);
	            // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of each broadcast
	            // with currentFilename to decide which cache the result belongs to.
	            intent.putExtra("com.pelvitix.mckekeloffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
	            intent.putExtra("com.pelvitix.mckekeloffline.extra.TIMESTAMP", System.currentTimeMillis());
	            if (autoplayIntent != null) {
	                intent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY_INTENT", autoplayIntent);
	            }
	            intent.putExtra("com.pelvitix.mckekeloffline.extra.OVERWRITE", false);
	            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
	            unacceptableMimeTypes.add("text/html");
	            intent.putStringArrayListExtra("com.pelvitix.mckekeloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
	            // Every download that the downloader is given puts the service in the foreground
	            // and adds one to activeDownloads, which its DOWNLOADED, CANCELLED or ERROR lowers.
	            Notification note = getNotificationBuilder().setContentText("").build();
	            showForegroundNotification(note);
	            // The downloader is started after the foreground notification is shown, and the
	            // URI is marked pending only after that. Repeat calls for the same URI then stop
	            // at the isPending check at the top.
	            startService(intent);
	            addPending(fromUri);
		        downloaded = true;
	        }
        }
        return downloaded;
    }

    /**
     * Asks FileDownloader to cancel the download of the specified file if it is queued or downloading.
     */
    @Override
    public void cancelDownload(String fromUri) {
        // Does nothing without a cache or for an empty URI.
        if (cache == null) return;
        if ((fromUri == null) || (fromUri.length() == 0)) return;
        CacheItem.CacheStatus status = cache.getStatus(fromUri);
        // Only QUEUED or DOWNLOADING items get a cancel request. activeDownloads is lowered later,
        // when the downloader answers with CANCELLED, not here.
        if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
            Intent intent = new Intent("com.pelvitix.mckekeloffline.FileDownloader.action.CANCEL", null, 
                getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.pelvitix.mckekeloffline.extra.TIMESTAMP", System.currentTimeMillis());
            // The current cache file name travels with the cancel request in the same extra that
            // startDownload uses.
            intent.putExtra("com.pelvitix.mckekeloffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Deletes the downloaded file for the specified URI from the current cache and marks the item as not downloaded.
     * @param fromUri Online URI of file to delete.
     * @return False if offline, or the file is not in the cache, else true.
     */
    @Override
    public boolean deleteAudio(String fromUri) {
        // Returns false for no cache, an empty URI, offline, or an item that is not available.
        // Otherwise it returns true, even when the path is empty or the deletion later fails.
        if (cache == null) return false;
        if ((fromUri == null) || (fromUri.length() == 0)) return false;
        // The online check comes before any file is touched, so while offline nothing is deleted
        // and false is returned.
        if (!NetworkChecker.isOnline()) return false;
        if (cache.isAvailable(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                boolean exists = new File(path).exists();
                if (exists) {
                    // The file is deleted by FileDeleteTask and the callback runs after this
                    // method has returned. The item is reset and DELETED is broadcast only on
                    // success; a failure broadcasts an error naming the path.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override public void onDeleted(boolean pSuccess) {
                            if (pSuccess) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, 
                                    getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    new FileDeleteTask(callback).execute(path);
                } else {
                    // If the file is already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets name of directory used for caching files.
     */
    @Override
    public String getDirectory() {
    	// Returns an empty string when there is no cache, for example after onDestroy.
    	String directory = "";
    	if (cache != null) directory = cache.getDirectory();
    	return directory;
    }

    /**
     * Asks AudioCacheLoader to load the specified cache file so that it can be merged into the current cache and
     * deleted. Does nothing for the current file or for files already marked as not found.
     * @param fileName Name of the cache file to merge.
     */
    @Override
    public void mergeAndDelete(String fileName) {
    	// Skips the current file and any file recorded as not found. The actual merge happens in
    	// AudioCacheLoaderReceiver when the loader reports LOADED with MERGE_AND_DELETE set.
    	if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFilename)) {
    		Intent intent = new Intent(this, AudioCacheLoader.class);
    		intent.putExtra("com.pelvitix.mckekeloffline.extra.FILENAME", fileName);
    		// This flag tells the loader receiver to fold the loaded file into the current cache
    		// rather than make it current.
    		intent.putExtra("com.pelvitix.mckekeloffline.extra.MERGE_AND_DELETE", true);
    		startService(intent);
    	}
    }

    @Override
    public void setCurrentFile(String fileName) {
        // Empty names are ignored. Example with current "a": setCurrentFile("b") stores the cache
        // for "a" in cacheMaps, asks for it to be saved, then takes "b" from cacheMaps or creates
        // and loads it. With no current name yet, the switch merges, so entries gathered before a
        // file was named are kept if "b" is in memory.
        if (fileName.length() > 0) {
            if (cache == null) {
                switchCache(fileName, false);
            } else {
                if (fileName.equals(currentFilename)) return;
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(fileName, true);
                } else {
                    persistCurrent();
                    switchCache(fileName, false);
                }
            }
        }
    }
    
    public static void putCache(String pFileName, AudioCacheMap pCache) {
        if ((pFileName != null) && (pFileName.length() > 0)) {
            // cacheMaps is created on first use. A ConcurrentHashMap rejects null values, which is
            // why a null cache removes the entry instead of storing it.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (pCache != null) {
                    cacheMaps.put(pFileName, pCache);
                } else {
                    cacheMaps.remove(pFileName);
                }
            }
        }
    }
    
    public static AudioCacheMap getCache(String pFileName) {
        AudioCacheMap cache = null;
        // Returns null for a null or empty name, before any putCache call, or when no cache is
        // stored under that name.
        if ((pFileName != null) && (pFileName.length() > 0) && (cacheMaps != null)) {
            cache = cacheMaps.get(pFileName);
        }
        return cache;
    }
    
    /**
     * Default number of items kept in a cache.
     */
    static int getDefaultCapacity() {
        // Used for every AudioCacheMap this class creates.
        return 1024;
    }

    /**
     * These four setters act on the current cache only and do nothing once onDestroy has set cache
     * to null.
     */
    public void setItemProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) cache.setProgressAndStatus(key, progress, status);
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(key, status);
    }

    public void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) cache.setDownloaded(key, downloaded);
    }

    /**
     * Gets specified item from cache
     * 
     * @param key The online URI of the audio file
     */
    public CacheItem getItem(String key) {
        // Without a cache, a default item is returned instead of null, so callers can read fields
        // without a null check.
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.createDefault();
        }
    }

    /**
     * Ascertains whether cache has item with specified key
     * 
     * @param key The online URI of the audio file
     */
    public boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        } else {
            return false;
        }
    }

    /**
     * Checks whether specified audio file has been downloaded
     * 
     * @param key The online URI of the audio file
     */
    public boolean isAvailable(String key) {
        // Without a cache every item counts as not downloaded.
        if (cache != null) {
            return cache.isAvailable(key);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string when there is no cache.
     */
    public String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * Returns an empty string when there is no cache.
     */
    public String getSourcePath(String key) {
        if (cache != null) {
            return cache.getSourcePath(key);
        } else {
            return "";
        }
    }

    /**
    * Starts AudioCacheLoader to load the named cache file, unless it is already being loaded.
    * @param fileName Name of cache file to load.
    */
    void startLoading(String fileName) {
        if ((fileName == null) || (fileName.length() == 0)) return;
        // A repeat request for the file already being loaded is dropped. loadingFilename is
        // cleared again by LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (fileName.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FILENAME", fileName);
        loadingFilename = fileName;
        startService(intent);
        // A deferred load for this file is now running, so it is no longer pending.
        if (fileName.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Flags are kept in the private preferences file under "notfound_" followed by the cache file
     * name. A missing key reads as false.
     */
    private static boolean isNotFound(Context pContext, String pFileName) {
        boolean notfound = false;
        if ((pFileName != null) && (pFileName.length() > 0)) {
            SharedPreferences sharedPref = 
                pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                notfound = sharedPref.getBoolean(
                    "notfound_" + pFileName, false);
            }
        }
        return notfound;
    }

    /**
     * apply writes the flag asynchronously. Nothing in this class clears it, so mergeAndDelete
     * skips a marked file from then on.
     */
    private static void markNotFound(Context pContext, String pFileName) {
        if ((pFileName != null) && (pFileName.length() > 0)) {
            SharedPreferences sharedPref = 
                pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + pFileName, true).apply();
                }
            }
        }
    }

    /**
    * Starts AudioCacheSaver to save the given cache to the named file, unless that file is already being saved.
    * @param pFileName Name of cache file to create.
    */
    private void startSaving(String pFileName, AudioCacheMap pCache) {
        // Does nothing for an empty name or a null cache.
        if ((pFileName == null) || (pFileName.length() == 0)) return;
        if (pCache == null) return;
        // A second save of the same file while one is running is dropped, so changes made in
        // between wait for a later save.
        if (pFileName.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name; the cache itself is published in the static
        // map under that name first.
        putCache(pFileName, pCache);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FILENAME", pFileName);
        savingFilename = pFileName;
        // SAVED later copies this start time into lastSaveTime, so changes stamped after this
        // moment still count as unsaved.
        saveStartTime = System.currentTimeMillis();
        // From API 26 a service started this way must call startForeground itself soon after it
        // starts.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
    * Saves any unsaved changes to file
    */
    private void saveIfChanged() {
        // Changes that came only from loading or merging also count, because those paths stamp
        // lastChangeTime too.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Makes the named cache current. If it is not in memory, a new cache is created and loading is started;
     * otherwise the in-memory cache is used, merged with the previous cache if pMerge is true.
     */
    private void switchCache(String pFileName, boolean pMerge) {
        
        // If the name is not in memory, a placeholder cache is created, registered under the name
        // and loaded. When LOADED arrives for this file, switchCache runs again with pMerge true;
        // if a different map is then stored under the name, the placeholder's entries are merged
        // into it.
        AudioCacheMap namedCache = getCache(pFileName);
        if (namedCache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = broadcastListener;
            putCache(pFileName, cache);
            startLoading(pFileName);
        } else {
            namedCache.deleteListener = deleteListener;
            namedCache.statusListener = broadcastListener;
            // Only with pMerge is the previous cache handed to the named cache's merge.
            // Otherwise the field simply moves to the named cache.
            if (pMerge) {
                if ((cache != null) && (namedCache != cache)) {
                    namedCache.merge(cache);
                }
            }
            cache = namedCache;
        }
        // The current name is set in both branches and only after cache has been replaced, so it
        // always names the cache now held in the field.
        currentFilename = pFileName;
        
    }

    /**
     * Registers the in-memory cache under the current file name and saves it.
     */
    private void persistCurrent() {
        // The cache is registered under its name before saving, so switchCache finds it in memory
        // if this file becomes current again.
        putCache(currentFilename, cache);
        save(currentFilename);
    }
    
    private void save(String pFileName) {
        // Always saves the current cache field, whatever file name is given, so SAVE_CACHE with a
        // different FILENAME writes the current cache under that name.
        startSaving(pFileName, cache);
    }
    
    /**
     * Both times are wall-clock milliseconds and start at 0, so a fresh service has no unsaved
     * changes. Only a SAVED broadcast moves lastSaveTime, to the time that save started, which
     * means a cancelled or failed save leaves the changes counted as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Each use changes its content text and progress
        // in place, so those values carry over until set again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification pNote) {
        // The counter rises on every call. Calling startForeground again with the same id replaces
        // the notification instead of adding a second one.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, pNote);
    }

    private void addPending(String pUrl) {
        // The receivers set pendingUrls back to null when it becomes empty, which is why it is
        // created again here and tested for null everywhere.
        if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<String>();
        pendingUrls.add(pUrl);
    }

    boolean isPending(String pUrl) {
        // False for a null URL or while no download is pending.
        return (pendingUrls != null) && (pUrl != null) && pendingUrls.contains(pUrl);
    }

    // Broadcasts

    /** The filter for all of the broadcasts below, which the screens register for. */
    static IntentFilter broadcastFilter() {
        IntentFilter filter = new IntentFilter();
        // Lists the AudioCache actions sent by this class, including DOWNLOADING, SAVED and
        // STATUS_CHANGE, which the receivers and broadcastListener send.
        for (String event : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE" }) {
            filter.addAction("com.pelvitix.mckekeloffline.AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
    
    /**
     * Each broadcast goes through the local manager, so only receivers in this process get it; the
     * DEFAULT category matches broadcastFilter.
     */
    void broadcastDownloaded(String pFromUri, String pToPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", pFromUri);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.TO_PATH", pToPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String pFromUri, String pToPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", pFromUri);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.TO_PATH", pToPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String pFromUri, String pToPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", pFromUri);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.TO_PATH", pToPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String pFileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FILENAME", pFileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String pFileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FILENAME", pFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which item or
     * file failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Errors 
    
    void broadcastErrorMessage(String pUri, String pErrorMessage) {
        // FILE carries the item URI here, the same extra that STATUS_CHANGE uses for the item key.
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.ERROR_MESSAGE", pErrorMessage);
        intent.putExtra("com.pelvitix.mckekeloffline.extra.FILE", pUri);
        broadcastManager.sendBroadcast(intent);
    }
    
    // Properties
    
    private static final String PREFERENCES = "AudioCacheService";  

    /**
     * Static, so it is shared by every instance and outlives the service. It is keyed by cache
     * file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * When set, it gets every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener;

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the current cache file.
     */
    private String currentFilename = "";

    /**
     * Name of the file being written by the saver; empty or null when no save is running.
     */
    private String savingFilename;

    /**
     * Name of the file being read by the loader; empty or null when no load is running.
     */
    private String loadingFilename;
    
    /**
     * Wall-clock milliseconds of the most recent status change, load or merge.
     */
    private long lastChangeTime;
    
    /**
     * Wall-clock milliseconds at which the last completed save started.
     */
    private long lastSaveTime;
    private long saveStartTime;
    
    /**
     * URIs handed to the downloader whose result has not yet been handled.
     */
    private Set<String> pendingUrls;

    /**
     * Cache file to load once the running save has finished.
     */
    private String pendingFilename = "";
    
    /**
     * Number of downloads holding the service in the foreground. The receivers lower it and clamp
     * it at zero.
     */
    private int activeDownloads;

    /**
     * Declared before the cache field because field initialisers run in textual order; declared
     * after it, the cache below would get a null listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        
        @Override public void onDelete(String pUri, String pPath, boolean pSuccess) {
            if (pSuccess) {
                broadcastDeleted(pUri, pPath);
            } else {
                broadcastErrorMessage(pUri, 
                    getString(R.string.unable_to_delete_file, pPath)); 
            }
        }
        
    };

    /**
     * Each new instance starts with an empty, unnamed cache until setCurrentFile or a load names
     * one.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    
    /**
     * Not passed to the initial map above; onCreate and switchCache attach it as each map becomes
     * current.
     */
    private AudioCacheApi.AudioCacheStatusListener broadcastListener
    = new AudioCacheApi.AudioCacheStatusListener() { 
        @Override
        public void onStatusChanged(String pKey, CacheItem.CacheStatus pStatus) {
            // Every status change counts as an unsaved change, even one that only reports progress
            // state.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelvitix.mckekeloffline.extra.STATUS", pStatus.name());
            intent.putExtra("com.pelvitix.mckekeloffline.extra.FILE", pKey);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(pKey, pStatus);
            }
        }
    };

    /**
     * Handles the downloader's five broadcast actions, which reach it through the local manager
     * registration in onCreate.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader broadcasts for the current cache or for items held in it. Finished downloads that
         * belong to another cache file are passed on to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            String action = pIntent.getAction();
            final String filename = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.AUDIO_CACHE_FILENAME");
            // current means the download was started while the same cache file was current.
            // Example: started under "a", now current "b": current is false, and the status is
            // updated only if "b"'s cache also holds the URI.
            final boolean current = (filename != null) && filename.equals(currentFilename);
            if ("com.pelvitix.mckekeloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Broadcasts for URIs that belong neither to the current file nor to the
                    // current cache are ignored here.
                    if (current || cache.hasItem(fromUri)) {
                        String toPath = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marking the URI pending makes later startDownload calls for it return
                        // early while it downloads.
                        addPending(fromUri);
                        Intent intent = new Intent();
                        intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.DOWNLOADING");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", fromUri);
                        intent.putExtra("com.pelvitix.mckekeloffline.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
            if ("com.pelvitix.mckekeloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cache.hasItem(fromUri)) {
                        String toPath = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = 
                                pIntent.getParcelableExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the URI is removed from pendingUrls, since the removal would
                        // change the answer.
                        boolean isPending = current || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted lower the counter. At zero it saves
                        // pending changes and removes the foreground notification.
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    
                    // A result for another cache file goes to AudioCacheUpdater with that file
                    // name, key and path, so the file the download was started for records it.
                    // This happens even when the current cache also holds the URI.
                    if (!current) {
                        String toPath = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty()) && 
                            (fromUri != null) && (!fromUri.isEmpty()) &&
                            (toPath != null) && (!toPath.isEmpty())
                        ) {
                            Intent intent = new Intent("com.pelvitix.mckekeloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, 
                                getApplicationContext(), AudioCacheUpdater.class);
                            // All the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                            // are copied, and the three extras set after them overwrite any copies
                            // of the same keys.
                            if (pIntent != null) intent.putExtras(pIntent.getExtras());
                            intent.putExtra("com.pelvitix.mckekeloffline.extra.AUDIO_CACHE_FILENAME", filename);
                            intent.putExtra("com.pelvitix.mckekeloffline.extra.KEY", fromUri);
                            intent.putExtra("com.pelvitix.mckekeloffline.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                AudioCacheService.this, intent);
                        }
                    }
                }
            }
            if ("com.pelvitix.mckekeloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cache.hasItem(fromUri)) {
                        long progressBytes = pIntent.getLongExtra("com.pelvitix.mckekeloffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = pIntent.getLongExtra("com.pelvitix.mckekeloffline.extra.TOTAL_BYTES", 0);
                        String toPath = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.TO_PATH");
                        // Example: TO_PATH "/data/x/cache/abc.mp3" gives "abc.mp3". A path with no
                        // forward slash is cut at the last backslash, and a path with neither is
                        // shown whole.
                        String contentText = "";
                        if (toPath != null) {
                            contentText = toPath;
                            int slashPos = contentText.lastIndexOf('/');
                            if (slashPos < 0) slashPos = contentText.lastIndexOf('\\');
                            if (slashPos >= 0) contentText = contentText.substring(slashPos + 1);
                        }
                        // setProgress takes ints, so the byte counts are cast, and the bar is
                        // shown as determinate from these two values.
                        Notification note = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Notifying with the foreground notification's id updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            if ("com.pelvitix.mckekeloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cache.hasItem(fromUri)) {
                        // Only the status is changed; no AudioCache broadcast is sent for a
                        // cancelled download apart from the STATUS_CHANGE this triggers.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // A download started under a former cache file ends here too.
                    boolean isPending = current || isPending(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.pelvitix.mckekeloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cache.hasItem(fromUri)) {
                        // The downloader's message is passed on when present; otherwise the
                        // generic ERROR with an empty FILE is sent.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download started under a former cache file ends here too.
                    boolean isPending = current || isPending(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file in savingFilename, so results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            String action = pIntent.getAction();
            if ("com.pelvitix.mckekeloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    // Changes made while the saver was writing stay unsaved.
                    lastSaveTime = saveStartTime;
                    Intent intent = new Intent();
                    intent.setAction("com.pelvitix.mckekeloffline.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelvitix.mckekeloffline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                    // Clearing the name lets the next save of this file start.
                    savingFilename = "";
                    // If a load was deferred in pendingFilename, it starts now that the save is
                    // over.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved.
            if ("com.pelvitix.mckekeloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.pelvitix.mckekeloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    // A failed save leaves lastSaveTime unchanged, so the next saveIfChanged tries
                    // again.
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles the loader's results, both for ordinary loads and for loads requested by
     * mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context pContext, final Intent pIntent) {
            String action = pIntent.getAction();
            if ("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    final boolean mergeAndDelete = 
                        pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Example with current "a" holding map A and loaded "b" holding map B:
                        // B.merge(A) runs, B becomes current and is stored under "a", then file
                        // "b" is deleted, marked not found and removed from cacheMaps.
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFilename)) {
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = broadcastListener;
                                    if ((loadedCache != cache) && (cache != null)) {
                                        loadedCache.merge(cache);
                                    }
                                    cache = loadedCache;
                                    putCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of deleting the merged cache file is ignored.
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override public void onDeleted(boolean pSuccess) {
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(path);
                                }
                                // Marked so later mergeAndDelete calls for this name skip it.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                                // The merged entries count as unsaved, so the next save writes
                                // them under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    // Otherwise make the loaded cache the current one.
                    } else {
                        // A LOADED for a file that is no longer current is ignored.
                        if (fileName.equals(currentFilename)) {
                            // Makes the map stored under this name current, merging in the
                            // placeholder that switchCache created while the load was running.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFilename)) pendingFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
                // Acts only for the file being loaded, then marks loading as idle.
                if ((fileName != null) && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            if ("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
                final boolean mergeAndDelete = 
                    pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded so it is not requested again;
                // no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.pelvitix.mckekeloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.FILENAME");
                final boolean mergeAndDelete = 
                    pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are not reported. Ordinary loads broadcast ERROR and
                // mark loading as idle.
                if (!mergeAndDelete) {
                    if ((fileName != null) && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads that were forwarded because their cache
     * file was not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            String action = pIntent.getAction();
            // Autoplay is fired and DOWNLOADED is broadcast whether or not the key is pending.
            // Only a pending key also lowers activeDownloads, which may save and leave the
            // foreground.
            if ("com.pelvitix.mckekeloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.PATH");
                    boolean autoplay = pIntent.getBooleanExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = 
                            pIntent.getParcelableExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update only releases the pending entry and the download count; nothing
            // is broadcast.
            if ("com.pelvitix.mckekeloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An update error is handled like a cancellation: the pending entry and the count are
            // released and nothing is broadcast.
            if ("com.pelvitix.mckekeloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = pIntent.getStringExtra("com.pelvitix.mckekeloffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
}
