/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file and checks its age.
 * An expand builds a larger playlist from the current one plus string-array resources and can save
 * the result. A save writes the current playlist to a file. The current playlist is a static field
 * shared through setCurrentPlaylist and getCurrentPlaylist, and the success broadcasts replace it
 * before sending; each status change goes to a volatile field and to private preferences, so the
 * static isLoading, isSaving and isExpanding helpers can read it from any context.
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

public class Radio217936_PlaylistManager extends IntentService{
    /**
     * Actions that onHandleIntent dispatches on; the BROADCAST_ names below are the results it
     * sends back.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a prefix without the Radio217936 part, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preferences file and key that hold the last status name, read back by readStatus.
     */
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Mirrors the persisted status for this instance; broadcastError and
     * broadcastPlaylistNotLoaded copy its name into their broadcasts, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread in loadPlaylist and savePlaylist and read on the main thread in
     * onStartCommand and onDestroy, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with other classes; it is the
     * input to both expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request and never cleared here, so once it is set, any later load or
     * expand in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio217936_PlaylistManager(){
        super("Radio217936_PlaylistManager");
    }

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ constant, so a receiver can match
     * all of them by prefix.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev288282.app335976.Radio217936.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper ctx){
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it reflects the last status any instance wrote; EXPANDING
     * also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctx){
        PlaylistStatus stat = readStatus(ctx);
        return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
   }

    /**
     * An expand can end in a save, so EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper ctx){
        PlaylistStatus stat = readStatus(ctx);
        return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
   }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so a file of any age is
     * accepted; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio217936_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data is
     * fresh. Every other path returns null and records the reason in the status, except a cancel
     * without a failure, which leaves the status at LOADING for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the time of the request, which is taken before the load
                // runs.
                long requestTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    boolean fresh = true;
                    long age = requestTime - loader.timestamp;
                    // With the default 86,400,000 ms, a timestamp 90,000,000 ms before the request
                    // is stale, and so is a timestamp after the request (a negative age). A
                    // maxAgeMillis of 0 or less makes every age fresh.
                    if (maxAgeMillis > 0) {
                        fresh = (age >= 0) && (age <= maxAgeMillis);
                    }
                    if (!fresh) {
                        // A stale playlist is never built, so the caller gets null and sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts the result.
                    AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name is mapped back with valueOf,
     * which throws if the name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)){
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance and used by every broadcast method, so broadcasts reach only
        // receivers registered in this app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks the current loader CANCELLED; onHandleIntent also checks the cancelled
                    // flag, so a load in progress ends as CANCELLED_LOADING either way.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below, so it is queued and later
                // reaches onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop any running load, but not while the playlist is being saved.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // Only a loader that is still running or pending is marked cancelled; a finished
            // loader keeps its state.
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent carries no max age; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel may have arrived while loading
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // A cancel wins over a result: even a non-null playlist is discarded and
                        // only an error broadcast is sent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // This broadcast also makes the loaded playlist the current one.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status that loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, travels in this broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This is the input playlist to be expanded
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs a playlist that was already loaded or set; without one, the
                // error broadcast carries neither a filename nor an id.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving is only requested when the filename is not empty
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    // Cancelled before expanding started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the input playlist's id and title, and the
                        // lines below copy its other metadata onto it.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // Track data comes from the four string-array resources whose ids the
                            // intent supplies.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;

                            playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
                        }
                    }
                }

                // A cancel that reached the expander while it was working overrides any playlist
                // it built.
                if ((expander != null) && expander.isCancelled()) {
                    // Expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the input playlist; only after that does the broadcast
                    // make the expanded playlist current.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                   broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        // The expanded playlist is saved, not the input one, and savePlaylist
                        // sends its own success or error broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment; a null playlist fails as an
                // empty playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Every failure, including a missing filename or a null playlist, becomes an IOException, so
     * the outer catch sets ERROR_SAVING and broadcasts once.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if ((filename == null) || "".equals(filename)) {
                throw new IOException("no filename");
            }

            if (playlist != null) {
                // Needed when this is called after an expand, where the status was EXPANDED.
                setStatus(PlaylistStatus.SAVING);
                // Use a new loader to save the file
                loader = new Playlist.PlaylistLoader(playlist);
                try {
                    if (loader != null) {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Rethrown after logging so the outer handler does the error reporting.
                    throw e;
                }
            } else {
                throw new IOException("empty playlist");
            }
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both updates are needed: the field feeds this instance's broadcasts and onDestroy, and the
     * preferences feed the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                ed.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which operation failed and why; the filename and
     * playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the input playlist with the expanded one before receivers are told.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
}
