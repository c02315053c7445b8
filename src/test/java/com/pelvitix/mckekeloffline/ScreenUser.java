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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Drives an audio screen as a user does: taps, the options menu and a row's context menu. Each
 * action lets the host run until it is idle.
 */
final class ScreenUser {

    final ScreenHost host;
    Activity screen;
    /** How often the refresh spinner of the screens opened so far started. */
    int spins;

    ScreenUser(ScreenHost host) {
        this.host = host;
    }

    /**
     * Opens a screen, from its launcher entry when the intent is null, counts its refresh
     * spinner's starts and waits for its rows.
     */
    <T extends Activity> T open(Class<T> type, Intent intent, int rows) throws InterruptedException {
        T opened = host.start(type, intent).get();
        screen = opened;
        MenuItem refresh = menu().findItem(R.id.refresh);
        if (refresh != null) {
            refresh.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    spins++;
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }
            });
        }
        waitForRows(rows);
        return opened;
    }

    /** A playlist of the given rows, each titled and described "Row " and its position. */
    static Playlist playlist(String path, String title, String[] files, String[] types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Row " + i;
        }
        return new Playlist.PlaylistExpander(path, title).expand(files, titles, titles, types).build();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an options-menu entry; the result tells whether the screen or its base handled it. */
    boolean menu(int id) {
        boolean handled = menu().performIdentifierAction(id, 0);
        host.run();
        return handled;
    }

    int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount();
    }

    /** Waits for a playlist that arrives from a manager's worker thread, and lays out its rows. */
    void waitForRows(int count) throws InterruptedException {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and gives the index of the entry in its context menu, or -1. */
    private int entry(int position, String entry) {
        assertTrue(row(position).performLongClick());
        host.run();
        ListView menu = contextMenu();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private static ListView contextMenu() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    boolean offers(int position, String entry) {
        boolean offered = entry(position, entry) != -1;
        ShadowDialog.getLatestDialog().dismiss();
        return offered;
    }

    void pick(int position, String entry) {
        int index = entry(position, entry);
        assertTrue(entry + " not offered", index != -1);
        shadowOf(contextMenu()).performItemClick(index);
        host.run();
    }

    /** Storage is mounted and the media store is there, but the app may not change system settings yet. */
    void mayNotWriteSettings() {
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Agrees to the screen's settings dialog, allows the change in the system settings and comes
     * back, then grants the storage permission that the screen asks for with this request code.
     */
    void allowSettingsAndStorage(int requestCode) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(requestCode, storage, new int[] { PackageManager.PERMISSION_GRANTED });
    }

    /** The texts of views in the latest dialog, joined by spaces, with "-" for a hidden view. */
    static String dialogText(int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            View view = ShadowDialog.getLatestDialog().findViewById(id);
            texts.append(texts.length() > 0 ? " " : "")
                    .append(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() : "-");
        }
        return texts.toString();
    }

    /**
     * Opens a screen from its launcher entry and checks its title, its second row, its controls and
     * the first row playing.
     */
    void opensWith(Class<? extends Activity> type, int rows, String title, String secondRow, String playing)
            throws InterruptedException {
        open(type, null, rows);
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(secondRow, rowText(1, R.id.item_title));
        for (int id : new int[] { R.id.track_title, R.id.seekbar, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat }) {
            assertTrue(shown(id));
        }
        assertEquals(playing, text(R.id.track_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_state).getVisibility());
    }

    /**
     * Taps a row and checks that it plays and the seek bar follows; then pauses, plays, steps with
     * one button to the track titled so and back with the other, seeks and stops; then plays the
     * last row to its end and plays it again, and opens the screen again.
     */
    void tapsAndDrives(int row, String title, int step, String stepped, int back) throws InterruptedException {
        row(row).performClick();
        host.run();
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        assertFalse("0:00".equals(text(R.id.time_current)));

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        click(step);
        assertEquals(stepped, text(R.id.track_title));
        click(back);
        assertEquals(title, text(R.id.track_title));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        assertTrue(menu(R.id.stop));
        assertTrue(shown(R.id.play));
        assertTrue(host.service(AudioService.class).isStopped());

        // The last row plays to its end, and Play then plays it again from its start.
        RecyclerView list = screen.findViewById(R.id.recycler);
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View lastRow = list.findViewHolderForAdapterPosition(last).itemView;
        String lastTitle = ((TextView) lastRow.findViewById(R.id.item_title)).getText().toString();
        lastRow.performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        click(R.id.play);
        assertEquals(lastTitle, text(R.id.track_title));
        assertTrue(host.service(AudioService.class).getCurrentPosition() < 1000);

        // Opened again from the launcher, the screen leaves it playing.
        screen.finish();
        open(screen.getClass(), null, last + 1);
        assertEquals(lastTitle, text(R.id.track_title));
    }

    /**
     * Turns shuffle on and repeat to one track with the indicators, then repeat to all tracks and
     * shuffle off and on with the options menu, and checks that the screen keeps both when it
     * opens again.
     */
    void keepsShuffleAndRepeat(Class<? extends Activity> type, int rows) throws InterruptedException {
        open(type, null, rows);
        AudioService player = host.service(AudioService.class);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        // Some screens leave the shuffle entries to their base class, which reports them unhandled.
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);

        screen.finish();
        open(type, null, rows);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    private int repeatIcon() {
        return shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** Shares the playing track from the options menu and a row from its menu, with these texts. */
    void shares(String playing, int row, String rowShared) {
        assertTrue(menu(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(playing, share.getStringExtra(Intent.EXTRA_TEXT));
        pick(row, "Share");
        assertEquals(rowShared, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens a screen where the app may not change system settings yet, picks the row's entry that
     * sets a sound, goes through the settings and storage permission steps and waits for the sound.
     */
    void setsSound(Class<? extends Activity> type, int rows, int row, String entry, int requestCode)
            throws InterruptedException {
        mayNotWriteSettings();
        open(type, null, rows);
        pick(row, entry);
        allowSettingsAndStorage(requestCode);
        host.runUntil(() -> "The sound was set.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Tags a song with the artist "Singer", the album "Album", this year and, unless null, this title. */
    static void tag(String song, String title, String year) {
        if (title != null) {
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Opens a screen whose first row is a tagged song and whose second is a live stream, and shows
     * the song's track info, whose views hold these texts; then, on a new screen as Robolectric
     * prepares a managed dialog only when it creates it, the stream's status and title, with no artist.
     */
    <T extends Activity> void showsTagsAndStreamStatus(Class<T> type, int rows, Predicate<T> showing, String tags,
            int... ids) throws InterruptedException {
        T first = open(type, null, rows);
        pick(0, "Track info");
        host.runUntil(() -> showing.test(first));
        assertEquals(tags, dialogText(ids));

        first.finish();
        T next = open(type, null, rows);
        pick(1, "Track info");
        host.runUntil(() -> showing.test(next));
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream status: online"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    /** The URLs of the download job's rows: two short tracks and one that the server holds back. */
    static String[] downloadable(LocalServer server) {
        return new String[] { server.url("/a.mp3"), server.url("/b.mp3"), server.url("/slow.mp3") };
    }

    /**
     * On a screen with the downloadable rows: downloads the first, resets its position and deletes
     * it, downloads and plays the second, and cancels the third's download, following the cache
     * state that the rows show.
     */
    void downloadsPlaysCancelsAndDeletes(LocalServer server) throws InterruptedException {
        String[] urls = downloadable(server);
        File file = downloadsFirstRow(urls[0], () -> "Downloaded".equals(rowText(0, R.id.item_cache_state)));
        pick(0, "Delete download");
        host.runUntil(() -> rowText(0, R.id.item_cache_state).isEmpty());
        assertFalse(file.exists());
        downloadsAndPlays(1, urls[1]);
        pick(2, "Download");
        host.runUntil(() -> "Downloading".equals(rowText(2, R.id.item_cache_state)));
        cancels(server, 2, urls[2]);
        assertEquals("", rowText(2, R.id.item_cache_state));
    }

    /** Downloads the first row until it is done, then resets its position; gives the downloaded file. */
    File downloadsFirstRow(String url, BooleanSupplier done) throws InterruptedException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(offers(0, "Download and play"));
        pick(0, "Download");
        host.runUntil(done);
        assertFalse(offers(0, "Download"));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        cache.setItemProgress(url, 1200);
        pick(0, "Reset position");
        assertEquals(0, cache.getItem(url).progress);
        return file;
    }

    void downloadsAndPlays(int row, String url) throws InterruptedException {
        pick(row, "Download and play");
        AudioService player = host.service(AudioService.class);
        host.runUntil(() -> player.isPlaying() && url.equals(player.getCurrentItem().uri));
        assertTrue(host.service(AudioCacheService.class).getItem(url).downloaded);
    }

    /** Cancels a row's download from /slow.mp3, then lets the server send the rest. */
    void cancels(LocalServer server, int row, String url) throws InterruptedException {
        pick(row, "Cancel download");
        server.release();
        host.runUntil(() -> host.service(AudioCacheService.class).getItem(url).status
                == CacheItem.CacheStatus.CANCELLED);
    }

    /**
     * Opens a screen, closes it and reopens it from the playback notification, which plays on
     * with the track titled so.
     */
    void reopensFromTheNotification(Class<? extends Activity> type, int rows, String playing)
            throws InterruptedException {
        open(type, null, rows).finish();
        PendingIntent content = shadowOf(host.service(AudioService.class)).getLastForegroundNotification().contentIntent;
        Intent reopen = shadowOf(content).getSavedIntent();
        assertEquals(type.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        open(type, reopen, rows);
        assertEquals(playing, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    static <T extends View> T find(View view, Class<T> type) {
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
}
