/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through LocalBroadcastManager broadcasts. Each stage records a PlaylistStatus in a field
 * and in private SharedPreferences, so the static query helpers can read progress without a
 * service instance. A loaded or expanded playlist is kept in the static currentPlaylist, which a
 * later expand reads as its input and a later save writes out. Cancel requests are handled in
 * onStartCommand on the main thread by setting volatile flags and stopping the loader and expander
 * that the worker checks after its blocking steps.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev288282.app335976.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app335976.Playlist.PlaylistLoader;
import com.mivorio.dev288282.app335976.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts
 */
public class Radio55962_PlaylistManager extends IntentService {

    // Intent extras identifiers
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used both in requests and in the loaded, not-loaded, saved and error broadcasts, so
     * receivers can tell which file a result belongs to.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only by ACTION_EXPAND; when true and a file name is given, the expanded playlist is
     * saved right after the expanded broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent actions identifiers
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.action.CANCEL";

    // Intent broadcasts identifiers
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Status and preferences identifiers
    private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Mirrors the last value passed to setStatus; volatile because onHandleIntent writes it on the
     * worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by the worker and read on the main thread by onStartCommand and onDestroy, so a
     * cancel reaches whichever loader or expander is in use; savePlaylist reuses this field for
     * its loader too.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; once true, later loads report
     * CANCELLED_LOADING and later expands stop before starting.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

     /**
      * The name passed to IntentService labels its worker thread.
      */
     public Radio55962_PlaylistManager() {
        super("Radio55962_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service; the caller still has to start the
     * service with it.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {

        Intent result = new Intent(ACTION_LOAD, null, context,
                Radio55962_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of zero disables the staleness check
        result.putExtra(EXTRA_MAX_AGE, 0L);

        return result;
    }

    /**
     * Load the playlist from the given file.
     * @param playlistFile the playlist file name
     * @param maxAge the maximum age in milliseconds; zero or less accepts
     *               a playlist of any age
     * @return the loaded playlist; null if it is stale, could not be loaded
     *         or loading was stopped
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {

        Playlist result = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
        // load from the main thread.
        loader = new PlaylistLoader();
        if (loader != null) {

            try {

                // Remember when the load started
                long startTime = System.currentTimeMillis();

                // Load the playlist file
                loader.load(this, playlistFile);

                // Did it actually load?
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Is the playlist too old?
                    long elapsed = startTime - loader.timestamp;
                    // Example: with the default maxAge of 86,400,000 ms and a playlist timestamp
                    // 25 hours before startTime, elapsed is 90,000,000, so the playlist is STALE
                    // and null is returned; a timestamp later than startTime gives a negative
                    // elapsed and is also stale.
                    if (maxAge > 0L && (elapsed < 0L || elapsed > maxAge)) {
                        // We found a stale playlist
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Get the loaded playlist
                        result = loader.getPlaylist(this);

                        // Update the status now that the playlist loaded
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of the not-loaded broadcast can
                // tell it apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        // When null, status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
        // stopped without throwing.
        return result;
    }

    /**
     * Reads the status that setStatus persisted, so callers can query it without the service
     * instance. Returns UNKNOWN when nothing has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // The key is checked first so that an empty store yields UNKNOWN.
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Shared prefix of the action and broadcast identifiers; the extras and the preferences name
     * do not start with it.
     */
    public static String getActionPrefix() {

        return "com.mivorio.dev288282.app335976.Radio55962.PlaylistManager.";
    }

    /**
     * Static, so it is shared by every instance and by static callers; load and expand replace it
     * only on success, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast when the
     * playlist is null, the file name is null or empty, or save throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {

        boolean saved = false;

        if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {

            setStatus(PlaylistStatus.SAVING);

            // Using the loader field means onDestroy leaves this save running, since it skips the
            // loader while status is SAVING.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                // Save the playlist
                try {
                    loader.save(this, playlistFile);
                    saved = true;
                    // The status is stored before the saved broadcast goes out, so a receiver
                    // calling readStatus sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // Notify that the playlist was saved
                    sendSavedBroadcast(playlistFile);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(playlistFile, null);
        }
    }

    /**
     * Every state change goes through here, keeping the field and the stored copy read by
     * readStatus in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, status);
    }

    private void sendSavedBroadcast(String playlistFile) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously and blocks the caller; every caller reaches it from
     * onHandleIntent on the worker thread.
     */
    private void persistStatus(String statusKey, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(statusKey, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Every caller sets status just before this, so EXTRA_STATUS tells receivers which failure or
     * cancellation happened; file and id extras are added only when non-null, so expand errors
     * carry the id and load and save errors the file.
     */
    private void sendErrorBroadcast(String playlistFile, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect the last state change even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the Android support libraries' broadcaster
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Make sure the loader stops
        // Do not cancel saving
        if (status != PlaylistStatus.SAVING) {
            // The reason for skipping a save is that savePlaylist writes the file through this
            // same loader field.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Setting the state directly is how both onDestroy and onStartCommand cancel a
                    // loader.
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }

        // Make sure the expander stops
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time in start order,
     * so load, expand and save requests never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Code executed in a background thread

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Updating status to "loading"
                setStatus(PlaylistStatus.LOADING);

                // Get the playlist file and maximum age from the intent
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // The default value is only used if the caller did not set
                // the EXTRA_MAX_AGE extra
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);

                // A null or empty file name fails at once with ERROR_LOADING and an error
                // broadcast.
                if (playlistFile != null && !"".equals(playlistFile)) {
                    // Load the playlist file
                    Playlist playlist = loadPlaylist(playlistFile, maxAge);

                    // Playlist fully loaded or cancelled?
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // The cancel check comes before the playlist check, so a cancel that lands
                        // after loading finished still reports CANCELLED_LOADING and the loaded
                        // playlist is not published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistFile, null);
                    } else if (playlist != null) {
                        // Playlist fully loaded: notify that it was loaded
                        if (playlist != null) {
                            // currentPlaylist is replaced only here on success, so a failed load
                            // keeps the previous playlist for later expand and save requests.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the current playlist
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS carries the reason loadPlaylist recorded, such as STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Updating status to "expanding"
                setStatus(PlaylistStatus.EXPANDING);

                // Get playlist to expand
                Playlist rawPlaylist = currentPlaylist;
                // Expand takes its input from currentPlaylist, so a successful load or
                // setCurrentPlaylist must come first; with none it fails with ERROR_EXPANDING and
                // no id.
                if (rawPlaylist != null) {
                    String playlistId = rawPlaylist.id;

                    Playlist playlist;

                    // Stream info resources
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each of the four ids must name a string-array resource: an unset extra reads
                    // as 0, for which getStringArray throws Resources.NotFoundException.
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Should we save the playlist after expanding?
                    String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name other than the empty string.
                    boolean saveAfterExpand = !"".equals(playlistFile) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                    // The cancel flag is checked only before expanding starts; a cancel during
                    // addTracks is seen through expander.isCancelled below.
                    if (cancelled) {
                        // Expanding was cancelled
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        // Returning skips the result handling below, since the cancellation is
                        // already reported.
                        return;
                    } else {
                        // Expand the playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            // Try to instantiate the playlist expander
                            expander = new PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                            if (expander != null) {
                                // Get stream info
                                String[] streamFiles = resources.getStringArray(filesArrayResId);
                                String[] streamTitles = resources.getStringArray(titlesArrayResId);
                                String[] streamDescriptions = resources.getStringArray(descriptionsResId);
                                String[] streamTrackTypes = resources.getStringArray(trackTypesResId);

                                // Configure the expander
                                expander.description = rawPlaylist.description;
                                // Copies the raw playlist's descriptive fields so the built
                                // playlist keeps them alongside the added tracks.
                                expander.link = rawPlaylist.link;
                                expander.author = rawPlaylist.author;
                                expander.imageUrl = rawPlaylist.imageUrl;

                                // Expand the playlist
                                playlist = expander.addTracks(streamFiles, streamTitles,
                                        streamDescriptions, streamTrackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Playlist expanding was cancelled?
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {

                        // Updating status to "expanded"
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(rawPlaylist);

                        // Notify that it was expanded
                        if (playlist != null) {
                            // currentPlaylist becomes the expanded playlist, which is what a
                            // following save writes.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the current playlist
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs within the same worker call after the expanded broadcast,
                        // so status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, playlistFile);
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
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment; null ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits behind queued work, so a cancel can reach the job in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Loader
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            // Expander
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy; the cancel intent is still
            // passed to super.onStartCommand below.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
