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
 * A {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio217938_PlaylistManager extends IntentService {

	/** indicates whether task was cancelled or not. */
	private volatile boolean cancelled;

	/** used for broadcasting loading/expansion results to other components. */
    private LocalBroadcastManager broadcastManager;

    /** class providing methods for loading playlist from local file, given a filename. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** class providing methods for expanding playlist contents into individual {@code Track} records. */
	private volatile Playlist.PlaylistExpander playlistExpander;

    /** current status of the loader. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** current playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService.
	 */
	public Radio217938_PlaylistManager() {
		super("Radio217938_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(Radio217938_PlaylistManager.ACTION_LOAD, null, context, Radio217938_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		// Max age 0 turns off the staleness check in loadPlaylist, so this load reads the file
		// however old it is. The one-day default applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long asOf = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader sets no status here and returns null. The caller's cancel
				// check then reports it. A failed loader sets ERROR_LOADING and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAsOf = playlistLoader.timestamp;
					long age = asOf - playlistAsOf;
					// Only a positive limit is enforced. With the default 86,400,000 ms, a file
					// stamped 25 hours ago is STALE. So is one stamped in the future (negative
					// age). In both cases the playlist stays null.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
                    }
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				// The stored string is always written by saveStatus as a PlaylistStatus name, so
				// valueOf maps it back to the same constant.
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Provides unique prefix for runtime names and actions exposed by this class.
	 *
	 * @return unique string ending with "."
	 */
	public static String getPrefix() {
		return "com.mivorio.dev288282.app335976.Radio217938.PlaylistManager.";
	}

	/** name of user preferences under which information is stored. */
    private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);

	/** prefix added to the beginning of common extras. */
	private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app335976.PlaylistManager.";

	private static final String STATUS = "STATUS";

	/** default maximum age of a loaded playlist. */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	/** action for {@link #broadcastManager} to show playlist. */
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";

	/** extras attached to requests and broadcasts. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD = getPrefix()+"action.LOAD";
	public static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE = getPrefix()+"action.SAVE";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves brief status of loader in user preferences.
	 *
	 * @param name name of status element.
	 * @param status status to be saved.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts and the check in onDestroy. The preference feeds
	 * the static is... queries. Both must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Runs in a worker thread and loads, expands or saves the current playlist,
	 * depending on the action of the given intent.
     *
     * Results of the loading/expansion is broadcast by sending an intent to any
     * interested listeners (e.g. activities).
	 *
	 * @param intent the value passed to {@code startService(Intent)}. This may be null if the
	 * service is being restarted after its process has gone away.
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			PlaylistStatus completionStatus = null;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once, before any loader is created.
				if (filename == null || "".equals(filename)) {
					completionStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(completionStatus);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The flags are set from the main thread by onStartCommand while this worker
					// runs. So cancellation is checked after the load returns, and it overrides
					// any result.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						completionStatus = PlaylistStatus.CANCELLED_LOADING;
						setStatus(completionStatus);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The playlist is null here, so the current playlist is kept. The
							// broadcast carries whatever status loadPlaylist left.
							broadcastPlaylistNotLoaded(playlist, filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				PlaylistStatus status = PlaylistStatus.EXPANDING;
				setStatus(status);
				Playlist playListToBeExpanded = getCurrentPlaylist();
				if (playListToBeExpanded != null) {
					String playlistId = playListToBeExpanded.id;
					// Callers must supply all four array resource ids. Each array is read with
					// getStringArray.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ?
							false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						completionStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(completionStatus);
						broadcastError(null, playlistId);
						return;
					}
					else {
						if (playListToBeExpanded != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playListToBeExpanded.id, playListToBeExpanded.title);
								if (playlistExpander != null) {
									String[] rawContent = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);

									// give playlist expander access to other key attributes
									// from the playlist which was loaded
									Playlist.PlaylistExpander expander = playlistExpander;
									// The expander is built from only id and title, so the
									// remaining attributes are copied over before expand builds
									// the result.
									expander.description = playListToBeExpanded.description;
									expander.link = playListToBeExpanded.link;
									expander.imageUrl = playListToBeExpanded.imageUrl;
									expander.author = playListToBeExpanded.author;

									playlist = expander.addTracks(rawContent, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A null expander passes this check. The playlist is then still null, so
					// ERROR_EXPANDING is reported.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							status = PlaylistStatus.EXPANDED;
							setStatus(status);

							AudioService.onPlaylistExpanded(playListToBeExpanded);

							if (playlist != null) {
								broadcastPlaylistExpanded(playlist, filename);
							}
							if (saveAfterExpanding) {
								// Saving runs after the expanded broadcast. It moves the status to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							status = PlaylistStatus.ERROR_EXPANDING;
							setStatus(status);
							broadcastError(null, playlistId);
						}
					} else {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

    /**
     * Handles cancel requests immediately, before they reach the worker thread.
     *
     * @param intent intent that is passed in to {@code onStartCommand(Intent, int, int)}.
     * @param flags  additional data about this start request.
     * @param startId unique value representing the start request.
     * @return the value returned by {@link IntentService#onStartCommand(Intent, int, int)}.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel service immediately if user cancels the current async task
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// signal to loading worker thread it should stop
			cancelled = true;
			// stop the loader if playlist manager is currently loading playlist
			if (playlistLoader != null) {
				// This runs on the main thread before the cancel intent is queued. Setting the
				// state directly lets a running load see it without waiting for the worker.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The cancel intent is still passed to super and queued afterwards. onHandleIntent
			// then ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Allocates resources needed by this service and performs any necessary initializations.
     *
     * @see android.app.IntentService#onCreate()
     */
	@Override
	public void onCreate() {
		 super.onCreate();
		// initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Cancels loading (unless a playlist is being saved) and expansion that are
     * still in progress before the service shuts down.
     *
     * @see android.app.IntentService#onDestroy()
     */
	@Override
	public void onDestroy() {
		// A save also runs through playlistLoader, so the loader is left alone while SAVING to let
		// the write finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean okay = true;
		if (playlist == null ||
		    filename == null ||
				"".equals(filename)) {
			okay = false;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load's loader, so later cancel requests and onDestroy act on the
			// saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				}
				catch (IOException e) {
					e.printStackTrace();
					okay = false;
				}
			}
		}
		if (okay) {
			broadcastPlaylistSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// The current playlist is updated before broadcasting, so receivers calling
		// getCurrentPlaylist see the new one.
		playlist = setAndReturnCurrentPlaylist(playlist);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
		playlist = setAndReturnCurrentPlaylist(playlist);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistNotLoaded(Playlist playlist, String filename) {
		playlist = setAndReturnCurrentPlaylist(playlist);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Null never clears the current playlist. It is only returned.
	 */
	private static Playlist setAndReturnCurrentPlaylist(Playlist playlist) {
		if (playlist != null) {
			currentPlaylist = playlist;
		}
		return playlist;
	}
}
