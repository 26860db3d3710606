/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist file, EXPAND
 * builds a new playlist from four string-array resources on top of the current one, and SAVE
 * writes the current playlist to a file. The resulting playlist is kept in the static
 * currentPlaylist, which every instance and caller shares. Each step writes a PlaylistStatus to
 * private shared preferences under STATUS, so the static getStatus, isLoading and related helpers
 * can read it from any component, and outcomes go out as local broadcasts that carry the file
 * name, playlist id or status. CANCEL is acted on in onStartCommand, which marks the running
 * loader and expander as cancelled.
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
 * IntentService that loads, expands and saves the current playlist on its worker thread, one
 * intent at a time. Progress is persisted as a PlaylistStatus in shared preferences so other components
 * can poll it. Results go out as local broadcasts.
 */
public class Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager extends IntentService
{
    /**
     * Static and shared across the process. A successful LOAD or EXPAND sets it, as does
     * setCurrentPlaylist, and EXPAND and SAVE use it as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set its state to
     * CANCELLED while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Once a CANCEL intent sets it, nothing in this class clears it, so later LOAD and EXPAND jobs
     * on the same instance end as cancelled; SAVE does not check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written. setStatus keeps it in step with the stored
     * preference, and the broadcasts send its name.
     */
    private volatile PlaylistStatus status;
    
    /**
     * The status starts as UNKNOWN in memory only; the stored preference is not touched until the
     * first setStatus.
     */
    public Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager() {
        super("Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD intent for this service. Its max age of 0 turns off the staleness check in
     * loadPlaylist; an intent without that extra defaults to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, a stale file, a missing file or an I/O error. Status
     * records which, except that a cancelled open leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return playlist;
        }
        try {
            // The clock is read before the load, so the age is measured from the start of this
            // call.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            // A cancelled load returns null without setting a status. onHandleIntent then sees
            // isCancelled and reports CANCELLED_LOADING.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                if (!this.playlistLoader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            final long age = currentTimeMillis - this.playlistLoader.timestamp;
            // The age check applies only when maxAge > 0, and a timestamp in the future (negative
            // age) also counts as stale. Example: with maxAge of one day, a file saved 25 hours
            // earlier gives STALE and null.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // On success the playlist is handed to AudioService before it is returned;
            // currentPlaylist itself is set later by onHandleIntent.
            playlist = this.playlistLoader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it works from any component even after the service has
     * stopped. A stored name that is not a PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status;
        // A missing key, or missing preferences, gives UNKNOWN.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }
    
    /**
     * This prefix is shared by the action and broadcast action strings; the extra keys use a
     * shorter prefix without the class name.
     */
    public static String getPrefix() {
        return "com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty file name. Otherwise it records ERROR_SAVING and
     * broadcasts an error without writing. A successful save leaves SAVED and broadcasts
     * PLAYLIST_SAVED with the name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
                return;
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * The field is updated before the value is stored, so broadcasts sent afterwards carry the
     * same status that getStatus reads.
     */
    private void setStatus(final PlaylistStatus status) {
        this.saveStatus("STATUS", this.status = status);
    }
    
    /**
     * Every failure and cancellation uses this one ERROR action, and receivers tell them apart by
     * the STATUS extra. A null file name or id is left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        boolean result = false;
        if (status == PlaylistStatus.LOADING) {
            result = true;
        }
        else {
            result = status == PlaylistStatus.EXPANDING;
        }
        return result;
    }
    
    /**
     * EXPANDING counts here as well, so it is the one status for which both this method and
     * isLoading return true.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        boolean result = false;
        if (status == PlaylistStatus.SAVING) {
            result = true;
        }
        else {
            result = status == PlaylistStatus.EXPANDING;
        }
        return result;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so the broadcast helpers depend on onCreate having run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is left
        // alone. Pending or running loads and expansions are cancelled when the service is
        // destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread with one intent at a time in arrival order, so LOAD, EXPAND and
     * SAVE never overlap within this service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first, so isLoading returns true while the file is read.
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
            // A missing max age defaults to one day, while createLoadIntent passes 0 to accept a
            // file of any age.
            final long maxAge = intent.getLongExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAge);
            // Cancellation is checked before the result, so a cancel wins even if the load
            // completed, and the broadcast status is CANCELLED_LOADING.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // loadPlaylist has already stored the cause (ERROR_LOADING, STALE or NOT_FOUND), and
            // it goes out in the STATUS extra of PLAYLIST_NOT_LOADED.
            if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist == null) {
                return;
            }
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so receivers of PLAYLIST_LOADED
            // can read the new playlist through getCurrentPlaylist.
            Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.currentPlaylist = playlist;
            loadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
        }
        else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds on the current playlist, so a LOAD or setCurrentPlaylist must come
            // first; without one the job ends as ERROR_EXPANDING and no playlist id is sent.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // The four resource ids default to 0. getStringArray throws
            // Resources.NotFoundException for an id that does not resolve to an array.
            final int filesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
            int saveAfterExpanding;
            // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a file name that is
            // not empty. A null name passes this test, and savePlaylist later rejects it with
            // ERROR_SAVING.
            if (!"".equals(fileName)) {
                final boolean saveRequested = intent.getBooleanExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                saveAfterExpanding = 0;
                if (saveRequested) {
                    saveAfterExpanding = 1;
                }
            }
            else {
                saveAfterExpanding = 0;
            }
            Playlist expanded;
            // A CANCEL that arrived earlier ends the job before any resources are read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                expanded = null;
                return;
            }
            else {
                Resources resources;
                if (currentPlaylist == null || (resources = this.getResources()) == null) {
                    expanded = null;
                }
                else {
                    // The expander takes the current playlist's id, title, author, image,
                    // description and link, then adds the tracks from the four arrays before build
                    // is called.
                    this.playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (this.playlistBuilder == null) {
                        expanded = null;
                    }
                    else {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander builder = this.playlistBuilder;
                        builder.author = currentPlaylist.author;
                        builder.imageUrl = currentPlaylist.imageUrl;
                        builder.description = currentPlaylist.description;
                        builder.link = currentPlaylist.link;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander can be cancelled from the main thread while it builds, and a cancel
            // takes precedence over any result.
            if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // Order: status becomes EXPANDED and AudioService is given the playlist from
                // before expansion. Then currentPlaylist becomes the expanded one and
                // PLAYLIST_EXPANDED goes out, and only after that does the optional save run,
                // moving status to SAVING and then to SAVED or ERROR_SAVING.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (expanded != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding != 0) {
                    this.savePlaylist(expanded, fileName);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds at this moment. With no playlist or no file
            // name, savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Shoutcastradio_1586609736_0d4f548ee9_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here on the main thread, while a job may still be running on the
        // worker. It sets the cancelled flag, marks the loader and expander cancelled and calls
        // stopSelf. The intent is still passed to super, so it also reaches onHandleIntent, where
        // the CANCEL branch does nothing.
        if (intent != null && "com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev288282.app335976.Shoutcastradio_1586609736_0d4f548ee9.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
