/*
 * Robolectric tests of the Audio469592 screen, a two-row list, driven through ScreenUser and
 * ScreenHost with URLs from LocalServer. Tests that need URL rows place a playlist on the
 * AudioService with serviceHolds before opening. The download test reads AudioCacheService items
 * and row menus directly, where the other screens' tests use one shared download step. The host is
 * closed after each test.
 */
package com.pelvitix.mckekeloffline;

import static com.pelvitix.mckekeloffline.ScreenUser.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The jobs of the third screen, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio469592Test {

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
                "Audio469592/playlist_898175_503402_469592", "Audio 3", files, types));
    }

    private Audio469592 open(int rows) throws Exception {
        return user.open(Audio469592.class, null, rows);
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        user.opensWith(Audio469592.class, 2, "Audio 3", "Third Greeting", "High Beep");
        assertEquals(2, user.rows());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        open(2);
        // On this screen the test presses prev first and next after it, as against next then prev
        // on the other screens.
        user.tapsAndDrives(1, "Third Greeting", R.id.prev, "High Beep", R.id.next);
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        user.keepsShuffleAndRepeat(Audio469592.class, 2);
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() throws Exception {
        open(2);
        user.shares("Listening to High Beep", 1, "Listening to Third Greeting");
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
        String song = server.url("/song.mp3");
        serviceHolds(new String[] { song, server.url("/;stream.mp3") }, new String[] { "url", "live_stream" });
        // With a null title tag the dialog shows the row title "Row 0"; only the year, 2002, comes
        // from this tag.
        ScreenUser.tag(song, null, "2002");
        // The tags of a track are shown, under the row's own title and description.
        user.showsTagsAndStreamStatus(Audio469592.class, 2, screen -> screen.showingTrackInfo,
                "Row 0 Singer Album 2002 - Row 0", R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.shoutcast_text, R.id.description_text);
        // The counts come from the local server's stream status line: 4 current listeners and 3
        // unique.
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 4 (3 unique)"));
    }

    @Test
    public void setsANotificationSoundThroughTheSettingsAndPermissionSteps() throws Exception {
        user.setsSound(Audio469592.class, 2, 1, "Set as notification sound", 2);
    }

    @Test
    public void downloadableRowIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        // The URLs are kept so the test can look up each row's cache item.
        String[] urls = ScreenUser.downloadable(server);
        serviceHolds(urls, new String[] { "url", "url", "url" });
        open(3);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // This screen's tests follow the cache and the row menus rather than the rows' cache state.
        File file = user.downloadsFirstRow(urls[0], () -> cache.getItem(urls[0]).downloaded);
        // Deleting finishes later, so the test waits for the file to vanish before checking that
        // Download is offered again.
        user.pick(0, "Delete download");
        host.runUntil(() -> !file.exists());
        assertTrue(user.offers(0, "Download"));

        user.downloadsAndPlays(1, urls[1]);

        user.pick(2, "Download");
        // Waiting for DOWNLOADING makes sure the download has started before the menu check: while
        // it runs Download is not offered, and after the cancel it is again.
        host.runUntil(() -> cache.getItem(urls[2]).status == CacheItem.CacheStatus.DOWNLOADING);
        assertFalse(user.offers(2, "Download"));
        user.cancels(server, 2, urls[2]);
        assertTrue(user.offers(2, "Download"));
    }

    @Test
    public void playbackNotificationReopensTheScreen() throws Exception {
        user.reopensFromTheNotification(Audio469592.class, 2, "High Beep");
        // The reopened screen must still list both rows.
        assertEquals(2, user.rows());
    }
}
