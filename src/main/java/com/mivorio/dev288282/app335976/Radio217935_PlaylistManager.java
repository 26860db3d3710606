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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, but handles CANCEL
 * at once on the main thread. Each status change is also written to shared preferences so that
 * other components can read it with readStatus.
 */
public class Radio217935_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	// The playlist the service currently considers to be current
	private static Playlist currentPlaylist;

	public Radio217935_PlaylistManager() {
		super("Radio217935_PlaylistManager");
	}

	/**
	 * Only the load intent has a builder here; it always sets a max age, so the one-day default in
	 * onHandleIntent never applies to it.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Radio217935_PlaylistManager.ACTION_LOAD, null, context, Radio217935_PlaylistManager.class);
        // A maximum age of 0 accepts the loaded playlist whatever its age
		intent.putExtra(Radio217935_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		intent.putExtra(Radio217935_PlaylistManager.EXTRA_FILENAME, filename);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Use the LocalBroadcastManager to send updates so that any interested parties in the current application can listen.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loader (unless a save is under way) or expander that is still in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Saving also uses the loader field, so the loader is left alone while the status is
			// SAVING.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
               	final String filename = intent.getStringExtra(EXTRA_FILENAME);
               	// Without the extra, a playlist older than 24 * 60 * 60 * 1000 = 86400000 ms is
               	// treated as stale.
               	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// one day

				Playlist playlist = null;
            	// A null or empty filename skips loading and ends as ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
           			playlist = loadPlaylist(filename, maxAgeMilliSecs);

	            	// Check both the loader and expander to see if we've been cancelled while either was in progress or queued
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {	// check cancel before processing result
						// Cancellation wins over any result, so a playlist that was loaded before
						// the cancel still ends here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						onPlaylistLoaded(filename, playlist);
	            	} else {
						// The broadcast carries whatever status loadPlaylist left, for example
						// STALE or NOT_FOUND.
						onPlaylistNotLoaded(filename);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
	            	setStatus(PlaylistStatus.EXPANDING);
            	// Get the current playlist held by the service
            	final Playlist activePlaylist = getCurrentPlaylist();
            	if (activePlaylist != null) {
					// The id is captured now so that error broadcasts can still name the playlist
					// being expanded.
					final String activePlaylistId = activePlaylist.id;
					// Create a variable to hold the expanded playlist
					Playlist expandedPlaylist = null;
					// Get the required parameters from the intent
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylist.id);
						return;
					} else {
						// Do the expanding which may be time-consuming
						if (activePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(activePlaylist.id, activePlaylist.title);
								if (expander != null) {
									// All four resource ids must be supplied: getStringArray
									// throws Resources.NotFoundException for an id that does not
									// exist, such as the default 0.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copy properties from the current playlist into the expander
									expander.description = activePlaylist.description;
									expander.imageUrl = activePlaylist.imageUrl;
									expander.author = activePlaylist.author;
									expander.link = activePlaylist.link;
									// The old playlist stays current until onPlaylistExpanded
									// replaces it.
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// Check for cancellation after expanding
					if (expander != null && expander.isCancelled()) {	// check cancel before processing result
						// Cancellation seen after expanding takes precedence over a finished
						// result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist that was expanded, before the
						// current playlist is replaced.
						AudioService.onPlaylistExpanded(activePlaylist);
						onPlaylistExpanded(expandedPlaylist);
						// Saving comes after the EXPANDED broadcast, so listeners see that event
						// before the save outcome.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, activePlaylistId);
					}
            	} else {
					// With no current playlist there is nothing to expand, and no playlist id is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            		setStatus(PlaylistStatus.SAVING);
            		// A null current playlist or a missing filename ends as ERROR_SAVING.
            		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            		// we handle cancelling in onStartCommand rather than using the intent service queue
            }
		}

	}

	/**
	 * The cancel flags set here are read by the worker thread between steps; stopSelf leads to
	 * onDestroy, and the next start creates a new instance with cancelled false.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// We handle the cancel action immediately we receive it, rather than queuing it in the IntentService queue.
		// This allows us to do so even while a load, expand or save is in progress.
		if (intent != null && Radio217935_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws an
	 * IOException; the status is set to match each of these cases.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is taken from the start of the load. For example, if loader.timestamp is
				// 3600000 ms earlier and the max age is 86400000, the playlist is accepted.
				final long loadStartedAt = System.currentTimeMillis();
				loader.load(this, filename);
				// the age is measured against the loader's timestamp
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = loadStartedAt - loader.timestamp;
					// A max age of 0 or less accepts any age. Otherwise a negative age, meaning a
					// timestamp later than the start, counts as stale.
					if (maxAgeMillis <= 0 || (age >=0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						// Mark the playlist as ready for use.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The save reuses the loader field; onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change updates both the in-memory value and the persisted one.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(SHARED_PREFERENCES_KEY_STATUS, newStatus);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null) {
	        final SharedPreferences.Editor editor = sharedPreferences.edit();
	        if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
        }
	}

	private void onPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {

			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers calling getCurrentPlaylist
			// get the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
			
		}
	}
	
	private void onPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void onPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {

			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Store the expanded playlist as the current playlist and send its id
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
			
		}
	}
	
	// Broadcasts an ERROR event with the current status and, where known, the filename and playlist id.
	private void broadcastError(final String filename, final String activePlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (activePlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, activePlaylistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN if nothing has been stored. valueOf throws if a stored name no longer
	 * matches a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING) || (status == PlaylistStatus.LOADING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING) || (status == PlaylistStatus.SAVING);
	}
	
	/**
	 * The current playlist is static, so it is shared by every service instance and caller.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Class-specific Constants
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev288282.app335976.Radio217935.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
	
	// Action Constants
	private static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio217935.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";		// Load playlist from file
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	// Expand the current playlist, optionally saving it afterwards
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	// Save the current playlist to file
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	// Cancel a load, expand or save if in progress
	
	// Broadcast Constants
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";	// We may get this from load, expand and save failures

	// Extra property Constants
	private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app335976.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	// Maximum accepted age of the loaded playlist; 0 or less accepts any age
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
}
