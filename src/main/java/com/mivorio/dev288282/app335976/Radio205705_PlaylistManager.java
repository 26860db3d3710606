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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio205705_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand runs on the main thread and writes these while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;

	public Radio205705_PlaylistManager() {
		super("Radio205705_PlaylistManager");
	}

	// Base constants suffixed to with the package name of the
	// service. This constant is used for returning the status of loading a playlist.
	static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager";

	// Base constants suffixed to with the package name of the
	// service. This constant is used to load a playlist file.
	static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.action.LOAD";

	// Base constants suffixed to with the package name of the
	// service. This constant is used to expand a playlist using properties from resources.
	static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.action.EXPAND";

	// Base constants suffixed to with the package name of the
	// service. This constant is used to save the currently loaded playlist.
	static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.action.SAVE";

	// Base constants suffixed to with the package name of the
	// service. This constants is used to cancel loading a playlist file.
	static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.action.CANCEL";

	// Base constants suffixed to with the package name of the
	// service. This constant is used to return a failed status to the client.
	public static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.ERROR";

	// Base constants suffixed to with the package name of the
	// service. This constant is used to return the playlist loaded to the client.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Base constants suffixed to with the package name of the
	// service. This constant is used to return a playlist not loaded status to the client.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Base constants suffixed to with the package name of the
	// service. This constant is used to return a playlist expanded to the client.
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Base constants suffixed to with the package name of the
	// service. This constant is used to return a playlist saved status to the client.
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Base constants suffixed to with the package name of the
	// service. This has the max time in milliseconds that a
	// playlist file can have before it is always re-expanded.
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by the ACTION_ and BROADCAST_ names but not the EXTRA_ names, which lack the
	 * "Radio205705." part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev288282.app335976.Radio205705.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * whatever its age.
	 * 
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Radio205705_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist; without this extra, a 24 hour default
		// applies.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Check if the class is currently expanding a Playlist file
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last value written even after the service
		// instance is gone.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Check if the class is currently loading a Playlist file
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Check if the class is currently saving the Playlist file in memory
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field feeds the status extra in broadcasts, and the stored copy feeds the static
	 * isLoading-style checks; both must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(Radio205705_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// right away.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Radio205705_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws if the stored name matches no PlaylistStatus constant, so renaming a
			// constant breaks values stored under the old name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
		}

		return status;
	}

	@Override
	public void onDestroy() {
		// A loader running a save is not cancelled on destroy; the expander always is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param filename
	 * Playlist filename
	 * @param maxAgeBeforeMustExpand
	 * Max age of the playlist file in milliseconds; 0 or less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeBeforeMustExpand) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// no need to change status because it will be BROADCAST_PLAYLIST_NOT_LOADED
				} else {
					// Example: max age 86400000, file modified 25 hours ago gives age 90000000,
					// which is over the limit, so STALE and a null playlist. A modification time
					// in the future gives a negative age, which is also STALE. A max of 0 or less
					// skips this check.
					long ageMillis = now - playlistLoader.timestamp;
					if (maxAgeBeforeMustExpand > 0 && (ageMillis < 0 || ageMillis > maxAgeBeforeMustExpand)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only when the playlist is fresh enough to use.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fe) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejected before the status becomes SAVING, so the error broadcast carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// While status is SAVING, onDestroy leaves this loader alone.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		} else {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Loads, expands or saves a playlist, depending on the intent's action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours.
				final long maxAgeBeforeMustExpand = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Intent broadcastIntent = null;
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeBeforeMustExpand);
					// Cancellation is checked first, so a cancelled load reports an error even if
					// a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// tell the client the playlist was not loaded, with the current status
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING if the loader was cancelled or failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Resources r = null;
				// Copied to a local so a concurrent setCurrentPlaylist cannot change the source
				// partway through expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				// Check for Playlist simply because we can't move ahead without
				// one.
				if (sourcePlaylist != null) {
					// Save the current playlist ID because when finished expanding, multiple
					// client notifications will get its ID.
					final String currentPlaylistID = sourcePlaylist.id;
					// All four array ids must be supplied; 0 is not a valid resource id for
					// getStringArray.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, so a requested save reaches
					// savePlaylist and ends as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Set by a CANCEL that arrived through onStartCommand before this intent was
					// handled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null && (r = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesArrayId);
							String[] titles = r.getStringArray(titlesArrayId);
							String[] descriptions = r.getStringArray(descriptionsArrayId);
							String[] types = r.getStringArray(typesArrayId);
							// These fields are not taken by the expander's constructor, so they
							// are copied over one by one.
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.link = sourcePlaylist.link;

							playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
					// Checked after building, because a cancel can land while expand runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as in the load path.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread; IntentService queues intents, so a CANCEL handled
			// in onHandleIntent would run only after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Leads to onDestroy, which cancels the loader and expander again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so setStatus must be called before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
