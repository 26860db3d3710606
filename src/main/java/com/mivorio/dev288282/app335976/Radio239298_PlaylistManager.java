/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which also writes it to shared preferences so the static helpers can read progress from other
 * components without an instance. The static currentPlaylist is set when a load or expand succeeds
 * and is the input for later expand and save requests, so an expand needs a prior load or
 * setCurrentPlaylist. Cancel requests act at once in onStartCommand on the main thread, through
 * volatile fields that the worker checks after each step.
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

/** Handles loading and saving of playlists, in a background thread */
public class Radio239298_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix plus "PlaylistManager.", and
     * getActionPrefix returns exactly that start so receivers can build the same strings. The
     * extra keys use their own fixed base instead.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio239298.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_FILE = ACTION_PREFIX + "PlaylistManager";

    /**
     * Static so it outlives each service instance and is reachable from the static accessors. It
     * is written by the two success broadcasts and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread. cancelRequested is never reset,
     * so it affects every request this instance still handles.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader and expander hold the job in progress so the main thread can cancel it; savePlaylist
     * also reuses loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio239298_PlaylistManager() {
        super("Radio239298_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left running, so a save in progress is not cut
        // short, while loading and expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the current loading or expanding.
        if (intent != null) {
            // IntentService queues intents behind the running one, so a cancel has to act here,
            // ahead of the queue, to reach the current job.
            if (Radio239298_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; when its turn comes in onHandleIntent
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This method is called in a background thread (managed by IntentService)
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                // createLoadIntent always sends 0 instead.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty name ends here with ERROR_LOADING. broadcastError leaves the
                // filename extra out only for null, so an empty name is still sent.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                // Checked only after loading returns, so a cancel that arrives mid-load discards
                // the result even though AudioService.onPlaylistLoaded may already have run inside
                // loadPlaylist.
                if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, fileName);
                } else {
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING if the loader failed or was cancelled without throwing. It
                    // is sent so receivers can tell these cases apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist mid-expansion.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = current.id;
                // The four resource ids default to 0, which is not a valid resource id, so each
                // must be supplied for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a non-empty filename together with the flag enables saving. A null filename
                // passes this test, and savePlaylist then rejects it and reports ERROR_SAVING.
                boolean save = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist playlist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources rsrcs = getResources();
                    if (rsrcs != null) {
                        // Stored in the field before addTracks runs so onStartCommand or onDestroy
                        // can cancel it while tracks are being added.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String[] files = rsrcs.getStringArray(filesResId);
                            String[] titles = rsrcs.getStringArray(titlesResId);
                            String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                            String[] trackTypes = rsrcs.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expander;
                            // Description, author, link and image are copied from the current
                            // playlist so the expanded one keeps them; only id and title go
                            // through the constructor.
                            expander.description = current.description;
                            expander.author = current.author;
                            expander.link = current.link;
                            expander.imageUrl = current.imageUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build is seen only here, after the work is done,
                // and the built playlist is dropped.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // broadcastPlaylistExpanded right after replaces currentPlaylist with the
                    // expanded one.
                    AudioService.onPlaylistExpanded(current);
                    broadcastPlaylistExpanded(playlist, null);
                    // Saving comes after the expanded broadcast, so listeners hear
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and its
     * timestamp is within maxAgeMs; otherwise it returns null and leaves the reason in status. The
     * time is taken before loading, so time spent reading the file does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long now = System.currentTimeMillis();
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timestamp = loader.timestamp;
                    // A max age of zero or less accepts a saved playlist of any age.
                    boolean fresh = (maxAgeMs <= 0);
                    if (!fresh) {
                        long age = now - timestamp;
                        // Example: maxAgeMs 86,400,000 and a timestamp 3,600,000 ms before now
                        // give age 3,600,000, which is fresh; a timestamp later than now gives a
                        // negative age and counts as stale.
                        fresh = ((age >= 0) && (age <= maxAgeMs));
                    }
                    if (!fresh) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it is caught first to yield
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader kept in the loader field. Any early exit,
     * whether a null playlist, a null or empty name or an IOException, leaves saved false and
     * sends one ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        try {
            if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    // Sent only after save returned without throwing.
                    broadcastPlaylistSaved(fileName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Also makes the playlist the shared current one. A null playlist sends nothing and leaves
     * currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Replaces currentPlaylist with the expanded playlist and sends only its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra reads the field, so callers set the error status first, as each call in
     * this class does. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio239298_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * The field serves this instance's broadcasts. The stored copy, written synchronously with
     * commit on the worker thread, serves readStatus and the static checks.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String propertyName, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(propertyName, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            // valueOf throws if the stored name is no longer a PlaylistStatus constant. Renaming a
            // constant therefore breaks reading a status stored earlier.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not a live instance, so they return the last status
     * written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
