/*
 * Runs playlist load, expand and save requests from intents on the IntentService worker thread,
 * one at a time. Cancellation is handled in onStartCommand on the main thread, so it can set flags
 * while earlier work is still running. Each step records a PlaylistStatus in an instance field and
 * in shared preferences, so static helpers such as isExpanding can check progress without a
 * service instance. Results go out as local broadcasts. The static loadedPlaylist passes a
 * playlist from load to later expand and save requests.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio55966_PlaylistManager extends IntentService {

	public static String getActionPrefix () {
		return Radio55966_PlaylistManager.ACTION_PREFIX;
	}
	
	static final private String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.";
	static final private String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio55966.PlaylistManager";
	/**
	 * Shared by all service instances and by callers through getLoadedPlaylist. It is set just
	 * before the loaded or expanded broadcast is sent, and it is read by ACTION_EXPAND and
	 * ACTION_SAVE.
	 */
	static private Playlist loadedPlaylist;
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	public static final String EXTRA_RECENT_DURATION = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * These status checks read the persisted value, not the instance field, so they work from any
	 * ContextWrapper even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	return (Radio55966_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Radio55966_PlaylistManager.readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Radio55966_PlaylistManager.readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    static Playlist getLoadedPlaylist() {
    	return Radio55966_PlaylistManager.loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
    	Radio55966_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Radio55966_PlaylistManager() {
		super("Radio55966_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Kill the loader
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Kill the expander
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
		
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // This runs before the intent is queued, so CANCEL takes effect at once, even mid-task. The
	  // CANCEL intent still reaches onHandleIntent through super, which ignores that action.
	  if(intent != null) {
		  String action = intent.getAction();
		  if(ACTION_CANCEL.equals(action)) {
			  cancelled = true;	
			  // Cancel the playlist loader if needed
			  if(playlistLoader != null) {
				  playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			  }
			  // Cancel the playlist expander if needed
			  if(playlistExpander != null) {
				  playlistExpander.cancel();
			  }
			  stopSelf();
		  }
	  }
	  return super.onStartCommand(intent, flags, startId);
  }
  
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { // no good
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the maximum age is one day. createLoadIntent passes 0,
			// which turns the staleness check in loadPlaylist off.
			long recentDuration = intent.getLongExtra(
					EXTRA_RECENT_DURATION, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) { // no good
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPlaylist = loadPlaylist(filename, recentDuration);
			// Cancellation is checked after loading returns, because onStartCommand may have set
			// the flag or the loader state while load was running.
			if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Check for a loaded playlist
			if (newPlaylist != null) { // all is well
				// Broadcast success and pass filename
				broadcastPlaylistLoaded(newPlaylist, filename);
			} else { // broadcast the error
				broadcastPlaylistNotLoaded(filename);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = Radio55966_PlaylistManager.getLoadedPlaylist();
			if(pl == null) { // no good
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = pl.id;
			// A default of 0 is not a valid resource ID, so callers must supply all four array IDs
			// or getStringArray fails.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if(pl != null) {
				Resources res = getResources();
				if(res != null) {
					playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if(playlistExpander != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						playlistExpander.author = pl.author;
						playlistExpander.imageUrl = pl.imageUrl;
						playlistExpander.description = pl.description;
						playlistExpander.link = pl.link;
						// The new playlist copies the source's author, image, description and
						// link, and takes its tracks from four parallel resource arrays.
						newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// This catches a cancel that arrived while tracks were being added or built.
			if(playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}			
			if(newPlaylist != null) { // good so far
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(pl);
				// Broadcast success and pass the playlist ID
				broadcastPlaylistExpanded(newPlaylist);
				// The save runs after broadcastPlaylistExpanded has already replaced
				// loadedPlaylist with newPlaylist. The status then moves from EXPANDED to SAVING
				// and on to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever the last load or expand left in loadedPlaylist; null yields
			// ERROR_SAVING and an error broadcast.
			savePlaylist(Radio55966_PlaylistManager.loadedPlaylist, filename);
		}
	}

	/**
	 * Reads the last stored status from the shared preferences.
	 */
   static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has been stored yet.
    	PlaylistStatus inspectedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains("STATUS")) {
				inspectedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return inspectedStatus;
	}
		
	static Intent createLoadIntent(Context context, String filename) { 
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio55966_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_RECENT_DURATION, 0L);
		return intent;
	}
	
   /**
    * @return The loaded playlist, or null if it was not loaded
    */
    private Playlist loadPlaylist(String filename, long recentDuration) {
    	Playlist loadedPlaylist = null;
		// Create the loader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is captured before the load. For example, with recentDuration
				// 86,400,000 and a stored timestamp 172,800,000 ms before now, the age exceeds the
				// limit, so the status becomes STALE and null is returned. A timestamp in the
				// future (negative age) is also treated as stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If not cancelled, load the playlist
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if(recentDuration > 0 && (age < 0 || age > recentDuration)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				    	AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist newPlaylist, String filename) {
		if(newPlaylist == null || filename == null || "".equals(filename)) { // bad
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader now wraps the playlist being saved and replaces the field, and onDestroy
		// skips cancelling it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(newPlaylist);
		if(playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below, which is reached only when save
				// throws.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// On error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void writeStatusPref(String prefKey, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(prefKey, value.name());
				// commit writes before it returns, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

    /**
     * The field feeds the EXTRA_STATUS of broadcasts; the preference serves the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	writeStatusPref("STATUS", newStatus);
	}

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The field is set before sending, so receivers that call getLoadedPlaylist get this
    	// playlist.
    	Radio55966_PlaylistManager.loadedPlaylist = pl;
    	intent.putExtra(EXTRA_FILENAME, filename);
    	if(pl != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    	}
    	broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	Radio55966_PlaylistManager.loadedPlaylist = pl;
    	if(pl != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    	}
    	broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Receivers use the status name to tell NOT_FOUND, CANCELLED_* and ERROR_* outcomes apart.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) { 
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistID != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
}
