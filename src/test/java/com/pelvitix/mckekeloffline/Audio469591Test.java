package com.pelvitix.mckekeloffline;

import static com.pelvitix.mckekeloffline.ScreenUser.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The jobs of the second screen, whose playlist expands from an .m3u file, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio469591Test {

    @Rule
    public final LocalServer server = new LocalServer();
    private final ScreenHost host = new ScreenHost();
    private final ScreenUser user = new ScreenUser(host);

    @After
    public void stop() {
        host.close();
    }

    /** The manager's saved playlist, written now, here with URL rows; the screen loads it. */
    private void saved(String[] files, String[] types) throws Exception {
        new Playlist.PlaylistLoader(ScreenUser.playlist("Audio469591/playlist_898175_503402_469591", "Audio 2",
                files, types)).save(host.app, "Audio469591_playlist.json");
    }

    /** Opens the screen from its launcher entry and waits for the rows. */
    private Audio469591 open(int rows) throws Exception {
        return user.open(Audio469591.class, null, rows);
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        open(4);
        assertEquals("Audio 2", ((Toolbar) user.screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Second Greeting", user.rowText(1, R.id.item_title));
        for (int id : new int[] { R.id.track_title, R.id.seekbar, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat }) {
            assertTrue(user.shown(id));
        }
        // A plain launch plays the first row once the playlist is there.
        assertEquals("Low Hum", user.text(R.id.track_title));
    }

    @Test
    public void playlistExpandsOnFirstOpenOnRefreshAndLoadsWithinADay() throws Exception {
        open(4);
        assertEquals(1, user.spins);
        assertEquals("Playlist Tone One", user.rowText(2, R.id.item_title));
        assertFalse(user.menu().findItem(R.id.refresh).isActionViewExpanded());

        // Refresh expands the list again and hands the new one to the player.
        Playlist expanded = host.service(AudioService.class).getPlaylist();
        assertTrue(user.menu(R.id.refresh));
        host.runUntil(() -> host.service(AudioService.class).getPlaylist() != expanded);
        assertFalse(user.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Playlist Voice", user.rowText(3, R.id.item_title));

        user.screen.finish();
        user.spins = 0;
        open(4);
        assertEquals(0, user.spins);
        assertTrue(host.app.getFileStreamPath("Audio469591_playlist.json").exists());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        open(4);
        user.row(1).performClick();
        host.run();
        assertEquals("Second Greeting", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.pause));
        assertFalse(user.shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((SeekBar) user.screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertFalse("0:00".equals(user.text(R.id.time_current)));

        user.click(R.id.pause);
        assertTrue(user.shown(R.id.play));
        user.click(R.id.play);
        assertTrue(user.shown(R.id.pause));
        user.click(R.id.next);
        assertTrue(user.text(R.id.track_title).startsWith("Playlist Tone One"));
        user.click(R.id.prev);
        assertEquals("Second Greeting", user.text(R.id.track_title));

        SeekBar seekBar = user.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:02", user.text(R.id.time_current));

        assertTrue(user.menu(R.id.stop));
        assertTrue(user.shown(R.id.play));
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        open(4);
        user.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        user.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) user.screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        user.menu(R.id.repeat_mode_all);
        // The shuffle entries are left to the base class too, which reports them unhandled.
        user.menu(R.id.shuffle_mode_off);
        user.menu(R.id.shuffle_mode_on);

        user.screen.finish();
        open(4);
        Menu menu = user.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() throws Exception {
        Audio469591 screen = open(4);
        assertTrue(user.menu(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low Hum", share.getStringExtra(Intent.EXTRA_TEXT));
        // A row from the .m3u file carries its artist, which the share text adds.
        user.pick(2, "Share");
        assertEquals("Listening to Playlist Tone One (Tone Makers)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatusOrAToast() throws Exception {
        String song = server.url("/song.mp3");
        saved(new String[] { song, server.url("/;stream.mp3"), "Audio469591/missing.mp3" },
                new String[] { "url", "live_stream", "asset" });
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
        Audio469591 screen = open(3);

        user.pick(0, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Row 0 Singer Album 2003 - Row 0", dialogText(R.id.title_text) + " "
                + dialogText(R.id.artist_text) + " " + dialogText(R.id.album_text) + " "
                + dialogText(R.id.year_text) + " " + dialogText(R.id.shoutcast_text) + " "
                + dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        screen.finish();
        Audio469591 next = open(3);
        user.pick(1, "Track info");
        host.runUntil(() -> next.showingTrackInfo);
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream status: online"));
        assertEquals("-", dialogText(R.id.artist_text));

        ShadowDialog.getLatestDialog().dismiss();
        user.pick(2, "Track info");
        assertEquals("Track info is not available for this file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsANotificationSoundThroughTheSettingsAndPermissionSteps() throws Exception {
        user.mayNotWriteSettings();
        open(4);
        user.pick(1, "Set as notification sound");
        user.allowSettingsAndStorage(2);
        host.runUntil(() -> "The sound was set.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadableRowIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        String first = server.url("/a.mp3");
        String second = server.url("/b.mp3");
        String slow = server.url("/slow.mp3");
        saved(new String[] { first, second, slow }, new String[] { "url", "url", "url" });
        open(3);
        AudioCacheService cache = host.service(AudioCacheService.class);

        assertTrue(user.offers(0, "Download and play"));
        user.pick(0, "Download");
        host.runUntil(() -> "Downloaded".equals(user.rowText(0, R.id.item_cache_state)));
        assertFalse(user.offers(0, "Download"));
        File file = new File(cache.getFilePath(first));
        assertTrue(file.exists());

        cache.setItemProgress(first, 1200);
        user.pick(0, "Reset position");
        assertEquals(0, cache.getItem(first).progress);

        user.pick(0, "Delete download");
        host.runUntil(() -> user.rowText(0, R.id.item_cache_state).isEmpty());
        assertFalse(file.exists());

        user.pick(1, "Download and play");
        AudioService player = host.service(AudioService.class);
        host.runUntil(() -> player.isPlaying() && second.equals(player.getCurrentItem().uri));
        assertTrue(cache.getItem(second).downloaded);

        user.pick(2, "Download");
        host.runUntil(() -> "Downloading".equals(user.rowText(2, R.id.item_cache_state)));
        user.pick(2, "Cancel download");
        server.release();
        host.runUntil(() -> cache.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertEquals("", user.rowText(2, R.id.item_cache_state));
    }

    @Test
    public void playbackNotificationReopensTheScreen() throws Exception {
        open(4).finish();
        PendingIntent content = shadowOf(host.service(AudioService.class)).getLastForegroundNotification().contentIntent;
        Intent reopen = shadowOf(content).getSavedIntent();
        assertEquals(Audio469591.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        user.open(Audio469591.class, reopen, 4);
        assertEquals("Low Hum", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.pause));
    }
}
