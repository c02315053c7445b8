/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks the work from the
 * intent's action. Load reads a file through PlaylistLoader and checks its age. Expand builds a
 * new playlist from the static loadedPlaylist plus four string-array resources through
 * PlaylistExpander. Save writes a playlist through a loader. Every status change goes through
 * setStatus, which keeps the value in a field and also commits it to a private SharedPreferences
 * file, so the static getStatus and isXxx helpers can read it from any context; cancel requests
 * are caught in onStartCommand on the main thread.
 */
package com.pelvitix.mckekeloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvitix.mckekeloffline.Playlist.PlaylistExpander;
import com.pelvitix.mckekeloffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469591_PlaylistManager extends IntentService  {


////////////////////////////////////////////////////////////////////
//
// Public static constants
//
////////////////////////////////////////////////////////////////////


    public static final String PACKAGE_PREFIX = "com.pelvitix.mckekeloffline.";



    /**
     * Joined with PACKAGE_PREFIX to form ACTION_PREFIX and the preferences file name.
     */
    public static final String APP_PREFIX = "Audio469591.";



    public static final String ACTION_PREFIX = PACKAGE_PREFIX + APP_PREFIX + "PlaylistManager.";


    /**
     * The service writes the status to this file in saveStatus and the static getStatus reads it
     * back, so both must use this same name.
     */
    public static final String LP_PREFERENCES_FILE_NAME = PACKAGE_PREFIX + APP_PREFIX + "PlaylistManager";


    public static final String STATUS_PREFERENCE = "STATUS";


    /**
     * Actions are built on ACTION_PREFIX, but extras use only PACKAGE_PREFIX, e.g.
     * "com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME".
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";


    public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";


    /**
     * Long extra; a value of 0 or less turns off the age check in loadPlaylist, and when the extra
     * is absent onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Boolean extra read only by the expand action, and it has effect only when the filename extra
     * is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Acted on in onStartCommand; onHandleIntent ignores it.
     */
    public static final String ACTION_CANCEL_PLAYLIST_LOAD_OR_EXPANSION = ACTION_PREFIX + "action.CANCEL";


    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";


    /**
     * This and the next three extras are int ids of string-array resources, read with a default of
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";


    public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";


    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";


    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /**
     * Carries PlaylistStatus.name() in the not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";


    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";


    /**
     * Sent when a load ends with no playlist and was not cancelled, e.g. the file was stale,
     * missing or could not be read.
     */
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";


    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";


    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


    /**
     * Sent for every failure and cancellation; filename and playlist id are added only when known.
     */
    public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";


    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";





////////////////////////////////////////////////////////////////////
//
// Private static constants
//
////////////////////////////////////////////////////////////////////


    private static final long DEFAULT_EXPIRATION_TIME_MILLISECS = 1000 * 60 * 60 * 24;





////////////////////////////////////////////////////////////////////
//
// Private instance variables
//
////////////////////////////////////////////////////////////////////

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    /**
     * Replaced for every load and every save; onStartCommand and onDestroy read it from another
     * thread to cancel it, which is why it is volatile.
     */
    private volatile PlaylistLoader loader;



    /**
     * Set for each expansion and cancelled from onStartCommand or onDestroy through cancel().
     */
    private volatile PlaylistExpander expander;



    /**
     * Set on the main thread by a cancel intent and checked on the worker thread after a load and
     * before an expansion starts.
     */
    private volatile boolean cancelled;



    /**
     * Every broadcast goes through this manager, so receivers must register with
     * LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcastManager;





////////////////////////////////////////////////////////////////////
//
// Static instance variables
//
////////////////////////////////////////////////////////////////////

    static private Playlist loadedPlaylist;





////////////////////////////////////////////////////////////////////
//
// Constructors
//
////////////////////////////////////////////////////////////////////

    public Audio469591_PlaylistManager() {

        // Passed to IntentService, which uses it to name its worker thread.
        super("Audio469591_PlaylistManager");

    }



////////////////////////////////////////////////////////////////////
//
// Startup
//
////////////////////////////////////////////////////////////////////

    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio469591_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);

        // 0 means loadPlaylist accepts the file at any age, instead of the one-day default used
        // when the extra is missing.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Must be set before onHandleIntent runs, since every broadcast uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }


////////////////////////////////////////////////////////////////////
//
// Expiration
//
////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(String filename, long maxAge) {

        // A new loader for each load, so a cancel reaches only the current load.
        loader = new PlaylistLoader();

        if ( loader == null ) {

            return null;

        }

        Playlist result = null;

        try {

            // Time is read before loading, so the age is measured from when this request started.
            long time = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled or failed loader leaves result null and the status at LOADING.
            if ( loader.isCancelled() || loader.isFailed() ) {

                // do nothing - cancelled or stopped

            } else {

                // Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age is
                // 172,800,000 > maxAge, so the status becomes STALE and null is returned. A
                // timestamp in the future (age < 0) is also STALE, and maxAge 0 accepts any age.
                long age = time - loader.timestamp;

                if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {

                    setStatus(PlaylistStatus.STALE);

                } else {

                    result = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);

                }

            }

        } catch (FileNotFoundException e ) {

            // FileNotFoundException must be caught before IOException, its superclass, to get the
            // separate NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch ( IOException e ) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);

        }

        return result;

    }

    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus statusTemp = PlaylistStatus.UNKNOWN;

        // Reads the status last committed by setStatus, so it works without a running service
        // instance.
        SharedPreferences preferences = context.getSharedPreferences(LP_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if ( preferences != null && preferences.contains(STATUS_PREFERENCE) ) {

            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            statusTemp = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));

        }

        return statusTemp;

    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;

    }


////////////////////////////////////////////////////////////////////
//
// Accessors
//
////////////////////////////////////////////////////////////////////

    static void setLoadedPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;

    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;

    }

    static boolean isExpanding(ContextWrapper context){

        return getStatus(context) == PlaylistStatus.EXPANDING;

    }

    /**
     * Like the helpers beside it, this reads the stored status, not the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );

    }



////////////////////////////////////////////////////////////////////
//
// Teardown
//
////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {


        // The loader also performs saves, so it is left running while the status is SAVING.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {

                loader.state = PlaylistLoader.LoaderState.CANCELLED;

        }

        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {

            expander.cancel();

        }

        super.onDestroy();

    }

////////////////////////////////////////////////////////////////////
//
// Main runner
//
////////////////////////////////////////////////////////////////////

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @param intent the Intent supplied to Context.startService(Intent), which contains the details of the action to bePerformed.
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Stored first, so isLoadingOrExpanding returns true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sends 0 here; a missing extra gives one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRATION_TIME_MILLISECS);

                Playlist playlist = null;

                // A null filename adds no filename extra to the error broadcast; an empty one is
                // added as "".
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                } else {

                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns; a cancel overrides whatever status
                    // loadPlaylist set with CANCELLED_LOADING.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                        return;

                    }

                    if (playlist != null) {

                        // broadcastPlaylistLoaded also stores the playlist in the static
                        // loadedPlaylist before sending.
                        broadcastPlaylistLoaded(playlist, filename);

                    } else {

                        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed.
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);

                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);

                    }

                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist expandedPlaylist = null;

                // Expansion works on the static loadedPlaylist, so a load or setLoadedPlaylist
                // must come first; otherwise the status is ERROR_EXPANDING and the error broadcast
                // has no filename or id.
                playlist = loadedPlaylist;

                String playlistId = null;
                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                String filename = null;
                boolean save = false;

                if ( playlist != null ) {

                    playlistId = playlist.id;

                    // All four ids must name string-array resources; Resources.getStringArray
                    // throws NotFoundException for any other id, including the default 0.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before the expansion starts, so a cancel that has already
                    // arrived skips the resource reads.
                    if ( cancelled ) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        return;

                    } else if ( playlist != null ) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The expander is built from the source id and title, and the metadata
                            // fields below are copied across so the expanded playlist keeps them.
                            expander = new PlaylistExpander(playlist.id, playlist.title);

                            if ( expander != null ) {

                                String[] filesArray = resources.getStringArray(filesId);
                                String[] titlesArray = resources.getStringArray(titlesId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesId);

                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.context = this;

                                // The arrays are passed in the order files, titles, descriptions,
                                // track types; expand returns a builder whose build() yields the
                                // new playlist.
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();

                            }

                        }

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;

                }

                // From here playlist is the expanded result, which stays null when getResources
                // returned null.
                playlist = expandedPlaylist;

                // Checked before the result, so a cancel during expansion reports
                // CANCELLED_EXPANDING even when a playlist was built.
                if ( expander != null && expander.isCancelled() ) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                } else if ( playlist != null ) {

                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    broadcastPlaylistExpanded(playlist);

                    if (save) {

                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);

                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Writes the static loadedPlaylist; a null playlist or an empty filename ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL_PLAYLIST_LOAD_OR_EXPANSION.equals(action)) {

                // cancellation is handled in onStartCommand

            }

        }

    }





////////////////////////////////////////////////////////////////////
//
// Cancel
//
////////////////////////////////////////////////////////////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before super queues the intent, so a cancel reaches the loader
        // or expander while the worker thread is still busy with an earlier intent.
        if ( intent != null  ) {

            String action = intent.getAction();

            if ( ACTION_CANCEL_PLAYLIST_LOAD_OR_EXPANSION.equals(action) ) {

                cancelled = true;

                if ( loader != null ) {

                    loader.state = PlaylistLoader.LoaderState.CANCELLED;

                }

                if ( expander != null ) {

                    expander.cancel();

                }

                // Asks the service to stop.
                stopSelf();

            }

        }

        // super queues every intent, cancel intents too, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);

    }


////////////////////////////////////////////////////////////////////
//
// Save Playlist
//
////////////////////////////////////////////////////////////////////

    private void savePlaylist(Playlist playlist, String filename) {

        boolean success = false;

        // With a null playlist or an empty filename, success stays false and the method goes
        // straight to the ERROR_SAVING broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Storing the save loader in the shared field lets onStartCommand and onDestroy find
            // it; onDestroy leaves it alone because the status is SAVING.
            loader = new PlaylistLoader(playlist);

            if ( loader == null ) {

                return;

            }

            try {

                loader.save(this, filename);

                success = true;

            } catch ( IOException e ) {

                e.printStackTrace();

            }

        }

        if ( success ) {

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } else {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        }

    }



////////////////////////////////////////////////////////////////////
//
// Broadcast
//
////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {

        // The field feeds EXTRA_STATUS in broadcasts, and the stored copy feeds the static
        // readers.
        this.status = status;

        saveStatus(STATUS_PREFERENCE, status);

    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        Intent loadedIntent = new Intent();

        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);

        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers can read the playlist at once through
        // getLoadedPlaylist.
        Audio469591_PlaylistManager.loadedPlaylist = playlist;

        loadedIntent.putExtra(EXTRA_FILENAME, filename);

        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(loadedIntent);

    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        Intent expandedIntent = new Intent();

        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);

        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist replaces the source in the static field, so a later expand or save
        // works on the expanded playlist.
        Audio469591_PlaylistManager.loadedPlaylist = playlist;

        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(expandedIntent);

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent savedIntent = new Intent();

        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);

        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);

    }

    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();

        errorIntent.setAction(ERROR_BROADCAST);

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the status field, so callers must call setStatus before broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        // Absent values are left out rather than sent as null, so receivers must handle a missing
        // extra.
        if ( filename != null ) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if ( playlistId != null ) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);

    }



////////////////////////////////////////////////////////////////////
//
// Helpers
//
////////////////////////////////////////////////////////////////////

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(LP_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if ( preferences != null ) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(key, status.name());

                // commit writes to disk before returning, unlike apply.
                editor.commit();
            }

        }

    }

}
