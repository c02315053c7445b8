/*
 * Plays a screen's playlist through one MediaPlayer at a time, driven by action intents in
 * onStartCommand and by bound screens. A play request for a playlist it does not hold is recorded
 * as pending while the playlist manager loads it; onPlaylistLoaded then hands the result to the
 * main thread, or a failure broadcast from the manager stops the service. Each track is opened
 * from a downloaded copy, an asset or its uri, prepared asynchronously and started in onPrepared.
 * Playback positions are kept in the shared audio cache on pause, stop and completion. Every state
 * and text change goes out as a local broadcast, and a notification keeps the service in the
 * foreground while a track prepares or plays.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a screen's playlist with MediaPlayer, in the foreground while it plays.
 * Screens bind it for its state and send it play, pause, stop, next and previous intents; it
 * reports changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each change is mirrored into the playlist's playerState and broadcast by its name.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.pelvitix.mckekeloffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Posting again under this id replaces the notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the static hooks that the playlist managers call.
    private static volatile AudioService instance;

    // Start position in ms of the next play when the saved position is not restored
    public int startOffset;

    // Read by the screens' cache tasks on their worker threads
    private volatile Playlist playlist;
    /**
     * The item the player was last set up for; it is cleared while a requested playlist is
     * loading.
     */
    private volatile AudioItem currentItem;
    private MediaPlayer player;
    private volatile PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and releasePlayer; every call that reads from the player checks
     * it first.
     */
    private boolean prepared;
    private volatile boolean streaming;
    /**
     * Reset to true after each prepare, so setRestorePosition(false) affects only the next play.
     */
    private boolean restorePosition = true;
    private String nowPlayingText;
    /**
     * Used only while no playlist is held; setRepeatMode also copies it into the playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Non-null only while waiting for a playlist load; a load, a manager failure, stop or a new
     * track clears it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver managerReceiver;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    // Called by a playlist manager on its worker thread once it has loaded a playlist
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // The volatile field is read once, so a destroy between the check and the post cannot null
        // the reference being used.
        final AudioService service = instance;
        if (service != null && loadedPlaylist != null) {
            // Posting to the main looper keeps playlist and player changes on the same thread as
            // onStartCommand and the player callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loadedPlaylist);
                }
            });
        }
    }

    // Called by a playlist manager on its worker thread with the playlist as it was before
    // expansion; the expanded list reaches the service from the screen, so nothing is done here.
    public static void onPlaylistExpanded(Playlist collapsedPlaylist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on the main looper so that onPlaylistLoaded can post from a worker thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after the handler exists, so a hook that sees the instance can post through
        // it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action only falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // next and previous return false when there is nothing to move to, and then the
            // current playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrentItem();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrentItem();
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so that late playlist hooks no longer post to a service that is being
        // destroyed.
        instance = null;
        unregisterManagerReceiver();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams report -1, like an unprepared player.
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared && !currentItem.type.isLiveStream()) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null && nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins over the service's fallback field.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // false: the next play starts at startOffset instead of the position saved for the item
    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    private void onPlayIntent(Intent intent) {
        // -1 when no index is given; play() then falls back to the current or first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        // A request for a playlist the service does not hold waits until its manager has loaded it
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The old track stops at once, and a null currentItem keeps its position from being
            // saved while the new playlist loads.
            releasePlayer();
            currentItem = null;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Registered before the load is sent, so a quick failure broadcast from the manager is
            // not missed.
            registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            setState(PlayerState.Preparing);
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // reportError stops the service, which also clears the pending id set above.
                reportError(e.toString());
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        // An empty or missing playlist leaves the state untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // With 3 items, index 7 and a current index of 1, track 1 plays; with a current index
            // of -1, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Play on the paused track resumes it
        if (state == PlayerState.Paused && prepared && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // The prepared player continues from where it paused, with no new prepare or seek.
            player.start();
            setState(PlayerState.Playing);
            showNotification();
            return;
        }
        // Any other case, including play on the playing track, builds a new player and starts from
        // the saved position.
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    private void playLoadedPlaylist(Playlist loadedPlaylist) {
        // A load for another id, or one arriving after stop cleared the pending id, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id)) {
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            playlist = loadedPlaylist;
            play(pendingTrackIndex);
        }
    }

    private void registerManagerReceiver(String managerPrefix) {
        unregisterManagerReceiver();
        // With no prefix no failure can be heard, so the service stays in Preparing until the
        // playlist arrives.
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The manager could not load the playlist, so there is nothing to play
                    if (pendingPlaylistId != null) {
                        pendingPlaylistId = null;
                        unregisterManagerReceiver();
                        stop();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void playCurrentItem() {
        // A null current item leaves the old player running.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        releasePlayer();
        // A new track cancels any wait, so a later playlist load for the old request is ignored.
        pendingPlaylistId = null;
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A downloaded copy is preferred over the item's own source, whatever its type.
            String downloadedPath = getDownloadedPath(item);
            if (downloadedPath != null) {
                player.setDataSource(downloadedPath);
            }
            else if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty folder
                // gives "a.mp3".
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // Closed in finally whether or not setDataSource throws.
                    fd.close();
                }
            }
            else {
                // A local file or a network URL
                player.setDataSource(item.uri);
                // True for URL and LIVE_STREAM items, false for local files.
                streaming = item.isUrl();
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // The broken player is released before reportError, so stop() does not read a position
            // from it.
            releasePlayer();
            reportError(e.toString());
            return;
        }
        // TRACK_CHANGED is sent before the text and the Preparing state, so receivers see the new
        // track first.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlayerState.Preparing);
        showNotification();
    }

    // The file of a copy that AudioCacheService has downloaded, or null
    private String getDownloadedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Null when the cache has not been loaded into memory, and then the item plays from its
        // usual source.
        if (cache != null && cache.isAvailable(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // An entry marked available whose file has been removed falls back to the normal
            // source.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        int position = startOffset;
        // A saved entry overrides startOffset even when its progress is 0; with startOffset 3000
        // and saved progress 0, playback starts at 0.
        if (restorePosition) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            if (cache != null && cache.hasItem(currentItem.uri)) {
                position = cache.getItem(currentItem.uri).progress;
            }
        }
        restorePosition = true;
        // Position 0 needs no seek, and live streams are never sought.
        if (position > 0 && !currentItem.type.isLiveStream()) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Stores 0, so the finished track starts from the beginning next time.
        saveProgress(0);
        // next() keeps the track under ONE_TRACK, wraps under ALL_TRACKS and follows the shuffle order
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playCurrentItem();
        }
        else {
            releasePlayer(); // so that stop() keeps the 0 saved above
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Releasing first clears prepared, so stop() does not save a position from the failed
        // player.
        releasePlayer();
        reportError("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not then call
        // onCompletion.
        return true;
    }

    private void reportError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        // Stopping first, so that the stopped state does not blank the message on the screens
        stop();
        broadcast(intent);
    }

    private void pause() {
        // Pause is ignored while preparing or stopped.
        if (state == PlayerState.Playing) {
            saveProgress(player.getCurrentPosition());
            player.pause();
            setState(PlayerState.Paused);
            // false leaves the notification shown while the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        // An unprepared player has no position to save.
        if (prepared) {
            saveProgress(player.getCurrentPosition());
        }
        releasePlayer();
        pendingPlaylistId = null;
        stopForeground(true);
        setState(PlayerState.Stopped);
        setNowPlayingText(null);
        // The service ends when no screen is still bound to it.
        stopSelf();
    }

    // Keeps the position for the next play of the item
    private void saveProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Nothing is saved when the cache is not loaded, for live streams, or while currentItem is
        // null.
        if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so prepared never outlives the player.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // Receivers get an empty string instead of null.
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text != null ? text : "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same values does nothing, so this may
        // run on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getNowPlayingText())
            .setOngoing(true)
            .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            // Reopens the screen that owns the playlist without starting playback again
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists only from API 23.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called on every new track and resume, so the text is refreshed under the same
        // notification id.
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
