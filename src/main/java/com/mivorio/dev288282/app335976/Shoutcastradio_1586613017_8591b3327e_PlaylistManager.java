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

/**
 * An IntentService: LOAD, EXPAND and SAVE run one at a time on its worker thread. The status is
 * kept in shared preferences, and the playlist in a static field shared by all instances.
 */
public class Shoutcastradio_1586613017_8591b3327e_PlaylistManager extends IntentService {

    // Names of intent actions & extras.
    public static final String ACTION_LOAD =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLIS =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME =
            "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager";

    // Default maximum playlist age before reloading.
    private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

    // Set when a cancel request is received.
    private volatile boolean cancelled;

    // The status of the most recently performed operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Class that loads & saves playlists.
    private volatile Playlist.PlaylistLoader playlistLoader;

    // Class that expands playlists.
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Manager used to broadcast intents.
    private LocalBroadcastManager broadcastManager;

    // The loaded playlist.
    private static Playlist loadedPlaylist;

    /**
     * Creates an intent that starts this service to load a playlist. If the service is
     * already performing a task this action will be queued.
     *
     * @param context Context.
     * @param fileName Filename of playlist.
     * @return The intent.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586613017_8591b3327e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of zero loads the playlist regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Gets the status of the most recently performed operation by this service.
     *
     * @param context Context.
     * @return The status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Load status from preferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // Before any operation has stored a status, UNKNOWN is returned.
            if (settings.contains("STATUS")) {
                String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that matches no PlaylistStatus
                // constant, so stored names must match the enum. setStatus writes name().
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Gets whether the service if currently performing the expansion of a playlist.
     *
     * @param context Context.
     * @return TRUE if expanding, FALSE otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the last stored status; onDestroy does not rewrite it.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the service if currently performing the loading or expansion
     * of a playlist.
     *
     * @param context Context.
     * @return TRUE if loading or expanding, FALSE otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets whether the service if currently performing the saving or expansion
     * of a playlist.
     *
     * @param context Context.
     * @return TRUE if saving or expanding, FALSE otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets the prefix used for this services <code>Intent</code>s.
     *
     * @return The prefix.
     */
    public static String getPackagePrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ names only; the EXTRA_ names use a
        // shorter prefix.
        return "com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.";
    }

    /**
     * Gets the loaded playlist.
     *
     * @return The playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the loaded playlist.
     *
     * @param playlist The playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // The service overwrites this after each successful load or expansion.
        loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to file.
     *
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Sanity check.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            // A null playlist or a null or empty filename ends as ERROR_SAVING; the broadcast
            // carries the filename only when it is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Stored before the save starts so that onDestroy sees SAVING and does not cancel the
        // loader mid-save.
        setStatus(PlaylistStatus.SAVING);

        // Create loader used to save playlist and perform save.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);

                // Perform notifications.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast event.
                broadcastPlaylistSaved(fileName);

            }
            catch (IOException e) {
                // Only IOException is caught; it ends as ERROR_SAVING with an error broadcast.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }

    }

    /**
     * Loads a playlist from file.
     *
     * @param location Filename of playlist.
     * @param maxAgeMillis Maximum age of playlist in milliseconds, playlist will not be
     * used if it is older than this age. Pass zero (0) to load regardless of age.
     * @return The playlist or null if it couldn't be loaded.
     */
    private Playlist loadPlaylist(String location, long maxAgeMillis)
    {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Load playlist from file and convert it to a playlist instance.
                long systemTime = System.currentTimeMillis();
                playlistLoader.load(this, location);

                // A cancelled or failed loader returns null; a failure that was not cancelled is
                // stored as ERROR_LOADING.
                if (!playlistLoader.isCancelled() && playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The time is sampled before load(), so load time counts toward the age. With
                    // maxAgeMillis 86,400,000 and a file modified 90,000,000 ms earlier, the age
                    // is over the limit and the result is STALE with a null playlist. A negative
                    // age (modified time in the future) is also STALE. A maxAgeMillis of zero or
                    // less skips the check.
                    long age = systemTime - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // Playlist is too old to use.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only this branch yields a playlist; STALE, NOT_FOUND and ERROR_LOADING
                        // all return null.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The name is given to the IntentService worker thread; the system needs this public
     * no-argument constructor.
     */
    public Shoutcastradio_1586613017_8591b3327e_PlaylistManager() {
        super("Shoutcastradio_1586613017_8591b3327e_PlaylistManager");
    }

    /**
     * @see android.app.Service#onCreate
     *
     * Called by the system when the service is first created. Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go only to receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy
     *
     * Called by the system to notify a Service that it is no longer used and
     * is being removed. Do not call this method directly.
     */
    @Override
    public void onDestroy() {

        // Saving is not halted.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            // A loader is left alone while status is SAVING, so a save in progress runs to the
            // end. Only pending or running loads are cancelled, by setting the state field
            // directly.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see android.app.Service#onStartCommand
     *
     * The system calls this method when another component, such as an activity, requests that a service
     * be started, by calling startService(). If you implement this method, it is your responsibility to
     * stop the service when its work is complete, by calling stopSelf() or stopService().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
            // intents one at a time and would reach it only after earlier work ends. The cancelled
            // flag is never cleared, so every later LOAD or EXPAND in this instance is treated as
            // cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The base class still queues every intent, CANCEL included, so onHandleIntent receives it
        // too and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so an empty name goes LOADING then
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // createLoadIntent always sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);

                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel source (the flag, the loader or the expander) reports
                    // CANCELLED_LOADING even when a playlist was read. In that case loadedPlaylist
                    // is not replaced, although AudioService was already handed the playlist
                    // inside loadPlaylist.
                    if (!cancelled &&
                            ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast the intent that a new playlist has been loaded.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getLoadedPlaylist get the new one.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast intent that playlist wasn't loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name, e.g. STALE or NOT_FOUND, tells receivers why no
                            // playlist came back.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // Expansion always starts from the static loaded playlist; without one the action
                // ends as ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // Each missing extra defaults to 0, which is not a valid resource id, so all
                    // four array ids must be supplied.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, not "", so saveAfterward can be true with
                    // a null name; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterward = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

                    if (!cancelled) {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Create playlist expander and set it going.
                                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if (playlistExpander != null) {
                                    // Create arrays containing data to add to tracks.
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copy playlist details to the expander and expand tracks.
                                    playlistExpander.author = originalPlaylist.author;
                                    playlistExpander.description = originalPlaylist.description;
                                    playlistExpander.link = originalPlaylist.link;
                                    playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                    playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }

                    // Check whether the expansion was cancelled.
                    if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Pass the playlist to the audio service.
                            AudioService.onPlaylistExpanded(originalPlaylist);

                            if (playlist != null) {
                                // Broadcast the intent that allows other objects to use expanded playlist.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs synchronously on this worker thread after the
                            // broadcast, so its SAVING and SAVED or ERROR_SAVING statuses replace
                            // EXPANDED.
                            if (saveAfterward) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save playlist to file.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Kept in the field for broadcasts and persisted so the static getters can read it through any
     * context.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        // Broadcast the intent that the playlist has been saved.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Shoutcastradio_1586613017_8591b3327e_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field, so setStatus must be called before each
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the specified status with the specified key.
     * @param key Key for status value.
     * @param status Status to store.
     */
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is current before the next
                // step runs on this worker thread.
                editor.commit();
            }
        }
    }

}
