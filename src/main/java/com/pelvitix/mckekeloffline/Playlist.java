/*
 * Holds the tracks of a playlist with a current index and moves through them in sequential or
 * shuffled play order. Builder fills the item list from resource string arrays; PlaylistExpander,
 * a Builder, also opens .m3u and .pls files from assets or over HTTP and puts the tracks they list
 * in their place. PlaylistLoader writes a Playlist, including its current index and player state,
 * as JSON into private app storage and rebuilds it from there. next and previous translate between
 * item indices and play positions through the order array, which is drawn on first need when
 * shuffle is on and no order of the right length exists.
 */
package com.pelvitix.mckekeloffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index, a repeat mode and a shuffle mode. In SHUFFLE
 * mode next() and previous() follow a play order that shuffle() draws.
 */
public class Playlist {

    /**
     * OFF stops at either end, ONE_TRACK repeats the current item on automatic advances only,
     * ALL_TRACKS wraps around in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes next and previous follow the order array; SEQUENTIAL follows item index.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * The only constant; Builder uses it as default and PlaylistLoader stores it by name.
     */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL for the next and previous buttons, AUTOMATIC when a track has played to its end. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * These public fields are copied from the Builder and saved and restored by PlaylistLoader.
     */
    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Not set by the Builder; PlaylistLoader restores it, and PlaylistAdapter reads it to mark the
     * current row.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /** Time the items were built or expanded; kept through later saves. */
    long timestamp = System.currentTimeMillis();

    /**
     * A copy of the builder's list, so items the builder gains afterwards do not reach this
     * playlist; this class only reads it after construction, so indices stay stable.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;
    /**
     * order[position] is the item index played at that position; null until shuffle() runs.
     */
    private int[] order;

    private Playlist(final Builder builder) {
        id = builder.id;
        title = builder.title;
        creator = builder.creator;
        info = builder.info;
        annotation = builder.annotation;
        image = builder.image;
        folder = builder.folder;
        ownerClassName = builder.ownerClassName;
        expandMode = builder.expandMode;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = new ArrayList<>(builder.items);
    }

    /**
     * True when a row of the track arrays is a playlist file that expands into further tracks.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        // Looks only at types and file names, so no playlist file is opened here.
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (isContainer(typeAt(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row with no type entry counts as ASSET; otherwise the trimmed, upper-cased text must name
     * an AudioItem.Type constant, e.g. " url " gives URL, and an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    static AudioItem.Type typeAt(final String[] types, final int i) {
        return i < types.length ? AudioItem.Type.valueOf(types[i].trim().toUpperCase(Locale.US)) : AudioItem.Type.ASSET;
    }

    /**
     * The extension test ignores the declared type and case, so "Mix.M3U" is a container even when
     * typed ASSET.
     */
    static boolean isContainer(final AudioItem.Type type, final String file) {
        final String name = file.toLowerCase(Locale.US);
        return type == AudioItem.Type.PLAYLIST || name.endsWith(".m3u") || name.endsWith(".pls");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first match by AudioItem.isSameAs, or -1.
     */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Items without a uri are skipped, and a null argument matches nothing.
     */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist id; the tracks may differ, e.g. after a new expansion. */
    public boolean isSameAs(final Playlist other) {
        // Two playlists whose id is null never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same items in the same play order. */
    public boolean hasSameOrder(final Playlist other) {
        // Compares position by position, each side through its own play order, so the same tracks
        // shuffled differently do not match.
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!items.get(indexAt(position)).isSameAs(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE mode, starting with the current item. */
    public void shuffle() {
        // A new Random each call, so each call gives an independent order.
        final Random random = new Random();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher-Yates: j is drawn from 0..i, so every permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current item to position 0 by swapping it with whatever was there; with order
        // [2, 0, 1] and current index 1 the result is [1, 0, 2]. With no current item the loop
        // does not run.
        for (int i = 0; i < order.length && isValidIndex(currentIndex); i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * Moves to the next item in play order. Returns false, leaving the index alone, when there is
     * none: an empty list, or past the last item unless repeat is ALL_TRACKS. With ONE_TRACK an
     * automatic advance stays on the current item.
     */
    public boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Automatic advance under ONE_TRACK reports success without moving, so the caller plays
        // the same item again; manual presses still move on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // positionOf may draw the shuffle order first; with no current item it gives -1, so next
        // starts at play position 0. Example: three items in sequence, current index 2, OFF gives
        // position 3, which is past the end, so false; ALL_TRACKS wraps to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous item in play order, wrapping only when repeat is ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current item the position is -2, so previous fails unless ALL_TRACKS, which
        // starts at the last position; ONE_TRACK has no effect here.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * An order whose length no longer matches the items is ignored rather than indexed.
     */
    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    /**
     * Does not draw an order itself; positionOf does that, so hasSameOrder sees index order until
     * a shuffle exists.
     */
    private int indexAt(final int position) {
        return isShuffled() ? order[position] : position;
    }

    /**
     * Side effect: with SHUFFLE on and no usable order, an order is drawn here, and since
     * shuffle() puts the current item first, it then sits at position 0.
     */
    private int positionOf(final int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
            shuffle();
        }
        if (!isValidIndex(index)) {
            return -1;
        }
        if (isShuffled()) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        // Sequential mode: position and index are the same.
        return index;
    }

    /**
     * Fields are public so callers can set them before build(); the modes default to AUTOMATIC,
     * SEQUENTIAL and OFF.
     */
    public static class Builder {
        public String id;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String folder;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /** Reads the assets of expanded playlist files. */
        Context context;
        /**
         * Package-private so PlaylistExpander and PlaylistLoader can append to it before build().
         */
        final List<AudioItem> items = new ArrayList<>();

        public Builder(final Context context) {
            this.context = context;
        }

        /** Adds one item per row of the four string arrays. */
        public Builder fromResources(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int typesResId) {
            // The files array fixes the row count; a shorter titles or descriptions array yields
            // null for the missing rows. Calling it again appends further rows.
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeAt(types, i)));
            }
            return this;
        }

        /**
         * Returns null past the end of the array instead of throwing.
         */
        static String at(final String[] values, final int i) {
            return i < values.length ? values[i] : null;
        }

        /**
         * The playlist copies the item list, so the builder can be reused without the two sharing
         * a list.
         */
        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist from the track arrays and replaces each playlist-file row (.m3u or .pls,
     * an asset or an http(s) URL) by the tracks it lists. It can be cancelled from another thread.
     */
    public static class PlaylistExpander extends Builder {
        /**
         * Volatile because cancel() and the status getters are meant for a thread other than the
         * one running expand.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(final String id, final String title) {
            super(null);
            this.id = id;
            this.title = title;
        }

        /**
         * Cancellation is checked before each row, so a playlist file being read still finishes
         * and the items gathered so far are kept. An IOException stops all remaining rows and
         * marks the expansion failed; running is reset even when an unchecked exception escapes.
         */
        public Builder expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.Type type = typeAt(types, i);
                    if (isContainer(type, files[i])) {
                        // The row's own title is dropped; its description is given to every track
                        // the file lists.
                        expandEntry(files[i], at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (final IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void expandEntry(final String file, final String description) throws IOException {
            final boolean remote = isHttp(file);
            final InputStream in;
            if (remote) {
                // Connect and read each time out after 15 s with an IOException, which fails the
                // whole expansion.
                final HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(folder == null ? file : folder + "/" + file);
            }
            final List<String[]> entries = new ArrayList<>();
            try {
                // Read as UTF-8; blank lines are dropped and the rest are trimmed, so later
                // parsing can test prefixes directly.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                final List<String> lines = new ArrayList<>();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
                // A first line of "[playlist]" in any case selects PLS; anything else, including a
                // file without an #EXTM3U header, is read as M3U.
                if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                    readPls(lines, entries);
                } else {
                    readM3u(lines, entries);
                }
            } finally {
                in.close();
            }
            // The directory part with its trailing slash, e.g. "lists/a.m3u" gives "lists/" and
            // entry "b.mp3" becomes "lists/b.mp3"; a name without a slash gives "", leaving
            // entries unchanged.
            final String base = file.substring(0, file.lastIndexOf('/') + 1);
            for (final String[] entry : entries) {
                final String uri;
                if (isHttp(entry[0])) {
                    uri = entry[0];
                } else if (remote) {
                    // A relative entry in a remote list is resolved against the list's own URL by
                    // java.net.URL rules, so a bare file name replaces the last path segment.
                    uri = new URL(new URL(file), entry[0]).toString();
                } else {
                    uri = base + entry[0];
                }
                // Without a title the last path segment of the uri is used. The first " - " splits
                // artist from title: "A - B - C" gives artist "A" and title "B - C"; "A-B" stays
                // whole with no artist.
                final String name = entry[1] != null ? entry[1] : uri.substring(uri.lastIndexOf('/') + 1);
                final int dash = name.indexOf(" - ");
                final AudioItem item = new AudioItem(uri, dash < 0 ? name : name.substring(dash + 3), description,
                        isHttp(uri) ? AudioItem.Type.URL : AudioItem.Type.ASSET);
                // An #EXTINF title reads "Artist - Title".
                item.artist = dash < 0 ? null : name.substring(0, dash);
                // Tracks are appended in file order at the place of the playlist row.
                items.add(item);
            }
        }

        /** Entries as {location, title or null}; the title comes from the #EXTINF line before it. */
        private static void readM3u(final List<String> lines, final List<String[]> entries) {
            // A title applies only to the next location line and is then cleared; other comment
            // lines such as #EXTM3U are ignored. "#EXTINF:123,Artist - Song" gives "Artist -
            // Song", and an #EXTINF line without a comma gives no title.
            String title = null;
            for (final String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    entries.add(new String[] { line, title });
                    title = null;
                }
            }
        }

        /**
         * Groups FileN and TitleN by N: "File2=b.mp3", "File1=a.mp3", "Title1=A" give [a.mp3, A]
         * then [b.mp3, null], since the TreeMap sorts by number. A later duplicate key overwrites
         * the earlier value, and a title without a file is dropped.
         */
        private static void readPls(final List<String> lines, final List<String[]> entries) {
            final TreeMap<Integer, String[]> numbered = new TreeMap<>();
            for (final String line : lines) {
                final String key = line.toLowerCase(Locale.US);
                final int equals = line.indexOf('=');
                // Keys match case-insensitively; lines like NumberOfEntries or Version start with
                // neither prefix and are skipped.
                final int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                if (field < 0 || equals < 0) {
                    continue;
                }
                try {
                    // The number is the text between the prefix and "=", so "FileX=..." fails to
                    // parse and is skipped.
                    final int number = Integer.parseInt(line.substring(field == 0 ? 4 : 5, equals).trim());
                    if (!numbered.containsKey(number)) {
                        numbered.put(number, new String[2]);
                    }
                    numbered.get(number)[field] = line.substring(equals + 1).trim();
                } catch (final NumberFormatException e) {
                    // not a FileN or TitleN line
                }
            }
            for (final String[] entry : numbered.values()) {
                if (entry[0] != null) {
                    entries.add(entry);
                }
            }
        }

        private static boolean isHttp(final String location) {
            final String lower = location.toLowerCase(Locale.US);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        /** Null when reading a playlist file failed. */
        @Override
        public Playlist build() {
            // A cancelled expansion is not a failure, so it still builds with the items gathered
            // before cancel.
            return failed ? null : super.build();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only before expand has started and while nothing cancelled it.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so another thread sees each change; once CANCELLED, setState never replaces it.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** The saved playlist's expansion time, in ms. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Keeps CANCELLED sticky, so a load or save that was cancelled cannot later report
         * FINISHED or FAILED.
         */
        private void setState(final LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(final Context context, final String fileName) throws IOException {
            // Cancellation is checked between reads; a cancelled load returns without parsing and
            // leaves playlist as it was.
            setState(LoaderState.RUNNING);
            final InputStream in = context.openFileInput(fileName);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0 && !isCancelled(); count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = playlist.timestamp;
                setState(LoaderState.FINISHED);
            } catch (final JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * Null before a successful load unless the constructor was given a playlist.
         */
        public Playlist getPlaylist(final Context context) {
            return playlist;
        }

        public void save(final Context context, final String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                // The JSON is built before the file is opened, because openFileOutput in
                // MODE_PRIVATE replaces the old contents; a JSONException thus leaves the previous
                // file intact.
                final byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                setState(LoaderState.FINISHED);
            } catch (final JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * org.json drops a key whose value is null, so null fields are absent from the file and
         * string() reads them back as null.
         */
        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("timestamp", playlist.timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("image", playlist.image);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("expandMode", name(playlist.expandMode));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("shuffleMode", name(playlist.shuffleMode));
            // The shuffle order is not saved, so after loading, a shuffled playlist draws a new
            // one on its first next or previous.
            json.put("currentIndex", playlist.currentIndex);
            json.put("playerState", name(playlist.playerState));
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", name(item.type));
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Missing mode keys give null modes rather than the Builder defaults; "items" and
         * "timestamp" are required and their absence throws JSONException, failing the load.
         */
        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Builder builder = new Builder(null);
            builder.id = string(json, "id");
            builder.title = string(json, "title");
            builder.creator = string(json, "creator");
            builder.info = string(json, "info");
            builder.annotation = string(json, "annotation");
            builder.image = string(json, "image");
            builder.folder = string(json, "folder");
            builder.ownerClassName = string(json, "ownerClassName");
            builder.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
            builder.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
            builder.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject entry = items.getJSONObject(i);
                final String type = string(entry, "type");
                final AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), type == null ? null : AudioItem.Type.valueOf(type));
                item.album = string(entry, "album");
                item.artist = string(entry, "artist");
                item.year = string(entry, "year");
                builder.items.add(item);
            }
            final Playlist playlist = builder.build();
            // Set after build() because the constructor's field initializer stamps the current
            // time; this keeps the saved expansion time.
            playlist.timestamp = json.getLong("timestamp");
            playlist.currentIndex = json.optInt("currentIndex", -1);
            if (json.has("playerState")) {
                playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            }
            return playlist;
        }

        /**
         * Null stays null, which toJson then leaves out of the file.
         */
        private static String name(final Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
