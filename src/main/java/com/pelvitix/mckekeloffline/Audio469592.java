/*
 * Shows one playlist of audio tracks with play, pause, previous and next controls, a seek bar,
 * shuffle and repeat indicators, and a per-row context menu for track info, ringtones, sharing and
 * downloads. Playback is done by AudioService and downloads by AudioCacheService; both are bound
 * in onStart and unbound in onStop, and their local broadcasts drive most UI updates. Expandable
 * playlists arrive asynchronously: loadPlaylist and expandPlaylist start
 * Audio469592_PlaylistManager, and PlaylistManagerReceiver takes the result from the manager's
 * static current-playlist slot, syncs it with the player and redraws the list. Shuffle and repeat
 * modes are kept in shared preferences and read back before any playlist or service value.
 * Autoplay on a fresh launch runs in whichever of refreshAdapter or the service connection first
 * finds both a playlist and a bound service.
 */
package com.pelvitix.mckekeloffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitix.mckekeloffline.Playlist.RepeatMode;
import com.pelvitix.mckekeloffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for every control button and also the adapter's row-click and
 * row-menu listener, so the row index passed by the adapter arrives in onItemClick and
 * onCreateItemContextMenu. The fields below hold the state that must outlive the asynchronous
 * callbacks from services, broadcasts and background tasks.
 */
public class Audio469592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * Set once in onCreate; CacheSyncTask reaches it through its activity reference to redraw rows
     * from onPostExecute.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again on every updateProgressUi call and set to null in onStop, so progressUpdater
     * and the receivers check it for null before use.
     */
    private SeekBar seekBar;
    /**
     * Cached by setTrackTitle on first use; onStop and playTrack set it to null to force a fresh
     * lookup, and updateProgressUi treats null as a reason to rewrite the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, and comparing it
     * with the no_track string decides whether later player updates may replace the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Set from the return value of bindService, so a failed bind is not unbound in onStop and is
     * retried on the next onStart.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * The list shown in the RecyclerView. It is replaced by the manager's playlist on load or
     * expansion, and by the service's own instance on connection when both are the same playlist
     * according to isSameAs.
     */
    private Playlist playlist;
    private AudioCacheApi pendingLoader;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh entry; it follows playlistExpandable and is saved
     * with the instance state so a recreated activity keeps the same menu.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between
     * loading through the manager service and building the list directly from resources, and it
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set only on a fresh launch that did not come from the notification; refreshAdapter or
     * playerConnection clears it once autoplay has been considered, whether or not anything
     * played.
     */
    private boolean autoPlayPending;
    /**
     * Null until onCreateOptionsMenu keeps the refresh entry, and null again when the entry is
     * removed; startRefreshAnimation falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is found; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Together with pendingTrackIndex this holds a ringtone request across the permission dialogs
     * and the system settings screen. -1 means nothing is pending, and every path that finishes or
     * abandons the request sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * A single reused Toast, so quickly toggling shuffle or repeat replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Resource id of the app label used in share text when no track text is available; -1 until
     * onCreate fills it from AppLabel.getDefaultId.
     */
    int fallbackStringId = -1;

    /**
     * Each of these flags gates both adding its context-menu entry and acting on it when selected;
     * they start as true and no code here changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each Blinker tick to alternate the current-time view between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; the metadata callbacks use it to
     * run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called; together they stop onStart from binding twice while a
     * connection is still pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once, by refreshAdapter or by the service connection.
     */
    private int autoPlayTrack = -1;

    /**
     * These starting colours stay in effect only until applyThemeColors runs, and even then
     * accentColor changes only when a vibrant colour is given or the toolbar theme attribute
     * resolves.
     */
    private int accentColor = -536870913, toolbarColor, iconColor = -536870913;

    /**
     * At most one sync pass is kept: syncCache cancels the previous task before starting a new
     * one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469592_activity_title);

        // Set up the music controls
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        // The music controls come from a ViewStub; inflating with NO_ID lets the inflated root
        // keep the id from its own layout rather than taking one from the stub, and the stub is
        // hidden if nothing was inflated.
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(ViewStub.NO_ID);
            View musicControlsInflated = musicControlsView.inflate();
            if (musicControlsInflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Both buttons are looked up only when not already cached, the same lazy pattern
        // updatePlayPauseButtons uses, and every control gets this activity as its click listener
        // so onClick dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        // Set up the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row updates do not change the RecyclerView's own size, which lets it skip relayout of
        // the whole view when the adapter is notified.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled on the first onCreate of this instance, since -1 marks the field as unset.
        if (fallbackStringId == -1) {
            fallbackStringId = AppLabel.getDefaultId(this);
        }

        // Restore instance state if requested
        boolean needHideTrackInfoDialog = false;
        // The keys match those written in onSaveInstanceState. A restored pendingItem means a
        // track info fetch was interrupted by recreation, and needHideTrackInfoDialog records that
        // so the playlist is then loaded with a maximum age of zero.
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = instanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needHideTrackInfoDialog = true;
            }

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown immediately so the controls do not flash the placeholder
            // while the service reconnects.
            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get track to autoplay if requested
        boolean notificationIntent = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track to autoplay; -1 when the extra is missing, which refreshAdapter
            // and playerConnection read as no explicit track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            notificationIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only for a fresh launch, so rotation (saved state present) or
        // reopening from the playback notification does not restart playback.
        if (instanceState == null && !notificationIntent)
            autoPlayPending = true;

        // Load the playlist
        if (!Audio469592_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469592_track_types, R.array.Audio469592_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMillis;
                // A maximum age of zero is passed when the track info dialog was showing or being
                // fetched; otherwise 1000*60*60*24 = 86,400,000 ms, which still fits in an int
                // before being widened to long.
                if (showingTrackInfo || needHideTrackInfoDialog) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the four string arrays,
                // with the same id string that expandPlaylist uses, and shown at once because no
                // manager broadcast will follow.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio469592/playlist_898175_503402_469592";
                Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio469592_track_files, R.array.Audio469592_track_titles, R.array.Audio469592_track_descriptions, R.array.Audio469592_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshAdapter();
            }
        }
        else {

            // With saved state these flags were already restored above, so they are only
            // recomputed for a fresh launch while the manager is busy.
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469592_track_types, R.array.Audio469592_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Restarts the refresh spinner for an expansion still running from before recreation;
            // PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
            if (Audio469592_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow the volume buttons to easily control music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Get the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once here from the default display.
            displayRotation = display.getRotation();
        }

        // -1 means no vibrant colour is known yet, so applyThemeColors takes the accent from the
        // toolbar theme; onToolbarSwatchReady calls it again later with the real colour.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get settings
        playerType = PodcastPreferences.getPlayerMode(this);

        // Bind the service?
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
            // playerConnection.onServiceConnected, which sets audioService and serviceBound.
            Intent intent = new Intent("com.pelvitix.mckekeloffline.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheServiceBound) {
            // A separate binding for the download cache; cacheConnection merges cache files and
            // starts a sync pass once it connects.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mckekeloffline.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.pelvitix.mckekeloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvitix.mckekeloffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvitix.mckekeloffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvitix.mckekeloffline.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // The cache service supplies its own filter, so this activity does not need to know
            // which actions it broadcasts.
            broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.broadcastFilter());
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.pelvitix.mckekeloffline.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is not cleared in onStop, so after a restart the controls can be drawn from
        // the previous service reference before the new connection arrives.
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio469592_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the player service
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind the cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next start; progressUpdater stops rescheduling
        // itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so its callback does not show a dialog on a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the playlist's player state in the activity's own
        // preferences, so refreshAdapter can scroll back to it later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if playlist has expired and needs to be refreshed
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio469592_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Load the expanded playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save pending job if there is one
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save player state
        outState.putString("LastBad7Html", lastBadUrl);

        // Save track info state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the dialog is showing; onCreate reads it back
        // with a default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save action flags
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469592_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int vibrantColor) {
        // -1 means no toolbar colour was found, leaving the music controls background unchanged;
        // the vibrant colour is passed on, where -1 again means fall back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether a parent activity of the "material" kind can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Called when ads have been loaded
    @Override
    public void onDelayedAdLoad() {
        // Content ads are loaded again into the same layout once the delayed ad load finishes.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share entry is promoted to an always-visible action with its
        // icon; otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists. Its reference is stored so
        // startRefreshAnimation can expand it, and a request recorded in progressWhenReady before
        // the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode: SEQUENTIAL checks the
        // off entry and any other mode checks the on entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat entries map ONE_TRACK to single and ALL_TRACKS to all; OFF and any other
                // value leave the off entry checked.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // The share text is chosen in order: the service's now-playing text plus the stream
            // URI when the service is prepared, otherwise the playlist's current item, otherwise
            // the app label. For example, a prepared stream with text "Song" gives
            // listening_to("Song") followed by a space and the stream URI.
            case R.id.share:
                String nowPlayingText = "";

                // Get the now playing text
                if (audioService != null && audioService.isPrepared()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track placeholder counts as empty, so the
                    // placeholder itself is never shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }
                    else {
                        nowPlayingText = "";
                    }

                    // Add url if current track is a stream
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }

                // Show currently playing track instead if no now playing text available
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildListeningText(currentItem);
                }

                // Set listening text to the currently selected app if no current track
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabel.getLabel(this, fallbackStringId));
                }

                // Tell someone about us
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // Add the text
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass also receives these
            // selections.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries are handled only while a playlist exists; otherwise the selection
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The list position is saved first so the scroll position survives the adapter
            // receiving the expanded playlist.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the ringtone type constant, 1 to 3, because
        // requestRingtonePermission passes the type as the code. The pending fields are reset
        // after any code, including those passed on to the superclass.
        switch (requestCode) {

            case RINGTONE_TYPE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_TYPE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog dialogInstance) {
        super.onPrepareDialog(dialog, dialogInstance);

        // Display the track info dialog
        if (dialog == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to the track_has_no_title string instead
                    // of hiding the title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position if possible
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

            }
        }
        else if (dialog == DIALOG_GET_TRACK_INFO_PROGRESS) {

            final AudioItem pItem = pendingItem;
            if (pItem != null) {

                // A stream URI equal to lastBadUrl is not fetched again, and empty info is shown
                // at once.
                if (pItem.type.isLiveStream()) {
                    // Download URL if it has changed from last download
                    if (isNewUrl(pItem.uri)) {
                        // Start background task to get track info
                        pendingItem = pItem;
                        // An empty or null result marks this URI in lastBadUrl, so the next
                        // request for the same stream skips the download; any real result clears
                        // the mark.
                        MetadataFetchTask streamMetadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo outputObject) {
                                ShoutcastInfo trackInfo = outputObject;
                                if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
                                    trackInfo = ShoutcastInfo.empty();
                                    lastBadUrl = pItem.uri;
                                }
                                else {
                                    lastBadUrl = null;
                                }
                                showTrackInfo(pItem, trackInfo);
                            }

                            @Override
                            public void onLoadError(String url, int code) {
                            }
                        });

                        pendingTask = streamMetadataTask;
                        // The task receives the stream URI as its only parameter.
                        streamMetadataTask.execute(new String[]{pItem.uri});
                    }

                    // No need to download HTML page again
                    else {
                        showTrackInfo(pItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Non-stream items report through Audio469592_TrackInfoCallback rather than
                    // straight to showTrackInfo.
                    pendingItem = pItem;
                    InfoCallback trackInfoCallback = new Audio469592_TrackInfoCallback(this, pItem);

                    // Handle asset file
                    if (pItem.isAsset()) {

                        // Start LocalMetadataTask
                        LocalMetadataTask assetMetadataTask = new LocalMetadataTask(trackInfoCallback);

                        pendingTask = assetMetadataTask;

                        // The asset path is the playlist folder joined with the item's URI, or the
                        // URI alone when the folder is null or empty; for example folder "music"
                        // and URI "a.mp3" give "music/a.mp3".
                        try {
                            String filename = pItem.uri;
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                path += "/" + filename;
                            }
                            else {
                                path = filename;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {

                            // If the asset cannot be opened the fetch state is cleared and an
                            // empty info dialog is shown instead, posted so it runs after the
                            // current dialog preparation has returned.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShoutcastInfo info = ShoutcastInfo.empty();
                                        showTrackInfo(pItem, info);
                                    }
                                });
                            }
                        }
                    }

                    // Handle URL
                    else {

                        // Start StreamMetadataTask
                        StreamMetadataTask remoteMetadataTask = new StreamMetadataTask(trackInfoCallback);

                        pendingTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{pItem.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            // The cancel listener stops a running fetch and clears its item; when no task is
            // running it leaves the dialog as it is.
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its child views; OK and cancel both clear showingTrackInfo so the dialog is
            // not restored after recreation.
            case DIALOG_TRACK_INFO:

                // Inflate the custom dialog layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build track info dialog
                dialog = (new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Load playlist
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the playlist file if it is no older than maxAgeMillis. The
        // answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver start an expansion.
        Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.action.LOAD", null, this, Audio469592_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469592_playlist.json");
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Expand the playlist
    private void expandPlaylist() {
        // Trigger playlist expansion
        final Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469592_PlaylistManager.class);

        // An empty playlist carrying the id, modes and owner class is placed in the manager's
        // static slot before the service starts, so the expansion has those settings to work from.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio469592/playlist_898175_503402_469592";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio469592_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469592_track_files);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469592_track_titles);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469592_track_descriptions);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469592_track_types);

        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469592_playlist.json");
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    // Refresh the recycler view from the playlist
    private void refreshAdapter() {

        // Playlist broadcasts can arrive at any time, so nothing is done while the list view is
        // missing.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both row listeners; later calls
        // only swap in the new playlist so the same adapter keeps its listeners.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469592);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both a playlist and a bound service; when the service is not bound yet,
        // playerConnection performs the same check on connection. For example, with
        // AutoPlayTrack=3 and the service stopped, track 3 plays; with the service paused on this
        // same playlist nothing plays, but the extra is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            else if (!autoPlayPending)
                return;

            else {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Play if playback stopped or paused and current playlist changed
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared whichever branch ran, so autoplay is tried at most once per launch.
            autoPlayPending = false;
        }
    }

    // Carry the player's current track and state over to a newly loaded playlist and hand it to the player
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the field playlist already refers to newPlaylist, so the first test
        // compares the service's list with the new one. When the service holds a different
        // playlist entirely (isSameAs false) it returns early and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. An index the new list rejects leaves its current index
                    // as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, so row rendering
                // can show the right playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; it is a separate file from the activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelvitix.mckekeloffline.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get repeat mode from shared settings, playlist or audio service
    private RepeatMode getRepeatMode() {
        // The stored preference wins over the playlist and the service. Because loadRepeatMode
        // supplies OFF as its default, the fallback chain is reached only when getPrefs returns
        // null.
        RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    // Get shuffle mode from shared settings, playlist or audio service
    private ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode; loadShuffleMode defaults to SEQUENTIAL, so the fallbacks
        // apply only when no preferences object is returned.
        ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // Load repeat mode from shared preferences
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        RepeatMode repeatMode = null;
        if (prefs != null) {
            // The stored value is an enum name written by setRepeatMode and is turned back into
            // the constant with valueOf.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    // Load Shuffle mode from shared preferences
    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // The shuffle mode is stored under PLAYLIST_MODE as the enum name written by
            // setShuffleMode.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    // Scroll to the last saved list position
    private void restoreListPosition() {
        // Uses the activity's own preferences; with nothing saved the default 0 scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // Save the list position and the player state
    private void saveListPosition() {

        // Save the first visible list position
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                    if (playlist != null) {
                        // The player state and current index are saved next to the scroll
                        // position; commit writes them synchronously before onPause returns.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the dialog work to the handler, which runs on the
     * main thread. The previously shown info is replaced completely, including artist, album and
     * year, which are always set to empty here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);

                    String crlf = System.getProperty("line.separator");

                    String shoutcast = "";

                    // Comparison is by identity with the shared empty instance. With a song title,
                    // trackInfoTitle becomes the item title, two line separators and the song
                    // title; for example "Radio" and "Tune" give "Radio", a blank line, then
                    // "Tune".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title);
                        // Status, current/unique listeners, peak, maximum and bitrate, one per
                        // line. Any non-zero status reads as online.
                        shoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Called by the track info callbacks in Audio469592_TrackInfoCallback and Audio469592_BasicTrackInfo
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Resets the scroll offset so the next dialog opens at the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoViews() {
    }

    private boolean isNewUrl(String url) {
        boolean isNew = false;
        // A null URL counts as not new; any other URL that differs from lastBadUrl counts as new.
        if (url != null && !url.equals(lastBadUrl)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Before API level M there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Check if we can write settings (Android 6.0 and higher)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The result returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which
     * resumes through requestRingtonePermission; any other button or a cancel clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvitix.mckekeloffline"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Three outcomes: explain and then request storage permission, request it directly, or, when
     * it is already granted, set the sound at once and clear the pending request. Both requests
     * use the ringtone type as their code so onRequestPermissionsResult can tell which sound was
     * asked for.
     */
    private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still equals ringtoneType here, since only
                                // this request has set it, so the code matches the direct request
                                // below.
                                ActivityCompat.requestPermissions(Audio469592.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }

            // No explanation needed, we can request the permission.
            else {

                // Request permission for ringtone type
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }

        // Permission already granted
        else {

            // Set ringtone according to type
            switch (ringtoneType) {

                case RINGTONE_TYPE_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_TYPE_ALARM:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen the permission is checked again; the flow continues only when
        // both pending values survived, and a refused permission drops the request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Continue if permission to write is granted. Otherwise, there's nothing more we can do.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {

                    // Check permission to write to external storage
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        if (v!= null) {
            switch (v.getId()) {

                // When this activity's playlist is the one in the service, the service is told to
                // skip; otherwise only the activity's own cursor moves and the rows are redrawn,
                // with no playback.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        // Same rule as previous; MANUAL is passed as the advance reason for the
                        // playlist's own cursor move.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Hands the activity's playlist to the service and plays its current index, or
                // index 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                    // own toast.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {

                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }

    }

    // Called to set context menu of the selected item
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int contextMenuId) {

        // Check if context menu should be shown
        if (playlist != null && playlist.isValidIndex(contextMenuId)) {

            // Show context menu for selected item
            AudioItem item = playlist.getItem(contextMenuId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, contextMenuId, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show set as ringtone menu if has telephony function
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, contextMenuId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, contextMenuId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, contextMenuId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The cache and playback entries are offered only where onContextItemSelected acts on
            // this row.
            if (item != null) {
                // The cache entry is read only when the cache service is bound and knows this URI.
                // QUEUED and DOWNLOADING count as in progress, and download entries appear only
                // for downloadable, non-stream items that are neither downloaded nor in progress.
                CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri) ? audioCacheService.getItem(item.uri) : null;
                boolean downloading = cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
                boolean downloaded = cacheItem != null && cacheItem.downloaded;
                if (item.isDownloadable() && !item.type.isLiveStream() && !downloaded && !downloading) {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                // playingRow means the service holds this playlist and this row is its current
                // one; it implies audioService is non-null, because isCurrentPlaylistPlaying
                // checks that. For example, a current row that is paused gets Play, Stop and Reset
                // position, but not Pause.
                boolean playingRow = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(contextMenuId);
                if (audioService != null && !(playingRow && audioService.isPlaying())) {
                    menu.add(MENU_GROUP_PLAY_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (playingRow && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (playingRow && !audioService.isStopped()) {
                    menu.add(MENU_GROUP_STOP_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Reset position is offered for the current row, or for any row whose cache entry
                // holds saved progress above zero.
                if (audioService != null && (playingRow || cacheItem != null && cacheItem.progress > 0)) {
                    menu.add(MENU_GROUP_REWIND_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_reset_position);
                }
                if (downloaded) {
                    menu.add(MENU_GROUP_DELETE_TRACK, contextMenuId, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. -1 and unknown groups go
        // to the superclass.
        int contextMenuId = item.getItemId();
        if (contextMenuId != -1) {
            switch (item.getGroupId()) {

                case MENU_GROUP_TRACK_INFO:

                    // Show the track info progress dialog
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuId);
                        if (audioItem != null) {
                            // Setting pendingItem before showDialog is what lets onPrepareDialog
                            // start the fetch for this row.
                            pendingItem = audioItem;

                            showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;

                case MENU_GROUP_SET_RINGTONE:
                    // Each sound type first needs permission to write system settings, then
                    // storage permission; a missing settings permission detours through the
                    // settings screen.
                    if (showRingtoneMenu) {

                        // Check permission to write settings (Android 6.0 and higher)
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_TYPE_RINGTONE, contextMenuId);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, contextMenuId);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (showNotificationMenu) {

                        // Check permission to write settings (Android 6.0 and higher)
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_TYPE_NOTIFICATION, contextMenuId);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, contextMenuId);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (showAlarmMenu) {

                        // Check permission to write settings (Android 6.0 and higher)
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_TYPE_ALARM, contextMenuId);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, contextMenuId);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE_TRACK:
                    if (showShareMenu) {

                        // Track sharing
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(contextMenuId);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);

                                // A fallback to the app label is used if the built text is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabel.getLabel(this, fallbackStringId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                // Add the text
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK:
                    downloadAndPlayTrack(contextMenuId);
                    break;

                case MENU_GROUP_DOWNLOAD_TRACK:
                    downloadTrack(contextMenuId);
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD_TRACK:
                    cancelTrackDownload(contextMenuId);
                    break;

                // Both play groups start the same row.
                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_PLAY_TRACK2:
                    playTrack(contextMenuId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE_TRACK:
                    pauseTrack(contextMenuId);
                    break;

                case MENU_GROUP_STOP_TRACK:
                    stopTrack(contextMenuId);
                    break;

                case MENU_GROUP_REWIND_TRACK:
                    rewindTrack(contextMenuId);
                    break;

                case MENU_GROUP_DELETE_TRACK:
                    deleteTrack(contextMenuId);
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The playlist cursor moves even when playback cannot start. The item comes from the adapter,
     * and without an item or a bound service only the cursor changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {

            // Start the audio player service with URI of item to play
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setRestorePosition(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", trackIndex);
            // Starting the service, not only binding, is what begins playback of the chosen index;
            // binding alone would not send the play action.
            startService(intent);

            // Force the track title view to be looked up again
            trackTitleView = null;

            // Bind the player service if needed
            if (!serviceBound) {
                // When not bound yet, the same play intent is used to bind, and the UI refresh
                // then happens in onServiceConnected; otherwise the controls are refreshed now.
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateProgressUi();
            }
        }
    }

    private void startRefreshAnimation() {
        // With the menu item available the action view is expanded now; otherwise
        // progressWhenReady is set so onCreateOptionsMenu starts it later.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            startWhenReady = false;

            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        // Also clears any deferred start, so a spinner requested before the menu existed does not
        // appear afterwards.
        if (refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The active branch needs the service to hold this playlist. When the service is
            // prepared the seek range is the track duration, and a position or duration of -1 is
            // shown as 0:00.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the text is the placeholder, so an error message or stream text
                    // already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts a one-second refresh chain; progressUpdater reposts itself while
                        // the player keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags, and only while this playlist is in the
                // service, but the time label follows the thumb in every user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The idle branch disables seeking, shows the play button, zeroes both time
                // labels, shows the placeholder title, stops blinking and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTimeDisplay();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {

        // True whenever the service holds a playlist that isSameAs this one, whatever the player
        // state; callers that need actual playback also check isPlaying.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Set the repeat mode
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {

        // Update player
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        // Show toast if requested
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    // Set the shuffle mode
    private void setShuffleMode(ShuffleMode shuffleMode, String statusText) {

        // Update current playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update player
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        // Update the UI
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // Show toast if requested
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF is drawn in iconColor; ONE_TRACK and ALL_TRACKS end with accentColor, because the
        // filter after the switch is applied last.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = accentColor;
            switch (repeatMode) {

                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and takes the accent colour; SEQUENTIAL and any other
        // mode reset the drawable and use iconColor.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color = accentColor;
            switch (shuffleMode) {

                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;

        // Only the MEDIA_MOUNTED state counts; read-only or missing storage returns false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }

        return mounted;
    }

    // Save playlist
    private void savePlaylist() {
        // The playlist is handed over through the manager's static current-playlist slot rather
        // than in the intent; completion comes back as PLAYLIST_SAVED.
        final Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.action.SAVE", null, this, Audio469592_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469592_playlist.json");

        Audio469592_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Called when an item in the playlist is selected
    @Override
    public void onItemClick(final int selectedItem) {

        // Negative positions, such as -1 for no position, are ignored.
        if (selectedItem < 0) {
            return;
        }

        // Start playback of the selected item
        playTrack(selectedItem);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private String buildListeningText(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts, and appends the URI for
        // URL items. For example title "Song", album "Live" and artist "Band" give "Song (Live,
        // Band)". With no title the URI alone is used, and the result is wrapped in the
        // listening_to string.
        String nowPlaying = "", desc = "";
        if (item != null) {

            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {

                // Append album, artist and year if present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    desc = "(";
                    if (hasAlbum) {
                        desc += album;

                        if (hasArtist) {
                            desc += ", " + artist;
                        }

                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        desc += year;
                    }

                    desc += ")";
                }

                if (item.isUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    // Append the URL
                    desc += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
            else {
                nowPlaying = "";
            }
        }

        return getString(R.string.listening_to, nowPlaying + (desc.length() > 0 ? " " : "") + desc);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the next lookup and the
        // saved state still see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        // Looked up once and cached; onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            // Created lazily with empty text, then reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    private void resetTimeDisplay() {
        // Stops the pause blink and leaves the time visible; it does nothing until the time view
        // has been cached.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while playing this activity's
        // playlist, play in every other case.
        boolean visible = false;
        if (playing && isCurrentPlaylistPlaying()) {
            visible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Download a track and start playing it when the download is complete
    private void downloadAndPlayTrack(int selectedItem) {
        // The play request is packed into a PendingIntent that the cache service fires when the
        // download finishes. It carries the playlist id, the manager's action prefix, the title
        // and a pending load intent so the player can reload the playlist from its file.
        if (playlist != null) {
            AudioItem item = playlist.getItem(selectedItem);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Separate request codes from IdGenerator keep the two pending intents distinct,
                // since PendingIntent matching ignores extras.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;

                Intent playIntent = new Intent("com.pelvitix.mckekeloffline.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", selectedItem);
                playIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_MANAGER_PREFIX", Audio469592_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.pelvitix.mckekeloffline.extra.TITLE", title);
                }

                Intent loadIntent = Audio469592_PlaylistManager.createLoadIntent(this, "Audio469592_playlist.json");
                playIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent != null) {
                    // With the cache service bound the download starts directly; otherwise a
                    // DOWNLOAD intent with the same URI and autoplay intent starts the service.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                    }
                    else {
                        Intent intent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", item.uri);
                        intent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", true);
                        intent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void cancelTrackDownload(int selectedItem) {
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(selectedItem);
            if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
            }
        }
    }

    private void pauseTrack(int selectedItem) {
        // Pause and stop act only when the row is the current one of the playlist the service
        // holds; any other row is ignored.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
            audioService.startOffset = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private void stopTrack(int selectedItem) {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
            audioService.startOffset = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    // Move the track back to its start
    private void rewindTrack(int selectedItem) {
        // The current playing row seeks to 0 and also clears its saved progress; any other row
        // only has its saved cache progress reset. Rows are redrawn only when something changed.
        if (audioService != null && playlist != null) {
            boolean updated = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                audioService.startOffset = 0;
                audioService.setRestorePosition(false);
                audioService.seekTo(0);

                if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                }

                updated = true;
            }
            else if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                updated = true;
            }

            if (updated) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Deletes directly through the bound cache service, or starts it with a DELETE intent for the
     * item's URI.
     */
    private void deleteTrack(int selectedItem) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(selectedItem);
            if (item != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteAudio(item.uri);
                }
                else {
                    final Intent intent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", item.uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Downloads only downloadable, non-stream items, without autoplay.
     */
    private void downloadTrack(int selectedItem) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(selectedItem);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri);
                }
                else {
                    Intent intent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", item.uri);
                    intent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
        }
    }

    private void applyThemeColors(int vibrantColor) {
        // The accent is the vibrant colour when known, otherwise the toolbar theme's primary text
        // colour. The icon colour is the theme's secondary text colour derived from that accent,
        // or the accent itself when the theme attribute is missing.
        if (vibrantColor != -1) {
            accentColor = vibrantColor;
        }
        else {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context materialTheme = ThemeUtils.createThemedContext(this, theme);
                accentColor = ThemeUtils.getPrimaryTextColor(materialTheme);
            }
        }

        iconColor = accentColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context materialTheme = ThemeUtils.createThemedContext(this, theme);
            iconColor = ThemeUtils.getSecondaryTextColor(materialTheme, accentColor);
        }

        // Playback buttons and time labels take the accent colour, while the shuffle and repeat
        // indicators take the icon colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony when the type is a phone ringtone. The actual work runs in SetRingtoneService, and
     * its broadcast is shown by SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {

        // Check if external storage is mounted
        if (isExternalStorageMounted()) {

            // Get the currently selected audio item
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {

                // Don't attempt to set an internet stream as the ringtone
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Check if has telephony
                if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // Start service to set the ringtone off the ui thread

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder's weak reference may already be empty, so audioService can be null after
        // connecting. An empty service playlist receives this activity's list; an equal one by
        // isSameAs is adopted, so both sides share one instance and its cursor.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            updateProgressUi();

            // A paused player on this playlist starts the time blink straight away.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setRestorePosition(false);
                }
                else {

                    if (playlist.isSameAs(audioServicePlaylist)) {

                        // From here on the activity and the service hold the same Playlist object,
                        // so cursor moves in either are seen by both.
                        playlist = audioServicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Autoplay is handled here when refreshAdapter ran before the service was bound, and
                // as there it plays only when the service is stopped, or paused on another playlist.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending) {

                    if (mayPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn only after the service is known, since the modes may fall
            // back to its values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService itself is kept; only the bound flag is cleared.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cache service is pointed at the shared cache file before syncing, and
            // mergeAndDelete is called with this playlist's own cache file name first, so the sync
            // pass reads the combined entries.
            LocalBinder binder = (LocalBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio469592_cache.dat");

            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    // Check the cache entries of this playlist in the background, replacing a pass still running
    private void syncCache() {
        // A pass still running is cancelled first, so at most one task walks the playlist at a
        // time.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Update the seek bar progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Blink the song position display
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on a background thread but reads the activity's fields through activity, which must be
     * set before execute. It returns a Boolean telling onPostExecute whether any row changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio469592 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateAdapter = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not allowed every downloaded entry is treated as missing, so its
                // downloaded flag is cleared.
                boolean shouldDownloadMedia = NetworkChecker.isCacheAllowed();
                boolean shouldAutoDownload = NetworkChecker.canDownload();

                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the current playlist an empty item is used, so no row matches as
                    // current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    boolean cacheCorrupted = false;
                                    if (shouldDownloadMedia) {

                                        // An entry counts as missing when it has no file name or
                                        // its file does not exist; for example a downloaded entry
                                        // with file name "" has its downloaded flag cleared.
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            cacheCorrupted = true;
                                        }
                                    }
                                    else {
                                        cacheCorrupted = true;
                                    }

                                    // Don't keep entries whose cached file is missing
                                    if (cacheCorrupted) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        updateAdapter = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheCorrupted = false;
                                    if (shouldDownloadMedia) {

                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            cacheCorrupted = true;
                                        }
                                    }
                                    else {
                                        cacheCorrupted = true;
                                    }
                                    if (cacheCorrupted) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    }
                                    updateAdapter = true;
                                }

                                CacheItem.CacheStatus cacheState = cacheItem.status;

                                // Start downloading the audio if requested and not in progress
                                if (shouldAutoDownload && cacheState == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }

                                // Reset playing or streaming item state
                                else if (cacheState == CacheItem.CacheStatus.PLAYING || cacheState == CacheItem.CacheStatus.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {

                                        // Update cache state to stopped
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }

                            // Show playing or paused state
                            if (isCurrentPlaylist && isCurrentItem) {

                                // Update state to playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updateAdapter = true;
                                }

                                // Update state to paused
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }

                // No audio service available
                else {

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.hasItem(key)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    boolean cacheCorrupted = false;
                                    if (shouldDownloadMedia) {

                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            cacheCorrupted = true;
                                        }
                                    }
                                    else {
                                        cacheCorrupted = true;
                                    }

                                    // Don't keep entries whose cached file is missing
                                    if (cacheCorrupted) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        updateAdapter = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheCorrupted = false;
                                    if (shouldDownloadMedia) {

                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            cacheCorrupted = true;
                                        }
                                    }
                                    else {
                                        cacheCorrupted = true;
                                    }
                                    if (cacheCorrupted) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    }
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            return updateAdapter;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean) result;

            // Runs on the main thread, and redraws only when the pass changed something and was
            // not cancelled.
            if (!isCancelled() && updateAdapter) {
                // Need to update list state
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every player broadcast is ignored unless this activity's playlist is the one in the
            // service.
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pelvitix.mckekeloffline.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.STATE");

                intent.getIntExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {

                    // Preparing shows the new track's text, the pause button and a zero position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetTimeDisplay();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);

                        resetTimeDisplay();
                        break;

                    case Paused:
                        // A pause switches to the play button and starts the time blink.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetTimeDisplay();

                        // Reset track title text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after any state change so each row's status matches the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvitix.mckekeloffline.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelvitix.mckekeloffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pelvitix.mckekeloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a real text arriving while stopped, after a
                // real status has been shown, blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pelvitix.mckekeloffline.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.pelvitix.mckekeloffline.broadcast.ERROR".equals(action)) {

                // Show the error message
                final String errorMessage = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.ERROR_MESSAGE");
                // Errors are shown in the title area, not as a toast.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Every cache broadcast redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync task's own status changes come back as STATUS_CHANGE, so that one only
            // redraws the rows.
            if (!"com.pelvitix.mckekeloffline.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                syncCache();
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Both outcomes of SetRingtoneService are reported as long toasts.
            if ("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio469592.this, R.string.ringtone_set, Toast.LENGTH_LONG).show();
            }
            else if ("com.pelvitix.mckekeloffline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio469592.this, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before playlist is replaced, so it compares the service's list with the
                // list shown until now.
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio469592_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // The preference-backed modes are applied to the loaded list, overriding
                    // whatever was stored in its file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once through the manager.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateProgressUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file, so the playlist is built again from resources.
                expandPlaylist();
            }
            else if ("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Expanded
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio469592_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Expansion already saved the file, so unlike the loaded case no save is
                    // requested here.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pelvitix.mckekeloffline.Audio469592.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING has handling, which stops the spinner; other statuses are
                // ignored.
                final String status = intent.getStringExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Distinct from the ringtone codes 1 to 3, which come back through onRequestPermissionsResult
     * instead of onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Menu group ids select the action in onContextItemSelected, while the item id carries the
     * row.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_SET_RINGTONE = 1;

    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;

    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;

    private static final int MENU_GROUP_SHARE_TRACK = 4;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;

    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;

    private static final int MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;

    private static final int MENU_GROUP_PLAY_TRACK = 14;

    private static final int MENU_GROUP_PLAY_TRACK2 = 15;

    private static final int MENU_GROUP_PAUSE_TRACK = 16;

    private static final int MENU_GROUP_STOP_TRACK = 17;

    private static final int MENU_GROUP_REWIND_TRACK = 18;

    private static final int MENU_GROUP_DELETE_TRACK = 19;

    /**
     * These values double as permission request codes and are mapped to RingtoneManager types in
     * setRingtoneOrSound calls.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;

    private static final int RINGTONE_TYPE_NOTIFICATION = 2;

    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * The track info values mirror the dialog contents and are saved and restored with the
     * instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending or running; it is saved as a parcelable and
     * cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Written from the metadata callback and read on the main thread; volatile makes the write
     * visible across threads.
     */
    volatile String lastBadUrl;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Kept from onCreateDialog so the fields above can be written into its child views.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
}
