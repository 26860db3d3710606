/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each
 * request records a PlaylistStatus both in the volatile status field and in private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read progress from any
 * component through readStatus. A successful load or expansion replaces the static
 * currentPlaylist, which a later save writes out and which expansion uses as its base. A CANCEL
 * intent is acted on in onStartCommand, which marks the flag, the loader and the expander as
 * cancelled, and the handlers check these after their long steps.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio205710_PlaylistManager
        extends IntentService  {
    /**
     * Private preferences file that holds the last status under the STATUS key; the static readers
     * and the instance writers share it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio205710.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Action suffixes; incoming intents carry getActionPrefix() plus one of these, and
     * onHandleIntent and onStartCommand compare the full string.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    /**
     * Broadcast suffixes, also prefixed; ERROR is sent for bad input, failed saves and
     * cancellations, and its status extra tells them apart.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
     * sees an expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Radio205710_PlaylistManager() {
        super("Radio205710_PlaylistManager");
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as accepting any cached copy, so the
     * one-day default in onHandleIntent applies only to LOAD intents without this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent =
                new Intent(
                        Radio205710_PlaylistManager.getActionPrefix() + ACTION_LOAD,
                        null,
                        context,
                        Radio205710_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished uncancelled, without failure and within the
     * age limit, and then also sets FRESH and notifies AudioService; otherwise it returns null
     * after setting NOT_FOUND, ERROR_LOADING or STALE, or leaves the status as the caller set it
     * when the loader reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in the field so onStartCommand and onDestroy can mark it cancelled
        // while load runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status = null;
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // cache age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, cacheAge is 90,000,000, over the limit, so the result is STALE; a
                    // timestamp after now gives a negative age, which is also STALE when the limit
                    // is positive.
                    long cacheAge = now - loader.timestamp;
                    // a non-positive max age accepts any cached copy
                    if (maxAgeMillis <= 0L  ||  (cacheAge >= 0L  &&  cacheAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; it works from any ContextWrapper because it
     * reads the same private preferences file the service writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains(STATUS)) {
            String stringValue = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(stringValue);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev288282.app335976.Radio205710.PlaylistManager.";
    }

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read this
     * field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, EXPAND
     * and SAVE read it, and the package-level getter and setter expose it.
     */
    private static Playlist currentPlaylist;

    /**
     * Updates the field and then persists it, so a broadcast built right afterwards carries the
     * same status that readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following step
                // or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING;
     * only a completed save reaches the early return with SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null  &&  fileName != null  &&  !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status extra comes from the field, so callers set it first; the file name and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio205710_PlaylistManager.getActionPrefix() + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio205710_PlaylistManager.getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio205710_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the manager is ready for
        // every handler.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left unmarked while the service is SAVING; a pending or running load or
        // expansion is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null  &&  (loader.isRunning()  || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null  &&  (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread, dispatching on the full action
     * string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio205710_PlaylistManager.getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is one day (1000 × 60 × 60 × 24) and applies only
                // when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                Playlist playlist = null;
                // A null or empty file name ends the request at once with ERROR_LOADING and an
                // error broadcast, without creating a loader.
                if (fileName != null  &&  !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation takes priority over a result: even a loaded playlist is dropped and
                // currentPlaylist keeps its old value.
                if (cancelled  ||  ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Radio205710_PlaylistManager.getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, fileName);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Radio205710_PlaylistManager.getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if ((Radio205710_PlaylistManager.getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                String fileName = null;
                boolean saveAfterExpanding = false;

                // Expansion builds on the playlist left by the last successful load or expansion;
                // with none it ends in ERROR_EXPANDING.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // Each id names a string-array resource; the four arrays are passed together
                    // to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check, so saveAfterExpanding can be true
                    // with no name; savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] stations = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander's constructor takes only id and title, so the
                                // remaining metadata is copied from the original before build.
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.description = originalPlaylist.description;
                                expander.link = originalPlaylist.link;

                                playlist = expander.addTracks(stations, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // If the expander was cancelled while building, the result is dropped and
                // currentPlaylist stays the original.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the original playlist before currentPlaylist switches to
                    // the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Radio205710_PlaylistManager.getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((Radio205710_PlaylistManager.getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((Radio205710_PlaylistManager.getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still in onHandleIntent; super still queues the CANCEL intent, which
     * onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((Radio205710_PlaylistManager.getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The loader and expander are marked before the stop request, so onDestroy finds
                // them already cancelled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
