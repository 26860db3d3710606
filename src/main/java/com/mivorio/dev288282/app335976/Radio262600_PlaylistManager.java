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
 * Background service that loads, expands and saves playlists and reports
 * the outcome through local broadcasts. The current status is also kept
 * in shared preferences so it can be queried through the static methods.
 */
public class Radio262600_PlaylistManager extends IntentService {
	
	/**
	 * Status lives in this preference file so the static getters can read it from any context,
	 * even when no instance of this service is running.
	 */
	private static final String PLAYLIST_MANAGER_PREF_NAME = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager";

	/* Intent actions and categories */
	private static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	
	/* Intent extras */
	private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	
	/* Shared preference constants */
	private static final String PREF_KEY_STATUS = "STATUS";

	/* Miscellaneous */
	private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	private LocalBroadcastManager localBroadcastManager;
	private volatile LoadState status = LoadState.UNKNOWN;


	/**
	 * IntentService needs a name for its worker thread. The public no-argument constructor lets
	 * the platform create the service.
	 */
	public Radio262600_PlaylistManager() {
		super("Radio262600_PlaylistManager");
	}
	
	/**
	 * Creates an intent that will cause the specified playlist to be loaded
	 * @param context - the calling context
	 * @param filename - the filename of the playlist to load
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio262600_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would use one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
    /**
     * Loads a playlist
     * @return Playlist loaded from file, or null if stale, cancelled or on error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	if( playlistLoader != null ) {
			try {
				// The time is taken before the load starts, so time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					// Example: with maxAgeMillis 86,400,000 (one day), a file modified 90,000,000
					// ms before now is STALE and null is returned.
					long age = now - playlistLoader.lastModified;
					// a negative age means the timestamp lies in the future; treat it as stale
					if( maxAgeMillis > 0 ) {
						if( age < 0 || age > maxAgeMillis ) {
							setStatus(LoadState.STALE);
							return null;
						}
					}

					// FRESH is set only on this path. A cancelled or failed load returns null and
					// leaves the LOADING status the caller set.
					playlist = playlistLoader.getPlaylist(this);
					
					setStatus(LoadState.FRESH);
					
					// pass the loaded playlist on to the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or this branch would never be reached.
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
			
    	}
    	return playlist;
    }
	
	/**
     * Retrieve the status of the load process from non-instance storage
     */
	static LoadState getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status was ever stored. valueOf throws if the stored name is
		// not a LoadState constant.
		LoadState result = LoadState.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, 0);
		if( settings != null && settings.contains(PREF_KEY_STATUS) ) {
			result = LoadState.valueOf(
					settings.getString(PREF_KEY_STATUS, LoadState.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Returns the action name prefix for playlist manager-related actions
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Every ACTION_ constant in this class starts with this prefix, so one prefix test matches
		// all of them.
		return "com.mivorio.dev288282.app335976.Radio262600.PlaylistManager.";
	}
	
	
	/**
	 * Sets the current playlist
	 * @param playlist - the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Saves the current playlist to a specified file after setting status
	 * @param playlist - the playlist to save
	 * @param filename - the filename to to use for saving
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. So does an
		// IOException thrown by save.
		if( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(LoadState.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if( playlistLoader == null ) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				// SAVED is set before the broadcast so a receiver calling getStatus sees the final
				// state. The return below skips the error path.
				setStatus(LoadState.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status both locally and in preferences
	 * @param loadState the new status
	 */
	private void setStatus(LoadState loadState) {
		// The field feeds EXTRA_STATUS in the broadcasts. The preference feeds the static getters.
		status = loadState;
		putStatus(PREF_KEY_STATUS, loadState);
	}
	
	/**
	 * Send a message that a playlist was saved
	 * The message shows the filename under an extra
	 * @param filename the file into which a playlist was saved
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
     * Puts the status of the load process in non-instance storage
     */
	private void putStatus(String preferenceString, LoadState loadState) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, 0);
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString(preferenceString, loadState.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
     * Returns the current playlist
     * @return the current playlist
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
     * Returns true if the status is expanding
     * @return true if the status is expanding
     */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadState.EXPANDING;
	}
	
	/**
     * Returns true if the status is loading or expanding
     * @return true if the status is loading or expanding
     */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadState status = getStatus(contextWrapper);
		return status == LoadState.LOADING || status == LoadState.EXPANDING;
	}

	/**
     * Returns true if the status is saving or expanding
     * @return true if the status is saving or expanding
     */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadState status = getStatus(contextWrapper);
		return status == LoadState.SAVING || status == LoadState.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel any load or expander in progress
		if( status != LoadState.SAVING ) {
			if( playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning()) ) {
		    	playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;				
			}
		}
		if( playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()) ) {
	    	playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// maximum playlist age defaults to one day if not specified
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if( filename != null && !"".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// check if we completed normally and set status accordingly if we did
						if( cancelRequested ||
							(playlistLoader != null &&
							playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()) ) {
							// Cancellation is checked before the result, so a cancelled load
							// reports CANCELLED_LOADING even if a playlist came back.
							setStatus(LoadState.CANCELLED_LOADING);
							broadcastError(filename, null);
					} else {
						if( playlist != null ) {        
			                if (playlist != null) {
			                    Intent playlistLoadedIntent = new Intent();
			                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			                    playlistLoadedIntent.addCategory(CATEGORY_DEFAULT);
			                    // currentPlaylist is set before sending, so receivers calling
			                    // getCurrentPlaylist get the new playlist.
			                    currentPlaylist = playlist;
			                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                    localBroadcastManager.sendBroadcast(playlistLoadedIntent);
			                }
						} else {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intent2.addCategory(CATEGORY_DEFAULT);
							// The status here may be STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the loader was cancelled or failed.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(intent2);
						}
					}
				} else {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
	    		// Expansion works on currentPlaylist, set by an earlier load or by
	    		// setCurrentPlaylist. Without it, ERROR_EXPANDING is sent with no id.
	    		setStatus(LoadState.EXPANDING);
	    		// if starting expansion, then current playlist must be set
	    		Playlist playlist;
	    		if( (playlist = getCurrentPlaylist()) != null ) {
		    		String playlistId = playlist.id;
	    			// All four resource ids must be supplied. The default 0 is not a valid array
	    			// resource for getStringArray.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename disables saving. A null filename passes this test, but
	            	// savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist expandedPlaylist = null;

		            if( cancelRequested ) {
		            	setStatus(LoadState.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		            } else if( playlist != null ) {
	            		Resources resources = getResources();
	            		if( resources != null ) {
	                		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                		if( playlistExpander != null ) {
	                    		String[] playlistFiles = resources.getStringArray(filesResId);
	                    		String[] titles = resources.getStringArray(titlesResId);
	                    		String[] descriptions = resources.getStringArray(descriptionsResId);
	                    		String[] trackTypes = resources.getStringArray(trackTypesResId);
	
	                            // Metadata is copied onto the expander before expand so the built
	                            // playlist keeps it.
	                            playlistExpander.description = playlist.description;
	                            playlistExpander.artist = playlist.artist;
	                            playlistExpander.imageUrl = playlist.imageUrl;
	                            playlistExpander.album = playlist.album;

	                            expandedPlaylist = playlistExpander.expand(playlistFiles, titles,
	                        				descriptions, trackTypes).build();
	                		}
	            		}
		            }
	            	// check whether the expansion was cancelled
	            	if( playlistExpander != null &&
	            		playlistExpander.isCancelled() ) {
	            		setStatus(LoadState.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	                    return;
	            	} else if( expandedPlaylist != null ) {
	            		setStatus(LoadState.EXPANDED);
		    			// let the audio service know the playlist has been expanded
		    			AudioService.onPlaylistExpanded(playlist);

	            		if( expandedPlaylist != null ) {
		                    Intent playlistExpandedIntent = new Intent();
		                    playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		                    playlistExpandedIntent.addCategory(CATEGORY_DEFAULT);
		                    // currentPlaylist is replaced before the broadcast, so receivers read
		                    // the expanded playlist.
		                    currentPlaylist = expandedPlaylist;
		                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    localBroadcastManager.sendBroadcast(playlistExpandedIntent);
	            		}
	            		// The save runs after the expanded broadcast and reports its outcome
	            		// through its own saved or error broadcast.
	            		if( saveAfterExpanding ) {
		        			savePlaylist(expandedPlaylist, filename);
	            		}
	            	} else {
	            		setStatus(LoadState.ERROR_EXPANDING);
	            		broadcastError(null, playlist.id);
	                    return;
	            	}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
	    		// The playlist saved is whichever one is current when this intent is handled,
	    		// possibly an expanded one.
	    		setStatus(LoadState.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
		}

	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if( intent != null ) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// This runs on the main thread as the intent arrives, so cancellation is not
            	// delayed behind queued work.
            	cancelRequested = true;
            	// terminate any load or expansion in progress
            	if( playlistLoader != null ) {
			    	playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;            		
            	}
            	if( playlistExpander != null ) {
            		playlistExpander.cancel();
            	}
            	// if we're being asked to cancel then we obviously shouldn't be running
        		stopSelf();		    	
            }			
		}
		// The super call still queues the intent for onHandleIntent, where CANCEL does nothing,
		// and tracks the start id.
		return super.onStartCommand(intent, flags, startId);
	}

}
