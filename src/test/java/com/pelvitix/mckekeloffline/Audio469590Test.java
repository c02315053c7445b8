package com.pelvitix.mckekeloffline;

import static com.pelvitix.mckekeloffline.ScreenUser.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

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
        user.opensWith(Audio469590.class, 3, "Audio 1", "Welcome Words", "Morning Tone");
        assertEquals(3, user.rows());
        assertEquals("A short spoken welcome.", user.rowText(1, R.id.item_description));
        assertFalse(user.shown(R.id.contentAdLayout));
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        open(3);
        user.tapsAndDrives(1, "Welcome Words", R.id.next, "Evening Tone", R.id.prev);
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        user.keepsShuffleAndRepeat(Audio469590.class, 3);
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() throws Exception {
        open(3);
        user.shares("Listening to Morning Tone", 2, "Listening to Evening Tone");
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
        assertEquals("Tagged Song Singer Album 2001 Row 0", dialogText(R.id.title_text, R.id.artist_text,
                R.id.album_text, R.id.year_text, R.id.description_text));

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
        user.setsSound(Audio469590.class, 3, 0, "Set as ringtone", 1);
    }

    @Test
    public void downloadableRowIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        serviceHolds(ScreenUser.downloadable(server), new String[] { "url", "url", "url" });
        open(3);
        user.downloadsPlaysCancelsAndDeletes(server);
    }

    @Test
    public void playbackNotificationReopensTheScreen() throws Exception {
        user.reopensFromTheNotification(Audio469590.class, 3, "Morning Tone");
        assertEquals(3, user.rows());
    }
}
