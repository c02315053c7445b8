/*
 * Robolectric tests of the Audio469591 screen at a 360 x 640 dp configuration, driven through
 * ScreenUser and ScreenHost with URLs from LocalServer. Its playlist grows from an .m3u file on
 * the first open and on refresh. Tests that need other rows write a saved playlist with saved
 * before opening, and the screen loads that file. The host is closed after each test.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        // The file name is the one the screen's manager writes and the expansion test later finds
        // in the app's files directory.
        new Playlist.PlaylistLoader(ScreenUser.playlist("Audio469591/playlist_898175_503402_469591", "Audio 2",
                files, types)).save(host.app, "Audio469591_playlist.json");
    }

    /** Opens the screen from its launcher entry and waits for the rows. */
    private Audio469591 open(int rows) throws Exception {
        return user.open(Audio469591.class, null, rows);
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        // A plain launch plays the first row once the playlist is there.
        user.opensWith(Audio469591.class, 4, "Audio 2", "Second Greeting", "Low Hum");
    }

    @Test
    public void playlistExpandsOnFirstOpenOnRefreshAndLoadsWithinADay() throws Exception {
        // A first open expands the list: one spin, rows from the .m3u such as row 2, and a
        // collapsed refresh view once it is done.
        open(4);
        assertEquals(1, user.spins);
        assertEquals("Playlist Tone One", user.rowText(2, R.id.item_title));
        assertFalse(user.menu().findItem(R.id.refresh).isActionViewExpanded());

        // Refresh expands the list again and hands the new one to the player.
        Playlist expanded = host.service(AudioService.class).getPlaylist();
        assertTrue(user.menu(R.id.refresh));
        // The playlist is compared by reference, so the wait ends only when the service holds a
        // new Playlist object.
        host.runUntil(() -> host.service(AudioService.class).getPlaylist() != expanded);
        assertFalse(user.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Playlist Voice", user.rowText(3, R.id.item_title));

        // Reopening after finish expects no spin, since the saved file from the first open is
        // loaded rather than expanded again.
        user.screen.finish();
        user.spins = 0;
        open(4);
        assertEquals(0, user.spins);
        assertTrue(host.app.getFileStreamPath("Audio469591_playlist.json").exists());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        open(4);
        user.tapsAndDrives(1, "Second Greeting", R.id.next, "Playlist Tone One", R.id.prev);
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        user.keepsShuffleAndRepeat(Audio469591.class, 4);
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() throws Exception {
        open(4);
        // A row from the .m3u file carries its artist, which the share text adds.
        user.shares("Listening to Low Hum", 2, "Listening to Playlist Tone One (Tone Makers)");
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatusOrAToast() throws Exception {
        String song = server.url("/song.mp3");
        // A tagged URL row, a live stream row and an asset row.
        saved(new String[] { song, server.url("/;stream.mp3"), "Audio469591/missing.mp3" },
                new String[] { "url", "live_stream", "asset" });
        // A null title tag makes the dialog fall back to the row title "Row 0", and the "-" fills
        // the stream status view of a track that is not a stream.
        ScreenUser.tag(song, null, "2003");
        user.showsTagsAndStreamStatus(Audio469591.class, 3, screen -> screen.showingTrackInfo,
                "Row 0 Singer Album 2003 - Row 0", R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.shoutcast_text, R.id.description_text);

        // The open dialog is closed before the next pick.
        ShadowDialog.getLatestDialog().dismiss();
        user.pick(2, "Track info");
        // The asset row gets a toast instead of a dialog.
        assertEquals("Track info is not available for this file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsANotificationSoundThroughTheSettingsAndPermissionSteps() throws Exception {
        user.setsSound(Audio469591.class, 4, 1, "Set as notification sound", 2);
    }

    @Test
    public void downloadableRowIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        // Three saved URL rows replace the four-row list, hence open(3).
        saved(ScreenUser.downloadable(server), new String[] { "url", "url", "url" });
        open(3);
        user.downloadsPlaysCancelsAndDeletes(server);
    }

    @Test
    public void playbackNotificationReopensTheScreen() throws Exception {
        user.reopensFromTheNotification(Audio469591.class, 4, "Low Hum");
    }
}
