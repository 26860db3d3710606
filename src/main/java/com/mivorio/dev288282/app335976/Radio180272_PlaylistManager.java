/*
 * Runs playlist work on the IntentService worker thread. Load requests read a saved playlist file
 * and reject it when it is older than a max age. Expand requests build a larger playlist from
 * string-array resources around the static current playlist, and save requests write a playlist to
 * a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Load,
 * expand and save requests each end with at least one local broadcast naming the outcome.
 * Expanding depends on an earlier load or setCurrentPlaylist, and cancel intents act in
 * onStartCommand on the main thread.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists in the background.
 * A load request carries the file name and the max age of a cached playlist to be acceptable.
 * If the cached playlist is too old it will not be loaded. If the age is set to zero then there
 * is no maximum age.
 */
public class Radio180272_PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name below; getActionPrefix exposes it so receivers can
     * match broadcasts from this service.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio180272.PlaylistManager.";

    /**
     * Request actions that onHandleIntent dispatches on, except CANCEL, which onStartCommand acts
     * on before the intent reaches the worker queue.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * Holds the same string as BROADCAST_EXTRA_FILENAME, so a file name reads back under either
     * constant.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    /**
     * Long milliseconds: newLoadIntent sets 0, meaning no limit, and a load intent without this
     * extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Integer ids of string-array resources read by the expand action; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only takes effect when a non-empty file name is also given.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Outcome broadcasts, sent through LocalBroadcastManager so only receivers in this process get
     * them.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    private static final String BROADCAST_EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    /**
     * Carries a PlaylistStatus name, taken from the status field when the broadcast is built.
     */
    private static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * SharedPreferences file holding the last status under KEY_STATUS, read by readStatus from any
     * ContextWrapper.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev288282.app335976.Radio180272.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaced on every load and every save. It is volatile because onStartCommand and onDestroy
     * run on the main thread and mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set by each expand that has a current playlist and resources, and cancelled from the main
     * thread in the same way as the loader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read it,
     * while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. Load and expand replace it, expand and
     * save read it, and setCurrentPlaylist lets callers set it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Once set it stays true for this instance, so later loads and expands with a current playlist
     * handled by the same instance report a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio180272_PlaylistManager() {
        super("Radio180272_PlaylistManager");
    }

    /**
     * Builds a load request for the given file with a max age of 0, which loadPlaylist treats as
     * accepting a cached playlist of any age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio180272_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Returns the persisted status, or UNKNOWN when none has been stored. Because it reads the
     * preferences that setStatus commits to, it reflects the latest step even when called from
     * another component.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Takes one snapshot through readStatus, so it is true from the start of an expand until its
     * outcome status is written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @see IntentService
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Taken here because onCreate runs before the first intent reaches onHandleIntent, whose
        // broadcasts need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish, since during a save playlistLoader holds the
        // playlist being written. A load is stopped by setting its state to CANCELLED directly.
        if (status != PlaylistStatus.SAVING) {
            //if loading then cancel
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        //if expanding then cancel
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancelled whatever the status, so an expand still in progress can see isCancelled
            // and report CANCELLED_EXPANDING.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Written before any check, so readers see LOADING for the whole request,
                // including the empty-name failure path.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day only when the extra is absent; an explicit 0 means no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                String playlistId = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // playlistId is still null here, so the error broadcast carries only the
                    // status and the file name if it is non-null.
                    broadcastError(filename, playlistId);
                } else {

                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns, so a cancel from onStartCommand during
                    // loading wins over any playlist that was read. It also fires when an earlier
                    // expander on this instance was cancelled.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            final Intent loadAction = new Intent();
                            loadAction.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadAction.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets this playlist. The status was already set to
                            // FRESH inside loadPlaylist.
                            currentPlaylist = playlist;
                            loadAction.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            loadAction.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadAction);
                        }
                    } else {
                        // Reached when loadPlaylist returned null. The status extra tells why:
                        // STALE, NOT_FOUND or ERROR_LOADING as set there, or still LOADING when
                        // the loader reported failure without throwing.
                        final Intent loadAction = new Intent();
                        loadAction.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        loadAction.addCategory(Intent.CATEGORY_DEFAULT);
                        loadAction.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        loadAction.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadAction);

                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Works on the static current playlist, so a load or setCurrentPlaylist must come
                // first; without one the request ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                //read intent into PlaylistExpander and expand the playlist

                final Playlist originalPlaylist = currentPlaylist;
                String configuredFilename = "";
                if (originalPlaylist != null) {

                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    configuredFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Needs both a non-empty name and the flag. A null name passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(configuredFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrived before expansion started stops here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Keeps the original id and title and copies author, link,
                                // description and image URL, so the expanded playlist has the same
                                // identity with more tracks.
                                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                                if (playlistExpander != null) {
                                    final String[] filenames = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] typeCodes = resources.getStringArray(typesId);
                                    playlistExpander.author = originalPlaylist.author;
                                    playlistExpander.link = originalPlaylist.link;
                                    playlistExpander.description = originalPlaylist.description;
                                    playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                    playlist = playlistExpander.addTracks(filenames, titles, descriptions, typeCodes).build();
                                }
                            }
                        }
                    }

                    // Checked after build, so a cancel from onStartCommand or onDestroy during
                    // addTracks gives CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        //cancelled during execution
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is switched to the expanded one just after.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist != null) {
                            final Intent expandAction = new Intent();
                            expandAction.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandAction.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandAction.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandAction);
                        }

                        // Runs synchronously on the same worker thread after the EXPANDED
                        // broadcast, and sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, configuredFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                } else {
                    // With no current playlist, neither a file name nor an id is known, so the
                    // error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Set here and again inside savePlaylist; this first write covers the null checks,
                // which may go straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String configuredFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, configuredFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before onHandleIntent sees queued work,
        // so a cancel reaches a loader or expander already busy on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // expander.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist only when it is fresh enough. Otherwise it returns null, leaving
     * the reason in status (STALE, NOT_FOUND or ERROR_LOADING), or leaving LOADING unchanged when
     * the loader was cancelled or failed without an exception.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {

                // Captured before loading, so the age is measured from when the request started
                // and not from when the read finished.
                final long startTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled()) {

                } else if (playlistLoader.hasFailed()) {

                } else {

                    // Example: maxAge is one day (86,400,000 ms) and the playlist was saved two
                    // days before startTime, so age is 172,800,000, which exceeds maxAge and gives
                    // STALE. A timestamp later than startTime gives a negative age, which is also
                    // stale, and maxAge 0 skips both checks.
                    final long age = startTime - playlistLoader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        setStatus(PlaylistStatus.STALE);


                    } else {
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Notified with the fresh playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }

            } catch (final FileNotFoundException e) {

                // Caught before its parent IOException, so a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    /**
     * Every outcome is reported. Success gives SAVED and a saved broadcast; ERROR_SAVING and an
     * error broadcast follow a null playlist, a null or empty name, or an IOException while
     * writing.
     */
    private void savePlaylist(Playlist playlist, String configuredFilename){

        boolean playlistSaved = false;

        if (playlist != null && configuredFilename != null && !"".equals(configuredFilename)){
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field for the write, which onDestroy leaves alone while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null){
                try {
                    playlistLoader.save(this, configuredFilename);
                    playlistSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(configuredFilename);

                }catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(configuredFilename, null);
        }


    }

    /**
     * Both copies change together: the field feeds broadcasts and the preferences feed readStatus.
     * Callers set status before broadcasting so the broadcast carries the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status){
        final SharedPreferences prefs =  getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the value as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent saveAction = new Intent();
        saveAction.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        saveAction.addCategory(Intent.CATEGORY_DEFAULT);
        saveAction.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveAction);
    }

    private void broadcastError(String filename, String playlistId){
        final Intent errorAction = new Intent();
        errorAction.setAction(BROADCAST_ACTION_ERROR);
        errorAction.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, which is why callers call setStatus first.
        errorAction.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            errorAction.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorAction.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorAction);
    }
}
