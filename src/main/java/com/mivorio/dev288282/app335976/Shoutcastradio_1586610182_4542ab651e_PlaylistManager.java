/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND builds a larger playlist from the current one plus string-array resources, and
 * SAVE writes the current playlist to a file. Outcomes go out as local broadcasts. A loaded or
 * expanded playlist is kept in a static that EXPAND, SAVE and getCurrentPlaylist read, so a LOAD
 * or setCurrentPlaylist has to come first. Each step records a PlaylistStatus both in a field and
 * in private preferences, and CANCEL is acted on in onStartCommand.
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

public class Shoutcastradio_1586610182_4542ab651e_PlaylistManager extends IntentService {
    /**
     * This is the preferences file name for the persisted status. It is also the base of every
     * action and broadcast name used here; the extra keys use a different base.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile, like the loader and expander fields below.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; broadcasts report this field's name, while the persisted
     * copy serves the static queries.
     */
    private volatile PlaylistStatus status;

    public Shoutcastradio_1586610182_4542ab651e_PlaylistManager() {
        // IntentService uses the given name for its worker thread. UNKNOWN is held only in memory
        // until the first setStatus writes a value.
        super("Shoutcastradio_1586610182_4542ab651e_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, so they report the last written state even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows a setStatus call is sent.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
        // within one instance; a null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                // Without the extra, a file older than one day counts as stale; createLoadIntent
                // passes 0, which turns the check off.
                long maxAge = intent.getLongExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING even
                // when loadPlaylist returned a playlist.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is set before sending, so receivers of PLAYLIST_LOADED can fetch
                    // the playlist through getCurrentPlaylist; the broadcast carries only filename
                    // and id.
                    Shoutcastradio_1586610182_4542ab651e_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    // Reached when loadPlaylist returned null without a cancel; the status extra
                    // tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.EXPAND".equals(action)) {
                Resources appResources;
                Playlist expandedPlaylist = null;
                // EXPAND extends the playlist held in the static, not one named in the intent;
                // with no current playlist it fails at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    int fileNameResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                    // A save follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A null filename passes this test, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null && (appResources = getResources()) != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            String[] fileNames = appResources.getStringArray(fileNameResId);
                            String[] trackTitles = appResources.getStringArray(titleResId);
                            String[] trackDescriptions = appResources.getStringArray(descriptionResId);
                            String[] trackTypes = appResources.getStringArray(trackTypesResId);
                            this.expander.repeatMode = currentPlaylist.repeatMode;
                            this.expander.shuffleMode = currentPlaylist.shuffleMode;
                            expandedPlaylist = this.expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                    // The expander can be cancelled from the main thread while addTracks runs, and
                    // that outcome wins over any playlist it built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success the order is: persist EXPANDED, notify AudioService, replace
                        // the static, broadcast PLAYLIST_EXPANDED, then save if asked, which moves
                        // the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Shoutcastradio_1586610182_4542ab651e_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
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
            } else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME"));
            } else "com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, because in the queue it would reach
        // onHandleIntent only after the running job ended. It sets the flag, marks the loader
        // cancelled, cancels the expander and stops the service.
        if (intent != null && "com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to the superclass, which queues it for onHandleIntent,
        // where no branch acts on it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only if it is pending or running and the status is not SAVING, so a
        // save in progress can finish; a pending or running expander is cancelled in every case.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    /**
     * Uses a max age of 0, so the loaded playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1586610182_4542ab651e_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when loading succeeded and the file was fresh enough. Every other
     * path returns null and leaves the reason in status, except a cancelled load, which leaves
     * status for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time the load takes is not added to the
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now 10,000 and timestamp 4,000 give age 6,000. With a max age of 5,000
                // the result is STALE; with 86,400,000 it is FRESH. A timestamp later than now
                // gives a negative age, which is STALE unless the check is off.
                long age = now - this.loader.timestamp;
                // A max age of zero or less disables the staleness check
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    result = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a loader built around the playlist and broadcasts PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra carries the current status name, so callers set the status first; filename
     * and playlist id are added only when not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
