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
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The jobs of the first screen, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio469590Test {

    @Rule
    public final LocalServer server = new LocalServer();
    private final ScreenHost host = new ScreenHost();
    private final ScreenUser user = new ScreenUser(host);

    @After
    public void stop() {
        host.close();
    }

    /** The service already holds this screen's playlist, here with URL rows, when it opens. */
    private void serviceHolds(String[] files, String[] types) {
        host.service(AudioService.class).setPlaylist(ScreenUser.playlist(
                "Audio469590/playlist_898175_503402_469590", "Audio 1", files, types));
    }

    private Audio469590 open(int rows) throws Exception {
        return user.open(Audio469590.class, null, rows);
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        Audio469590 screen = open(3);
        assertEquals("Audio 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, user.rows());
        assertEquals("Welcome Words", user.rowText(1, R.id.item_title));
        assertEquals("A short spoken welcome.", user.rowText(1, R.id.item_description));
        for (int id : new int[] { R.id.track_title, R.id.seekbar, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat }) {
            assertTrue(user.shown(id));
        }
        assertFalse(user.shown(R.id.contentAdLayout));
        // A plain launch plays the first row.
        assertEquals("Morning Tone", user.text(R.id.track_title));
        assertEquals(View.VISIBLE, user.row(0).findViewById(R.id.item_state).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        Audio469590 screen = open(3);
        user.row(1).performClick();
        host.run();
        assertEquals("Welcome Words", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.pause));
        assertFalse(user.shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        assertFalse("0:00".equals(user.text(R.id.time_current)));

        user.click(R.id.pause);
        assertTrue(user.shown(R.id.play));
        user.click(R.id.play);
        assertTrue(user.shown(R.id.pause));
        user.click(R.id.next);
        assertEquals("Evening Tone", user.text(R.id.track_title));
        user.click(R.id.prev);
        assertEquals("Welcome Words", user.text(R.id.track_title));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:02", user.text(R.id.time_current));

        user.menu(R.id.stop);
        assertTrue(user.shown(R.id.play));
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        Audio469590 screen = open(3);
        user.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        user.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        user.menu(R.id.repeat_mode_all);
        user.menu(R.id.shuffle_mode_off);
        user.menu(R.id.shuffle_mode_on);

        screen.finish();
        Audio469590 next = open(3);
        Menu menu = user.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(
                ((ImageButton) next.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() throws Exception {
        Audio469590 screen = open(3);
        user.menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
        user.pick(2, "Share");
        assertEquals("Listening to Evening Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
        String song = server.url("/song.mp3");
        serviceHolds(new String[] { song, server.url("/;stream.mp3") }, new String[] { "url", "live_stream" });
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio469590 screen = open(2);

        user.pick(0, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Tagged Song Singer Album 2001 Row 0", dialogText(R.id.title_text) + " "
                + dialogText(R.id.artist_text) + " " + dialogText(R.id.album_text) + " "
                + dialogText(R.id.year_text) + " " + dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        screen.finish();
        Audio469590 next = open(2);
        user.pick(1, "Track info");
        host.runUntil(() -> next.showingTrackInfo);
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream status: online"));
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setsARingtoneThroughTheSettingsAndPermissionSteps() throws Exception {
        user.mayNotWriteSettings();
        open(3);
        user.pick(0, "Set as ringtone");
        user.allowSettingsAndStorage(1);
        host.runUntil(() -> "The sound was set.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadableRowIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        String first = server.url("/a.mp3");
        String second = server.url("/b.mp3");
        String slow = server.url("/slow.mp3");
        serviceHolds(new String[] { first, second, slow }, new String[] { "url", "url", "url" });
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
        Audio469590 screen = open(3);
        PendingIntent content = shadowOf(host.service(AudioService.class)).getLastForegroundNotification().contentIntent;
        Intent reopen = shadowOf(content).getSavedIntent();
        assertEquals(Audio469590.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        screen.finish();
        user.open(Audio469590.class, reopen, 3);
        assertEquals("Morning Tone", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.pause));
    }
}
