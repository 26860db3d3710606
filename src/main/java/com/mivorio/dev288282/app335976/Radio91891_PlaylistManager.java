/*
 * Runs playlist load, expand and save jobs from queued intents on the IntentService worker thread,
 * and reports each result as a local broadcast. Each job records its progress through setStatus,
 * which keeps the status in a field and in shared preferences, so other components can poll it
 * through the static helpers. The static currentPlaylist carries the playlist from one job to the
 * next: LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it
 * out. CANCEL is handled in onStartCommand on the main thread, so it can flag loader and expander
 * work that the worker thread is already running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio91891_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Always updated through setStatus so the persisted copy stays in step; broadcastError and the
     * not-loaded broadcast send this value's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND paths check it after or before their work
     * to report a cancellation instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio91891_PlaylistManager() {
        super("Radio91891_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so a cached file
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(
            "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.LOAD", null,
            context, Radio91891_PlaylistManager.class)
            .putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename)
            .putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    }

    /**
     * Common prefix of the action and broadcast strings used below, for callers that match on it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops pending or running work when the service goes away, except that the loader is left
     * alone while a save is in progress.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService hands intents here one at a time, so the branches below never overlap each
     * other on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (
                "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.LOAD".equals(action)
                ) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                // Without the extra the default is 1000*60*60*24 = 86,400,000 ms, one day; a value
                // of 0 or below turns off the age check.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));

                // An empty or missing filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancellation has priority over any result, even a playlist that was
                    // already loaded.
                    if (
                        !cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())
                        ) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(
                                    "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(
                                    "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                                    filename);
                                loadedIntent.putExtra(
                                    "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null playlist here means stale, not found or failed; the receiver
                            // can tell which from the STATUS extra that loadPlaylist set.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(
                                "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra(
                                "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                                filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // broadcastError reads the status field, so the status has to be set
                        // before the broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (
                "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.EXPAND".equals(action)
                ) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND needs an earlier LOAD, or a setCurrentPlaylist call, to have filled
                // currentPlaylist; without one it ends in ERROR_EXPANDING with no ids.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;

                    // The four array resource ids default to 0 when their extras are missing.
                    int fileResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean save = false;
                    String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, so save can still be true; savePlaylist
                    // then turns it down and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expanded playlist keeps the id and title of the loaded one, and
                            // the lines below copy over its remaining metadata.
                            expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);

                                expander.link = unexpandedPlaylist.link;
                                expander.author = unexpandedPlaylist.author;
                                expander.description = unexpandedPlaylist.description;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;

                                playlist =
                                    expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancellation during addTracks outranks a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist from before expansion;
                        // currentPlaylist is only swapped for the expanded one below.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            expandedIntent.putExtra(
                                "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving comes after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (
                "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.SAVE".equals(action)
                ) {
                // savePlaylist sets SAVING again and handles a null currentPlaylist or filename by
                // reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (
                "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.CANCEL".equals(action)
                ) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeds and the file is fresh enough; in every other
     * case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file doesn't count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;

                    // For example, with now = 10,000, a timestamp of 2,000 and a max age of 5,000,
                    // the age is 8,000, which is over the limit, so the result is STALE and null.
                    // A negative age, from a timestamp in the future, counts as stale too.
                    if (
                        maxAgeMillisecs > 0 &&
                            (
                                ageMillisecs < 0 ||
                                    ageMillisecs > maxAgeMillisecs
                            )
                        ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist only on this fresh path.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist, so onDestroy and CANCEL act on
     * the save as well. Success returns early, and every other path falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while
     * onHandleIntent is busy with an earlier intent. The CANCEL intent is still passed to super
     * and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (
            intent != null &&
                "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())
            ) {
            cancelled = true;

            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels again where the work is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value has to match a
     * PlaylistStatus constant name, because valueOf accepts nothing else.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        SharedPreferences sharedPreferences = null;
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        sharedPreferences = wrapper.getSharedPreferences(
            "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager",
            Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(
                sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    /**
     * commit writes synchronously, so a readStatus from another component right after this returns
     * sees the new value.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the in-memory field and the persisted copy together; the static is... helpers read
     * only the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    /**
     * The filename and playlist id extras are added only when not null, so receivers should check
     * for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
            "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra(
                "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
            "com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
            filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the static playlist without any locking; it is written from the service worker thread
     * and by setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
