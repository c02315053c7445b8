/*
 * Robolectric tests of the Audio469590 screen, each a user journey run by ScreenUser over a
 * ScreenHost, with URLs served by the LocalServer rule. Tests that need URL rows first put a
 * playlist on the AudioService through serviceHolds and only then open the screen. The host is
 * closed after every test.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the first screen, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio469590Test {

    /**
     * As a JUnit rule the server is set up around each test.
     */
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
        // This must run before open, so the playlist is on the service when the screen opens.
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
        // A plain file URL and a live stream path, so the dialog can show tags for one row and
        // stream status for the other.
        serviceHolds(new String[] { song, server.url("/;stream.mp3") }, new String[] { "url", "live_stream" });
        ScreenUser.tag(song, "Tagged Song", "2001");
        // The expected string is the listed views' texts joined in order: the tagged title wins
        // over the row title, and the description view shows the row's own text, "Row 0".
        user.showsTagsAndStreamStatus(Audio469590.class, 2, screen -> screen.showingTrackInfo,
                "Tagged Song Singer Album 2001 Row 0", R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.description_text);
    }

    @Test
    public void setsARingtoneThroughTheSettingsAndPermissionSteps() throws Exception {
        user.setsSound(Audio469590.class, 3, 0, "Set as ringtone", 1);
    }

    @Test
    public void downloadableRowIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        // All three downloadable URLs become plain URL rows.
        serviceHolds(ScreenUser.downloadable(server), new String[] { "url", "url", "url" });
        open(3);
        user.downloadsPlaysCancelsAndDeletes(server);
    }

    @Test
    public void playbackNotificationReopensTheScreen() throws Exception {
        // Reopening through the notification must bring back every row, not only the playing
        // title.
        user.reopensFromTheNotification(Audio469590.class, 3, "Morning Tone");
        assertEquals(3, user.rows());
    }
}
