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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio180270_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts start with this prefix, but EXTRA_ names use a different namespace,
     * so filtering on getActionPrefix() matches actions and broadcasts only.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.";
    static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.action.CANCEL";

    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Radio180270.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_PLAYLIST_AGE = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours: 1000 ms * 60 * 60 * 24 = 86400000. Used only when a LOAD intent has no max-age
     * extra.
     */
    static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so the playlist outlives each service instance; IntentService is recreated per run,
     * while the cancel flag below resets with it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Radio180270_PlaylistManager() {
        super("Radio180270_PlaylistManager");
    }

    /**
     * Create an {@link Intent} for loading a playlist.
     *
     * @param context  Context to initialize {@link Intent}.
     * @param filename Name of file to load playlist data from.
     * @return Initialized {@link Intent}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio180270_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents from here load
        // a file of any age.
        i.putExtra(EXTRA_MAX_PLAYLIST_AGE, (long) 0);
        return i;
    }

    /**
     * Load a playlist and build an {@link Playlist}.
     *
     * @param filename Name of file to load playlist data from.
     * @param maxAge   Maximum age allowed for loaded lists, in milliseconds.
     * @return Playlist that was loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Time is taken before the load, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // if cancelled while loading, return null instead
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                long delta = now - loader.timestamp;

                // don't load if too old
                if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // build playlist
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist here, before onHandleIntent checks for
                // cancellation and before the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch; FileNotFoundException is a subclass,
                // and swapping the order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read status from preferences.
     * @param context Context used to access preferences.
     * @return Status.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is kept in preferences so the static isLoadingOrExpanding-style queries can read
        // it without a service instance.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // A stored string that is not a PlaylistStatus constant name makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Get prefix used with intent actions.
     * @return Prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set current playlist.
     * @param playlist {@link Playlist} to set as current.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist.
     *
     * @param playlist Playlist to save.
     * @param filename File to write playlist data to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;

        // do/while(false) lets any failed step break out to the single error report below; error
        // stays true unless every step is reached.
        do {
            if (playlist == null || filename == null || "".equals(filename)) {
                break;
            }

            // While the status is SAVING, onDestroy leaves the loader's state alone.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }

            setStatus(PlaylistStatus.SAVED);

            sendPlaylistSavedBroadcast(filename);

            error = false;
        } while (false);

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Set status.
     *
     * @param status Status to set.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Every change is persisted as well as kept in the field, so other components reading
        // preferences see the same state.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Send a broadcast, notifying receivers playlist has been saved.
     *
     * @param filename File that playlist was written to.
     */
    private void sendPlaylistSavedBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save status to preferences.
     *
     * @param key    Name of preference key.
     * @param status Status to save.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously. This runs on the IntentService worker thread, so
                // the main thread is not blocked.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast with information on why an operation has failed.
     *
     * @param filename   Filename that is part of the error.
     * @param playlistId Playlist ID that may be part of the error.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so callers must call setStatus before sending.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get current playlist.
     * @return Current {@link Playlist}, or null if not set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicate if service is currently expanding or not.
     * @param context Context used to access saved state.
     *
     * @return True if service is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate if service is currently loading or expanding.
     * @param context Context used to access saved state.
     *
     * @return True if service is loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate if service is currently saving or expanding.
     * @param context Context used to access saved state.
     *
     * @return True if service is saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class depends on this being set here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if saving or completed, don't cancel (it's too late)
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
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
                final long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals counts: the flag set in onStartCommand, or a
                    // cancelled loader or expander.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            handleActionLoad(filename, playlist);
                        } else {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Reports the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader ended without building
                            // a playlist.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Cancellation overrides any status loadPlaylist set, even if it built a
                        // playlist; the playlist is then not made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource IDs must be supplied. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, and the default
                    // is 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveFlag = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    do {
                        // check for cancel
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, playlist.id);
                            return;
                        }

                        if (playlist == null) {
                            break;
                        }

                        Resources resources = getResources();
                        if (resources == null) {
                            break;
                        }

                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Reads the volatile field once, so all settings go to the same
                            // expander even if the field is replaced.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.link = playlist.link;

                            expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    } while (false);

                    // A cancel wins over a finished result: the expanded playlist is discarded,
                    // not made current and not saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion; the
                        // expanded one becomes current in handleActionExpand.
                        AudioService.onPlaylistExpanded(playlist);
                        handleActionExpand(expandedPlaylist);
                        if (saveFlag) {
                            // Saving happens only after the EXPANDED broadcast has gone out.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before any check. savePlaylist replaces it with ERROR_SAVING if
                // there is no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handle load action.
     * @param filename Name of file that was loaded.
     * @param playlist Playlist that was loaded.
     */
    private void handleActionLoad(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast, so receivers calling getCurrentPlaylist see the
            // new playlist.
            Radio180270_PlaylistManager.setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Handle expand action.
     * @param playlist Playlist that was expanded.
     */
    private void handleActionExpand(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            Radio180270_PlaylistManager.setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while another intent is still running. The queued CANCEL is ignored in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this instance's life, so any intent still handled
                // here takes the cancelled path.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Called without a start ID, so the service stops even if other start requests are
                // pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
