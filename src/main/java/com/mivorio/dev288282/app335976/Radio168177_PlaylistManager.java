/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other code shares. Each
 * request sets a PlaylistStatus that is held in memory and also written to private
 * SharedPreferences, so static helpers such as readStatus and isExpanding can check progress
 * without reaching the service instance. Results go out as LocalBroadcastManager broadcasts whose
 * extras carry the filename, the playlist id or the status name. Cancel intents skip the queue in
 * onStartCommand: they flag the loader or expander from the main thread, and the worker checks
 * those flags after each step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expansion and saving of playlists
 *
 */
public class Radio168177_PlaylistManager extends IntentService {
	
	/**
	 * Replaced after a successful load or expand, and read by save and expand requests, so an
	 * expand needs an earlier successful load (or setCurrentPlaylist) or it ends in
	 * ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist reuses this field, so a cancel during saving reaches the save
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the persisted status; onDestroy reads it so that a save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here, so once true it stays true for this
	 * service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio168177_PlaylistManager() {
		super("Radio168177_PlaylistManager");
	}

	
	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
	 * check in loadPlaylist, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio168177_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored;
	 * the stored name must match a PlaylistStatus constant, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			String statusString = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		Radio168177_PlaylistManager.currentPlaylist = playlist;
	}

	
	/* ==== Intent Actions and request params, result broadcasts ==== */
	/**
	 * Returns the prefix used for all intent action strings.
	 * @return the prefix used for all intent action strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/* Intent Action */
	private static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio168177.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/* Intent Extras */
	private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/* Intent Broadcasts */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/* Preferences */
	private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio168177.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/* ==== End: Intent Actions and request params, result broadcasts ==== */

	@Override
	public void onCreate() {
		// onCreate runs before the first onHandleIntent, so the manager exists before any request
		// path reaches its final broadcast.
		super.onCreate();
		
		// Get LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A running save is left alone so the file write can finish, but any pending or running load
	 * and expand are flagged as cancelled.
	 */
	@Override
	public void onDestroy() {

		// Stop loading if not saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Stop expanding if playlist hasn't already expanded
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Stop expanding
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * Runs on the single worker thread, so requests are handled strictly in arrival order and
	 * never overlap; a null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true from this point on.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no max age supplied, assume 1 day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends the request with ERROR_LOADING and an error
				// broadcast carrying that filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns and wins over any result, so a
					// playlist loaded just before a cancel is neither broadcast as loaded nor
					// stored in currentPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result == null) {
						// File not found/old - broadcast that
						Intent broadcast = new Intent();
						// A null result means the file was missing, stale or unreadable; the
						// status name set inside loadPlaylist, for example STALE or NOT_FOUND,
						// tells receivers which.
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());				
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						// Broadcast success
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this success path, so a failed
							// or cancelled load keeps the previous playlist.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when the request runs, not when the intent
				// was sent; savePlaylist broadcasts both success and failure.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Result playlist
				Playlist result = null;
				
				// Get playlist data
				Playlist current = Radio168177_PlaylistManager.currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before expanding so that cancel and error broadcasts can name
				// the playlist even when no result is built.
				String id = current.id;
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a filename other than the empty
				// string.
				boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A cancel that arrived before this point stops the request before any resources
				// are read.
				if (cancelled)  {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
					
				} else if (current != null) {

					// Expand
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before tracks are added, so a cancel arriving during
						// addTracks can reach it through onStartCommand.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypesInts = res.getStringArray(trackTypesId);

							// The expanded playlist takes its description and image from the
							// current playlist, and its tracks from the four resource arrays named
							// in the intent.
							expander.description = current.description;
							expander.imageUrl = current.imageUrl;
							result = expander.addTracks(files, titles, descriptions, trackTypesInts).build();
						}
					}
				}
				
				// Check if expanding was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (result != null) {
					// AudioService is notified first, then currentPlaylist is replaced with the
					// expanded playlist and listeners get its id; a requested save comes last and
					// sends its own SAVED or error broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Push to service
					AudioService.onPlaylistExpanded(current);

					// Broadcast success
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcast);;
					}
					
					// Save playlist
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					// A null result with no cancellation, for example when getResources returned
					// null, is reported as ERROR_EXPANDING.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker is still busy with an earlier request; super still queues the
	 * cancel intent, which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests take effect immediately instead of waiting in the queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Flag as cancelled
			cancelled = true;
			
			// Stop loading
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Stop expanding if playlist hasn't already expanded
			if (expander != null) {
				expander.cancel();
			}
			
			// Stop this service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Load the playlist stored in a file with the given name.
	 * @param filename name of the playlist file
	 * @param maxAgeMillis maximum age of the stored playlist, or 0 for no limit
	 * @return the loaded playlist, or null if it is stale, missing or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long loadStartedMillis = System.currentTimeMillis();

				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the start of loading against the timestamp that the
					// loader read.
					long ageMillis = loadStartedMillis - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day), a start time 90,000,000 ms
					// after the stored timestamp gives STALE, and so does a timestamp later than
					// the start time; with maxAgeMillis 0, any age is accepted.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService hears of the fresh playlist here, before onHandleIntent
						// checks for cancellation.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Push to service
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and other IO failures map to ERROR_LOADING;
				// both return null, as does a loader that is cancelled or failed without throwing.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	/**
	 * A null playlist, a null or empty filename and an IOException all end with ERROR_SAVING and
	 * an error broadcast naming the filename; only a save that returns normally sends SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the field while the status is SAVING, so
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					// Broadcast success
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Every status change is persisted at once, and broadcastError reads status, so setStatus must
	 * come before any error broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS, status);
	}
	
	
	private void writeStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(pref, status.name());
				// commit writes synchronously, which is acceptable because its callers run on the
				// worker thread, and it makes the new status visible to readStatus as soon as it
				// returns.
				sharedPrefsEditor.commit();
			}
		}
	}


	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * non-null, so receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);;
	}



	/**
	 * Sent only after loader.save returns without an IOException.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);;
	}
	

	/**
	 * @return true if the stored status is expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * @return true if the stored status is loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		// Reads the persisted status, so the answer reflects the last setStatus by any instance of
		// this service, including one that has already ended.
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * @return true if the stored status is saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
}
