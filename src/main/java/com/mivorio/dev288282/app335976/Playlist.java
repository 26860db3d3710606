/*
 * Keeps an ordered list of tracks and a current position, and picks the next or previous track
 * from the shuffle and repeat modes. PlaylistExpander turns a station's parallel arrays into
 * AudioItems, fetching and parsing .pls or .m3u entries over HTTP, and another thread can cancel
 * it. PlaylistLoader writes a playlist as JSON, including its position and modes, and reads it
 * back. Both build playlists through the package-private constructor, which keeps the list it is
 * given.
 */
package com.mivorio.dev288282.app335976;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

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
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station's tracks with the current position and the play order. Stations build it from their
 * four resource arrays with a PlaylistExpander; the PlaylistLoader saves it to and reads it from a
 * JSON file in the app's private files.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE,
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS,
    }

    /**
     * Where the playlist came from; stations build theirs automatically from their arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC,
    }

    /**
     * Why the playlist moves on: a user's request, or the end of the current track (which repeats
     * the track under RepeatMode.ONE_TRACK).
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED,
    }

    /** The owning screen's class name: it names the playlist and the screen that shows it. */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** Asset folder of the ASSET tracks. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction and read by the loader's toJson. The constructor keeps the caller's
     * list, not a copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no track is chosen yet. next() then starts at 0, or at a random track under
     * SHUFFLE.
     */
    private int currentIndex = -1;
    /**
     * Used only by next() in SHUFFLE mode.
     */
    private final Random random = new Random();

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when any entry of the arrays is a .pls or .m3u playlist that expanding fetches.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // types and files are paired by position, so types needs at least as many entries as
        // files. ASSET entries never count, even when they are named .pls or .m3u.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.fromId(types[i]) != AudioItem.Type.ASSET && PlaylistExpander.isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before comparing playlists. Playlists share no class state, so there is nothing to
     * prepare.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null and does not throw.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is made. An invalid index is stored and shows up as a null current item.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False when nothing is current, so passing -1 while currentIndex is -1 still gives false.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Same owner, so one screen's playlist before and after loading or expanding.
     */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists without an owner count
        // as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // AudioItem.areSame decides identity, and the first match wins when there are
            // duplicates.
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares uri strings with null allowed on either side, and gives -1 when no track
            // has that uri.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track: the same one when a track completes under ONE_TRACK, a random other
     * one under SHUFFLE, else the following one, wrapping round only under ALL_TRACKS. Returns
     * false, leaving the index as it is, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) return false;
        // Repeat-one applies only when a track ends on its own. A manual skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With a single track there is no other to pick, so the sequential rules below handle it.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            if (isValidIndex(currentIndex)) {
                // Picks among the other count-1 tracks. It draws from 0 to count-2 and moves draws
                // at or above the current index up by one. With count 5 and current 2, draws 0, 1,
                // 2 and 3 map to 0, 1, 3 and 4, so the same track never comes twice in a row.
                int index = random.nextInt(count - 1);
                currentIndex = index >= currentIndex ? index + 1 : index;
            } else {
                // There is no valid current track, so any track may be picked.
                currentIndex = random.nextInt(count);
            }
            return true;
        }
        if (currentIndex + 1 < count) {
            // From -1 this starts at the first track. An index already past the end fails the test
            // above and goes on to the repeat handling.
            currentIndex = currentIndex < 0 ? 0 : currentIndex + 1;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps from the last track to the first. With repeat off, the index stays as it is
            // and false is returned.
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before, wrapping round to the last one only under ALL_TRACKS. Returns
     * false when there is none.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) return false;
        if (currentIndex > 0) {
            // The min handles an index left past the end. With count 5 and current 7, it lands on
            // 4, the last track.
            currentIndex = Math.min(currentIndex, count) - 1;
            return true;
        }
        // At the first track, or when nothing is current, only repeat-all wraps to the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from a station's arrays. Entries that are .pls or .m3u playlists on a
     * server are fetched over HTTP and replaced by the tracks they list, so addTracks must run off
     * the main thread when there are such entries (see isExpandable).
     */
    public static class PlaylistExpander {

        /** Asset folder of the ASSET tracks. */
        public String path;
        /** The owning screen's class name, which becomes the playlist's id. */
        public String ownerClassName;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Becomes the playlist id only when ownerClassName is null.
         */
        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() may be called from another thread while addTracks runs. It
         * moves from UNKNOWN to EXPANDING, then to EXPANDED, ERROR_EXPANDING or
         * CANCELLED_EXPANDING.
         */
        private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;
        /**
         * Holds the fetch in progress, if any, so cancel() can disconnect it and end a blocked
         * read.
         */
        private volatile HttpURLConnection connection;

        /**
         * The playlist takes the screen's title.
         */
        public PlaylistExpander(Context context) {
            // With a context that is not an activity, the title stays null.
            if (context instanceof Activity) {
                CharSequence activityTitle = ((Activity) context).getTitle();
                title = activityTitle != null ? activityTitle.toString() : null;
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int typesResId) {
            // The four arrays are read from resources and matched by index, so each needs at least
            // as many entries as the files array.
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry, or the tracks of each .pls or .m3u entry. A playlist that can't
         * be fetched fails the whole expansion, and build then returns null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] typeIds) {
            // If cancel came before this call, nothing is added.
            if (state == PlaylistStatus.CANCELLED_EXPANDING) return this;
            // Set on every call, so addTracks can be called again to append more tracks.
            state = PlaylistStatus.EXPANDING;
            try {
                for (int i = 0; i < files.length; i++) {
                    // Checked before each entry, so a cancel stops further work even between
                    // fetches.
                    if (state == PlaylistStatus.CANCELLED_EXPANDING) return this;
                    AudioItem.Type type = AudioItem.Type.fromId(typeIds[i]);
                    // ASSET entries are always added as single tracks. Other entries whose name
                    // ends in .pls or .m3u are replaced by the tracks they list, which may be
                    // none.
                    if (type != AudioItem.Type.ASSET && isPlaylistFile(files[i])) {
                        items.addAll(fetch(files[i], titles[i], descriptions[i], type));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // cancel() disconnects the connection, and that usually shows up here as an
                // IOException. The case is kept as a cancel, not an error.
                if (state == PlaylistStatus.CANCELLED_EXPANDING) return this;
                e.printStackTrace();
                state = PlaylistStatus.ERROR_EXPANDING;
                return this;
            }
            // A state that cancel() changed in the meantime is left as it is.
            if (state == PlaylistStatus.EXPANDING) state = PlaylistStatus.EXPANDED;
            return this;
        }

        /**
         * Returns null when expanding failed or was cancelled.
         */
        public Playlist build() {
            // An expander still pending, with no tracks added, builds an empty playlist.
            if (state == PlaylistStatus.ERROR_EXPANDING || state == PlaylistStatus.CANCELLED_EXPANDING) return null;
            // A copy, so tracks added to the expander afterwards do not change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            // ownerClassName takes precedence over the id passed to the constructor.
            playlist.id = ownerClassName != null ? ownerClassName : id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Stops expanding, also a fetch under way.
         */
        public void cancel() {
            // Set first, so the loop and the IOException handler see the cancel once the read
            // fails.
            state = PlaylistStatus.CANCELLED_EXPANDING;
            // Read once into a local variable, because fetch may clear the field at any moment.
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        public boolean isCancelled() {
            return state == PlaylistStatus.CANCELLED_EXPANDING;
        }

        public boolean isPending() {
            return state == PlaylistStatus.UNKNOWN;
        }

        public boolean isRunning() {
            return state == PlaylistStatus.EXPANDING;
        }

        static boolean isPlaylistFile(String file) {
            String name = file.toLowerCase(Locale.US);
            int query = name.indexOf('?');
            // The query string is dropped before the extension is checked, so list.m3u?x=1 counts
            // as .m3u.
            if (query >= 0) name = name.substring(0, query);
            return name.endsWith(".pls") || name.endsWith(".m3u");
        }

        /**
         * Fetches a .pls or .m3u playlist and returns its tracks, each with the entry's type and
         * description, and its own title where the playlist gives one.
         */
        private List<AudioItem> fetch(String file, String title, String description, AudioItem.Type type)
                throws IOException {
            URL url = new URL(file);
            List<String> lines = new ArrayList<String>();
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // Published before reading, so cancel() can reach it during the blocking read.
            connection = http;
            try {
                // Reads the whole body as UTF-8 into trimmed lines before parsing. An error status
                // of 400 or above makes getInputStream throw an IOException.
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line.trim());
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before disconnecting, so cancel() does not act on a finished connection.
                connection = null;
                http.disconnect();
            }

            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // The same query stripping as in isPlaylistFile picks the format, and anything that is
            // not .pls is parsed as M3U.
            String name = file.toLowerCase(Locale.US);
            int query = name.indexOf('?');
            if (query >= 0) name = name.substring(0, query);
            if (name.endsWith(".pls")) {
                // [playlist] File1=..., Title1=..., numbered from 1
                Map<Integer, String> files = new TreeMap<Integer, String>();
                Map<Integer, String> titles = new TreeMap<Integer, String>();
                for (String line : lines) {
                    // Lines without '=', such as the [playlist] header, are skipped.
                    int equals = line.indexOf('=');
                    if (equals < 0) continue;
                    // Keys are matched without regard to case, so File1 and file1 are the same
                    // key.
                    String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                    String value = line.substring(equals + 1).trim();
                    // key.substring(4) is the number after "file", so file3 gives 3. A key such as
                    // filename fails the number check.
                    if (key.startsWith("file") && isNumber(key.substring(4))) {
                        files.put(Integer.valueOf(key.substring(4)), new URL(url, value).toString());
                    } else if (key.startsWith("title") && isNumber(key.substring(5))) {
                        titles.put(Integer.valueOf(key.substring(5)), value);
                    }
                }
                // The TreeMap orders tracks by number, so File10 comes after File2 whatever the
                // line order. Titles without a matching file are ignored.
                for (Map.Entry<Integer, String> entry : files.entrySet()) {
                    String trackTitle = titles.get(entry.getKey());
                    // A missing or empty title falls back to the entry's own title.
                    tracks.add(new AudioItem(entry.getValue(), TextUtils.isEmpty(trackTitle) ? title : trackTitle,
                            description, type));
                }
            } else {
                // #EXTM3U, #EXTINF:<seconds>,<title>, then the track's address
                String trackTitle = null;
                for (String line : lines) {
                    if (line.length() == 0) continue;
                    if (line.startsWith("#")) {
                        // #EXTINF:123,Song Name gives the title Song Name to the next address
                        // line. Other # lines are ignored.
                        if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                            trackTitle = line.substring(line.indexOf(',') + 1).trim();
                        }
                        continue;
                    }
                    // Every other non-empty line is a track address, resolved against the playlist
                    // URL.
                    tracks.add(new AudioItem(new URL(url, line).toString(),
                            TextUtils.isEmpty(trackTitle) ? title : trackTitle, description, type));
                    // Reset so that a title applies only to the address right after it.
                    trackTitle = null;
                }
            }
            return tracks;
        }

        private static boolean isNumber(String text) {
            // The length check rejects an empty string, which the digits-only test alone would
            // accept.
            return text.length() > 0 && TextUtils.isDigitsOnly(text);
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private files. The file
     * holds the time it was saved, which load reads into timestamp.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE,
        }

        /**
         * Volatile so another thread can set CANCELLED while load runs. load and save move it
         * through RUNNING to DONE or FAILED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * The playlist to save, or the one loaded. It is replaced only when a load completes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // Any earlier state is overwritten when a new load starts, including CANCELLED.
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // A cancel seen between reads stops the load. The stream is still closed,
                        // and the playlist stays as it was.
                        if (state == LoaderState.CANCELLED) return;
                        bytes.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                // The whole file is parsed at once, so a truncated file fails with a
                // JSONException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                // Checked again after parsing, so a cancel that came during the parse discards the
                // result.
                if (state == LoaderState.CANCELLED) return;
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are reported as an IOException with the file name, so callers handle
                // one exception type. The state is FAILED either way.
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /**
         * The loaded playlist, or null before a load succeeded.
         */
        public Playlist getPlaylist(Context context) {
            // A save also leaves the state DONE, so after a save the saved playlist is returned.
            return state == LoaderState.DONE ? playlist : null;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The time of saving, which load reads back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any existing file of that name and keeps the file private
                // to this app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Written in one piece and encoded as UTF-8, matching load.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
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

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value stores nothing, so null fields are absent from the
            // file. optString with a null fallback in fromJson then gives null back.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("folder", playlist.folder);
            // Enums are stored by name and read back with valueOf, so renaming a constant makes
            // older files fail to load.
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The position is saved as well, so a reloaded playlist resumes at the same track.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // The type is stored by its id and read back through Type.fromId.
                track.put("type", item.type.id());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Missing text fields come back as null, while a missing type throws and fails the
                // load.
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.fromId(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // currentIndex is required, and it is restored without a range check.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
