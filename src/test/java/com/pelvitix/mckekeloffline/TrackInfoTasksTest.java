/*
 * Checks the three track-info tasks. LocalMetadataTask reads tags from an asset descriptor,
 * StreamMetadataTask reads them from a URL, and MetadataFetchTask fetches a stream's status page
 * from a local HTTP server. Tags come from Robolectric's metadata retriever shadow, keyed by data
 * source. Every callback appends to one results list, so a test can check both the order and the
 * number of reports. run executes a task, waits for it, then idles the main looper so callbacks
 * posted there have run before assertions.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Holds TrackInfo, ShoutcastInfo, null, or "page code" strings from load errors, in arrival
     * order.
     */
    private final List<Object> results = new ArrayList<>();
    private final InfoCallback tags = info -> results.add(info);
    private final MetadataFetchTask.DownloadCallback status = new MetadataFetchTask.DownloadCallback() {
        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onLoadError(String html, int code) {
            // An error is recorded as its first argument, a space and the code, such as "url -3".
            results.add(html + " " + code);
        }
    };

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        // The get call bounds the wait for the background work to 15 seconds, and a failure there
        // surfaces as an exception.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AssetFileDescriptor asset() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio469590/track1.mp3");
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor fd = asset();
        // The shadow finds metadata only under an equal data source, so it is built from the same
        // descriptor, offset and length the task reads.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        run(new LocalMetadataTask(tags), fd);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone Band Tones 2019", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void readsTheTagsOfAUrlWithArtistAndYearFallbacks() throws Exception {
        String url = "http://audio.test/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // Only album artist and date are set, not artist or year. The expected line shows the
        // artist taken from album artist, the year as the date's first four characters, and the
        // missing album as "null".
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        run(new StreamMetadataTask(tags), url);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Song Singer null 2008", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void unreadableTagsGiveNull() throws Exception {
        AssetFileDescriptor fd = asset();
        // Both sources throw when they are read, and each task must still report exactly once,
        // with null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IllegalArgumentException());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://audio.test/bad.mp3"),
                new IllegalArgumentException());
        run(new LocalMetadataTask(tags), fd);
        run(new StreamMetadataTask(tags), "http://audio.test/bad.mp3");
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertNull(results.get(1));
    }

    /**
     * Port 0 lets the system pick a free port, which is read back for the URL. The server only
     * answers /7.html, yet the returned stream URL does not name that page. So a parsed status
     * shows the task derives the page from the stream's host and port.
     */
    private String serve(HttpServer server, String page) {
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void readsTheStatusOfALiveStream() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            // The fields map in order: 5 current listeners, status 1, peak 9, max 100, unique 4
            // and bitrate 128. The rest, comma included, is the song title.
            String url = serve(server, "<html><body>5,1,9,100,4,128,Artist - Song, live</body></html>");
            run(new MetadataFetchTask(status), url);
        } finally {
            server.stop(0);
        }
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, results.size());
        assertEquals("5 1 9 100 4 128 Artist - Song, live", info.currentListeners + " " + info.serverStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusLineOrNoServerIsReportedThenEmpty() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = serve(server, "<html><body>Not found</body></html>");
        try {
            // With the server up, the page has no status line, which gives onLoadError with code
            // -3 and then the shared empty info.
            run(new MetadataFetchTask(status), url);
        } finally {
            server.stop(0);
        }
        // The server is stopped now, so the fetch fails with code -1, again followed by the empty
        // info, which makes four results in all.
        run(new MetadataFetchTask(status), url);
        assertEquals(url + " -3", results.get(0));
        // The empty result is one shared instance, compared by identity, not by value.
        assertSame(ShoutcastInfo.empty(), results.get(1));
        assertEquals(url + " -1", results.get(2));
        assertSame(ShoutcastInfo.empty(), results.get(3));
    }
}
