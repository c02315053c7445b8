package com.pelvitix.mckekeloffline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items keyed by online URI, least recently used first. Above capacity the least recently
 * used item is dropped, and its downloaded file is deleted. Stored as UTF-8 JSON:
 * {"version":1,"items":[{"key","fileName","downloaded","status","progress"}]}.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    public AudioCacheApi.AudioCacheStatusListener statusListener;

    public DeleteListener deleteListener;

    private final int capacity;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int pCapacity, DeleteListener pDeleteListener) {
        capacity = pCapacity;
        deleteListener = pDeleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the item, or a default item when the key is not in the cache.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.createDefault();
    }

    /**
     * True when the item is marked downloaded and has a file name. Whether the file exists is left
     * to the caller.
     */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded && (item.fileName.length() > 0);
    }

    /**
     * Path of the cached file for a key, or of a file name in the cache directory.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String fileName = (item != null) ? item.fileName : keyOrFileName;
        return getDirectory() + File.separator + fileName;
    }

    /**
     * The cached file's path when it is downloaded, else the key itself (the online URI).
     */
    public synchronized String getSourcePath(String key) {
        return isAvailable(key) ? getFilePath(key) : key;
    }

    public String getDirectory() {
        return NetworkChecker.getCacheDirectory();
    }

    /**
     * Same file name for the same key: a hash of the key plus the extension of its last path
     * segment (".mp3" when it has none).
     */
    public String makeFilename(String key) {
        String path = key.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot + 1) : "";
        if (!extension.matches("[A-Za-z0-9]{1,5}")) extension = "mp3";
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash)) + "." + extension;
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(key.hashCode()) + "." + extension;
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        obtain(key).status = status;
        notifyChanged(key);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
        notifyChanged(key);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        item.progress = progress;
        item.status = status;
        notifyChanged(key);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
        notifyChanged(key);
    }

    public synchronized void setFilename(String key, String name) {
        obtain(key).fileName = (name != null) ? name : "";
        notifyChanged(key);
    }

    /**
     * Copies the other cache's items into this one. For a key in both, the other's item is kept
     * only when it is downloaded with a file name and this one's is not.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if ((mine == null) || (!isAvailable(entry.getKey()) && theirs.downloaded && (theirs.fileName.length() > 0))) {
                    put(entry.getKey(), copy(theirs));
                }
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
            }
            out.write(new JSONObject().put("version", 1).put("items", array).toString().getBytes("UTF-8"));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a cache written by write. Unknown status names read as NONE, and DOWNLOADING as
     * QUEUED, because no download survives the process.
     */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.optString("fileName", "");
                item.downloaded = object.optBoolean("downloaded");
                item.progress = object.optInt("progress");
                try {
                    item.status = CacheItem.CacheStatus.valueOf(object.optString("status"));
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.CacheStatus.NONE;
                }
                if (item.status == CacheItem.CacheStatus.DOWNLOADING) item.status = CacheItem.CacheStatus.QUEUED;
                map.put(object.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createDefault();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds an item and drops least recently used items above capacity, deleting their files.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while ((items.size() > capacity) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (eldest.getKey().equals(key)) continue;
            iterator.remove();
            CacheItem evicted = eldest.getValue();
            if (evicted.downloaded && (evicted.fileName.length() > 0)) {
                File file = new File(getDirectory(), evicted.fileName);
                boolean success = file.delete() || !file.exists();
                if (deleteListener != null) deleteListener.onDelete(eldest.getKey(), file.getAbsolutePath(), success);
            }
        }
    }

    private void notifyChanged(String key) {
        if (statusListener != null) statusListener.onStatusChanged(key, items.get(key).status);
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.createDefault();
        copy.fileName = item.fileName;
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }
}
