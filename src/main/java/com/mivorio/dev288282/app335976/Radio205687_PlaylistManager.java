/*
 * Loads, expands and saves a playlist on this IntentService's single worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Progress is kept in a volatile
 * status field and also persisted in private SharedPreferences under "STATUS", so the static
 * is/getStatus helpers can read it through any ContextWrapper. A load or expand that succeeds
 * stores its result in the static currentPlaylist, which the expand and save actions then read, so
 * they need a prior load or setCurrentPlaylist. Cancel intents act at once in onStartCommand on
 * the main thread, and onDestroy also stops a running loader or expander.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio205687_PlaylistManager extends IntentService {
    
    /**
     * Actions and broadcasts share one prefix while extras use a different one, so callers and
     * receivers must use these constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX
            = "com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.";

    private static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_PREFIX
            = "com.mivorio.dev288282.app335976.PlaylistManager.extra.";

    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX
            = "com.mivorio.dev288282.app335976.Radio205687.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance; it is written on the worker thread by the
     * loaded and expanded broadcasts and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * The broadcasts copy this field into EXTRA_STATUS, so setStatus must run before each
     * broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the load and expand paths after
     * their work.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    public Radio205687_PlaylistManager() {
        super("Radio205687_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service that the caller still has to start;
     * onHandleIntent reads the file name back from EXTRA_FILENAME.
     */
    static Intent createLoadIntent (Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                ctx, Radio205687_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the loader ends neither cancelled nor failed and the age check
     * passes; then status becomes FRESH and AudioService is told. Every other path returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so that time spent loading does not add to the computed age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A positive maxAge rejects playlists older than it (or dated in the future)
                    long age = now - playlistLoader.timestamp;
                    // For example, with maxAge 86,400,000 (one day) and a file stamped 90,000,000
                    // ms ago, the result is STALE and playlist stays null. That leads to a NOT_LOADED
                    // broadcast that carries status STALE.
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the cancel check in onHandleIntent;
                        // currentPlaylist is set later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // A loader that is both cancelled and failed reaches this branch and gets
                    // ERROR_LOADING.
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // If the loader reports cancelled without throwing, newStatus stays null and the
        // status is left as it was.
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }

    static void setCurrentPlaylist (Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work without a running service instance and
     * return whatever status was last committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the preferences name must match the one in
     * saveStatus.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The status is stored as the enum name. Renaming a PlaylistStatus constant makes a
                // value stored under the old name throw in valueOf.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Updates the field, which the broadcasts use, and the stored copy, which the static helpers
     * read.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus state) {
        SharedPreferences prefs
                = getSharedPreferences("com.mivorio.dev288282.app335976.Radio205687.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, state.name());
            // commit writes synchronously, so the new status is stored before the following
            // broadcast goes out.
            editor.commit();
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager
                = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, while the expander has its own
        // cancel method.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistBuilder != null) &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the max age defaults to one day. createLoadIntent always
                // sends 0, which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends with ERROR_LOADING; broadcastError then leaves out the
                // file name extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // A leftover playlistBuilder from an earlier expand in this instance is checked as
                // well. Any cancel flag replaces a FRESH result with CANCELLED_LOADING, and no
                // loaded broadcast is sent, so currentPlaylist stays unchanged.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    broadcastPlaylistLoaded(newPlaylist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from a prior load or setCurrentPlaylist; without
                // one it ends with ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String playlistId = oldPlaylist.id;
                // All four array IDs are expected in the intent; a missing one defaults to 0,
                // which getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name. A null name still passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(saveAs)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources r = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    r = getResources();
                }
                String[] filenames;
                String[] titles;
                String[] descs;
                String[] types;
                if (r != null) {
                    playlistBuilder = new Playlist.PlaylistExpander
                        (oldPlaylist.id, oldPlaylist.title);
                    if (playlistBuilder != null) {
                        filenames = r.getStringArray(filesResId);
                        titles = r.getStringArray(titlesResId);
                        descs = r.getStringArray(descsResId);
                        types = r.getStringArray(typesResId);
                        playlistBuilder.description = oldPlaylist.description;
                        playlistBuilder.imageUrl = oldPlaylist.imageUrl;
                        playlistBuilder.author = oldPlaylist.author;
                        playlistBuilder.link = oldPlaylist.link;

                        // The four arrays are passed in parallel. The new playlist keeps the old
                        // id and title and copies the description, image URL, author and link.
                        newPlaylist = playlistBuilder.addTracks(filenames, titles, descs, types).build();
                    }
                }
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, while the broadcast and
                    // currentPlaylist receive the new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        broadcastPlaylistExpanded(newPlaylist, playlistId);
                    }
                    if (save) {
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        savePlaylist(newPlaylist, saveAs);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty name. Success sets SAVED and sends the saved
     * broadcast, and an IOException sets ERROR_SAVING and sends an error carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String saveAs) {
        if (playlist != null
                && saveAs != null && !"".equals(saveAs)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is assigned to playlistLoader so that onDestroy, which sees status SAVING,
            // leaves this save alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, saveAs);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveAs);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveAs, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveAs, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated only here and in broadcastPlaylistExpanded, so it changes
        // exactly when a success broadcast is sent.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why the load gave no playlist, for example STALE, NOT_FOUND
        // or ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String oldId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String oldId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field set just before this call. The file name and playlist id
        // are added only when they are non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (oldId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, oldId);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
