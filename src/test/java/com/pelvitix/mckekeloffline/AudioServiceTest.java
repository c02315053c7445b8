/*
 * Drives AudioService through intents and direct calls, with Robolectric's ShadowMediaPlayer
 * standing in for playback. Each asset track and each URL is given a duration, and idling the main
 * looper advances the clock, so track ends, errors and saved positions happen at fixed times.
 * Broadcasts are logged as the action suffix plus a state, error or now-playing text and a seek
 * position. received() idles and then drains that log, so each assertion covers only the events
 * since the previous drain. Some tests add an AudioCacheService, whose map under "audio_cache.dat"
 * is cleared in tearDown along with the receiver.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Both action names and extra names start with this prefix.
     */
    private static final String PREFIX = "com.pelvitix.mckekeloffline.";

    private Application context;
    private ServiceController<AudioService> controller;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService service;
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context c, final Intent intent) {
            // Takes the first extra that is present, in the order state, error message,
            // now-playing text.
            final String extra = intent.getStringExtra(PREFIX + "extra.STATE") != null ? intent.getStringExtra(PREFIX + "extra.STATE")
                    : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE") != null ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE")
                    : intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
            final int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
            // The prefix plus the 10 characters of "broadcast." are cut off, leaving names such as
            // "STATE_CHANGED". The position is added only when the extra is present, since it
            // defaults to -1.
            received.add(intent.getAction().substring(PREFIX.length() + 10) + (extra != null ? " " + extra : "") + (position >= 0 ? " " + position : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Asset sources are keyed by their offset in the package; every asset track lasts 1 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (final String path : context.getAssets().list("Audio469590")) {
            try (AssetFileDescriptor fd = context.getAssets().openFd("Audio469590/" + path)) {
                // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so prepare
                // finishes as soon as the looper idles.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()), new MediaInfo(1000, 0));
            }
        }
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // As the screens do: bind with the START intent and read the service from the binder
        controller = Robolectric.buildService(AudioService.class).create();
        // The START action on the bind intent matches how the screens bind.
        final LocalBinder binder = (LocalBinder) controller.get().onBind(new Intent(PREFIX + "audio.action.START", null, context, AudioService.class));
        service = (AudioService) binder.serviceReference.get();
    }

    @After
    public void tearDown() {
        // The broadcast manager and the cache map outlive the test
        controller.destroy();
        if (cacheController != null) {
            cacheController.destroy();
        }
        // Clears the map kept in memory under this name, so later tests start without cached
        // entries.
        AudioCacheService.putCache("audio_cache.dat", null);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private AudioCacheService startCache() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // This file name is what getCache and the playback service use to find the cache entries.
        cacheController.get().setCurrentFile("audio_cache.dat");
        return cacheController.get();
    }

    private List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned before the log is cleared, so later broadcasts do not change it.
        final List<String> copy = new ArrayList<>(received);
        received.clear();
        return copy;
    }

    private static Playlist playlist590(final Context context) {
        final Playlist.Builder builder = new Playlist.Builder(context);
        // ownerClassName is the screen the notification opens, which the first test checks. The
        // tracks come from the four resource arrays.
        builder.id = "Audio469590/playlist_898175_503402_469590";
        builder.ownerClassName = "com.pelvitix.mckekeloffline.Audio469590";
        return builder.fromResources(context, R.array.Audio469590_track_files, R.array.Audio469590_track_titles,
                R.array.Audio469590_track_descriptions, R.array.Audio469590_track_types).build();
    }

    private static Playlist playlistOf(final String uri, final String type) {
        // Builds a one-row playlist whose type, such as "url", "live_stream" or "asset", decides
        // how the row is played.
        return new Playlist.PlaylistExpander("remote", "Remote").expand(new String[] { uri }, new String[] { "Remote Track" },
                new String[] { "" }, new String[] { type }).build();
    }

    private void send(final String action, final int trackIndex) {
        final Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra off, for actions that take no track.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private void playToEnd() {
        // 1100 ms is more than a 1000 ms asset track, so each call ends exactly one track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playAnAssetRowShowsItsTitleInTheForeground() {
        service.setPlaylist(playlist590(context));
        send(service.getPlayAction(), 1);

        // Playing row 1 reports the track change, then its title, then Preparing and Playing, in
        // that order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Welcome Words", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), received());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertEquals("Welcome Words", service.getNowPlayingText());

        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Welcome Words", shadowOf(notification).getContentText());
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.pelvitix.mckekeloffline.Audio469590", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        service.setPlaylist(playlist590(context));
        send(service.getPlayAction(), 0);
        received();

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        service.seekTo(400);
        send(service.getPlayAction(), 0);
        // A seek while paused is broadcast as POSITION_CHANGED 400, and play resumes at 400
        // instead of restarting the track.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 400", "STATE_CHANGED Playing"), received());
        assertEquals(400, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        received();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Welcome Words", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        received();
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        // Stop broadcasts an empty now-playing text, while getNowPlayingText returns the no_track
        // string.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), received());
        assertTrue(service.isStopped() && !service.isPrepared());
        // A stopped player reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        final Playlist playlist = playlist590(context);
        service.setPlaylist(playlist);

        // With ONE_TRACK, the end of row 2 plays row 2 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last row (2) wraps to row 0.
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of the last row stops playback and leaves the index on it.
        send(service.getPlayAction(), 2);
        playToEnd();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffled, the tracks follow the playlist's own drawn order, not the rows
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        final List<Integer> order = new ArrayList<>();
        // The order is drawn again until it differs from the row order 2, 0, 1, so a service that
        // ignored the shuffle could not pass. Each draw starts from row 2 and reads three indexes
        // by stepping with next.
        while (order.isEmpty() || order.equals(Arrays.asList(2, 0, 1))) {
            order.clear();
            playlist.setCurrentIndex(2);
            playlist.shuffle();
            for (int i = 0; i < 3; i++, playlist.next(Playlist.AdvanceReason.MANUAL)) {
                order.add(playlist.getCurrentIndex());
            }
        }
        send(service.getPlayAction(), 2);
        final List<Integer> played = new ArrayList<>();
        // The index is recorded before each track ends, giving the order in which the rows were
        // played.
        for (int i = 0; i < 3; i++, playToEnd()) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(order, played);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aTrackResumesFromItsSavedPositionUnlessTheScreenAsksForItsStart() {
        final AudioCacheService cacheService = startCache();
        service.setPlaylist(playlist590(context));
        send(service.getPlayAction(), 0);
        received();
        // 300 ms of playback, then pause stores the position as the cache item's progress, keyed
        // by the asset path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertEquals(300, cacheService.getItem("Audio469590/track1.mp3").progress);

        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 0);
        received();
        // After a stop, playing the same row resumes from the saved 300.
        assertEquals(300, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        // With restore turned off, startOffset is used instead: 100.
        service.startOffset = 100;
        service.setRestorePosition(false);
        send(service.getPlayAction(), 0);
        received();
        assertEquals(100, service.getCurrentPosition());
    }

    @Test
    public void urlRowsStreamUnlessDownloadedAndLiveStreamsHaveNoDuration() throws Exception {
        final String url = "http://127.0.0.1:9/remote.mp3";
        // The shadow plays this URL from the registered MediaInfo, so no real connection is
        // needed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(5000, 0));
        service.setPlaylist(playlistOf(url, "url"));
        send(service.getPlayAction(), 0);
        received();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(5000, service.getDuration());

        // A copy that AudioCacheService has downloaded plays from its file
        final AudioCacheService cacheService = startCache();
        // Once the URL is marked downloaded and given a file name, the service plays the local
        // file instead of streaming.
        cacheService.setItemDownloaded(url, true);
        AudioCacheService.getCache("audio_cache.dat").setFilename(url, "remote.mp3");
        final File file = new File(cacheService.getFilePath(url));
        file.getParentFile().mkdirs();
        // An empty file is enough, because its media info is registered by path.
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(5000, 0));
        send(service.getPlayAction(), 0);
        received();
        assertTrue(service.isPlaying() && !service.isStreaming());

        final String live = "http://127.0.0.1:9/live";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new MediaInfo(60000, 0));
        service.setPlaylist(playlistOf(live, "live_stream"));
        send(service.getPlayAction(), 0);
        received();
        service.seekTo(1000);
        // A seek on a live stream broadcasts nothing, and its duration reads -1 even though the
        // source has 60000 ms.
        assertEquals(Arrays.asList(), received());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void playForAMissingPlaylistLoadsItThroughTheScreensManager() throws Exception {
        final Playlist saved = playlist590(context);
        // The playlist is saved to the file the load intent names.
        new Playlist.PlaylistLoader(saved).save(context, "Audio469590_playlist.json");

        final Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio469590_PlaylistManager.getPrefix());
        play.putExtra(PREFIX + "extra.TITLE", "Evening Tone");
        final Intent load = Audio469590_PlaylistManager.createLoadIntent(context, "Audio469590_playlist.json");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service has no playlist with this id, so it fires the load PendingIntent and
        // meanwhile shows the given title as Preparing.
        service.onStartCommand(play, 0, 1);

        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Evening Tone", "STATE_CHANGED Preparing"), received());
        assertEquals("Evening Tone", service.getNowPlayingText());
        final Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // The manager runs the load on its worker thread and hands the playlist to the service
        final Audio469590_PlaylistManager manager = Robolectric.buildIntentService(Audio469590_PlaylistManager.class).create().get();
        // The manager's work runs on its own thread as a worker would, and join waits until the
        // playlist has been handed over.
        final Thread worker = new Thread(() -> manager.onHandleIntent(started));
        worker.start();
        worker.join();
        received();
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorsAreBroadcast() {
        final String url = "http://127.0.0.1:9/broken.mp3";
        final MediaInfo info = new MediaInfo(5000, 0);
        // At 500 ms the shadow raises an error with what 1 and extra -1004.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        service.setPlaylist(playlistOf(url, "url"));
        send(service.getPlayAction(), 0);
        received();

        // 600 ms passes the error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The error comes last, so the screens' stopped state does not blank it
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR MediaPlayer error 1, -1004"), received());
        assertTrue(service.isStopped());

        // A source that cannot be opened is reported the same way
        service.setPlaylist(playlistOf("Audio469590/missing.mp3", "asset"));
        send(service.getPlayAction(), 0);
        final List<String> events = received();
        assertTrue(events.get(events.size() - 1).startsWith("ERROR "));
        assertTrue(service.isStopped());
    }
}
