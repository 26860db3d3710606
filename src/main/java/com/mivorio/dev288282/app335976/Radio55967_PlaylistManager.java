/*
 * Runs playlist work (load, expand, save, cancel) as an IntentService, handling queued intents one
 * at a time on a worker thread and reporting each outcome through local broadcasts. Every step
 * writes a PlaylistStatus both to a field and to SharedPreferences, so the static getStatus,
 * isLoading, isExpanding and isBusy helpers can read it from any context. The static
 * loadedPlaylist connects the actions: a successful load or expand replaces it, and expand and
 * save act on whatever it holds, so one of them (or setLoadedPlaylist) must run first. Cancel
 * requests are caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks once each step finishes.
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

import com.mivorio.dev288282.app335976.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app335976.Playlist.PlaylistLoader;
import com.mivorio.dev288282.app335976.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio55967_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio55967.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio55967.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app335976.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile PlaylistLoader fileTask;
    private volatile PlaylistExpander expandTask;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getLoadedPlaylist; the broadcast helpers replace it just before announcing a loaded or
     * expanded playlist.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Radio55967_PlaylistManager() {
        super("Radio55967_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled, and the
     * status it writes tells these cases apart. It returns a playlist only after FRESH is written
     * and AudioService has been told.
     */
    private Playlist loadPlaylist(String inputFile, long maxAge) {
    	Playlist playlist = null;
    	fileTask = new PlaylistLoader();
    	if (fileTask != null) {
    		// if the file is stale, don't parse it
    		try {
    			// Age is measured from the moment loading began, so the time spent parsing does
    			// not count toward it.
    			long now = System.currentTimeMillis();
    			fileTask.load(this, inputFile);
    			if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
    				long fileAge = now - fileTask.timestamp;
    				// A maxAge of zero or less turns the check off. With the one-day default of
    				// 86,400,000 ms, a file stamped 25 hours earlier gives fileAge 90,000,000,
    				// which is more than maxAge and so STALE. A timestamp in the future gives a
    				// negative age and is also treated as stale.
    				if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
    					setStatus(PlaylistStatus.STALE);
    					return null;
    				}
        			playlist = fileTask.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(playlist);
    			}
    		} catch (FileNotFoundException x) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Falls back to UNKNOWN when nothing is stored. Values come only from saveStatusPref, which
     * stores enum names, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
		PlaylistStatus prefsStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (statusPrefs != null && statusPrefs.contains(PREF_STATUS)) {
    		prefsStatus = PlaylistStatus.valueOf(statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return prefsStatus;
    }
    
    /**
     * Keeps the in-memory copy, which broadcasts read, in step with the persisted copy, which the
     * static helpers read.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
		saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
    	SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (statusPrefs != null) {
    		SharedPreferences.Editor editor = statusPrefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so the status is stored before any broadcast sent
    			// after this call.
    			editor.commit();
    		}
    	}
    }

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING, then SAVED with a saved broadcast, or falls through to ERROR_SAVING when
	 * an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String outputFile) {
		if (playlist == null || outputFile == null || "".equals(outputFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileTask = new PlaylistLoader(playlist);
		if (fileTask != null) {
			try {
				fileTask.save(this, outputFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(outputFile);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFile, null);
	}

    /**
     * Like the other status helpers, this reads the persisted value, so it reflects the last
     * status written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Busy means saving or expanding. A plain LOADING status does not count.
     */
    static boolean isBusy(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Intent Actions
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * A max age of 0 disables the staleness check, so the file is parsed however old it is. An
	 * intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio55967_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE, 0L);
    	return intent;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result path sends through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written before the filename is checked, so even a rejected request passes
			// briefly through LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String inputFile = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			if (inputFile == null || "".equals(inputFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(inputFile, null);
				return;
			}
			Playlist playlist = loadPlaylist(inputFile, maxAge);
			// Checked after loading finishes, so a cancel that arrives mid-load turns even a
			// successful load into CANCELLED_LOADING.
			if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
					(expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(inputFile, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(inputFile, playlist);
			} else {
				// The not-loaded broadcast carries whatever status loadPlaylist left: STALE,
				// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed or was
				// cancelled without throwing.
				broadcastPlaylistNotLoaded(inputFile);				
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the last loaded or expanded playlist, not from a file named in
			// the intent.
			Playlist srcPlaylist = loadedPlaylist;
			if (srcPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String loadedPlaylistId = srcPlaylist.id;
			// A missing extra leaves an id of 0, and Resources.getStringArray throws
			// Resources.NotFoundException for that id.
			final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so saving is attempted and
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpand = !"".equals(outputFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			} else {
				if (srcPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the source playlist's id and title, copies its
						// author, image, link and description, and then builds a new playlist from
						// the four resource arrays.
						expandTask = new PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
						if (expandTask != null) {
							String[] files = resources.getStringArray(fileResId);
							String[] titles =  resources.getStringArray(titlesResId);
							String[] descriptions =  resources.getStringArray(descriptionsResId);
							String[] trackTypes =  resources.getStringArray(trackTypesResId);
							expandTask.author = srcPlaylist.author;
							expandTask.imageUrl = srcPlaylist.imageUrl;
							expandTask.link = srcPlaylist.link;
							expandTask.description = srcPlaylist.description;
							playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// expandTask.cancel() in onStartCommand can stop the build, and that case is reported
			// as a cancellation rather than as a failure.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, because broadcastPlaylistExpanded
				// replaces loadedPlaylist with the expanded one only on the next line.
				AudioService.onPlaylistExpanded(srcPlaylist);
				broadcastPlaylistExpanded(playlist);
				if (saveAfterExpand) {
					// Saving runs only after the expanded broadcast, so receivers see EXPANDED
					// first and then SAVED or an error.
					savePlaylist(playlist, outputFile);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);					
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String outputFile = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared loadedPlaylist. If nothing has been loaded it is null, and
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, outputFile);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent is delivered, before it is queued. This lets a
	 * cancel reach a worker that is still busy. The intent is still passed to super and so reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
    	PlaylistLoader fTask = fileTask;
		// A loader that is saving is left alone, so destroying the service does not mark an
		// in-progress save as cancelled. Only pending or running tasks are cancelled.
		if (status != PlaylistStatus.SAVING && fTask != null &&	(fTask.isPending() || fTask.isRunning())) {
			fTask.state = LoaderState.CANCELLED;
		}
    	PlaylistExpander xTask = expandTask;
		if (xTask != null &&	(xTask.isPending() || xTask.isRunning())) {
			xTask.cancel();
		}
        super.onDestroy();
    }

    /**
     * Every failure and cancellation uses this one action, so receivers tell them apart by the
     * status extra. The filename and playlist id are added only when known.
     */
    private void broadcastError(String currentFile, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (currentFile != null) intent.putExtra(EXTRA_FILENAME, currentFile);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is updated before sending, so a receiver calling getLoadedPlaylist
            // already gets the expanded playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
    	}
    }

	private void broadcastPlaylistLoaded(String currentFile, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist is set before sending, so receivers calling getLoadedPlaylist see the
			// new playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, currentFile);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

    private void broadcastPlaylistNotLoaded(String currentFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell why nothing was loaded, for example STALE as opposed to
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, currentFile);
        broadcaster.sendBroadcast(intent);
    }

	private void broadcastPlaylistSaved(String currentFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, currentFile);
		broadcaster.sendBroadcast(intent);
	}
}
