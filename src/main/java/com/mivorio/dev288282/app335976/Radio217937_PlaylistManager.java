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
 * An {@link IntentService} to load, expand and save a playlist.
 *
 * The calling class builds the relevant {@link Intent intent} by calling
 * {@link #buildLoadIntent(android.content.Context, String) the intent builder}
 * and then posts this to the service object.
 */
public class Radio217937_PlaylistManager extends IntentService {
    /** The intent action for loading a playlist */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /** The intent action for expanding the loaded playlist */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /** The intent action for saving the loaded playlist */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /** The intent action for cancelling any current load/expand operation */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /** The intent parameter name for the filename for saving/loading */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";

    /** The intent parameter name for the number of milliseconds before a
     * saved playlist is considered out-of-date when loading.
     * N.B. Not used when expanding. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The intent parameter name for the status reported with a broadcast */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";

    /** The intent parameter name for the ID of the affected playlist */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";

    /** The intent parameter name for the resource ID of the array of file names or URLs */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";

    /** The intent parameter name for the resource ID of the array of track titles */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";

    /** The intent parameter name for the resource ID of the array of track descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The intent parameter name for the resource ID of the array of track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The intent parameter name for the flag requesting a save after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The name of the shared preferences holding the current state */
    private static final String PREFS_NAME =
            "com.mivorio.dev288282.app335976.Radio217937.PlaylistManager";

    /** The key for a shared preference containing the current state */
    private static final String PREFS_STATUS = "STATUS";

    /** The current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The current loader, retained so that any load can be cancelled */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** The current expander, retained so that any expansion can be cancelled */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** A local broadcast manager for sending & receiving broadcasts within the app */
    private LocalBroadcastManager broadcastManager;

    /** Local reference the loaded playlist. */
    private static Playlist loadedPlaylist;

    /** Flag set if the current loading/expanding has been cancelled */
    private volatile boolean cancelled;


    /**
     * Builds and returns an {@link Intent} to load a playlist without an age limit.
     * @param context the context
     * @param filename the filename containing the saved playlist to load
     * @return the load intent
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so only this service receives the action.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio217937_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit. Without this extra, onHandleIntent falls back to a one-day
        // limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    /**
     * Creates the service, naming its worker thread.
     */
    public Radio217937_PlaylistManager() {
        // IntentService runs its intents one at a time on a worker thread with this name.
        super("Radio217937_PlaylistManager");
    }


    /**
     * Loads a playlist from the given filename.
     * The playlist's age is checked against the given maximum age; will not return a playlist
     * if out-of-date. The resulting status is recorded.
     * @param filename the filename from which the playlist is to be loaded
     * @param maxAge the maximum age for a load playlist to be considered uptodate; 0 or less for no limit
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent reading does not count towards the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On a cancelled or failed read with no exception, the status stays as the caller
                // set it (LOADING) and null is returned.
                if (!playlistLoader.isCancelled() && (playlistLoader.hasFailed() != true)) {
                    // Playlist has been successfully loaded; now check if it is uptodate
                    long age = now - playlistLoader.timestamp;
                    // playlist has to be recent enough but an invalid mtime clock may be used
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told of the playlist here, before the caller
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, of which FileNotFoundException is a
                // subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current state of loading playlist
     * @param activity the activity being checked
     * @return The {@link PlaylistStatus loading state} for the playlist or {@link PlaylistStatus#UNKNOWN} if unknown
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        // Get preference instance
        SharedPreferences sharedPref = activity.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        // Get the most recently requested status, ignoring failures to read
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // If the key has never been written, the result stays UNKNOWN.
        if ((sharedPref != null) && sharedPref.contains(PREFS_STATUS)) {
            String statusName = sharedPref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored value is written by saveStatusPref using name(), so it maps back to the
            // same constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * @return The action name prefix used for the actions & broadcasts
     */
    public static String getActionPrefix () {
        // Every action and broadcast name starts with this, so receivers must register with the
        // same prefix.
        return "com.mivorio.dev288282.app335976.Radio217937.PlaylistManager.";
    }


    /**
     * Sets the globally-access loaded (and possibly expanded) playlist
     * @param playlist the playlist reference to be kept for global access
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so the reference outlives any one service instance and is shared with callers in
        // the same process.
        loadedPlaylist = playlist;
    }


    /**
     * Saves a playlist to the given filename.
     * Updates the current status so that progress can be monitored.
     * @param playlist the playlist to be saved
     * @param filename the filename where the playlist is to be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Playlist filename; attempt save
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader kept from any earlier load, so a cancel now reaches the
            // writer instead.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // With all else failing, errors saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Save errors carry only the filename, never a playlist ID.
        broadcastError(filename, null);
    }

    /**
     * Sets a status for the current load/expand/save operation
     * @param status the status to be recorded
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves this instance. The preference lets readStatus report progress to other
        // components.
        saveStatusPref(PREFS_STATUS, status);
    }


    /**
     * Broadcasts the local action that a playlist has been saved.
     * @param filename the filename to which the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the current status for the current load/expand/save operation
     * @param key the preference key used to save the information
     * @param status the status to be recorded
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        // Get preference instance
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Write to preferences (ignoring failure to write to preferences)
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made straight after sees the
                // new value. The result is ignored.
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts appropriate error action on local intent channel
     * @param filename the filename to or from which the loading/saving was attempted
     * @param playlistId the playlist ID that was being expanded
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers set the error status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return The currently-loaded (possibly expanded) playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * @param activity the activity being checked
     * @return Whether a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper activity) {
        // Reads the stored preference, not the field, so it works without a handle on the service.
        return (readStatus(activity) == PlaylistStatus.EXPANDING);
    }


    /**
     * Indicates whether a playlist is currently being loaded or expanded.
     * @param activity the activity being checked
     * @return Whether a playlist is currently being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Indicates whether a playlist is currently being saved or expanded.
     * @param activity the activity being checked
     * @return Whether a playlist is currently being saved or expanded.
     */
    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancel an active load, but never interrupt a save
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is cancelled by setting its state directly. The expander below has a
            // cancel method.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel expansion if active
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        // Allow Service functionality to complete
        super.onDestroy();
    }


    /**
     * Loads, expands or saves a playlist as specified in intent.
     *
     * An expand intent carries the following extras:-
     *   EXTRA_FILES_RES_ID resource ID for array name for array of file names or URLs
     *   EXTRA_TITLES_RES_ID resource ID for array name for array of titles for the tracks
     *   EXTRA_DESCRIPTIONS_RES_ID resource ID for array name for array of descriptions for the tracks
     *   EXTRA_TRACK_TYPES_RES_ID resource ID for array name for array of types for the tracks
     *   EXTRA_SAVE_AFTER_EXPANDING Set true to save playlist after expanding
     *
     * Once the playlist is loaded, it broadcasts a local action with extra EXTRA_PLAYLIST_ID to
     * indicate the newly loaded playlist. The actual loaded playlist must be retrieved by the
     * consumer using {@link #getLoadedPlaylist()} during processing of the local intent.
     *
     * @param intent The intent containing the request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Intents queued behind this one wait until it returns.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so a later replacement does not change which
                // playlist is expanded.
                Playlist unexpanded = loadedPlaylist;
                if (unexpanded == null) {
                    // Nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpanded.id;

                // Build the relevant localised data arrays for the expansion
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. A null filename still
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // Once set by a cancel intent, this flag stays true for the life of this service
                // instance.
                if (cancelled) {
                    // Already cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;

                } else if (unexpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create a new expander
                        playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                        if (playlistExpander != null) {
                            // Expand
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] desc = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            // Carries the link, the source and the playback modes over to the
                            // expanded playlist.
                            playlistExpander.link = unexpanded.link;
                            playlistExpander.repeatMode = unexpanded.repeatMode;
                            playlistExpander.shuffleMode = unexpanded.shuffleMode;
                            playlistExpander.source = unexpanded.source;

                            playlist = playlistExpander.addTracks(files, titles, desc, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expansion is never reported as
                // expanded even if it returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // Expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (playlist != null) {
                    // Expanded a playlist correctly; report its reference
                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass the playlist on to the audio service
                    AudioService.onPlaylistExpanded(unexpanded);

                    if (playlist != null) {
                        // Broadcast an update to local members
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, so receivers calling getLoadedPlaylist get
                        // the expanded playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save if requested
                    if (saveAfterExpanding) {
                        // The status moves on to SAVING and then SAVED or ERROR_SAVING,
                        // overwriting EXPANDED.
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // Unable to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. buildLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    // No file to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Any cancellation, by flag, loader or expander, takes priority over a loaded
                // result.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    // Operation was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    // Playlist has been loaded; broadcast an update to local members
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers can fetch the playlist while
                        // handling it.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // Unable to load; indicate that a new file must be loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                    // read failed without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Attempt to save playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently loaded. If nothing is loaded, the result is
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // No action required; handled by onStartCommand
            }
        }
    }


    /**
     * Cancels and stops the service when a cancel intent arrives, before normal processing.
     *
     * @param intent The start intent is used to be notified that loading is to be cancelled
     * @param flags Not used
     * @param startId Not used
     * @return The superclass's return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job
        // already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stop this service
            stopSelf();
        }
        // The cancel intent is still queued by the superclass and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
