/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, the playlist id or the
 * status name. Each step records a PlaylistStatus twice: in the volatile field and in private
 * shared preferences. The static query methods read that stored status from any context, without a
 * running service instance. A playlist that loads or expands successfully is kept in a static
 * field, which the expand and save actions then read, so they depend on an earlier load or
 * setCurrentPlaylist call. Cancel intents take effect in onStartCommand as they arrive, by
 * flagging the current loader and expander.
 */
package com.pelvitix.mckekeloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469592_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX = "com.pelvitix.mckekeloffline.Audio469592" + ".PlaylistManager";
   private static final String EXTRA_PREFIX = "com.pelvitix.mckekeloffline" + ".PlaylistManager";

   public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

   public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

   public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

   /**
    * The preferences file shares the action prefix as its name and holds a single key,
    * PREFS_STATUS, whose value is a PlaylistStatus constant name.
    */
   private static final String PREFS_NAME = ACTION_PREFIX;
   private static final String PREFS_STATUS = "STATUS";

   /**
    * These fields are volatile because the worker thread writes them while onStartCommand and
    * onDestroy read them on the main thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a cancel intent and never cleared, so any later load or expand handled by this
    * instance reports itself as cancelled.
    */
   private volatile boolean cancelled;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Static, so the playlist outlives any one service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   public Audio469592_PlaylistManager() {
      super("Audio469592_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Passes a max age of 0, which makes loadPlaylist skip the age test, so a file that loads is
    * accepted whatever its timestamp.
    */
   static Intent createLoadIntent(Context c, String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, c, Audio469592_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the load finishes without being cancelled or failing and the
    * playlist is not stale. Otherwise it returns null with status STALE, NOT_FOUND or
    * ERROR_LOADING. A cancelled or failed load returns null and leaves the status at LOADING, so
    * the caller must check the loader itself to spot a cancel.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Check the age of the playlist.  A playlist older than
            // maxAgeMillis is reported as stale and not returned.
            long currTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
               // For example, a max age of 86400000 (one day) and a timestamp 25 hours ago give an
               // age of 90000000, which exceeds the limit and marks the playlist STALE. A
               // timestamp in the future gives a negative age and is also treated as stale.
               long age = currTimeMillis - loader.timestamp;
               boolean refreshPlaylist = false;
               // A zero or negative limit turns off the age test entirely.
               if (maxAgeMillis <= 0) {
                  refreshPlaylist = false;
               }
               else if (age < 0 || age > maxAgeMillis) {
                  refreshPlaylist = true;
               }
               if (refreshPlaylist) {
                  setStatus(PlaylistStatus.STALE);
                  playlist = null;
               }
               else {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the new playlist before onHandleIntent sends the
                  // loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
         }
         catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
         }
      }
      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
    * if the stored string is not a constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
         }
      }
      return status;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX + ".";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Rejects a null playlist or an empty filename with ERROR_SAVING before touching the loader
    * field. Otherwise it replaces the loader with one wrapping this playlist, and onDestroy leaves
    * that loader alone while the status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
         }
         catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      // The field and the stored copy are updated together, so the static queries and the
      // broadcasts built from the field agree.
      saveStatus(PREFS_STATUS, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so once setStatus returns, a reader on another thread
            // sees the new value; blocking is acceptable on the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * Every error broadcast carries the current status name, so receivers can tell which step
    * failed and why. The filename and id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the stored status rather than the field, so any component holding a context
    * can call them.
    */
   static boolean isExpanding(ContextWrapper context) {
      boolean isExpanding = false;
      PlaylistStatus status = getStatus(context);
      if (status == PlaylistStatus.EXPANDING) {
         isExpanding = true;
      }
      return isExpanding;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      boolean isLoadingOrExpanding = false;
      PlaylistStatus status = getStatus(context);
      if (status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING) {
         isLoadingOrExpanding = true;
      }
      return isLoadingOrExpanding;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      boolean isSavingOrExpanding = false;
      PlaylistStatus status = getStatus(context);
      if (status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING) {
         isSavingOrExpanding = true;
      }
      return isSavingOrExpanding;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this manager, so only receivers registered with
      // LocalBroadcastManager in this process get them.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is allowed to finish, but a pending or running load is marked
      // cancelled. Expansion is cancelled whatever the status.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so the status queries report a
            // load as soon as handling starts.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // supplies 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    86400000L);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the result, so a cancel that lands during loading
            // wins even if a playlist was returned.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else {
               // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the status extra
               // tells receivers which.
               if (playlist == null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcast);
               }
               else {
                  if (playlist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced before the broadcast, so a receiver calling
                     // getCurrentPlaylist sees the new one.
                     currentPlaylist = playlist;
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on whatever playlist the last load, expand or setCurrentPlaylist
            // left behind.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String currPlaylistId = playlist.id;
            int titlesResId = 0,
                filesResId = 0,
                descriptionsResId = 0,
                trackTypesResId = 0;
            // Each id defaults to 0. Resources.getStringArray throws Resources.NotFoundException
            // for an id that names no array, and nothing here catches it, so all four must be
            // supplied.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a non-empty filename.
            boolean saveAfterExpanding = !"".equals(filename) &&
                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                false);
            Playlist expandedPlaylist = null;

            // A cancel already received stops the work before any resources are read.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else if (playlist != null) {
               Resources res;
               if ((res = getResources()) != null) {
                  // The expander takes the base playlist's id, title and descriptive fields, so
                  // the expanded playlist keeps them.
                  expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                  if (expander != null) {
                     String[] files = res.getStringArray(filesResId),
                              titles = res.getStringArray(titlesResId),
                              descriptions = res.getStringArray(descriptionsResId),
                              trackTypes = res.getStringArray(trackTypesResId);
                     expander.creator = playlist.creator;
                     expander.info = playlist.info;
                     expander.annotation = playlist.annotation;
                     expander.image = playlist.image;
                     expander.ownerClassName = playlist.ownerClassName;
                     expander.context = this;
                     expandedPlaylist = expander.expand(files,
                                                        titles,
                                                        descriptions,
                                                        trackTypes).build();
                  }
               }
            }
            // As with loading, a cancel during expansion overrides any result.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, currPlaylistId);
            }
            else if (expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);
               if (expandedPlaylist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
               // The save runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
               // first and then either PLAYLIST_SAVED or an error.
               if (saveAfterExpanding) {
                  savePlaylist(expandedPlaylist, filename);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, currPlaylistId);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before the playlist and filename are checked; savePlaylist then either
            // sets it again or replaces it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as each intent arrives, while onHandleIntent may still be
      // busy with an earlier one. That is why setting these flags here can reach work already in
      // progress.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         // stopSelf with no start id stops the service regardless of other start requests, which
         // leads to onDestroy. The cancel intent is still passed to super and queued, but
         // onHandleIntent does nothing with it.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
