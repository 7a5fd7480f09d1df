package com.belnono;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a current index. Lists are handed between screens and services through
 * static fields, never parcelled. Two lists with the same id count as the same playlist.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String name;
    public String description;
    public String category;
    public String author;
    public String source;
    /** Folder of the asset items in the assets; null or "" when their uris are used as they are. */
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or an index into items: setCurrentIndex ignores invalid values, and advance,
     * previous and started store only -1 or in-range values.
     */
    private int currentIndex = -1;

    private static final Random random = new Random();

    /** No set-up is needed; callers call it before comparing lists. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An invalid index is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The first index holding this very item, else the first holding the same track; or -1. */
    public int indexOf(AudioItem item) {
        // Identity is tried first so that, when a track appears twice, the very instance passed
        // wins over an earlier equal copy.
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. In order, the last track wraps to the first only with ALL_TRACKS;
     * a manual move with ONE_TRACK moves as with OFF. Shuffled, any other track is picked.
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (playbackOrder == PlaybackOrder.SHUFFLE) {
            currentIndex = otherIndex(size);
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            // At the end, OFF and ONE_TRACK stay on the last track and ALL_TRACKS wraps. Size 3 at
            // index 2: OFF gives 2, ALL_TRACKS gives 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : size - 1;
        }
    }

    /** Moves to the previous track, by the same rules as {@link #advance}. */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (playbackOrder == PlaybackOrder.SHUFFLE) {
            currentIndex = otherIndex(size);
        } else if (currentIndex - 1 >= 0) {
            currentIndex--;
        } else {
            // From index 0, or from -1, OFF and ONE_TRACK land on the first track and ALL_TRACKS
            // wraps to the last.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        }
    }

    /**
     * Picks evenly among all tracks but the current one, or among all of them when there is no
     * current track. A single track gives 0.
     */
    private int otherIndex(int size) {
        if (!isValidIndex(currentIndex)) {
            return random.nextInt(size);
        }
        if (size == 1) {
            return 0;
        }
        // Draws from size - 1 slots and shifts draws at or past the current index up by one. Size
        // 4, current 1: draws 0, 1, 2 give 0, 2, 3.
        int i = random.nextInt(size - 1);
        return i >= currentIndex ? i + 1 : i;
    }

    /** Same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Lists without an id never count as the same, not even as each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** True when some entry of the arrays must be expanded before it can be played. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The files array sets the length. A shorter types array gives null types for the extra
        // entries.
        for (int i = 0; i < files.length; i++) {
            if (needsExpanding(AudioItem.TrackType.of(at(types, i)), files[i])) {
                return true;
            }
        }
        return false;
    }

    /** A playlist entry, or any remote .pls or .m3u file, is expanded into the streams it lists. */
    static boolean needsExpanding(AudioItem.TrackType type, String file) {
        if (type == AudioItem.TrackType.PLAYLIST) {
            return true;
        }
        // Assets are never fetched, whatever their extension. A null file is expanded only when
        // typed PLAYLIST.
        if (type == AudioItem.TrackType.ASSET || file == null) {
            return false;
        }
        String path = file.toLowerCase(Locale.ROOT).replaceAll("[?#].*", "");
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    private static String at(String[] values, int i) {
        // Lets the title, description and type arrays be shorter than the files array, or null.
        return values != null && i < values.length ? values[i] : null;
    }

    private void addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.TrackType.of(at(types, i))));
        }
    }

    /** Makes the first track current, if there is one. */
    private Playlist started() {
        currentIndex = items.isEmpty() ? -1 : 0;
        return this;
    }

    /** Builds a list from the resource arrays of a screen, or an empty staged list to expand. */
    public static class PlaylistBuilder {
        /** The playlist key; it becomes the id. */
        public String source;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(Context context) {
        }

        /** Adds the entries of the parallel arrays as they are; returns this builder. */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            playlist.addItems(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = source;
            p.playbackOrder = playbackOrder;
            p.repeatMode = repeatMode;
            // Copies the references, so separate builds never share one items list, but they share
            // the AudioItem objects.
            p.items.addAll(playlist.items);
            return p.started();
        }
    }

    /**
     * Expands the entries of a staged list: a playlist entry is fetched over HTTP and becomes the
     * streams it lists; other entries stay as they are. Runs on a worker thread; {@link #cancel}
     * may come from any thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String category;
        public String author;
        public String source;

        private final String id;
        private final String name;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private Playlist result;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Pending drops as soon as work starts. Running stays true until the finally, so once
            // both are false the result is final.
            pending = false;
            running = true;
            try {
                Playlist p = new Playlist();
                p.id = id;
                p.name = name;
                p.description = description;
                p.category = category;
                p.author = author;
                p.source = source;
                // Checked between entries. cancel() also disconnects a fetch in progress.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i));
                    if (needsExpanding(type, files[i])) {
                        // Each listed stream becomes its own STREAM item with the entry's title
                        // and description, so one entry can add many items.
                        for (String stream : fetchStreams(files[i])) {
                            p.items.add(new AudioItem(stream, at(titles, i), at(descriptions, i),
                                    AudioItem.TrackType.STREAM));
                        }
                    } else {
                        p.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                // A cancelled run yields null, never the part built so far.
                result = cancelled ? null : p.started();
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } finally {
                running = false;
                // Cleared so a later cancel() does not disconnect a finished connection.
                connection = null;
            }
            return this;
        }

        /** The stream addresses a .pls (FileN=) or .m3u (non-comment lines) file lists. */
        private List<String> fetchStreams(String address) throws IOException {
            URL url = new URL(address);
            URLConnection c = url.openConnection();
            if (!(c instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP playlist: " + address);
            }
            // Published before the cancel check. A cancel() before this line is seen by the check;
            // one after it finds the connection and disconnects it.
            connection = (HttpURLConnection) c;
            if (cancelled) {
                throw new IOException("Cancelled");
            }
            // Each limit is 15 s: one for connecting, one for each wait on a read.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            List<String> lines = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines are trimmed and blank ones dropped before either format is parsed.
                    if (line.trim().length() > 0) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                connection.disconnect();
            }
            boolean pls = false;
            // A "[playlist]" line anywhere, in any case, marks the content as .pls. The format
            // follows the content, not the file name.
            for (String line : lines) {
                pls |= line.equalsIgnoreCase("[playlist]");
            }
            List<String> streams = new ArrayList<>();
            for (String line : lines) {
                // The lower-cased copy is only for the match; the value keeps its case.
                // "File1=radio.mp3" yields "radio.mp3", resolved against the playlist URL.
                if (pls && line.toLowerCase(Locale.ROOT).matches("file\\d+=.+")) {
                    streams.add(new URL(url, line.substring(line.indexOf('=') + 1).trim()).toString());
                } else if (!pls && !line.startsWith("#")) {
                    streams.add(new URL(url, line).toString());
                }
            }
            // An empty result is an error, so the entry fails rather than silently vanishing.
            if (streams.isEmpty()) {
                throw new IOException("No streams in " + address);
            }
            return streams;
        }

        /** The expanded list, or null when expanding failed or was cancelled. */
        public Playlist build() {
            return result;
        }

        public void cancel() {
            cancelled = true;
            // Read once so a concurrent clear in expand cannot turn it null between the check and
            // the disconnect.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir, with the time it was saved. Another thread
     * may set {@link #state} to CANCELLED at any time; that always wins.
     */
    public static class PlaylistFile {

        public enum StoreState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Only ever set to CANCELLED, from outside; the progress is kept apart so it cannot undo it. */
        public volatile StoreState state = StoreState.PENDING;
        /** Epoch ms of the save. */
        public long timestamp;

        /**
         * Written only by this object's own load and save; isFailed, isReading and isWriting read
         * it.
         */
        private volatile StoreState progress = StoreState.PENDING;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return progress == StoreState.FAILED;
        }

        public boolean isReading() {
            return progress == StoreState.READING;
        }

        public boolean isWriting() {
            return progress == StoreState.WRITING;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            progress = StoreState.READING;
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The loop stops at end of file (-1) or early on cancel.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel mid-read skips parsing, leaving json unset and timestamp unchanged, yet
                // progress still ends DONE. Check isCancelled before toPlaylist.
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A missing or non-numeric timestamp is a JSONException, so the load fails.
                    timestamp = json.getLong("timestamp");
                }
                progress = StoreState.DONE;
            } catch (IOException | JSONException e) {
                progress = StoreState.FAILED;
                // JSON errors are wrapped so callers catch one type. FileNotFoundException passes
                // through as itself.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // Android's JSONObject.put drops a key whose value is null, so fields saved as
                // null are absent and read back as null here.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.author = json.optString("author", null);
                p.source = json.optString("source", null);
                p.folder = json.optString("folder", null);
                // These names were written by save. A renamed or removed constant makes older
                // files fail with IllegalArgumentException, turned into IOException.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.of(o.optString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // The current index is not stored, so a loaded list starts at its first track.
                return p.started();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist through a temporary file, so a failed or cancelled save leaves the
         * old file whole.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            progress = StoreState.WRITING;
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(file.getPath() + ".tmp");
            try {
                // Taken once so the stored timestamp field and the timestamp member agree.
                long now = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject o = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("source", playlist.source).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackOrder", playlist.playbackOrder.name()).put("items", array);
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                    // Flushes the bytes to the device before the rename makes them visible under
                    // the real name.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // A cancel after writing keeps the old file: the temp is deleted below, timestamp
                // stays, and progress still ends DONE.
                if (!isCancelled()) {
                    if (!temp.renameTo(file)) {
                        throw new IOException("Cannot write " + file);
                    }
                    timestamp = now;
                }
                progress = StoreState.DONE;
            } catch (IOException | JSONException e) {
                progress = StoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                // After a successful rename no temp is left and this does nothing. Otherwise it
                // removes the partial or unused copy.
                temp.delete();
            }
        }
    }
}
