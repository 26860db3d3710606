/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a new playlist from string-array resources around the current one, and SAVE writes the
 * current playlist to a file. Each job records its progress through setStatus, which keeps the
 * status in a volatile field and commits it to private SharedPreferences, so the static getStatus
 * helpers can report it from any component. Results go out as local broadcasts carrying a
 * filename, playlist id or status. The loaded or expanded playlist sits in a static field that
 * SAVE and EXPAND read. CANCEL is acted on in onStartCommand on the main thread, because queued
 * intents reach onHandleIntent only after the running job ends.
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

public class Radio55970_PlaylistManager extends IntentService
{
    public Radio55970_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates for onHandleIntent.
        super("Radio55970_PlaylistManager");
    }

    /**
     * Prefix shared by the action and broadcast names below, so receivers match on these
     * constants.
     */
    static public String getActionPrefix()
    {
        return "com.mivorio.dev288282.app335976.Radio55970.PlaylistManager.";
    }

    /**
     * Reads the status last committed by setStatus; returns UNKNOWN when the key was never
     * written, for example before any job has run.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context
                .getSharedPreferences("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Last status of this instance; broadcastError and the not-loaded broadcast read its name, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These keys are the same strings as the matching request extras.
     */
    public static final String BROADCAST_EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty; LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a CANCEL arrives it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio55970_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; the 24-hour default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the loader neither was cancelled nor failed and the file is
     * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * status left as LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Read before loading, so the age compares the file timestamp with the start of
                // the load.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;

                    // Stale when the timestamp lies in the future or is older than the limit: with
                    // a limit of 86400000 (24 hours), a file 90000000 ms old is STALE, while a
                    // limit of 0 accepts any age.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist currentPlaylist, String filename)
    {
        // Every path ends in one broadcast: SAVED after a successful write, otherwise status
        // ERROR_SAVING plus an error broadcast, which also covers a null playlist and a null or
        // empty filename.
        if (currentPlaylist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it; onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // commit writes synchronously, so a getStatus call made afterwards sees the new value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev288282.app335976.Radio55970.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call; filename and playlist id are added only
        // when non-null, so receivers must allow either to be missing.
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set once per instance before any intent is handled; every broadcast method depends on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // On destroy a running load is cancelled, except while saving, so a write in progress is
        // left to finish; a running expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING && this.playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent
     *                The value passed to {@link android.content.Context#startService(android.content.Intent)} .
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time; each branch first sets the status the
        // static getters report while it works.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

                // A null or empty filename fails before any file access, with status
                // ERROR_LOADING.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns, so a cancel arriving mid-load ends the job as
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null covers STALE, NOT_FOUND, ERROR_LOADING and loader failure; the broadcast
                // carries the status so receivers can tell them apart.
                if (newPlaylist == null)
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else
                {
                    if (newPlaylist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        setCurrentPlaylist(newPlaylist);
                        loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Needs a current playlist from an earlier LOAD or from setCurrentPlaylist;
                // without one the job ends as ERROR_EXPANDING with no id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist expandingPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                String filename = "";

                if (expandingPlaylist != null)
                {
                    String playlistId = expandingPlaylist.id;

                    // Each extra names a string-array resource; the four arrays go together to
                    // addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is taken from the intent only when the filename is
                    // not empty.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    }
                    else if (expandingPlaylist != null)
                    {
                        Resources resources = null;

                        resources = this.getResources();

                        if (resources != null)
                        {
                            // The expander copies id, title, description, author, image URL and
                            // link from the current playlist, then builds a new playlist with the
                            // tracks from the four arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                    expandingPlaylist.id, expandingPlaylist.title);

                            if (playlistExpander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = expandingPlaylist.description;
                                playlistExpander.author = expandingPlaylist.author;
                                playlistExpander.imageUrl = expandingPlaylist.imageUrl;
                                playlistExpander.link = expandingPlaylist.link;
                                
                                newPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins over a built playlist: status
                    // CANCELLED_EXPANDING, no EXPANDED broadcast and no save.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (newPlaylist != null)
                    {
                        // Order is status EXPANDED, the AudioService notice, current playlist
                        // replaced and broadcast, then the optional save, which moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandingPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } 
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist; the playlist saved is
                // whichever is current when this intent is handled.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the intent is delivered, before IntentService queues it, so
        // a cancel reaches the running job instead of waiting behind it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The loader is marked cancelled and the expander cancelled before stopSelf;
                // onDestroy then repeats the same cancellation.
                cancelled = true;
                
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (playlistExpander != null)
                    playlistExpander.cancel();
                
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; the CANCEL branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
