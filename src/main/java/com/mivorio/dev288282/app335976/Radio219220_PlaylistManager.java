/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources and may then save it, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers, and then announces the outcome
 * through LocalBroadcastManager. The resulting playlist is kept in a static field, so EXPAND and
 * SAVE act on whatever LOAD or a caller last set there. CANCEL is caught in onStartCommand on the
 * main thread, before queueing, and flags the running loader or expander.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the outcome through local broadcasts.
 * Intent messages will be processed one at a time in a separate thread and will not interfere
 * with one another.
 */
public class Radio219220_PlaylistManager extends IntentService 
{
    /**
     * Last status set by this instance. broadcastError reads it for the STATUS extra, so setStatus
     * must run before each error broadcast. It is volatile because onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist. The expand branch copies it to a local before
     * using it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader and expander of the current job. They are volatile because onStartCommand
     * and onDestroy mark them cancelled on the main thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread, and checked by the load and expand branches on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate. Every broadcast goes through it, so results are delivered only within
     * this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio219220_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio219220_PlaylistManager");
	}

    /**
     * Get the prefix for all the custom actions/operations.
     * @return absolute action string prefix.
     */
    public static String getActionPrefix() { return "com.mivorio.dev288282.app335976.Radio219220.PlaylistManager."; }

    /**
     * Returns UNKNOWN when nothing is stored. The stored text is always a constant name, so
     * renaming a PlaylistStatus constant makes valueOf throw on values written before the rename.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context)
    {
        // Uses the same preference file and STATUS key that saveStatus writes, so a caller with
        // any context sees the last status stored by any service instance.
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager", MODE_PRIVATE);
        return (prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) { Radio219220_PlaylistManager.currentPlaylist = currentPlaylist; }

    /**
     * Return true if the expander is currently busy expanding the playlist.
     * @param context
     * @return true if busy expanding.
     */
    static boolean isExpanding(android.content.ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * Return true if the playlist is being loaded or expanded.
     * @param context
     * @return true if busy loading or expanding the playlist.
     */
    static boolean isLoading(android.content.ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(android.content.ContextWrapper context)
    {
        // EXPANDING also counts here, since the expand branch can finish by calling savePlaylist.
        final PlaylistStatus status = Radio219220_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
        Create an 'intent' which you can use to load a playlist the normal way, using startService(intent).
        Remember to add a broadcast receiver to react to load outcome events.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // Passing the component class makes the intent explicit, so startService delivers it to
        // this service, and onHandleIntent matches the action string.
        final Intent result = new Intent(Radio219220_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio219220_PlaylistManager.class);
        result.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", playlistFilename);
        // A max age of 0 makes loadPlaylist accept the file however old it is. Without this extra,
        // onHandleIntent would default to one day.
        result.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        // The loader is stored in the field before loading, so a CANCEL or onDestroy on the main
        // thread can mark it cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled or failed without throwing, the result stays null
                // and the status is left as LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long ageMillis = now - playlistLoader.timestamp;
                    // A maxAge of 0 or less disables the check. Example: now 1,000,000 and
                    // timestamp 900,000 give an age of 100,000, which is within the default
                    // 86,400,000, so the status becomes FRESH. A timestamp later than now gives a
                    // negative age and STALE.
                    if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge))
                    {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent runs its cancellation check,
                        // so it receives the playlist even if that check later reports a cancel.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is its subclass, and it gives a missing file its own NOT_FOUND status.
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

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist and is kept in the field, so onDestroy sees it
            // while the status is SAVING and leaves it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below. An IOException falls through to
                // ERROR_SAVING instead.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case broadcastError leaves out the FILENAME
        // extra.
        broadcastError(filename, null);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path calls
        // sendBroadcast on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled unless a save is in progress, so
        // destroying the service does not flag a save as cancelled. A pending or running expander
        // is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker thread is still busy with an earlier intent.
        if (intent != null && (Radio219220_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            Playlist playlist = null;
            if ((Radio219220_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is set before the filename check, so an empty filename still ends as
                // ERROR_LOADING below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms, one day.
                // createLoadIntent overrides it with 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancellation signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was loaded: the service flag, the loader, or an expander
                    // left from an earlier intent.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio219220_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                Radio219220_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio219220_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS carries what loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } // end load action
            else if ((Radio219220_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Radio219220_PlaylistManager.currentPlaylist;  // cache - other processes may change
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when absent. getStringArray is called on all
                    // four, and an id that names no array makes it throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename with the flag set still
                    // calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); // optional
                    // A CANCEL received before this point aborts before anything is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id); 
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Stored in the field so a CANCEL can reach it during the build. It
                            // takes the current playlist's id and title, and the other details are
                            // copied below.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's details to the expander
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                // The four arrays are passed side by side. The built playlist
                                // becomes the current one only after the cancellation check below.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Only the expander's own cancel is checked here, not the cancelled flag.
                    if (playlistExpander == null || !playlistExpander.isCancelled())
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the cached playlist from before the expansion,
                            // and the static field switches to the built one just after.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (playlist != null)
                            {
                                final Intent bcast = new Intent();
                                bcast.setAction(Radio219220_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio219220_PlaylistManager.currentPlaylist = playlist;
                                bcast.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(bcast);
                            }
                            // Saving runs after the EXPANDED broadcast, so receivers get the
                            // expanded playlist before a SAVED or error broadcast.
                            if (save) savePlaylist(playlist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // end expand action
            else if ((Radio219220_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVING is set here and again inside savePlaylist. A null static playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio219220_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME"));
            }
            else if ((Radio219220_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Do nothing. Handled in onStartCommand();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus state)
    {
        // commit writes synchronously, so the new status is stored before the following broadcast,
        // and a receiver's readStatus sees it.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, state.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio219220_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra is the current field value, so callers set the failing status first. The
     * filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio219220_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
