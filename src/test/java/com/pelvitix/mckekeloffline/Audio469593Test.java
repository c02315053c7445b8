/*
 * Robolectric tests of the Audio469593 screen, whose playlist expands from an asset .m3u and whose
 * manager reports a PlaylistStatus. open keeps the screen in a field so tests can finish it, read
 * showingTrackInfo and call onPrepareDialog. saved writes a playlist file for this screen, which
 * the screen loads when it was saved within the last day. The host is closed after each test.
 */
package com.pelvitix.mckekeloffline;

import static com.pelvitix.mckekeloffline.ScreenUser.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the fourth screen, whose playlist expands from an asset .m3u, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio469593Test {

    @Rule
    public final LocalServer server = new LocalServer();
    private final ScreenHost host = new ScreenHost();
    private final ScreenUser user = new ScreenUser(host);
    /**
     * Set only by open, so it holds the screen opened last.
     */
    private Audio469593 screen;

    @After
    public void stop() {
        host.close();
    }

    /** A playlist saved within the last day, here with URL rows, which the screen loads on opening. */
    private void saved(String[] files, String[] types) throws Exception {
        Playlist playlist = ScreenUser.playlist("Audio469593/playlist_898175_503402_469593", "Audio 4", files, types);
        // The saved playlist names this screen's class as its owner before it is written.
        playlist.ownerClassName = Audio469593.class.getName();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio469593_playlist.json");
    }

    /** Opens the screen and waits for the rows its manager hands it. */
    private void open(Intent intent, int rows) throws Exception {
        screen = user.open(Audio469593.class, intent, rows);
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        // A plain launch plays the first row once the playlist arrives.
        user.opensWith(Audio469593.class, 4, "Audio 4", "Fourth Greeting", "Middle Tone");
    }

    @Test
    public void playlistExpandsRefreshesAndLoadsTheSavedOneWithinADay() throws Exception {
        open(null, 4);
        // A first open expands once: row 2 comes from the .m3u and the refresh view is collapsed.
        assertEquals(1, user.spins);
        assertEquals("Playlist Tone Two", user.rowText(2, R.id.item_title));
        MenuItem refresh = user.menu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        // The spinner stops only when the new expansion arrives.
        user.menu(R.id.refresh);
        // The status wait follows the spinner wait, so the manager's own save is SAVED before the
        // test later writes a file of its own under the same name.
        host.runUntil(() -> !refresh.isActionViewExpanded());
        host.runUntil(() -> Audio469593_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);

        screen.finish();
        // Written after the screen has finished, this one-row playlist replaces the expanded one.
        saved(new String[] { server.url("/a.mp3") }, new String[] { "url" });
        user.spins = 0;
        // Exactly one row, "Row 0", and no spin show that the recent file was loaded rather than
        // expanded again.
        open(null, 1);
        assertEquals(0, user.spins);
        assertEquals("Row 0", user.rowText(0, R.id.item_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        open(null, 4);
        user.tapsAndDrives(1, "Fourth Greeting", R.id.next, "Playlist Tone Two", R.id.prev);
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        user.keepsShuffleAndRepeat(Audio469593.class, 4);
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() throws Exception {
        open(null, 4);
        user.shares("Listening to Middle Tone", 2, "Listening to Playlist Tone Two (Tone Makers)");
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatusAndToastsAFailure() throws Exception {
        String song = server.url("/song.mp3");
        // The third row is a URL whose tag read is made to fail.
        saved(new String[] { song, server.url("/;stream.mp3"), server.url("/bad.mp3") },
                new String[] { "url", "live_stream", "url" });
        ScreenUser.tag(song, "Tagged Song", "2001");
        // Robolectric's retriever shadow throws the given exception when setDataSource gets that
        // URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/bad.mp3")),
                new IllegalArgumentException());
        open(null, 3);

        user.pick(0, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        // This screen shows the tags' description, which no tag carries.
        assertEquals("Tagged Song Singer Album 2001 Not available", dialogText(R.id.title_text,
                R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text));

        ShadowDialog.getLatestDialog().cancel();
        // The live stream row.
        user.pick(1, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates it.
        screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
        // The status begins "Stream status: online", and the title view ends with the stream's
        // song title, "Live Song".
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream status: online"));
        assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));

        // A plain track after the stream shows no stream status.
        ShadowDialog.getLatestDialog().cancel();
        user.pick(0, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
        // The "-" shows that the stream status from the previous pick is not carried over.
        assertEquals("Tagged Song -", dialogText(R.id.title_text, R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().cancel();
        user.pick(2, "Track info");
        // A failed read shows this toast and no dialog; the wait ends on the toast text.
        host.runUntil(() -> "Could not get track information.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setsANotificationSoundThroughTheSettingsAndPermissionSteps() throws Exception {
        user.setsSound(Audio469593.class, 4, 1, "Set as notification sound", 2);
    }

    @Test
    public void downloadableRowIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        // Three saved URL rows replace the four-row list, hence open(null, 3).
        saved(ScreenUser.downloadable(server), new String[] { "url", "url", "url" });
        open(null, 3);
        user.downloadsPlaysCancelsAndDeletes(server);
    }

    @Test
    public void playbackNotificationReopensTheScreen() throws Exception {
        // Reopening through the notification must bring the screen back onto "Middle Tone".
        user.reopensFromTheNotification(Audio469593.class, 4, "Middle Tone");
    }
}
