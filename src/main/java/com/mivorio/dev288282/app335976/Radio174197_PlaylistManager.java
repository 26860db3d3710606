/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the current one plus string-array resources, SAVE writes the current
 * playlist, and CANCEL stops work in progress. Each step goes through setStatus, which keeps the
 * status in a volatile field and in a private SharedPreferences file, so the static getStatus,
 * isLoading, isExpanding and isSaving can read it from other components. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE intents operate on.
 * Results are reported as intents with the broadcast action names, handed to the
 * LocalBroadcastManager. CANCEL is caught in onStartCommand on the main thread, which sets flags
 * that onHandleIntent checks once loading or expanding returns.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio174197_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; it is replaced by a successful load, a
     * successful expand or setCurrentPlaylist, and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Private preferences file holding the last status under the key "STATUS", readable through
     * getStatus even while the service is not running.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCE_FILENAME = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager";

    private static final String LOAD_ACTION = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys do not begin with getPrefix(), which covers only the action and broadcast
     * names.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * touch them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set to true only in onStartCommand and never reset in this class, so once set, later LOAD
     * intents handled by the same instance end as CANCELLED_LOADING.
     */
    private volatile boolean cancelled = false;
    private volatile LoadState status = LoadState.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio174197_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio174197_PlaylistManager");
    }
    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio174197_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which applies only when the
        // value is above 0, so the file loads however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader reports cancelled or
     * failed; in that last case no status is set here, so it stays LOADING. Example: with
     * maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the limit
     * and the result is STALE; a negative age, meaning a timestamp in the future, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it in the middle of a load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before open(), so time spent opening the file does not count toward the age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAgeMilliSecs > 0L && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(LoadState.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(LoadState.FRESH);
                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and hands over the loaded intent.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // its subclass.
            setStatus(LoadState.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadState.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * If the key is absent the result is UNKNOWN; valueOf would throw on a string that names no
     * LoadState, and saveStatus writes the key with status.name().
     */
    static LoadState getStatus(ContextWrapper context) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = LoadState.valueOf(preferences.getString("STATUS", LoadState.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by the action and broadcast names of this service.
     */
    public static String getPrefix() {
        return "com.mivorio.dev288282.app335976.Radio174197.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Radio174197_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException, the
     * status becomes ERROR_SAVING and an error intent is handed over with the filename, which may
     * be null. The loader field is replaced by one wrapping the playlist, so cancel paths then act
     * on the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadState.SAVED);
                    broadcastSaved(filename);
                    failed = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (failed) {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change passes through here, which keeps the field and the preferences file in
     * step.
     */
    private void setStatus(LoadState status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio174197_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(intent);
    }

    /**
     * commit() writes to disk before returning, which runs on the worker thread here.
     */
    private void saveStatus(String key, LoadState status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error intent carries the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadState.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and as saving, since an expand can end with savePlaylist.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadState status = getStatus(context);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadState status = getStatus(context);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so this is set before any intent
        // is handed over.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the playlist loader/saver if it is loading or saving (but NOT while it is saving)
        if (status != LoadState.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stop the playlist expander if it is expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without changing the status.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(LoadState.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
            // extra is absent; createLoadIntent always puts 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(LoadState.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loadPlaylist returns, so a cancel that arrived during the load
            // overrides the result, even a playlist that did load.
            if (cancelled ||  (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(LoadState.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(PLAYLIST_LOADED_BROADCAST);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the intent is handed over, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    Radio174197_PlaylistManager.currentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.a(loaded);
                }
                return;
            }
            Intent notLoaded = new Intent();
            notLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader failed without an exception.
            notLoaded.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.a(notLoaded);
        }
        else if (EXPAND_ACTION.equals(action)) {
            // Builds a new playlist from the current one's metadata and four string arrays whose
            // resource IDs come from the extras.
            setStatus(LoadState.EXPANDING);
            boolean failed = true;
            Playlist playlist = getCurrentPlaylist();
            Playlist expanded = null;
            if (playlist != null) {
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null filename also passes this test, because "".equals(null) is false;
                // savePlaylist then rejects it and sets ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // failed stays true on this path, so the check at the end then sets
                // ERROR_EXPANDING and hands over a second error intent.
                if (cancelled) {
                    setStatus(LoadState.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so a CANCEL arriving during addTracks or build can
                        // cancel it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.artist = playlist.artist;
                            expander.imageUrl = playlist.imageUrl;
                            expander.album = playlist.album;
                            expander.description = playlist.description;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel seen here wins even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(LoadState.EXPANDED);
                    // AudioService is given the original playlist, not the expanded one, and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist makes a later SAVE write the expanded
                        // playlist.
                        Radio174197_PlaylistManager.currentPlaylist = expanded;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.a(intent2);
                    }
                    // Saving moves the status on to SAVED or ERROR_SAVING; failed is cleared
                    // afterwards, so a failed save does not also report ERROR_EXPANDING.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                    failed = false;
                }
            }
            if (failed) {
                setStatus(LoadState.ERROR_EXPANDING);
                broadcastError(null, playlist == null ? null : playlist.id);
            }
        }
        else if (SAVE_ACTION.equals(action)) {
            // savePlaylist sets SAVING again when its inputs are valid.
            setStatus(LoadState.SAVING);
            savePlaylist(Radio174197_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Overriding this method allows receiving the CANCEL command while onHandleIntent is being executed.
     * @see IntentService
     */
    @Override
    public int onStartCommand(Intent intent , int flags, int startId) {
        // onStartCommand runs on the main thread for each delivered intent before IntentService
        // queues it, so a CANCEL takes effect while onHandleIntent is busy. The intent still goes
        // to super, so it is queued and later reaches the empty CANCEL branch.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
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
