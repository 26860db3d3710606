/*
 * Keeps the live AudioCacheMap of downloaded audio items and coordinates separate worker services
 * through local broadcasts. Requests arrive through onStartCommand or direct calls such as
 * download, delete, selectCache and mergeCache. For each one the service starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, then reacts to their broadcasts in four
 * inner receivers, which update item state and send the service's own AudioCache broadcasts. Maps
 * travel between the service and the saver or loader through a static registry keyed by cache
 * filename. A pending-URI set and the activeDownloads counter decide when the foreground
 * notification goes and the cache is saved, while lastChangeTime against lastSaveTime decides
 * whether a save is needed at all.
 */
package com.mivorio.dev288282.app335976;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev288282.app335976.AudioCacheMap.EntryListener;
import com.mivorio.dev288282.app335976.CacheItem.CacheState;
import com.mivorio.dev288282.app335976.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements TrackInfoCache by forwarding every lookup and setter to the live cache field; each
 * forwarder returns an empty or false value while cache is null, which is the case after
 * onDestroy.
 */
@SuppressWarnings("deprecation")
public class AudioCacheService
        extends   Service
        implements TrackInfoCache {

    /**
     * Capacity argument passed to every AudioCacheMap this service creates, whether in the
     * constructor, onCreate or switchCache.
     */
    private static final int DEFAULT_CACHE_LIMIT = 1024;

    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private FileDownloaderReceiver    downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs started by download or reported DOWNLOADING for this service. It is created lazily by
     * addPending and reset to null whenever it empties, which is why isPending checks for null
     * before contains.
     */
    private Set<String>                  pendingDownloads;
    /**
     * Filename handed to the running AudioCacheSaver, or empty when none runs. Saver broadcasts
     * for any other name are ignored, and startSaver drops a second request for the same name
     * while it is set.
     */
    private String                       savingFile;
    /**
     * Filename of the normal load in progress, or empty. It filters the loader's CANCELLED,
     * FILE_NOT_FOUND and ERROR events; a normal LOADED is matched against currentFilename instead.
     */
    private String                       loadingFile;
    private AudioCacheMap                cache;
    /**
     * Optional second listener that statusListener calls after its own broadcast for each status
     * change.
     */
    private StatusListener               externalListener;
    /**
     * Cache file the live map belongs to; empty until switchCache first sets it. download tags
     * each request with it so the downloader's broadcasts can be matched back to the right cache.
     */
    private String                       currentFilename = "";
    /**
     * File whose load waits for the running save; each saver outcome starts the loader for it and
     * then clears it.
     */
    private String                       pendingFilename = "";

    /**
     * Installed on every map the service adopts; turns the map's per-entry file deletion results
     * into a DELETED broadcast, or into an ERROR broadcast whose message names the path that could
     * not be deleted.
     */
    private EntryListener entryListener = new EntryListener() {
        @Override
        public void onFileDeleted (String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted (key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Cache maps kept across cache switches, plus a preference flag
    // for cache files that were not found
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stores a map under its cache filename, or removes the entry when cache is null; null or
     * empty names are ignored. The registry is created lazily as a ConcurrentHashMap, which
     * rejects null values, hence the explicit remove branch.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map was registered, or for an unknown
     * name; switchCache treats null as a map that still has to be loaded from its file.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    static int getCacheLimit() {
        return DEFAULT_CACHE_LIMIT;
    }

    /**
     * Records in the service's private preferences that a cache file could not be found.
     * mergeCache reads the same notfound_ key and then skips asking the loader for that file
     * again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later mergeCache already sees the flag.
                editor.apply();
            }
        }
    }

    /**
     * Wall-clock times of the last status change or load and of the last confirmed save. Example:
     * a change at 5000 ms after a save at 4000 ms counts as unsaved; a SAVED broadcast at 6000 ms
     * makes it saved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Installed on each adopted map. Every status change moves lastChangeTime forward, so the next
     * saveCurrent writes the cache, then sends STATUS_CHANGE carrying the item key in FILE and the
     * state in STATUS.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged (String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusChangeIntent = new Intent();
            statusChangeIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.STATUS_CHANGE");
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name string rather than as an ordinal or a serialized
            // object.
            statusChangeIntent.putExtra("com.mivorio.dev288282.app335976.extra.STATUS", status.name());
            statusChangeIntent.putExtra("com.mivorio.dev288282.app335976.extra.FILE", key);
            broadcastManager.sendBroadcast(statusChangeIntent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Creates a default map so cache is not null before onCreate runs; its statusListener is
     * attached only in onCreate.
     */
    public AudioCacheService () {
        cache    = new AudioCacheMap (DEFAULT_CACHE_LIMIT, entryListener);
    }

    private NotificationManager          notificationManager;
    private NotificationCompat.Builder   notificationBuilder;
    /**
     * Count of downloads shown under the foreground notification. showNotification raises it; a
     * finished, cancelled or failed download that this service tracks lowers it, clamped at zero.
     * Reaching zero saves the cache if it changed and removes the notification.
     */
    private int                          activeDownloads;

    /**
     * Each call counts one more active download; startForeground with the same id replaces the
     * single notification instead of adding a new one.
     */
    private void showNotification (Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Builds the notification template once, on the audio_cache channel created in onCreate, and
     * reuses it; progress events change only its text and progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker(new String())
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. An event concerns this service when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the live cache already holds the URI. A
     * DOWNLOADED event started under another cache file is also forwarded to AudioCacheUpdater so
     * that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads requested while the current cache file was selected; a
            // missing filename extra counts as another cache.
            boolean thisCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.mivorio.dev288282.app335976.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FROM_URI");
                // A URI seen downloading for this cache is added to pendingDownloads, so its later
                // DOWNLOADED, CANCELLED or ERROR event also counts against the notification.
                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    String toPath  = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev288282.app335976.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    String path  = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.TO_PATH");
                    // Marks the file as present on the device before its status becomes
                    // DOWNLOADED.
                    cache.setOnDevice(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // The PendingIntent travels with the download request and is sent once
                        // here; a PendingIntent that was cancelled in the meantime is silently
                        // skipped.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Must be computed before the URI is removed from pendingDownloads just below,
                    // or isPending would already be false for it.
                    boolean stopNotification = thisCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);

                    // Example: two tracked downloads give activeDownloads 2. The first DOWNLOADED
                    // leaves 1 and the notification stays; the second brings it to 0, which starts
                    // a save when changes are newer than the last save and removes the
                    // notification.
                    if (stopNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file, so let the updater record it there
                if (!thisCache) {
                    String toPath  = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.TO_PATH");
                    // All three values must be non-empty before AudioCacheUpdater is started;
                    // without them the download is not forwarded to its cache file.
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        // The original extras are copied first so AUTOPLAY and AUTOPLAY_INTENT
                        // travel along; the three explicit extras are put afterwards and override
                        // any copies.
                        Intent msgIntent = new Intent("com.mivorio.dev288282.app335976.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            msgIntent.putExtras(intent.getExtras());
                        }
                        msgIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        msgIntent.putExtra("com.mivorio.dev288282.app335976.extra.KEY",  fromUri);
                        msgIntent.putExtra("com.mivorio.dev288282.app335976.extra.PATH", toPath);
                        // Started as a foreground service, so on Android O and later the updater
                        // has to call startForeground shortly after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
                    }
                }
            }

            if ("com.mivorio.dev288282.app335976.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    // Missing byte counts default to 0; both values are narrowed to int for the
                    // notification's progress bar.
                    long done   = intent.getLongExtra("com.mivorio.dev288282.app335976.extra.PROGRESS_BYTES", 0);
                    long total  = intent.getLongExtra("com.mivorio.dev288282.app335976.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.TO_PATH");
                    // The notification text is the last path segment. For /data/audio/track.mp3 it
                    // shows track.mp3; a backslash is tried only when no slash exists, and a path
                    // with neither separator is shown whole.
                    String msg = new String();
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            msg = path.substring(i+1);
                        } else {
                            msg = path;
                        }
                    }
                    Notification n = getNotificationBuilder().setContentText(msg).setProgress((int)total, (int)done, false).build();
                    // Reusing the startForeground id updates the existing foreground notification
                    // in place instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            // Cancellation lowers the notification count only for downloads of this cache or
            // tracked in pendingDownloads, matching DOWNLOADED, so events for untracked URIs leave
            // activeDownloads unchanged.
            if ("com.mivorio.dev288282.app335976.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                    if (thisCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev288282.app335976.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (thisCache || cache.hasItem(fromUri))) {
                    // A downloader message, when present, is sent in the FILE extra of the
                    // service's ERROR broadcast; otherwise broadcastError sends an empty FILE.
                    cache.setStatus(fromUri, CacheState.ERROR);
                    String errMsg = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev288282.app335976.extra.FILE", errMsg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (thisCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the file named in savingFile. Every outcome
     * clears savingFile and then starts the loader for pendingFilename, so a load queued behind a
     * save runs only after that save ends; only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev288282.app335976.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamping the save time makes hasPendingChanges false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev288282.app335976.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev288282.app335976.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE. A normal load
     * adopts the loaded map for currentFilename; a merge load folds another cache file's map into
     * the live cache and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");

                if (filename == null || filename.length() <= 0) return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    boolean changed = false;

                    // A merge request naming the currently selected file is ignored.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

                        if (map != null) {
                            if (map != null) {
                                map.entryListener = entryListener;
                                map.statusListener = statusListener;
                                // map.merge is called with the live cache, then the loaded map
                                // becomes the live cache and is registered under currentFilename
                                // rather than under its own name.
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                AudioCacheService.putCacheMap(currentFilename, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the file is deleted in the background and the callback
                            // ignores the result.
                            File audioCacheFile = getFileStreamPath(filename);
                            String path = audioCacheFile.getAbsolutePath();
                            if (audioCacheFile.exists()) {
                                new FileDeleter(deleted -> {
                                }).execute(path);
                            }
                            // The not-found flag stops later mergeCache calls from asking for this
                            // file, and the registry entry for it is dropped, so each file is
                            // merged only once.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            changed = true;
                        }
                    }

                    // A change is recorded and LOADED broadcast only when a registered map was
                    // found for the merged file.
                    if (changed) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                } else {
                    // A normal load counts only if the file is still the current one. switchCache
                    // re-reads the registry entry for it and, when that differs from the live map,
                    // merges the live map into it before adopting it.
                    if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The load counts as a change, so the next saveCurrent writes the merged
                        // result back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }

            // Only a cancellation of the load tracked in loadingFile is reported and cleared.
            if ("com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // In merge mode a missing file is only flagged, so mergeCache will not request it
            // again; a missing normal load is reported as an error.
            if ("com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            // Errors in merge mode are dropped without a not-found flag, so the same file may be
            // merged again later.
            if ("com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one. On SAVED it always broadcasts DOWNLOADED and honours autoplay; the notification
     * count is lowered only for URIs still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev288282.app335976.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {}
                        }
                    }
                    // Must be computed before the key is removed from pendingDownloads below, or
                    // isPending would already report false.
                    boolean stopNotification = isPending(key);
                    if (stopNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.mivorio.dev288282.app335976.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev288282.app335976.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registers the map under the filename and passes only the name to AudioCacheSaver. A request
     * is dropped for a null map, an empty name, or the file already being saved.
     */
    private void startSaver (String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, cache);
            saver.putExtra("com.mivorio.dev288282.app335976.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saver);
        }
        return;
    }

    /**
     * Skips a file that is already loading. The loader is started with a plain startService,
     * unlike the saver, which is started as a foreground service.
     */
    final void startLoader (String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev288282.app335976.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loader);
            // If the file we're waiting to load is the current
            // pending, then indicate we're loading the file
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Adopts the registered map for filename; when none is registered it creates an empty map,
     * registers it and starts loading the file. With persist true the outgoing live map is merged
     * into an existing registered map; with false that map is adopted as is. currentFilename is
     * updated last in both paths.
     */
    private void switchCache (String filename, boolean persist) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_LIMIT, entryListener);
            // A freshly created map has no status listener until it is attached here, so status
            // changes on it would neither broadcast nor mark the cache as changed.
            cache.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            newCache.entryListener = entryListener;
            newCache.statusListener = statusListener;
            if (persist && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Saves the current file only when a change happened after the last confirmed save; startSaver
     * still drops it when that file is already being saved.
     */
    private void saveCurrent () {
        if (hasPendingChanges()) {
            startSaver (currentFilename, cache);
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev288282.app335976.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev288282.app335976.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev288282.app335976.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra, the form used when no specific message or item is
     * known.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev288282.app335976.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike broadcastError, carries the message in ERROR_MESSAGE and the item key in FILE.
     */
    final void broadcastErrorMessage (String filename, String errorMsg) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE", errorMsg);
        errorIntent.putExtra("com.mivorio.dev288282.app335976.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Example: lastChangeTime 2000 and lastSaveTime 1500 give true. Both start at 0, which gives
     * false, so a fresh service saves nothing until a change is seen.
     */
    private boolean hasPendingChanges () {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients receive a ServiceBinder wrapping this instance and can call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel, the live map's status listener
        // and all four receivers; the null checks keep each receiver registered at most once.
        super.onCreate();

        broadcastManager    = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The id audio_cache must match the one used by
        // getNotificationBuilder; low importance with lights, vibration and badge off keeps
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY map, so the statusListener assignment below never touches that
        // shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_LIMIT, entryListener);
        }
        cache.statusListener = statusListener;

        // Create, initialise, and register the file downloader receiver
        // so we can receive broadcasts about downloads
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev288282.app335976.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev288282.app335976.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev288282.app335976.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev288282.app335976.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Create, initialise, and register the audio cache saver receiver
        // so we can receive broadcasts when the cache saves its state
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev288282.app335976.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        // Create, initialise, and register the audio cache loader receiver
        // so we can receive broadcasts when the cache loads its state
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev288282.app335976.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Create, initialise, and register the audio cache updater receiver
        // so we can receive broadcasts when the cache updater publishes
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev288282.app335976.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
        // name is given, while START and SET_ITEM only make sure the service is running.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev288282.app335976.AudioCache.action.START")) {
            // Do nothing.
        } else if (action.equals("com.mivorio.dev288282.app335976.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save happens only when hasPendingChanges is true; without
            // it the cache is saved regardless.
            boolean onlyIfDirty = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfDirty || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev288282.app335976.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev288282.app335976.AudioCache.action.SET_ITEM")) {
            // Do nothing.
        } else if (action.equals("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD")) {
            String uri             = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FROM_URI");
            boolean overwrite      = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.OVERWRITE", false);
            boolean autoPlay       = intent.getBooleanExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev288282.app335976.AudioCache.action.DELETE")) {
            String uri             = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.FROM_URI");
            delete(uri);
        }

        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy () {
        // Receivers are unregistered before the final save, so that save's result broadcast is not
        // handled here; saveCurrent still starts the saver with the map registered under
        // currentFilename.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // Detaching the listeners and clearing cache makes every TrackInfoCache call afterwards
        // return an empty or false value.
        if (cache != null) {
            cache.statusListener = null;
            cache.entryListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Returns true when the URI is already pending, the file is already present, or a
     * FileDownloader request was started, and false for no cache, an empty URI or no network. With
     * overwrite false a file still on disk is reported as ALREADY_IN_CACHE and marked READY
     * without downloading; an on-device flag whose file is gone falls through to a new download.
     */
    public final boolean download (final String fromUri, boolean overwrite, final boolean autoPlay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!overwrite && cache.isOnDevice(fromUri)) {
            String filename = cache.getPath(fromUri);
            File f = new File (filename);
            if (f.exists()) {
                cache.setStatus(fromUri, CacheState.READY);
                broadcastAlreadyInCache(fromUri, filename);
                return true;
            }
        }

        if (!NetworkState.isConnected()) {
            return false;
        }

        // The notification count is raised and QUEUED set before the downloader starts, and the
        // URI is added to pendingDownloads after it, so the finishing broadcast lowers the count
        // raised here.
        Notification n = getNotificationBuilder().setContentText(new String()).build();
        showNotification(n);
        cache.setStatus(fromUri, CacheState.QUEUED);

        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        String mimeType = "audio/*";
        // A filename is generated and stored on the item first, so getPath then returns the target
        // inside the cache directory created just above.
        String fileName = cache.createFileName(fromUri);
        cache.setFileName(fromUri, fileName);
        String path = cache.getPath(fromUri);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.TO_PATH", path);
        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.ACCEPT_HEADER", mimeType);
        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", autoPlay);
        // Tags the request with the cache file current at request time. If another cache is
        // selected before the download finishes, the receiver forwards DOWNLOADED to
        // AudioCacheUpdater.
        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev288282.app335976.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);
        addPending(fromUri);

        return true;
    }

    /**
     * Same as download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean startDownload(String fromUri) {

        return download(fromUri,
                    false,
                     false,
                      null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast, not
     * this call, updates the status and the notification count.
     */
    public final void cancelDownload(String fromUri) {

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheState status = cache.getStatus(fromUri);

        if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING) {
            return;
        }

        Intent cancelIntent = new Intent("com.mivorio.dev288282.app335976.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

        cancelIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",  fromUri);
        cancelIntent.putExtra("com.mivorio.dev288282.app335976.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUDIO_CACHE_FILENAME", currentFilename);

        startService(cancelIntent);
    }

    /**
     * Returns true whenever the item is marked on device, even though deletion finishes in the
     * background. The callback then clears onDevice, sets READY and broadcasts DELETED, or
     * broadcasts an error naming the path. A recorded file already gone from disk is only marked
     * not on device; without network nothing is deleted and false is returned.
     */
    public final boolean delete (final String fromUri) {

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!NetworkState.isConnected()) {
            return false;
        }

        if (cache.isOnDevice(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File f = new File (path);
                if (f.exists()) {

                    FileDeleter deleter = new FileDeleter(new DeleteCallback() {
                        @Override
                        public void onDeleted(boolean ok) {
                            if (ok) {
                                cache.setOnDevice(fromUri, false);
                                cache.setStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage (fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleter.execute(path);

                } else {
                    cache.setOnDevice(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    // Loads the given cache file so it is merged into the current cache and then deleted
    public final void mergeCache (String filename) {
        // Skipped when the file was flagged not found earlier or is the current file. The result
        // arrives in AudioCacheLoaderReceiver with MERGE_AND_DELETE set; unlike startLoader,
        // loadingFile is not set.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.mivorio.dev288282.app335976.extra.FILENAME", filename);
                loader.putExtra("com.mivorio.dev288282.app335976.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * With no file selected yet, the live map is merged into the chosen file's map. Otherwise the
     * live map is registered and saved under its old name and the new file's map is adopted
     * without merging, so the two caches stay separate; an unchanged selection does nothing.
     */
    public final void selectCache (String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                AudioCacheService.putCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    private void saveCache (String filename) {
        startSaver (filename, cache);
    }

    /**
     * ArraySet stores a repeated URI once, so repeated DOWNLOADING broadcasts for the same
     * download do not grow the set.
     */
    private void addPending (String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add (fromUri);
    }

    /**
     * Null-safe for both the set and the URI, since the set is null whenever nothing is pending.
     */
    final boolean isPending (String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private void broadcastDownloading (String fromUri, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.mivorio.dev288282.app335976.extra.TO_PATH",  toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev288282.app335976.extra.TO_PATH",  toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted (String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.mivorio.dev288282.app335976.extra.TO_PATH",  toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    private void broadcastAlreadyInCache (String fromUri, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.mivorio.dev288282.app335976.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", fromUri);
        alreadyInCacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.TO_PATH",  toPath);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    @Override
    public final void setStatusCode (String key, int status) {
        if (cache != null) {
            cache.setStatusCode(key, status);
        }
    }

    @Override
    public final void setStatus (String key, CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setStatusCodeWithDefault (String key, int status, CacheState defaultStatus) {
        if (cache != null) {
            cache.setStatusCodeWithDefault(key, status, defaultStatus);
        }
    }

    @Override
    public final void setOnDevice (String key, boolean onDevice) {
        if (cache != null) {
            cache.setOnDevice(key, onDevice);
        }
    }

    @Override
    public final CacheItem getItem (String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Returns CacheItem.empty() once onDestroy has cleared the live map.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem (String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isOnDevice (String key) {
        if (cache != null) {
            return cache.isOnDevice(key);
        }
        return false;
    }

    @Override
    public final String getPath (String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        // An empty String is returned rather than null, so callers can test its length without a
        // null check; getFileName and getCacheDirectory below do the same.
        return new String();
    }

    @Override
    public final String getFileName (String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return new String();
    }

    @Override
    public final String getCacheDirectory () {
        if (cache != null) {
            return cache.getDirectory();
        }
        return new String();
    }
}
