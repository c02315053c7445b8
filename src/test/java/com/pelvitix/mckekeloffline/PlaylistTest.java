/*
 * Tests Playlist and AudioItem under Robolectric: expanding PLS and M3U rows fetched from a local
 * HTTP server into tracks, stepping through tracks under each repeat and shuffle mode, and
 * round-tripping an AudioItem through a Parcel. Navigation is checked with walk, which turns a
 * string of moves into the string of indexes visited, so each expected value reads as a path.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void expandsPlsAndM3uPlaylistsFromAUrl() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // create already binds the port, so the root URL can go into the served bodies before
        // start.
        final String root = "http://127.0.0.1:" + server.getAddress().getPort();
        // File2 comes before File1 and has no title, and File1 is relative; the expected list
        // still puts one.mp3 first, resolved against /radio/.
        serve(server, "/radio/list.pls", "[playlist]\nNumberOfEntries=2\nFile2=" + root + "/two.mp3\n"
                + "Title1=One\nFile1=one.mp3\n");
        // The EXTINF line gives artist and title split at " - ", the blank line yields no track,
        // and sub/four.mp3 resolves below /feed/.
        serve(server, "/feed/more.m3u", "#EXTM3U\n#EXTINF:3,Some Band - Three\nthree.mp3\n\nsub/four.mp3\n");
        server.start();
        try {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            // The rows are typed playlist, asset and url; the url row is expanded too, as the last
            // two expected tracks show.
            final Playlist playlist = expander.expand(
                    new String[] { root + "/radio/list.pls", "Audio469590/track1.mp3", root + "/feed/more.m3u" },
                    new String[] { "Radio", "Track", "More" }, new String[] { "d1", "d2", "d3" },
                    new String[] { "playlist", "asset", "url" }).build();

            assertEquals(List.of(root + "/radio/one.mp3", root + "/two.mp3", "Audio469590/track1.mp3",
                    root + "/feed/three.mp3", root + "/feed/sub/four.mp3"), uris(playlist));
            assertEquals("One", playlist.getItem(0).title);
            // two.mp3 came from the first row, so tracks from a playlist row take that row's
            // description and become URL items.
            assertEquals("d1", playlist.getItem(1).description);
            assertEquals(AudioItem.Type.URL, playlist.getItem(1).type);
            assertEquals(AudioItem.Type.ASSET, playlist.getItem(2).type);
            assertEquals("Three", playlist.getItem(3).title);
            assertEquals("Some Band", playlist.getItem(3).artist);
            // A track without an EXTINF line takes its file name as its title.
            assertEquals("four.mp3", playlist.getItem(4).title);

            // A playlist file that cannot be read fails the whole expansion.
            assertNull(new Playlist.PlaylistExpander("id", "title").expand(new String[] { root + "/gone.m3u" },
                    new String[] { "" }, new String[] { "" }, new String[] { "playlist" }).build());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Answers every request on the path with the fixed UTF-8 body, declaring its exact length.
     */
    private static void serve(final HttpServer server, final String path, final String body) {
        server.createContext(path, exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static List<String> uris(final Playlist playlist) {
        final List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    private static Playlist threeTracks(final Playlist.RepeatMode repeat, final Playlist.ShuffleMode shuffle) {
        final Playlist.Builder builder = new Playlist.Builder(null);
        for (final String uri : new String[] { "a", "b", "c" }) {
            builder.items.add(new AudioItem(uri, uri, "", AudioItem.Type.ASSET));
        }
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    /** Indexes visited by the given moves; 'n' is next(MANUAL), 'a' next(AUTOMATIC), 'p' previous(). */
    private static String walk(final Playlist playlist, final String moves) {
        final StringBuilder visited = new StringBuilder();
        for (final char move : moves.toCharArray()) {
            final boolean moved = move == 'p' ? playlist.previous()
                    : playlist.next(move == 'n' ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.AUTOMATIC);
            visited.append(moved ? playlist.getCurrentIndex() : "-");
        }
        return visited.toString();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // The first move lands on 0; with repeat off the fourth next fails at the end and the
        // third previous fails at the start.
        assertEquals("012-10-", walk(threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL), "nnnnppp"));
        // All-tracks repeat wraps from 2 to 0 going forward and from 0 to 2 going back.
        assertEquals("012012102", walk(threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL),
                "aaaannppp"));
        // One-track repeat keeps automatic advances on the same track, while a manual next moves
        // on and fails after the last track.
        assertEquals("0001122-", walk(threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL),
                "aaananan"));

        final Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(1);
        // Shuffling keeps the current track first, so the order starts with 1 and the other two
        // follow in either order.
        shuffled.shuffle();
        final String order = "1" + walk(shuffled, "nn");
        assertTrue(order, order.matches("1(02|20)"));
        assertEquals("-", walk(shuffled, "n"));
        // Going back retraces the shuffled order to track 1, and the third previous fails there.
        assertEquals(order.substring(1, 2) + "1-", walk(shuffled, "ppp"));
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With all-tracks repeat, previous from the first shuffled track wraps to the last one,
        // then steps to the middle one.
        assertEquals("" + order.charAt(2) + order.charAt(1), walk(shuffled, "pp"));

        final Playlist other = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(shuffled.hasSameOrder(other));
        assertTrue(shuffled.hasSameOrder(shuffled));
        assertTrue(other.hasSameOrder(threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        final AudioItem item = new AudioItem("https://host/a.mp3", "A", "About A", AudioItem.Type.URL);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2020";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is reset to 0 before reading
        // back.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(List.of(item.uri, item.title, item.description, item.album, item.artist, item.year, item.type),
                List.of(copy.uri, copy.title, copy.description, copy.album, copy.artist, copy.year, copy.type));
        assertTrue(AudioItem.areSame(item, copy));
    }
}
