package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs of the third screen, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio469592Test {

    private final ScreenHost host = new ScreenHost();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Audio469592 screen;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/7.html")
                    ? "<html><body>4,1,6,40,3,96,Live Song</body></html>".getBytes() : new byte[30000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    out.write(body, 0, 100);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        host.close();
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The service already holds this screen's playlist, here with URL rows, when it opens. */
    private void serviceHolds(String[] files, String[] types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Row " + i;
        }
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander(
                "Audio469592/playlist_898175_503402_469592", "Audio 3")
                .expand(files, titles, titles, types).build());
    }

    private void open() {
        screen = host.launch(Audio469592.class, null).get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // The shuffle entries are left to the base class, which reports them unhandled.
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.run();
    }

    /** Long-presses a row and returns the position of the entry in its context menu, or -1. */
    private int entry(int position, String entry) {
        assertTrue(row(position).performLongClick());
        host.run();
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private boolean offers(int position, String entry) {
        boolean offered = entry(position, entry) != -1;
        ShadowDialog.getLatestDialog().dismiss();
        return offered;
    }

    private void pick(int position, String entry) {
        int index = entry(position, entry);
        assertTrue(entry + " not offered", index != -1);
        shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(index);
        host.run();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        open();
        assertEquals("Audio 3", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Third Greeting", ((TextView) row(1).findViewById(R.id.item_title)).getText().toString());
        for (int id : new int[] { R.id.track_title, R.id.seekbar, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat }) {
            assertTrue(shown(id));
        }
        // A plain launch plays the first row.
        assertEquals("High Beep", text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() {
        open();
        row(1).performClick();
        host.run();
        assertEquals("Third Greeting", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertFalse("0:00".equals(text(R.id.time_current)));

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        click(R.id.prev);
        assertEquals("High Beep", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Third Greeting", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(shown(R.id.play));
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);

        screen.finish();
        open();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() {
        open();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High Beep", share.getStringExtra(Intent.EXTRA_TEXT));
        pick(1, "Share");
        assertEquals("Listening to Third Greeting",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
        String song = url("/song.mp3");
        serviceHolds(new String[] { song, url("/;stream.mp3") }, new String[] { "url", "live_stream" });
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");
        open();

        // The tags of a track are shown, under the row's own title and description.
        pick(0, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Row 0 Singer Album 2002 - Row 0", dialogText(R.id.title_text) + " "
                + dialogText(R.id.artist_text) + " " + dialogText(R.id.album_text) + " "
                + dialogText(R.id.year_text) + " " + dialogText(R.id.shoutcast_text) + " "
                + dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        screen.finish();
        open();
        pick(1, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream status: online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 4 (3 unique)"));
        assertEquals("-", dialogText(R.id.artist_text));
    }

    @Test
    public void setsANotificationSoundThroughTheSettingsAndPermissionSteps() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();

        pick(1, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(2, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        host.runUntil(() -> "The sound was set.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadableRowIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        String first = url("/a.mp3");
        String second = url("/b.mp3");
        String slow = url("/slow.mp3");
        serviceHolds(new String[] { first, second, slow }, new String[] { "url", "url", "url" });
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);

        assertTrue(offers(0, "Download and play"));
        pick(0, "Download");
        host.runUntil(() -> cache.getItem(first).downloaded);
        assertFalse(offers(0, "Download"));
        File file = new File(cache.getFilePath(first));
        assertTrue(file.exists());

        cache.setItemProgress(first, 1200);
        pick(0, "Reset position");
        assertEquals(0, cache.getItem(first).progress);

        pick(0, "Delete download");
        host.runUntil(() -> !file.exists());
        assertTrue(offers(0, "Download"));

        pick(1, "Download and play");
        AudioService player = host.service(AudioService.class);
        host.runUntil(() -> player.isPlaying() && second.equals(player.getCurrentItem().uri));
        assertTrue(cache.getItem(second).downloaded);

        pick(2, "Download");
        host.runUntil(() -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        assertFalse(offers(2, "Download"));
        pick(2, "Cancel download");
        release.countDown();
        host.runUntil(() -> cache.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertTrue(offers(2, "Download"));
    }

    @Test
    public void playbackNotificationReopensTheScreen() {
        open();
        PendingIntent content = shadowOf(host.service(AudioService.class)).getLastForegroundNotification().contentIntent;
        Intent reopen = shadowOf(content).getSavedIntent();
        assertEquals(Audio469592.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        screen.finish();
        screen = host.launch(Audio469592.class, reopen).get();
        assertEquals("High Beep", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }
}
