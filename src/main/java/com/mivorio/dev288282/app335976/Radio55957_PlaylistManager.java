/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * all acting on one static currentPlaylist that outlives each service instance. A load reads a
 * file through PlaylistLoader, rejects it when it is older than the requested age, and otherwise
 * stores it as currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources and may then save it, while a save writes currentPlaylist to a file. Each
 * step goes through setStatus, which keeps the status in memory and in SharedPreferences for
 * readStatus and its helpers, and outcomes are sent as local broadcasts. Expand and save need
 * currentPlaylist set first, by a load or by setCurrentPlaylist, and cancel requests act from
 * onStartCommand on the main thread.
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
import com.mivorio.dev288282.app335976.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading playlists without locking up the UI.
 * 
 */
public class Radio55957_PlaylistManager extends IntentService {
	
	/**
	 * Every request action and result broadcast shares this prefix, which getActionPrefix exposes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio55957.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX +  "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX +  "broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions, so callers must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Status is stored under PREF_STATUS in this preference file, so readStatus can read it from
	 * any ContextWrapper without the service running.
	 */
	private static final String PREFERENCE_FILENAME = "com.mivorio.dev288282.app335976.Radio55957.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
    /**
     * Static so the playlist survives between service instances; within this class only a
     * successful load, a successful expand or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist = null;
    
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread; cancelled is only ever set to true.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Radio55957_PlaylistManager() {
		super("Radio55957_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio55957_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel is handled here, on the main thread before queueing, because onHandleIntent would
		// only see it after the current job finished. The loader's state is set directly and the
		// expander is told to stop, so the running work can notice. The intent still goes to super
		// and reaches onHandleIntent, which does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// cancel loading the playlist (if any)
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				// cancel expanding the playlist (if any)
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		long maxAge;

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename  = intent.getStringExtra(EXTRA_FILENAME);
			// maxAge is in milliseconds (for the methods in System class)
			maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (1000*60*60*24));	// default 1 day
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns, so a cancelled request
				// reports CANCELLED_LOADING even if a playlist was read. The expander field can
				// still hold one from an earlier expand in the same instance.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					if (playlist != null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio55957_PlaylistManager.currentPlaylist = playlist;
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					else {
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						Intent intentBroadcast = new Intent();
						
						intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			}
			else {
				// A null or empty filename never reaches the loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Absent resource extras read as 0, which is not a valid resource id, so callers must
			// supply all four.
			int filesResId = -1;
			int titlesResId = -1;
			int descriptionsResId = -1;
			int trackTypesResId = -1;
			boolean saveAfterExpanding = false;
			Playlist playlist = null;
			
			Playlist inputPlaylist = Radio55957_PlaylistManager.currentPlaylist;
			if (inputPlaylist != null) {
				saveAfterExpanding = false;
				playlist = null;
				
				filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, so saving can be requested with no name;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// A cancel that arrived before expanding starts skips the work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, inputPlaylist.id);
					return;
				}
				else if (inputPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the input's id and title, and the lines below
						// copy its description, image, author and link, so only the track list
						// comes from the resources.
						expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
			
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = inputPlaylist.description;
							expander.imageUrl = inputPlaylist.imageUrl;
							expander.author = inputPlaylist.author;
							expander.link = inputPlaylist.link;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked after build, so a cancel during addTracks discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, inputPlaylist.id);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the input playlist, and only afterwards is
					// currentPlaylist replaced by the expanded one.
					AudioService.onPlaylistExpanded(inputPlaylist);
					if (playlist != null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio55957_PlaylistManager.currentPlaylist = playlist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					// save playlist
					if (saveAfterExpanding) {
						// Saving moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, all after the EXPANDED broadcast has gone out.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, inputPlaylist.id);
				}
			}
			else {
				// With no current playlist there is neither a filename nor an id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves currentPlaylist as it stands; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(Radio55957_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// don't need to do anything because the flag is already set
		}
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, since savePlaylist reuses this field for the
		// write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// cancel loading the playlist
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// cancel expanding the playlist
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Loads a playlist with the given filename.  A positive maximum age makes
	 * a playlist older than that count as stale, so it is not returned.
	 * @param filenameString name of the playlist file
	 * @param maxAgeMilliseconds maximum age in milliseconds, or 0 for no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filenameString, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
		// it.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so age is measured from the request.
				long millisecsOfLoading = System.currentTimeMillis();
				loader.load(this, filenameString);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				else {
					// With maxAge 86,400,000 and a file timestamp 90,000,000 ms earlier, age
					// exceeds the limit and the status becomes STALE; a negative age, meaning a
					// timestamp in the future, is also treated as stale.
					long age = millisecsOfLoading - loader.timestamp;
					// don't load playlist unless we're below maximum age
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)){
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = loader.getPlaylist(this);
				// FRESH is set only after getPlaylist returns without throwing.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader for writing. Only a successful write returns
	 * early; a null playlist, a null or empty name, or an IOException all fall through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filenameString) {
		if (playlist != null && filenameString != null && !"".equals(filenameString)) {
			setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filenameString);
					setStatus(PlaylistStatus.SAVED);
					
					sendPlaylistSavedBroadcast(filenameString);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// fall through to default - set status and send broadcast
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filenameString, null);
	}
	
	/**
	 * Every status change is written through to preferences at once, so readers in other
	 * components see each transition.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPreference(PREF_STATUS, status);
	}

	/**
	 * Notify listeners that a playlist has been saved.
	 * @param filename
	 */
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notify listeners that an error has occurred.
	 * @param filename
	 * @param playlistID
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		// Carries the current status name, so every caller sets the status before sending.
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus status) {
		// Save status as a preference to be checked by other Activities.
		// If the viewing window is closed and reopened while this Service
		// loads or updates the playlist (or downloads files), we want it
		// to display the loading progressBar.
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; setStatus is called only from the onHandleIntent
				// paths, which run on the worker thread.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			// Returns UNKNOWN when no status has been stored yet.
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These read the persisted status, which keeps its last value after the service stops, for
	 * example EXPANDED or SAVED.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other classes seed the playlist that expand and save work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
