/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and can reject
 * it as stale, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. CANCEL is acted on at once in onStartCommand on the main thread,
 * which sets the volatile flags that the worker checks. Each step records a PlaylistStatus both in
 * a field and in SharedPreferences, so other components can poll it through readStatus and the is…
 * helpers. Outcomes go out as local broadcasts. A successful load or expand also replaces the
 * static current playlist that EXPAND and SAVE read.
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

// Service to load, expand or save playlists (cancellable)
public class Radio91887_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev288282.app335976.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Radio91887.PlaylistManager.";

	// Broadcast actions (not action for intents sent to Service)
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS holding whatever status loadPlaylist left, for example STALE or
     * NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // did not meet conditions for loading
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // Extras
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), read back by the status field at the moment of the broadcast.
     */
    public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

    // Intent extra keys used when starting PlaylistManager
    public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Value 0 turns off the staleness check, which is what createLoadIntent sends; a missing extra
     * defaults to one day in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	//
	private static final String PREF_FILE_NAME = "com.mivorio.dev288282.app335976.Radio91887.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
    // State variables //
	private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. It is never reset, so once CANCEL arrives every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for EXTRA_STATUS in broadcasts; the persisted copy
     * is what readStatus sees.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loader and Expander
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	//
	private LocalBroadcastManager broadcaster;

    public Radio91887_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio91887_PlaylistManager.class.getSimpleName());
	}

	// Get the string prefix used within actions and broadcasts
	public static String getActionPrefix() {
    	return ACTION_PREFIX;
	}
	
	// Get the current loaded playlist (if any)
    static Playlist getCurrentPlaylist() { 
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) { 
    	currentPlaylist = playlist;
    }
    
    // Get the current playlist loading or expanding state
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN; 

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no stored value the state is UNKNOWN. A stored name that is not a PlaylistStatus
            // constant makes valueOf throw IllegalArgumentException.
            if (prefs.contains(PREF_KEY_STATUS))
                result = PlaylistStatus.valueOf(
                        prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
    	PlaylistStatus state = readStatus(app);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper app) {
    	PlaylistStatus state = readStatus(app);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper app) {
    	PlaylistStatus state = readStatus(app);
        return (state == PlaylistStatus.EXPANDING);
    }

    /**
     * Every status change goes through here, so the field and the preference never disagree;
     * commit() writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }
	
	// Method to save the state of the current load request (or expand).
    // Used to track exactly what the state of the request is
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
    	        editor.commit();
            }
        }
    }
    
	/**
	 * Passes a max age of 0, so the loaded file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio91887_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; IntentService runs onCreate before delivering intents
		// to onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; in every other state a pending or running loader
		// is marked CANCELLED. The expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent when it restarts the service.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 60 × 60 × 24 × 1000 = 86,400,000 ms, one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);
        	Playlist playlist;
        	// A null or empty filename fails right away with ERROR_LOADING and never touches the
        	// loader.
        	if (filename != null && !"".equals(filename)) {
        		playlist = loadPlaylist(filename, maxAge);
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	// Cancellation takes priority over any result, so a playlist that loaded just before
        	// CANCEL is still reported as CANCELLED_LOADING.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        	}
        	else if (playlist != null)
            	broadcastPlaylistLoaded(filename, playlist);
        	else
            	broadcastPlaylistNotLoaded(filename);
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist set earlier by a load or an expand; otherwise it reports
            // ERROR_EXPANDING.
            final Playlist source = getCurrentPlaylist();
            if (source == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            final String playlistId = source.id;
        	Playlist expanded = null;
			// All four resource ids must be supplied; a missing extra leaves 0, which is not a
			// valid resource id for getStringArray.
			int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so bSave can be true; savePlaylist then
			// rejects it and reports ERROR_SAVING after the expand succeeded.
			boolean bSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	}
        	else if (source != null) {
        		Resources res = getResources();
            	if (res != null) {
    				// Stored in the field before any work starts so that onStartCommand can cancel
    				// it while addTracks runs.
    				expander = new Playlist.PlaylistExpander(source.id, source.title);
            		if (expander != null) {
	        			String[] fileUrls = res.getStringArray(nFilesResId);
	        			String[] titles = res.getStringArray(nTitlesResId);
	        			String[] descriptions = res.getStringArray(nDescriptionsResId);
	        			String[] trackTypes = res.getStringArray(nTrackTypesResId);
	        			// Copy the source playlist's details
	        			expander.author = source.author;
	        			expander.imageUrl = source.imageUrl;
	        			expander.link = source.link;
	        			expander.description = source.description;
	        			expanded = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
            		}
            	}
        	}
        	// An expander cancelled during addTracks wins over a non-null result.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        	else if (expanded != null) {
        		// EXPANDED is stored before the broadcast, and the broadcast replaces the current
        		// playlist with the expanded one. A following save then moves the status on to
        		// SAVING and then SAVED or ERROR_SAVING.
        		setStatus(PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(source);
            	broadcastPlaylistExpanded(playlistId, expanded);
            	if (bSave) 
            		savePlaylist(expanded, filename);
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        		
        }
        else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist copes with a null current playlist or filename by reporting
        	// ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) 
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null) 
	        		expander.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new loader, which becomes the field onDestroy inspects. Success
	 * gives SAVED plus BROADCAST_PLAYLIST_SAVED; a null argument, an empty filename or an
	 * IOException gives ERROR_SAVING plus BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean bResult = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            	try {
					loader.save(this, filename);
					bResult = true;
					if (bResult) 
						setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
					bResult = false;
				}
        	}
		}
		if (bResult) 
    		broadcastPlaylistSaved(filename);
    	else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and passes the age
	 * check. If the loader is cancelled or fails without an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		result = null;
	        	// Taken before load, so the age is measured from the start of the load.
	        	long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	        	// If loading was not cancelled
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
		        	long age = now - loader.timestamp;
		        	// With maxAge 86,400,000 and a timestamp two days old, age is 172,800,000 >
		        	// maxAge, so the result is STALE. A negative age, meaning a timestamp in the
		        	// future, is also treated as stale.
		        	if (maxAge > 0 && (age < 0L || age > maxAge)) {
			        	result = null;
		        		setStatus(PlaylistStatus.STALE);
		        	}
		        	else {
			        	result = loader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(result);
		        	}
	        	}
			} catch (FileNotFoundException e) {
	        	result = null;
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
	        	result = null;
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
	}
	
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sets the current playlist before sending, so receivers can fetch it through
        // getCurrentPlaylist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must allow for their
        // absence.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
