/*
 * Runs playlist work as a queued background service: load intents read a playlist file through
 * PlaylistLoader, expand intents rebuild the current playlist with tracks from string-array
 * resources through PlaylistExpander, and save intents write the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * status helpers can report progress to any component. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name. The loaded or expanded playlist is kept in a
 * static field shared with callers. Cancel intents bypass the queue in onStartCommand and mark the
 * running loader and expander as cancelled.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager extends IntentService {
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance while the
     * process lives; it is read and replaced through getPlaylist and setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the persisted status; volatile because onHandleIntent writes it on the worker thread
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; checked after the blocking load and before an expansion starts.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Name of the preference file holding the single STATUS key; readStatus and putStatus must use
     * the same name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    private static final String KEY_PREFIX =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586614435_d1bb57c10d.PlaylistManager.";

    private static final String ACTION_LOAD =
            KEY_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            KEY_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            KEY_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =
            KEY_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String EXTRA_PREFIX =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager() {
        super("Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager");
	}

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers the save that follows an expansion when EXTRA_SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus, so callers need no running service. Returns UNKNOWN
     * when nothing is stored. valueOf throws IllegalArgumentException if the stored string is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(
            PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * KEY_PREFIX also prefixes every action and broadcast name, so callers can match those names
     * against it.
     */
    public static String getActionPrefix() {
        return KEY_PREFIX;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so receivers must register with
        // LocalBroadcastManager to hear results; it is set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so its loader is not marked cancelled; a load or
        // expansion that is still running or pending is cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, so a load, an
        // expansion and a save never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                Playlist newPlaylist = null;

                // A null or empty filename fails at once with ERROR_LOADING; otherwise maxAge (one
                // day unless given, 0 from createLoadIntent) controls the staleness check in
                // loadPlaylist.
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            
                // A cancelled load is reported as CANCELLED_LOADING even if a playlist was read,
                // and the static playlist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    // We were cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a load that succeeded and
                            // was not cancelled.
                            setPlaylist(newPlaylist);
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING. A stopped loader
                        // also gives ERROR_LOADING. EXTRA_STATUS tells the receiver which.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expansion; with none,
                // it reports ERROR_EXPANDING without a playlist id.
                Playlist oldPlaylist = getPlaylist();
                Playlist newPlaylist = null;

                String playlistId = null;
    
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so callers must
                    // pass all four arrays.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
    
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    if (cancelled) { // we were cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
    
                        if (resources != null) {
                            // The expander copies the id, title, description, link, author and
                            // image URL from the old playlist, so only the tracks differ;
                            // addTracks takes the four arrays side by side.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
    
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
    
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
    
                                newPlaylist = expander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                            }
                        }
                    }
    
                    if (expander != null && expander.isCancelled()) {
                        // we were cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist before currentPlaylist is
                        // replaced by the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
    
                        if (newPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(newPlaylist);
                            result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is handled, so a save queued
                // after a load or an expansion writes that result; a null playlist ends in
                // ERROR_SAVING.
                final Playlist playlist = getPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or an expansion already running on the worker thread; the cancel
            // intent is still queued, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                
                // Stopping leads to onDestroy, which again cancels any running or pending loader
                // or expander unless a save is in progress.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load intent with the staleness check turned off, so a playlist of any age is
     * loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1586614435_d1bb57c10d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no maximum age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every status change is persisted with commit, which writes synchronously, so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences prefs = getSharedPreferences(
            PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, statusToSave.name());
                    editor.commit();
            }
        }
    }

    /**
     * The broadcast reports the current status name, so callers must set the failure status first;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Cancelled or stopped loads return null. A stopped load records ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or stopped
                    if (!loader.isCancelled()) {
                        // Only a stopped load changes the status here; a cancelled one stays
                        // LOADING until onHandleIntent sets CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;

                    // With maxAge 86,400,000 (one day) and a file timestamp 90,000,000 ms before
                    // now, age exceeds maxAge, so the result is STALE with no playlist; a
                    // timestamp later than now gives a negative age and is also STALE, while
                    // maxAge 0 accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for FRESH loads.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING.
        boolean errorSaving = playlist == null || filename == null || "".equals(filename);

        if (!errorSaving) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds this save's loader, so a cancel intent acts on it, while
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // The flag sends an IOException through the shared error path below, which
                    // reports ERROR_SAVING.
                    errorSaving = true;
                }
            }
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
