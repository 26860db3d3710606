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
 * IntentService handles one intent at a time on a worker thread. Each step's PlaylistStatus is saved in
 * shared preferences, so other components can query progress through readStatus.
 */
public class Radio205727_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by this service.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Intent extras
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum playlist age (one day)
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Broadcasts sent
     */
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Shared preference file 
     */
    static final String MANAGER_PREFERENCES = "com.mivorio.dev288282.app335976.Radio205727.PlaylistManager";
    /**
     * Preference key under MANAGER_PREFERENCES. Its value is a PlaylistStatus name.
     */
    static final String STATUS = "STATUS";
    
    /**
     * The currently loaded/saved/expanded playlist.
     */
    private static Playlist sharedPlaylist = null;
    
    /**
     * Current loader reading or writing a playlist file
     */
    private volatile Playlist.PlaylistLoader loader = null;
		
    /**
     * Current expander processing a loaded playlist
     */
    private volatile Playlist.PlaylistExpander expander = null;
		
	/**
	 * Last result status
	 */
	private volatile PlaylistStatus status;
	
    /**
     * Flag for cancelled task
     */
    private volatile boolean cancelled = false;
		
    /**
     * A local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Get the prefix for all actions and broadcasts (including final dot)
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.";
	}

	/**
	 * Update the currently remembered playlist.
	 * 
	 * @param playlist
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Return the playlist currently remembered
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Get the current (last known) load status
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Returns UNKNOWN when no status has been stored yet.
    	PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences managerPrefs = context.getSharedPreferences(
    			MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	if (managerPrefs != null && managerPrefs.contains(STATUS)) {
    		String result = managerPrefs.getString(STATUS, 
    				PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name,
			// so renaming a constant breaks reading statuses saved before the rename.
			lastStatus = PlaylistStatus.valueOf(result);
    	}
		return lastStatus;
    }

	/**
	 * Is an expansion being processed?
	 * 
	 * @param context
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the (basic) playlist loading and maybe expanding?
	 * 
	 * @param context
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (state == PlaylistStatus.LOADING
				|| state == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist saving or expanding?
	 * 
	 * @param context
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.SAVING
				|| state == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create an intent that loads the playlist without expanding it.
	 * 
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio205727_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept any file age, so this intent never results in
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Status starts as UNKNOWN, so status.name() in the broadcasts never meets null.
     */
    public Radio205727_PlaylistManager() {
        super("Radio205727_PlaylistManager");
	    status = PlaylistStatus.UNKNOWN;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
        // Local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// A running load is cancelled on destroy, but a save is left to finish when the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Saved before any work starts, so readStatus reports LOADING while the file is
            	// read.
            	setStatus(PlaylistStatus.LOADING);

        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra, a file up to one day old is accepted.
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        		// A missing or empty filename goes straight to ERROR_LOADING.
        		if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Cancellation wins over a result. A null playlist that was not cancelled
                	// still reaches dispatchPlaylistLoaded, which sends NOT_LOADED with whatever
                	// status loadPlaylist left.
                	if (!cancelled && (loader == null || !loader.isCancelled())
                    		&& (expander == null || !expander.isCancelled())) {
                		dispatchPlaylistLoaded(playlist, filename);
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
        		} else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

	    		// Expansion works on the playlist remembered by the last load or expansion. With
	    		// none, ERROR_EXPANDING is broadcast without an id.
	    		Playlist playlist = sharedPlaylist;
	    		if (playlist != null) {
		    		final String playlistId = playlist.id;
	
	        		// Expand the shared playlist using the given resource arrays
	    			Playlist playlistEx = null;
	        		Resources res = getResources();
	    			
		    		// Each resource extra must name a string-array resource. getStringArray throws
		    		// Resources.NotFoundException for an id that does not exist, 0 included.
		    		int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes this check. savePlaylist then rejects it with
		    		// ERROR_SAVING.
		    		boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        		if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	        		} else if (playlist != null && res != null) {
	                	// Stored in the field before expanding, so a cancel in onStartCommand can
	                	// reach it while expand blocks this thread.
	                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                	if (expander != null) {
		    	    		String[] files = res.getStringArray(fileResId);
		    	    		String[] titles = res.getStringArray(titlesResId);
		    	    		String[] descriptions = res.getStringArray(descriptionsResId);
		    	    		String[] trackTypes = res.getStringArray(trackTypesResId);
	                	
		    	    		// The expanded playlist takes its description, image, author and link
		    	    		// from the loaded one.
		    	    		expander.description = playlist.description;
		    	    		expander.imageUrl = playlist.imageUrl;
		    	    		expander.author = playlist.author;
							expander.link = playlist.link;
		    	    		playlistEx = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
	        		}
	        		// A cancelled expander overrides any partial result.
	        		if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	        		} else if (playlistEx != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
                		AudioService.onPlaylistExpanded(playlist);
                		
	            		if (playlistEx != null) {
		            		broadcastPlaylistExpanded(playlistEx);
	            		}
	            		// The save runs after the expanded broadcast, so the status goes EXPANDED,
	            		// then SAVING, then SAVED or ERROR_SAVING.
	            		if (save) {
	                		savePlaylist(playlistEx, filename);
	            		}
	        		} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	        		}
	    		} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	    		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
	    		// Saves whatever playlist is remembered. A null playlist or filename ends in
	    		// ERROR_SAVING.
	    		Playlist playlist = sharedPlaylist;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so a cancel
    		// takes effect without waiting behind running work. The flag is never reset, so later
    		// intents handled by this instance end as cancelled.
    		if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
        		stopSelf();
    		}
    	}
        // Still queues the intent, including CANCEL, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Do the actual playlist loading in the service
	 * 
	 * @param filename 
	 * @param maxAge maximum file age in milliseconds, 0 or less for any age
	 */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
    	// Kept in a field so onStartCommand and onDestroy can cancel it.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open. Example: with maxAge 86400000, a file modified 2 hours
				// earlier has age 7200000 and loads, while one modified 25 hours earlier has age
				// 90000000 and is STALE. A timestamp later than now gives a negative age, which
				// also counts as STALE.
				long now = System.currentTimeMillis();
		    	// Open the playlist file
				loader.load(this, filename);
				
				// After a cancel or an open error, the playlist stays null and the status is left
				// unchanged here.
				if (loader.isCancelled() || loader.hasFailed()) {
				} else {
					// Check age
					long fileAge = now - loader.timestamp;
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						// Then load
						playlist = loader.getPlaylist(this);
						// FRESH is stored before the playlist is handed to AudioService.
						setStatus(PlaylistStatus.FRESH);
						
						// Share the loaded information as soon as possible
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

	/**
	 * Save the playlist to file (blocks until complete)
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// Replaces the loader field. onDestroy leaves this loader alone while the status is
        	// SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
    		try {
    			loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
        		// Returning here skips the ERROR_SAVING path below.
        		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update the status and store it in the preferences
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field and the stored preference are always updated together.
		saveStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Save a request result to the preferences
	 * 
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences managerPrefs = getSharedPreferences(
    			MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	if (managerPrefs != null) {
			SharedPreferences.Editor editor = managerPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
    	}
	}
	
	/**
	 * Broadcast whether the playlist has been loaded
	 * 
	 * @param playlist the loaded playlist, or null if not loaded
	 * @param filename 
	 */
	private void dispatchPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(Radio205727_PlaylistManager.ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers can call getSharedPlaylist when handling the
			// broadcast.
			Radio205727_PlaylistManager.setSharedPlaylist(playlist);
			broadcast.putExtra(Radio205727_PlaylistManager.EXTRA_FILENAME, filename);
			broadcast.putExtra(Radio205727_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		} else {
			Intent broadcast = new Intent();
			broadcast.setAction(Radio205727_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers can turn this back into a PlaylistStatus with valueOf.
			broadcast.putExtra(Radio205727_PlaylistManager.EXTRA_STATUS, status.name());
			broadcast.putExtra(Radio205727_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Error broadcast for loading, expanding or saving.
	 * 
	 * @param filename 
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Send a broadcast that the playlist has been expanded (and is available to
	 * be easily fetched)
	 * 
	 * @param playlistEx
	 */
	private void broadcastPlaylistExpanded(Playlist playlistEx) {
		if (playlistEx != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(Radio205727_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			Radio205727_PlaylistManager.setSharedPlaylist(playlistEx);
			broadcast.putExtra(Radio205727_PlaylistManager.EXTRA_PLAYLIST_ID, playlistEx.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
}
