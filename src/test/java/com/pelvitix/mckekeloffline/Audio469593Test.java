package com.pelvitix.mckekeloffline;

import static com.pelvitix.mckekeloffline.ScreenUser.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The jobs of the fourth screen, whose playlist expands from an asset .m3u, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio469593Test {

    @Rule
    public final LocalServer server = new LocalServer();
    private final ScreenHost host = new ScreenHost();
    private final ScreenUser user = new ScreenUser(host);
    private Audio469593 screen;

    @After
    public void stop() {
        host.close();
    }

    /** A playlist saved within the last day, here with URL rows, which the screen loads on opening. */
    private void saved(String[] files, String[] types) throws Exception {
        Playlist playlist = ScreenUser.playlist("Audio469593/playlist_898175_503402_469593", "Audio 4", files, types);
        playlist.ownerClassName = Audio469593.class.getName();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio469593_playlist.json");
    }

    /** Opens the screen and waits for the rows its manager hands it. */
    private void open(Intent intent, int rows) throws Exception {
        screen = user.open(Audio469593.class, intent, rows);
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        open(null, 4);
        assertEquals("Audio 4", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Fourth Greeting", user.rowText(1, R.id.item_title));
        for (int id : new int[] { R.id.track_title, R.id.seekbar, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat }) {
            assertTrue(user.shown(id));
        }
        // A plain launch plays the first row once the playlist arrives.
        assertEquals("Middle Tone", user.text(R.id.track_title));
        assertEquals(View.VISIBLE, user.row(0).findViewById(R.id.item_state).getVisibility());
    }

    @Test
    public void playlistExpandsRefreshesAndLoadsTheSavedOneWithinADay() throws Exception {
        open(null, 4);
        assertEquals(1, user.spins);
        assertEquals("Playlist Tone Two", user.rowText(2, R.id.item_title));
        MenuItem refresh = user.menu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        // The spinner stops only when the new expansion arrives.
        user.menu(R.id.refresh);
        host.runUntil(() -> !refresh.isActionViewExpanded());
        host.runUntil(() -> Audio469593_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);

        screen.finish();
        saved(new String[] { server.url("/a.mp3") }, new String[] { "url" });
        user.spins = 0;
        open(null, 1);
        assertEquals(0, user.spins);
        assertEquals("Row 0", user.rowText(0, R.id.item_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        open(null, 4);
        user.row(1).performClick();
        host.run();
        assertEquals("Fourth Greeting", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.pause));
        assertFalse(user.shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        assertFalse("0:00".equals(user.text(R.id.time_current)));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals(2500, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:02", user.text(R.id.time_current));

        user.click(R.id.pause);
        assertTrue(user.shown(R.id.play));
        user.click(R.id.play);
        assertTrue(user.shown(R.id.pause));
        user.click(R.id.next);
        assertEquals("Playlist Tone Two", user.text(R.id.track_title));
        user.click(R.id.prev);
        assertEquals("Fourth Greeting", user.text(R.id.track_title));

        user.menu(R.id.stop);
        assertTrue(user.shown(R.id.play));
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        open(null, 4);
        user.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        user.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        user.menu(R.id.repeat_mode_all);
        user.menu(R.id.shuffle_mode_off);
        user.menu(R.id.shuffle_mode_on);

        screen.finish();
        open(null, 4);
        assertTrue(user.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(user.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() throws Exception {
        open(null, 4);
        user.menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Middle Tone", share.getStringExtra(Intent.EXTRA_TEXT));
        user.pick(2, "Share");
        assertEquals("Listening to Playlist Tone Two (Tone Makers)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatusAndToastsAFailure() throws Exception {
        String song = server.url("/song.mp3");
        saved(new String[] { song, server.url("/;stream.mp3"), server.url("/bad.mp3") },
                new String[] { "url", "live_stream", "url" });
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/bad.mp3")),
                new IllegalArgumentException());
        open(null, 3);

        user.pick(0, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        // This screen shows the tags' description, which no tag carries.
        assertEquals("Tagged Song Singer Album 2001 Not available", dialogText(R.id.title_text) + " "
                + dialogText(R.id.artist_text) + " " + dialogText(R.id.album_text) + " "
                + dialogText(R.id.year_text) + " " + dialogText(R.id.description_text));

        ShadowDialog.getLatestDialog().cancel();
        user.pick(1, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates it.
        screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream status: online"));
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));

        ShadowDialog.getLatestDialog().cancel();
        user.pick(2, "Track info");
        host.runUntil(() -> "Could not get track information.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsANotificationSoundThroughTheSettingsAndPermissionSteps() throws Exception {
        user.mayNotWriteSettings();
        open(null, 4);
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
        open(null, 3);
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
        open(null, 4);
        Intent reopen = shadowOf(shadowOf(host.service(AudioService.class)).getLastForegroundNotification()
                .contentIntent).getSavedIntent();
        assertEquals(Audio469593.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        screen.finish();
        open(reopen, 4);
        assertEquals("Middle Tone", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.pause));
    }
}
