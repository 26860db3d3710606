/*
 * Runs playlist load, expand and save requests in queue order on the IntentService worker thread,
 * while cancel requests are handled at once on the thread that delivers them. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, and then reports the
 * outcome as a local broadcast. Error broadcasts carry the status name as it stood when they were
 * sent. A static field holds the last loaded or expanded playlist, so a later expand or save
 * request, or a caller using the static getter, works on the result of an earlier request.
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
 * Handles load, expand and save requests one at a time on a worker thread. It reports results as
 * local broadcasts and keeps the last PlaylistStatus in shared preferences, so other code can query it
 * without a running service.
 */
public class Radio91886_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final long ONE_DAY_MILLISECS = 24*60*60*1000;
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Mirrors the value last written by saveStatus; broadcastError reads this field, so the status
     * must be saved before each error broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the delivering thread in onStartCommand and read on the worker thread, hence
     * volatile. Nothing resets it, so once a cancel arrives, every later request this instance
     * handles that checks it reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with code that calls the
     * static getter and setter.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Radio91886_PlaylistManager()
    {
        super("Radio91886_PlaylistManager");
    }

    /**
     * Returns the parsed playlist, or null when the load is cancelled, fails, is too old or
     * throws. The caller tells these cases apart by the saved status and by the loader state.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try
            {
                // Taken before the load, so the age is measured against the moment the request
                // started rather than after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns without saving a new status, so the status written before this call
                // remains.
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                long ageMillisecs = now - loader.timestamp;
                // A maximum age of zero or less turns the check off. A negative age means the
                // stored timestamp is later than now, and it also counts as stale. For example,
                // with the one-day default of 86,400,000 ms, a file saved 30 hours earlier gives
                // 108,000,000 ms, which exceeds the limit, so the result is STALE and null.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                saveStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException fnfe)
            {
                // The catch for the missing file must come before the general IOException catch,
                // because FileNotFoundException is a subclass and needs its own status.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }

        return result;
    }

    /**
     * Static and reading only preferences, so callers can query the last status without binding to
     * or starting the service. If nothing was ever saved, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Sets the in-memory field first, then persists the enum name. commit writes synchronously, so
     * the stored value is in place before the next step runs.
     */
    private void saveStatus(PlaylistStatus aStatus)
    {
        status = aStatus;

        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, aStatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        // Rejects a null playlist and a null or empty filename. The status is set before the error
        // broadcast because that broadcast reads it.
        if (playlistToSave == null || filename == null || "".equals(filename))
        {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        saveStatus(PlaylistStatus.SAVING);

        // Builds a loader around the in-memory playlist only so that its save routine can be used.
        // The field is replaced, so onDestroy and a cancel request see this loader from now on.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null)
            try
            {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);

                Intent broadcastPlaylistSavedIntent = new Intent();
                broadcastPlaylistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);

                broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastPlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastPlaylistSavedIntent);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    }

    /**
     * Reports any failure or cancellation under a single action. Receivers tell the kind apart by
     * the status extra, and the filename and playlist id extras appear only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        //Send a local broadcast on error
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(ACTION_ERROR);

        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    /**
     * Matches the start of every ACTION_ constant above. It does not match the EXTRA_ keys, which
     * use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev288282.app335976.Radio91886.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist aPlaylist)
    {
        loadedPlaylist = aPlaylist;
    }

    /**
     * Like the two checks below, this decides by the persisted status, so it reflects the last
     * recorded step rather than whether a worker is actually running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Passes a maximum age of zero, which turns the staleness check off. An intent that omits the
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio91886_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here so it exists before any request reaches onHandleIntent or the save and
        // error helpers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader in the middle of a save is left running, so tearing down the service does not
        // stop a save that is under way. Loads and expansions still in progress are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Runs on the thread that delivers start commands, not on the worker. A cancel therefore
        // reaches the current job at once instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // The cancel intent is still queued to the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Recorded before the filename is validated, so isLoadingOrExpanding reports true
                // while this request is being handled.
                saveStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always supplies
                // zero instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // If loading or expanding was cancelled, report it and return
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist == null)
                {
                    //Send a local broadcast if the load failed.
                    Intent broadcastNotLoadedIntent = new Intent();
                    broadcastNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

                    //Tells which category of event should be triggered.
                    broadcastNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Send status, and file to load in broadcast
                    broadcastNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastNotLoadedIntent);

                    return;
                }

                if (loadedPlaylist != null)
                {
                    //Send a local broadcast to inform the user it's ready to be played
                    Intent broadcastSuccessIntent = new Intent();
                    broadcastSuccessIntent.setAction(ACTION_PLAYLIST_LOADED);

                    //Tells which category of event should be triggered.
                    broadcastSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The local variable shadows the static field, so the class-qualified name is
                    // needed to publish the result for later expand and save requests.
                    Radio91886_PlaylistManager.loadedPlaylist = loadedPlaylist;

                    // Send file and id with broadcast
                    broadcastSuccessIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastSuccessIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion builds on the playlist stored by an earlier load, so it fails at once
                // when none has been stored.
                saveStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getLoadedPlaylist();
                if (playlist == null)
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Zero is not a valid resource id. The four array resources must be supplied, or
                // getStringArray below throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because the empty-string comparison is false
                // for null. savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Catches a cancel that arrived before any resource arrays were read.
                if (cancelled)
                {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            // The four arrays are passed side by side to addTracks, one entry per
                            // track.
                            String[] defaultUrls = res.getStringArray(filesResId);
                            String[] defaultTitles = res.getStringArray(titlesResId);
                            String[] defaultDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the descriptive fields from the loaded playlist, so the
                            // expanded playlist keeps them alongside the id and title passed to
                            // the constructor.
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;

                            expandedPlaylist = expander.addTracks(defaultUrls, defaultTitles, defaultDescriptions, trackTypes).build();
                        }
                    }
                }

                // Stop here if expanding was cancelled
                if (expander != null && expander.isCancelled())
                {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist == null)
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Tell the audio service we've updated the loaded playlist.
                // It can decide what to do safely
                saveStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null)
                {
                    //Send a local broadcast to inform the user it's ready to be played
                    Intent broadcastSuccessIntent = new Intent();
                    broadcastSuccessIntent.setAction(ACTION_PLAYLIST_EXPANDED);

                    //Tells which category of event should be triggered.
                    broadcastSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the stored playlist, so later expand and save requests work on the
                    // expanded version.
                    Radio91886_PlaylistManager.loadedPlaylist = expandedPlaylist;

                    //Send the id of the expanded playlist with the broadcast.
                    broadcastSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastSuccessIntent);
                }

                // Save the expanded playlist if requested
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on success, or ERROR_SAVING if the playlist or
                // filename is missing.
                saveStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored in the static field. If nothing has been
                // loaded, it is null and the request ends with ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
