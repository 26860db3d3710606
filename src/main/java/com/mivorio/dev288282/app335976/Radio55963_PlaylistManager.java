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
 * Run-time model for a PlaylistData. Response to intent messages to save the current PlayListData,
 * load the default PlayList, etc.
 */
public class Radio55963_PlaylistManager extends IntentService {
    public static final String SHARED_PREFS = "com.mivorio.dev288282.app335976.Radio55963.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    /**
     * These fields are volatile because onStartCommand sets them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Prefix of all action and broadcast names. */
    public static final String ACTION_ROOT = "com.mivorio.dev288282.app335976.Radio55963.PlaylistManager.";

    /** Prefix of all extra keys. */
    public static final String EXTRA_ROOT = "com.mivorio.dev288282.app335976.PlaylistManager.";

    /** Defined action identifier for intents: Will load. a single playlist */
    public static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";

    /**
     * Defined action identifier for intents: Will save the given playlist in Playlist format
     * to the defined playlist filename.
     */
    public static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
    /** Broadcast action indicating that the playlist was saved successfully. */
    public static final String BCAST_SAVE = ACTION_ROOT + "broadcast.PLAYLIST_SAVED";

    /**
     * Defined action identifier for intents: expand the current playlist from a more compact
     * format. The following extras are expected with this action:
     *
     * {@code EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
     * EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILENAME} (optional)
     */
    public static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";

    /** Defined action identifier for intents: cancels a running load or expansion. */
    public static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

    /** Defined extra key for current status of the playlist: Success, failed, unable to load, etc. */
    public static final String EXTRA_STATUS = EXTRA_ROOT + "extra.STATUS";

    /** Defined extra key for filename to use for save and load actions. */
    public static final String EXTRA_FILENAME = EXTRA_ROOT + "extra.FILENAME";

    /** Defined extra key for the id of the playlist. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "extra.PLAYLIST_ID";

    /** Defined extra key for resource id of expanded PlaylistData file names. */
    public static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "extra.FILES_RES_ID";

    /** Defined extra key for resource Id of expanded PlaylistData track titles. */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "extra.TITLES_RES_ID";

    /** Defined extra key for resource Id of expanded PlaylistData track descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "extra.DESCRIPTIONS_RES_ID";

    /** Defined extra key for resource Id of the track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "extra.TRACK_TYPES_RES_ID";

    /** Defined extra key that, when true, means to save the expanded playlist to the given file. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "extra.SAVE_AFTER_EXPANDING";

    /** Defined extra key for the maximum age millisec of the file. */
    public static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_ROOT + "extra.MAX_AGE_MILLISECS";

    /** Broadcast action indicating that the playlist was loaded. */
    public static final String BCAST_PLAYLIST_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action indicating that processing of the given playlist was completed, but with errors that
     * prevented the playlist in the app being replaced.
     */
    public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action indicating that a playlist is now in the expanded format. */
    public static final String BCAST_PLAYLIST_EXPANDED = ACTION_ROOT + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action indicating that loading, expanding or saving the playlist failed or was cancelled. */
    public static final String BCAST_ERROR = ACTION_ROOT + "broadcast.ERROR";

    /**
     * The playlist that's presently in memory. See the status to know if it's expanded, had an error, etc.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /** Create a new PlaylistManager. */
    public Radio55963_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Radio55963_PlaylistManager");
    }

    /**
     * Create an intent to load from the given filename this playlist manager.
     *
     * @param context Current context, e.g. activity, service or whatever
     * @param filename Filename to load.
     * @return a new Intent suitable for use to reload this playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context,
                Radio55963_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off in loadFromFile.
        load.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return load;
    }

    /**
     * Loads the given playlist for the given file.
     *
     * @param filename the file name to load
     * @param maxAgeMillis maximum age of the file; 0 or less accepts a file of any age
     * @return the newly loaded playlist, or {@code null} if it could not be loaded or the file is too old
     */
    private Playlist loadFromFile(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed open sets no status here, so the status stays LOADING and
                // null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAgeMs = loadTimestamp - loader.timestamp;
                    // A positive limit rejects files older than the limit and files stamped in the
                    // future; 0 or less skips the check. Example: limit 86400000 and a file
                    // written 25 hours ago gives age 90000000, so the status is STALE and null is
                    // returned.
                    if (maxAgeMillis > 0 && (fileAgeMs < 0 || fileAgeMs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller checks for cancellation and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Retrieve the current loading status.
     *
     * @param context Current context, e.g. activity, service or whatever.
     * @return the current loading status, or PlaylistStatus.UNKNOWN if no status has been set
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws if the stored text is not the name of a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** The prefix of all action and broadcast names. */
    public static String getActionPrefix() {
        return ACTION_ROOT;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Only the in-memory copy changes; nothing is written to disk or prefs.
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to the given file.
     *
     * @param playlist Playlist to save (required)
     * @param filename Filename to use for saving (required)
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Needs a non-null playlist and a non-empty filename; otherwise the status becomes
        // ERROR_SAVING and an error is broadcast with the given filename, which may be null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update the current status of this playlist.
     *
     * @param status the playlist status, e.g. loading, loaded, etc.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds broadcast extras and the prefs feed the static status queries; both must
        // change together.
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Tell everybody that your playlist file was saved!
     *
     * @param filename the local name of the playlist file
     */
    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BCAST_SAVE);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saved);
    }

    /** Writes the given status to the shared prefs under the given key. */
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus callers in other components see the
                // new value at once.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error when loading, expanding or saving a playlist.
     *
     * @param filename the associated playlist file name that caused the error, or {@code null}
     * @param playlistId the associated playlist id that caused the error, or {@code null}
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent error = new Intent();
        error.setAction(BCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status just before calling this, so the extra carries the reason for the
        // failure.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Gets the most recently set playlist.
     *
     * @return the playlist that's loaded now in memory; it may be null!
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells whether the playlist is expanding.
     *
     * @param context the current context
     * @return whether the playlist is expanding right now
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether the playlist is loading.
     *
     * @param context the current context
     * @return whether the playlist is loading right now
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Expansion counts as loading, so this is true for both states.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether the playlist is saving or expanding.
     *
     * @param context the current context
     * @return true if the playlist is saving or expanding right now
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus loadState = readStatus(context);
        return loadState == PlaylistStatus.SAVING || loadState == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast stays inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On destroy, stop loading or expanding the playlist.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running; only loading or expansion work is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     *
     * @param intent the intent describing the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio55963_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent always
                // passes 0, so its loads accept any age.
                long maxAgeMs = intent.getLongExtra(Radio55963_PlaylistManager.EXTRA_MAX_AGE_MILLISEC,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadFromFile(filename, maxAgeMs);
                    // A cancel that arrived during the load wins: the result is dropped,
                    // currentPlaylist is unchanged and an error is broadcast instead.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load;
                            // it is static, so every instance shares it.
                            currentPlaylist = newPlaylist;

                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadFromFile left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once so a concurrent setCurrentPlaylist cannot change
                // the basis partway through.
                final Playlist basisPlaylist = currentPlaylist;
                if (basisPlaylist != null) {
                    final String playlistId = basisPlaylist.id;

                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(Radio55963_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio55963_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descRes = intent.getIntExtra(Radio55963_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(Radio55963_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(Radio55963_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean alsoSave = !"".equals(saveFilename)
                            && intent.getBooleanExtra(Radio55963_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basisPlaylist.id);
                        return;
                    } else if (basisPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basisPlaylist.id, basisPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] desc = res.getStringArray(descRes);
                                String[] types = res.getStringArray(typesRes);
                                expander.path = basisPlaylist.folder;
                                expander.description = basisPlaylist.description;
                                expander.link = basisPlaylist.link;
                                expander.shuffleMode = basisPlaylist.shuffleMode;
                                expandedPlaylist = expander.addTracks(files, titles,
                                        desc, types).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basisPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expanded);
                        }
                        if (alsoSave) {
                            // The save runs after EXPANDED was broadcast and overwrites the status
                            // with SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No basis playlist in memory means nothing to expand, so no playlist id is
                    // sent.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Radio55963_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore here... handle in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here on the main thread because queued intents reach onHandleIntent
        // only after the current one finishes, too late to stop it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
