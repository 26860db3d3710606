/*
 * Keeps entries in insertion order in a LinkedHashMap whose removeEldestEntry hook enforces the
 * limit on every put, so an entry's age counts from its creation, not from its last use. Setters
 * go through obtain and create the entry on demand, while readers get a throwaway empty item for
 * an unknown key and so never add entries. Status changes go to statusListener outside the lock;
 * deletions of evicted files go to entryListener from a FileDeleter callback. toJson and putJson
 * give the stored form that the saver, loader and updater services use.
 */
package com.mivorio.dev288282.app335976;

import android.webkit.MimeTypeMap;

import com.mivorio.dev288282.app335976.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri, at most limit of them: past the limit
 * the oldest entry is dropped and its file deleted. Files live in the app's "audio_cache"
 * directory. The screens' tasks call in from background threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when the map deleted the file of a dropped entry.
     */
    public interface EntryListener {
        /**
         * key is the dropped entry's key, path the absolute file path, and deleted the result
         * FileDeleter reported.
         */
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With a limit of 0, each insertion evicts itself at once, so this map stays empty whatever
     * setter is called on it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Neither listener field is guarded by the lock; both are read at the moment a notice goes
     * out.
     */
    EntryListener  entryListener;
    StatusListener statusListener;

    private final int limit;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int limit, EntryListener entryListener) {
        this.limit = limit;
        this.entryListener = entryListener;
        // The default constructor gives insertion order, so the eldest entry is the one created
        // first, and reading or updating an entry does not protect it from eviction.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With a limit of 2, a third new key makes the size 3,
                // which drops the first key and deletes its file if one was stored.
                if (size() <= AudioCacheMap.this.limit) {
                    return false;
                }
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(final String key, CacheItem item) {
        // Only an entry marked on the device with a non-empty file name owns a file; any other
        // entry is dropped without touching the disk.
        if (!item.cached || item.fileName.length() == 0) {
            return;
        }
        final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
        // The listener field is read when FileDeleter reports back, not when the entry is dropped.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean ok) {
                if (entryListener != null) {
                    entryListener.onFileDeleted(key, path, ok);
                }
            }
        }).execute(path);
    }

    /**
     * Callers hold the lock. Inserting a new key here can evict the eldest entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or an empty one that is not stored when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        // The empty item is not stored, so a read never adds an entry or causes an eviction.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Creates the entry when needed. The status listener hears of the change only when the state
     * differs from the one held.
     */
    public void setStatus(String key, CacheState status) {
        boolean changed;
        // The listener is called only after the lock is left, so a listener that calls back into
        // this map does not run under the lock.
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != status;
            item.state = status;
        }
        // Copied to a local once, so the null check and the call see the same listener.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The code is a CacheState's position in its enum; other codes set NONE.
     */
    public void setStatusCode(String key, int status) {
        setStatus(key, CacheState.fromCode(status, CacheState.NONE));
    }

    public void setStatusCodeWithDefault(String key, int status, CacheState defaultStatus) {
        setStatus(key, CacheState.fromCode(status, defaultStatus));
    }

    public synchronized void setOnDevice(String key, boolean onDevice) {
        obtain(key).cached = onDevice;
    }

    public synchronized boolean isOnDevice(String key) {
        return getItem(key).cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The full path of the entry's file, or an empty string when it has no file name.
     */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        if (fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Not synchronized; it only joins the application's files directory with "audio_cache", so the
     * application context must already exist.
     */
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name for the uri: the hex hash of the uri plus the extension the uri names, for
     * example "http://host/a.mp3" gives "1f2e3d4c.mp3".
     */
    public String createFileName(String uri) {
        // The extension comes from the uri text alone, so a uri without one gives just the hash.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
        // The same uri always gives the same name, so its file can be found again from the uri.
        String name = Integer.toHexString(uri.hashCode());
        return (ext == null || ext.length() == 0) ? name : name + "." + ext;
    }

    /**
     * Takes in the entries of other. For a key held by both, other's state wins, and its file
     * wins when it is on the device or this entry's is not.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Other's entries are copied under its own lock, and that lock is released before this
        // map's lock is taken, so the two locks are never held at the same time.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem theirs = entry.getValue();
                // obtain can evict when new keys arrive, so merging in more keys than the limit
                // keeps only the newest and deletes the older entries' files.
                CacheItem mine = obtain(entry.getKey());
                mine.state = theirs.state;
                // If theirs is on the device, it replaces mine. If theirs is not, it replaces mine
                // only when mine is also not on the device, so a file held here is never traded
                // for an entry without one.
                if (theirs.cached || !mine.cached) {
                    mine.cached = theirs.cached;
                    mine.fileName = theirs.fileName;
                }
            }
        }
    }

    /**
     * The entries as JSON, for AudioCacheSaver.
     */
    synchronized String toJson() throws JSONException {
        // Entries are written eldest first, so putJson into a fresh map restores the same order
        // and the eviction order survives a save and a load.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("state", item.state.name());
            object.put("fileName", item.fileName);
            object.put("cached", item.cached);
            array.put(object);
        }
        return array.toString();
    }

    /**
     * Adds the entries of JSON written by toJson, for AudioCacheLoader.
     */
    synchronized void putJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = obtain(object.getString("key"));
            // A key already present keeps its position in the order; only its fields are
            // overwritten.
            item.state = CacheState.valueOf(object.getString("state"));
            item.fileName = object.getString("fileName");
            item.cached = object.getBoolean("cached");
        }
    }
}
