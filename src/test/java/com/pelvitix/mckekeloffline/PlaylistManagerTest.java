/*
 * Drives the per-screen playlist managers under Robolectric by calling onHandleIntent directly
 * with EXPAND, LOAD, SAVE and CANCEL intents, then checks the local broadcasts they send and the
 * JSON files they leave in app storage. listen registers a receiver for one manager's action
 * prefix. received() runs the main looper and drains what arrived, so each assertion sees only the
 * broadcasts since the previous call. expand593 is the shared first step of the load and save
 * tests: it builds and saves the Audio469593 playlist file that later intents read. Status queries
 * are checked by writing the stored status straight into each manager's shared preferences.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the managers read and write, such as STATUS, FILENAME and the
     * resource-id keys.
     */
    private static final String EXTRA = "com.pelvitix.mckekeloffline.PlaylistManager.extra.";
    /**
     * File written by expanding the Audio469593 screen; expandIntent derives the same name from
     * the screen name.
     */
    private static final String FILE = "Audio469593_playlist.json";

    private Application context;
    /**
     * Filled on the main looper by the receiver from listen, and emptied by received().
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Subscribes to the five broadcast actions under the given prefix. The receiver keeps only the
     * part after the prefix and "broadcast." (ten characters), plus the STATUS extra when present,
     * so a missing file is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private void listen(final String prefix) {
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                received.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private List<String> received() {
        // Local broadcasts reach receivers through the main looper, so it must be idled before the
        // list is read; broadcasts sent from another thread are collected here too.
        shadowOf(Looper.getMainLooper()).idle();
        // Returning a copy and clearing means the next call reports only later broadcasts.
        final List<String> copy = new ArrayList<>(received);
        received.clear();
        return copy;
    }

    /**
     * Builds the EXPAND intent from the screen's four string-array resources, looked up by name:
     * for "Audio469593" the files array is "Audio469593_track_files" under FILES_RES_ID, while the
     * types array goes under TRACK_TYPES_RES_ID rather than TYPES_RES_ID.
     */
    private Intent expandIntent(final String prefix, final String screen) {
        final Intent intent = new Intent(prefix + "action.EXPAND");
        for (final String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TYPES" }) {
            final String name = screen + "_track_" + array.toLowerCase();
            intent.putExtra(EXTRA + array.replace("TYPES", "TRACK_TYPES") + "_RES_ID",
                    context.getResources().getIdentifier(name, "array", context.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // Makes the manager write the result to screen + "_playlist.json" after expanding, which
        // is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent loadIntent(final String prefix, final String fileName, final long maxAge) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Seeds the current playlist with an id and owner class but no items, then expands the
     * screen's resources into it; the manager is returned so later intents go to the same
     * instance.
     */
    private Audio469593_PlaylistManager expand593() {
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio469593/playlist_898175_503402_469593";
        builder.ownerClassName = "com.pelvitix.mckekeloffline.Audio469593";
        Audio469593_PlaylistManager.setCurrentPlaylist(builder.build());
        final Audio469593_PlaylistManager manager =
                Robolectric.buildIntentService(Audio469593_PlaylistManager.class).create().get();
        // onHandleIntent runs synchronously on the test thread, so the expansion and save have
        // finished when it returns.
        manager.onHandleIntent(expandIntent(Audio469593_PlaylistManager.getPackagePrefix(), "Audio469593"));
        return manager;
    }

    @Test
    public void expandTurnsTheM3uRowIntoItsTracksBroadcastsAndSaves() {
        listen(Audio469593_PlaylistManager.getPackagePrefix());
        expand593();

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        final Playlist playlist = Audio469593_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, playlist.size());
        assertEquals("Audio469593/extra1.mp3", playlist.getUri(2));
        assertEquals("Playlist Tone Two", playlist.getItem(2).title);
        assertEquals("Tone Makers", playlist.getItem(2).artist);
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(3).type);
        // The owner class set in expand593 survives the expansion.
        assertEquals("com.pelvitix.mckekeloffline.Audio469593", playlist.ownerClassName);
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadReportsFreshMissingAndStalePlaylists() throws Exception {
        final String prefix = Audio469593_PlaylistManager.getPackagePrefix();
        final Audio469593_PlaylistManager manager = expand593();
        // Listening starts only after the expansion, so its broadcasts are not in the first
        // received() list.
        listen(prefix);

        // 86400000 ms is 24 hours, so the file just written counts as fresh.
        manager.onHandleIntent(loadIntent(prefix, FILE, 86400000L));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(4, Audio469593_PlaylistManager.getCurrentPlaylist().size());

        manager.onHandleIntent(loadIntent(prefix, "none.json", 86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());

        // Moves the saved timestamp 25 hours back, past the 24-hour limit, so the same load now
        // reports STALE.
        age(FILE, 25 * 3600000L);
        manager.onHandleIntent(loadIntent(prefix, FILE, 86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());
    }

    /**
     * Rewrites the "timestamp" field of a saved playlist file in place, millis earlier, leaving
     * every other field as it was.
     */
    private void age(final String fileName, final long millis) throws Exception {
        final File file = context.getFileStreamPath(fileName);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - millis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void savingAgainKeepsTheExpansionTimeSoTheListStillGoesStale() throws Exception {
        final String prefix = Audio469593_PlaylistManager.getPackagePrefix();
        final Audio469593_PlaylistManager manager = expand593();
        age(FILE, 25 * 3600000L);
        listen(prefix);

        // The load built by createLoadIntent accepts this 25-hour-old file, as the PLAYLIST_LOADED
        // below shows.
        manager.onHandleIntent(Audio469593_PlaylistManager.createLoadIntent(context, FILE));
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // The save wrote the loaded playlist back, yet this 24-hour load still reports STALE, so
        // the save kept the aged timestamp instead of stamping the current time.
        manager.onHandleIntent(loadIntent(prefix, FILE, 86400000L));
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), received());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        final Playlist.Builder builder = new Playlist.Builder(context).fromResources(context,
                R.array.Audio469590_track_files, R.array.Audio469590_track_titles,
                R.array.Audio469590_track_descriptions, R.array.Audio469590_track_types);
        builder.id = "Audio469590/playlist_898175_503402_469590";
        final Playlist playlist = builder.build();
        // A non-zero current index checks that the position is saved too: the reloaded current
        // item must be the one at index 1, "Welcome Words".
        playlist.setCurrentIndex(1);
        Audio469590_PlaylistManager.setCurrentPlaylist(playlist);
        // This manager names its prefix getter and save action differently from the others.
        listen(Audio469590_PlaylistManager.getPrefix());

        Robolectric.buildIntentService(Audio469590_PlaylistManager.class).create().get().onHandleIntent(
                new Intent(Audio469590_PlaylistManager.ACTION_SAVE).putExtra(EXTRA + "FILENAME", "Audio469590_playlist.json"));

        assertEquals(List.of("PLAYLIST_SAVED"), received());
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio469590_playlist.json");
        final Playlist saved = loader.getPlaylist(context);
        // isSameAs and hasSameOrder together require the same items in the same order.
        assertTrue(saved.isSameAs(playlist) && saved.hasSameOrder(playlist));
        assertEquals("Welcome Words", saved.getCurrentItem().title);
    }

    /** Serves a playlist that answers only once the test has sent CANCEL. */
    public static class SlowManager extends Audio469592_PlaylistManager {
        /**
         * Set by the test before the service is built; getResources reads it when the expansion
         * runs.
         */
        static String url;

        @Override
        public Resources getResources() {
            final Resources resources = super.getResources();
            // Wraps the real resources and substitutes only the track files array, whose first row
            // becomes the slow server's M3U URL; every other array comes from the real resources.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(final int id) {
                    return id == R.array.Audio469592_track_files
                            ? new String[] { url, "Audio469592/track2.mp3" } : resources.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelDuringAnExpansionReportsCancelledExpanding() throws Exception {
        // Opens once the manager's request reaches the server.
        final CountDownLatch requested = new CountDownLatch(1);
        // Holds the server's answer back until CANCEL has been sent, for at most five seconds.
        final CountDownLatch cancelled = new CountDownLatch(1);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                cancelled.await(5, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] body = "one.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            SlowManager.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
            final Playlist.Builder builder = new Playlist.Builder(context);
            builder.id = "Audio469592/playlist_898175_503402_469592";
            Audio469592_PlaylistManager.setCurrentPlaylist(builder.build());
            final String prefix = Audio469592_PlaylistManager.getActionPrefix();
            listen(prefix);
            final SlowManager manager = Robolectric.buildIntentService(SlowManager.class).create().get();

            // The expansion blocks on the server, so it runs on its own thread while the test
            // thread sends CANCEL.
            final Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent(prefix, "Audio469592")));
            worker.start();
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            // CANCEL goes through onStartCommand, as a start request would, while onHandleIntent
            // is still busy on the worker.
            manager.onStartCommand(new Intent(Audio469592_PlaylistManager.ACTION_CANCEL), 0, 1);
            // Only now is the server released, so its answer arrives after the cancel.
            cancelled.countDown();
            worker.join(5000);

            // The cancelled expansion sends only the error, and no file is saved even though
            // SAVE_AFTER_EXPANDING was set.
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received());
            assertFalse(context.getFileStreamPath("Audio469592_playlist.json").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        final String[] screens = { "Audio469590", "Audio469591", "Audio469592", "Audio469593" };
        for (final PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING }) {
            for (final String screen : screens) {
                // Each screen's manager keeps its status in shared preferences named after the
                // screen; commit writes synchronously so the static queries see it at once.
                context.getSharedPreferences("com.pelvitix.mckekeloffline." + screen + ".PlaylistManager", 0).edit()
                        .putString("STATUS", status.name()).commit();
            }
            // Expected answers: LOADING counts only as loading, EXPANDING as loading, expanding
            // and busy, SAVING only as busy.
            final boolean loading = status != PlaylistStatus.SAVING;
            final boolean expanding = status == PlaylistStatus.EXPANDING;
            final boolean busy = status != PlaylistStatus.LOADING;
            // The four managers expose the same queries under different names, compared in the
            // order status, loading-or-expanding, expanding, saving-or-expanding.
            assertEquals(List.of(status, loading, expanding, busy), List.of(Audio469590_PlaylistManager.readStatus(context),
                    Audio469590_PlaylistManager.isLoading(context), Audio469590_PlaylistManager.isExpanding(context),
                    Audio469590_PlaylistManager.isBusy(context)));
            assertEquals(List.of(status, loading, expanding, busy), List.of(Audio469591_PlaylistManager.getStatus(context),
                    Audio469591_PlaylistManager.isLoadingOrExpanding(context), Audio469591_PlaylistManager.isExpanding(context),
                    Audio469591_PlaylistManager.isSavingOrExpanding(context)));
            assertEquals(List.of(status, loading, expanding, busy), List.of(Audio469592_PlaylistManager.getStatus(context),
                    Audio469592_PlaylistManager.isLoadingOrExpanding(context), Audio469592_PlaylistManager.isExpanding(context),
                    Audio469592_PlaylistManager.isSavingOrExpanding(context)));
            assertEquals(List.of(status, loading, expanding, busy), List.of(Audio469593_PlaylistManager.readStatus(context),
                    Audio469593_PlaylistManager.isLoadingOrExpanding(context), Audio469593_PlaylistManager.isExpanding(context),
                    Audio469593_PlaylistManager.isSavingOrExpanding(context)));
        }
    }
}
