/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the is… helpers, while results go out as local broadcasts carrying the status,
 * filename or playlist id. The static currentPlaylist links the actions: a successful load or
 * expand, or setCurrentPlaylist, sets it, and expand and save work on it, so one of those must
 * come first. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * loader and expander that the worker checks after its steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio55965_PlaylistManager extends IntentService {

	/**
	 * The status lives in its own preferences file under the key STATUS; setStatus writes it and
	 * readStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio55965.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Shared prefix of every action and broadcast name, also returned by getPrefix.
	 */
	public static final String PREFIX = "com.mivorio.dev288282.app335976.Radio55965.PlaylistManager.";

	// Actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	/**
	 * Only acted on by expand; with a non-empty filename it makes expand call savePlaylist with
	 * that same filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum file age in milliseconds; 0 or less skips the staleness check, and a missing extra
	 * defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras must name string-array resources, since expand passes each one to
	 * getStringArray; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Broadcasts
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by both loadPlaylist and savePlaylist, so it refers to whichever of the two ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by onStartCommand and never cleared, so once a cancel arrives every later load or
	 * expand in this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it survives between intents and service instances; loads, expands and saves all go
	 * through it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an IntentService.
	 */
	public Radio55965_PlaylistManager() {
		super("Radio55965_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from a file.
	 * 
	 * @see IntentService
	 */
	static Intent loadIntent(Context context, String filename) {
		// Explicit intent aimed at this service, so it runs through onHandleIntent with
		// ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio55965_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved file of any age.
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				// A null filename gives an error broadcast with no filename extra, while an empty
				// one is still sent as "".
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// If the task was cancelled then do nothing more
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// Otherwise alert the hosting activity to the error
				else if (playlist == null) {
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				// Otherwise alert the hosting activity and set the current
				// playlist
				else {
					// Sets currentPlaylist before broadcasting, so receivers can read it at once
					// via getCurrentPlaylist.
					sendPlaylistLoadedBroadcast(filename, playlist);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a setCurrentPlaylist call during the run can't change which
				// playlist gets expanded.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String playlistId = originalPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename that isn't ""; a null filename passes
				// this test, and savePlaylist then records ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				// Checked before any resources are read, so a pending cancel skips the expansion
				// entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, originalPlaylist.id);
					playlist = null;
					return;
				} else if (originalPlaylist == null) {
					playlist = null;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before tracks are added so onStartCommand or
						// cancelBackgroundTasks can cancel it mid-build.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id,
								originalPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descs = resources.getStringArray(descsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander playlistExpander = expander;
							// The id and title go through the constructor; these four fields are
							// copied by hand from the original.
							playlistExpander.link = originalPlaylist.link;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.imageUrl = originalPlaylist.imageUrl;
							playlist = playlistExpander
									.addTracks(files, titles, descs, trackTypes)
									.build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// If the task was cancelled then do nothing more
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (playlist != null) {
						// Also makes the expanded playlist the new currentPlaylist.
						sendPlaylistExpandedBroadcast(playlist);
					}
					// Save the playlist if asked to
					if (saveAfterExpanding) {
						// Runs after the expanded broadcast, so status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none set, savePlaylist records
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error; all but cancel
	 * set their own status.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Start time is taken before the load so the file's age is measured against when
				// loading began.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader leaves the status as LOADING here; onHandleIntent sets the
				// cancelled status itself.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before start give age
				// 90,000,000, which exceeds maxAge, so STALE; a timestamp after start gives a
				// negative age and is also STALE.
				long age = start - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh playlists, never stale or failed ones.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The contains check keeps a missing key at UNKNOWN rather than going through valueOf.
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other code supply the playlist that expand and save will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio55965_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels running work before the superclass tears the service down.
		cancelBackgroundTasks();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, before it waits in the
		// worker queue, so it can reach a job that is already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// If we get the cancel message then kill any background tasks
			// and die
			if (loader != null) {
				// Unlike cancelBackgroundTasks, this cancels the loader even while a save is in
				// progress.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued to onHandleIntent, where the ACTION_CANCEL branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Cancels pending or running tasks. A playlist that is being saved is not
	 * interrupted.
	 */
	protected void cancelBackgroundTasks() {
		// Saves also use the loader, so skipping it while SAVING lets a write finish even when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	}

	private void savePlaylist(final Playlist playlist, String filename) {
		// A missing playlist or filename fails before any loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a fresh loader, replacing the field that cancel requests target.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is reached only when save returns normally; an IOException falls through to
			// the error path below.
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Writes both the field, for broadcasts from this instance, and preferences, for readStatus
	 * callers elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(expandedIntent);
	}

	private void sendPlaylistLoadedBroadcast(String filename, final Playlist playlist) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		// Alert the hosting activity to the error
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets it with setStatus first, as every
		// call in this class does.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus state = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == state || PlaylistStatus.EXPANDING == state;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus state = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == state || PlaylistStatus.EXPANDING == state;
	}

}
