/*
 * Checks AudioCacheMap on its own, with no service around it: path lookup by key or by plain file
 * name, eviction of the least recently used entry past a capacity of 2, merging of two maps, and a
 * written stream read back. Only the map built in setUp has an eviction listener, which records
 * each callback as one "uri path success" string in deleted; the other tests build their own maps
 * with a null listener.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();
    private AudioCacheMap map;

    @Before
    public void setUp() {
        NetworkChecker.init(RuntimeEnvironment.getApplication());
        // The capacity of 2 means a third key evicts an entry, which the eviction test relies on.
        map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + path + " " + success));
    }

    /**
     * An entry counts as downloaded only once it has both a file name and the downloaded flag, so
     * the helper sets the two together.
     */
    private void putDownloaded(AudioCacheMap target, String key, String fileName) {
        target.setFilename(key, fileName);
        target.setDownloaded(key, true);
    }

    @Test
    public void filePathOfKeyOrFileName() {
        putDownloaded(map, "http://host/a.mp3", "stored.mp3");
        // A known key resolves to its stored file name in the cache directory.
        assertEquals(map.getDirectory() + "/stored.mp3", map.getFilePath("http://host/a.mp3"));
        // A string that is not a key is used as a file name itself.
        assertEquals(map.getDirectory() + "/other.mp3", map.getFilePath("other.mp3"));
    }

    @Test
    public void leastRecentlyUsedIsEvictedWithItsFile() throws Exception {
        // Only b gets a real file, so its deletion can be checked on disk as part of the eviction.
        new File(map.getDirectory()).mkdirs();
        File fileB = new File(map.getDirectory(), "b.mp3");
        assertTrue(fileB.createNewFile());
        putDownloaded(map, "a", "a.mp3");
        putDownloaded(map, "b", "b.mp3");
        // Reading a makes b the least recent: the order a, b becomes b, a. Adding c then pushes
        // the map past 2 and evicts b.
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);

        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        assertFalse(fileB.exists());
        assertEquals(1, deleted.size());
        // The listener receives the absolute path of the removed file and a success flag of true.
        assertEquals("b " + fileB.getAbsolutePath() + " true", deleted.get(0));
    }

    @Test
    public void mergeKeepsTheDownloadedEntry() {
        AudioCacheMap mine = new AudioCacheMap(16, null);
        AudioCacheMap other = new AudioCacheMap(16, null);
        mine.setProgress("otherDownloaded", 1);
        putDownloaded(mine, "mineDownloaded", "mine.mp3");
        putDownloaded(mine, "both", "mineBoth.mp3");
        putDownloaded(other, "otherDownloaded", "other.mp3");
        other.setProgress("mineDownloaded", 9);
        putDownloaded(other, "both", "otherBoth.mp3");
        other.setProgress("new", 3);
        // Per key, the entry that is downloaded wins. When both maps have it downloaded, this
        // map's entry stays. Keys found only in the other map are added.
        mine.merge(other);

        assertEquals("other.mp3", mine.getItem("otherDownloaded").fileName);
        assertTrue(mine.isAvailable("otherDownloaded"));
        // The downloaded entry here keeps its progress of 0, not the other map's 9.
        assertEquals(0, mine.getItem("mineDownloaded").progress);
        assertEquals("mineBoth.mp3", mine.getItem("both").fileName);
        assertEquals(3, mine.getItem("new").progress);
    }

    @Test
    public void fileFormatReadsBackAsWritten() throws Exception {
        AudioCacheMap written = new AudioCacheMap(16, null);
        putDownloaded(written, "http://host/a.mp3", "a.mp3");
        written.setProgressAndStatus("http://host/a.mp3", 1234, CacheItem.CacheStatus.PAUSED);
        written.setStatus("http://host/b.mp3", CacheItem.CacheStatus.DOWNLOADING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        written.write(out);

        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()), 16);
        CacheItem a = read.getItem("http://host/a.mp3");
        assertEquals("a.mp3", a.fileName);
        assertTrue(a.downloaded);
        assertEquals(1234, a.progress);
        assertEquals(CacheItem.CacheStatus.PAUSED, a.status);
        // No download survives a restart, so a running one reads back as queued.
        assertEquals(CacheItem.CacheStatus.QUEUED, read.getStatus("http://host/b.mp3"));

        // A status name the reader does not know reads back as NONE instead of failing the whole
        // file.
        String unknown = "{\"version\":1,\"items\":[{\"key\":\"k\",\"status\":\"LATER\"}]}";
        assertEquals(CacheItem.CacheStatus.NONE,
            AudioCacheMap.read(new ByteArrayInputStream(unknown.getBytes("UTF-8")), 16).getStatus("k"));
    }
}
