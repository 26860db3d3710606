/*
 * Runs playlist work in turn on the IntentService worker thread. A LOAD intent reads a playlist
 * file and checks its age. An EXPAND intent builds a new playlist from string-array resources on
 * top of the current one, and SAVE writes the current playlist to a file. Each step stores its
 * PlaylistStatus both in a field and in shared preferences, which readStatus and the isLoading,
 * isExpanding and isSaving helpers read back. Results and errors go out as local broadcasts whose
 * extras carry the filename, playlist id or status name. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the service and cancels the live loader or
 * expander.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously handles the loading and expanding of a playlist.
 * <p/>
 */
public class Radio91890_PlaylistManager extends IntentService {
    /**
     * The Playlist that has been loaded.
     */
    private static Playlist currentPlaylist;
    /**
     * The status of loading/expanding.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used to load & expand the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, so it is volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate; every broadcast path uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never cleared, so it also cancels any LOAD or EXPAND this
     * instance handles later.
     */
    private volatile boolean cancelled;

    public Radio91890_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio91890_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 makes loadPlaylist accept
     * the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i;
        i = new Intent("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.LOAD", null, context,
                Radio91890_PlaylistManager.class);
        i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 skips the staleness check.
        i.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }


    /**
     * Loads & parses the playlist.
     */
    private Playlist loadPlaylist(String assetName, long maxAge) {

        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, assetName);
                // A cancelled load leaves playlist null and does not change the status, so it stays
                // LOADING when called from onHandleIntent. A failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Data older than maxAge (or from the future) counts as stale.
                    long age = now - loader.timestamp;
                    // Example: maxAge 86400000 with data saved 3600000 ms ago gives age = 3600000,
                    // which is fresh. A timestamp one second ahead gives age = -1000, which is
                    // stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Only data that passes the age check is turned into a Playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service hears of the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException x) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param context
     * @return The status of the last load/expansion.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been written.
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        // Same preferences file that saveStatusPref writes, so any component with a ContextWrapper
        // can read the service's latest status.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev288282.app335976.Radio91890.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
                // constant.
                state = PlaylistStatus.valueOf(statusName);
            }
        }
        return state;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.";
    }

    /**
     * @param currentPlaylist The currently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // The field is static, so the playlist outlives the service instance and is what later
        // EXPAND and SAVE requests work on.
        Radio91890_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the Playlist to the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails before any file is touched; broadcastError leaves out the
        // filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Stored before the write starts, so pollers see the save in progress.
        setStatus(PlaylistStatus.SAVING);
        try {
            // Replaces the loader field with one wrapping the playlist to write; onDestroy does
            // not cancel the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            loader.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that read the status see the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the STATUS extra of broadcasts; the preference feeds readStatus.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * @param key
     * @param status
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev288282.app335976.Radio91890.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant name, which readStatus turns back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step of
                // this worker runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the field's value at the time of the call, so setStatus has to come before
        // broadcastError, as it does at every call site here.
        broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * @return Returns the currentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context
     * @return True if the Playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context
     * @return True if the Playlist is being loaded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context
     * @return True if the Playlist is being saved.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, when the loader is
        // the one writing a file; a live expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is one day; createLoadIntent passes 0 to turn the
                // check off.
                long max_age = intent.getLongExtra(
                        "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // Load the playlist
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status for each outcome except a cancel.
                playlist = loadPlaylist(filename, max_age);

                // If cancelled, return now.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent response = new Intent();
                        response.setAction(
                                "com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set our current playlist
                        currentPlaylist = playlist;

                        response.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                        response.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        // Broadcast response.
                        broadcaster.sendBroadcast(response);
                    }
                } else {
                    // Covers NOT_FOUND, ERROR_LOADING (including a failed load) and STALE.
                    final Intent response = new Intent();
                    response.setAction(
                            "com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra tells receivers why nothing was loaded.
                    response
                            .putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
                    response.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(response);
                }
            } else if ("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.EXPAND".equals(action)) {
                // Stays null unless expansion builds a playlist; null leads to ERROR_EXPANDING
                // below.
                playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // to be expanded
                final Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    final boolean willSavePlaylistAfterExpanding;
                    final String filename;
                    final String oldPlaylistId;
                    // All four resource ids must be supplied, because a missing extra gives 0,
                    // which names no resource, and getStringArray throws for it.
                    final int files_res_id = intent.getIntExtra(
                            "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra(
                            "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res_id = intent
                            .getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent
                            .getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                    // Kept so the error broadcasts after expansion still name the playlist that
                    // was being expanded.
                    oldPlaylistId = playlistToBeExpanded.id;
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    willSavePlaylistAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else if (playlistToBeExpanded != null) {
                        // Get metadata
                        Resources res = getResources();
                        if (res != null) {

                            // Expand
                            expander = new Playlist.PlaylistExpander(
                                    playlistToBeExpanded.id,
                                    playlistToBeExpanded.title);
                            if (expander != null) {

                                String[] files = res
                                        .getStringArray(files_res_id);
                                String[] titles = res
                                        .getStringArray(titles_res_id);
                                String[] descriptions = res
                                        .getStringArray(descriptions_res_id);
                                String[] trackTypes = res
                                        .getStringArray(track_types_res_id);

                                expander.description = playlistToBeExpanded.description;
                                expander.imageUrl = playlistToBeExpanded.imageUrl;
                                expander.author = playlistToBeExpanded.author;
                                expander.link = playlistToBeExpanded.link;

                                playlist = expander.addTracks(
                                        files, titles, descriptions,
                                        trackTypes)
                                        .build();

                            }
                        }

                    }

                    // If cancelled, return now.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToBeExpanded);

                        // Expanding was successful.
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(
                                    "com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set our current playlist
                            currentPlaylist = playlist;

                            response.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            // Broadcast response
                            broadcaster.sendBroadcast(response);
                        }

                        if (willSavePlaylistAfterExpanding) {
                            // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the Playlist
                final String filename = intent
                        .getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                ;// Cancelling is handled in onStartCommand.
            }

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while an earlier request may
        // still be running on the worker, so this is where a cancel can reach live work.
        if (intent != null
                && "com.mivorio.dev288282.app335976.Radio91890.PlaylistManager.action.CANCEL".equals(intent
                .getAction())) {
            cancelled = true;
            // Stop the loader
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Stop the expander
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service runs onDestroy, which cancels the loader and expander again;
            // the CANCEL intent is still queued below, but onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
