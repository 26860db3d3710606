/*
 * Runs as a queued background service that loads a playlist from a file, expands the shared
 * playlist with tracks from string-array resources, or saves it, handling one intent at a time on
 * the worker thread. Each step records a PlaylistStatus both in a volatile field and in a private
 * preferences file, so other components can poll it through the static readStatus helpers. Results
 * go out as local broadcasts that carry the filename, the playlist id or the status name. A
 * successful load or expansion replaces the static shared playlist before its broadcast goes out,
 * and SAVE writes whatever that shared playlist currently is. Cancel intents are handled in
 * onStartCommand, so they take effect while earlier work is still running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Radio55969_PlaylistManager extends IntentService {

	// Actions handled by this service
	private static final String ACTION_LOAD =
			"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.action.CANCEL";

    // Broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
    		"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
    		"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Extras of the handled intents and of the broadcasts
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// The current status is also kept in this preferences file
	private static final String SHARED_PREFS_FILE_NAME =
			"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	// Transient members used by this service
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrored into preferences by setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set by a cancel intent on the main thread and polled on the worker thread after each load or
	 * before each expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Used for both loading and saving, so onDestroy must check status to know which of the two it
	 * holds.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	// Playlist shared across the app; replaced when a playlist is loaded or expanded
	private static Playlist sharedPlaylist;

	public Radio55969_PlaylistManager() {
		super("Radio55969_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service LOAD the playlist from the given file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio55969_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist, whereas an intent
		// without this extra gets the 24-hour default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, /* maxAge */ 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored enum name
	 * back into a constant with valueOf, which throws if the name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREF_STATUS)) {
			String name = preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusyLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All failures and cancellations share one action, so receivers tell them apart by this
		// status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREF_STATUS, status);
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load or expansion; a running save is left alone.
	 */

	@Override
	public void onDestroy() {
		// A save puts its own loader in playlistLoader, so marking it cancelled while saving would
		// hit the save; loads are cancelled only outside SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves the playlist as requested by the intent's action.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86,400,000 ms, that is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result, so even a playlist that did load is
					// reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
				        handleActionBroadcastPlaylist(playlist, filename);
					} else {
				        // loadPlaylist may have set STALE, NOT_FOUND or ERROR_LOADING; if the
				        // loader only reported failure, the status stays LOADING. The not-loaded
				        // broadcast carries whichever status is current.
				        handleActionBroadcastPlaylistNotLoaded(intent);
					}
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getSharedPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, /* def. */ false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before use, so a cancel that arrives on the main
							// thread can reach it while addTracks runs.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								PlaylistExpander expander = playlistExpander;
								// Copies the source playlist's header fields, so the expanded
								// playlist keeps its description, author, image and link.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel during addTracks throws the result away
					// instead of publishing it.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						// EXPANDED is recorded before the broadcast and before any save, which
						// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
				        AudioService.onPlaylistExpanded(playlist);
						// This also replaces the shared playlist, so later SAVE intents write the
						// expanded version.
						handleActionBroadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
					        savePlaylist(newPlaylist, filename);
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
				Playlist playlist = getSharedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null shared playlist or a null or empty filename ends in ERROR_SAVING inside
		        // savePlaylist.
		        savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No-op
			}
		}
	}

	/* Cancel requests are handled at once instead of being queued */
	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so the flag and the
		// cancel calls reach work already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

    private void handleActionBroadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
        	Intent intent = new Intent();
        	intent.setAction(BROADCAST_PLAYLIST_LOADED);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The shared playlist is replaced before sending, so a receiver that calls
    		// getSharedPlaylist gets this one.
    		setSharedPlaylist(playlist);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(intent);
        }
    }

    private void handleActionBroadcastPlaylistNotLoaded(Intent intent) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }

    private void handleActionBroadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
        	Intent intent = new Intent();
        	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
    		setSharedPlaylist(playlist);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(intent);
        }
    }

	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		try {
			if (playlistLoader != null) {
				// Taken before loading, so the age is measured from the moment the load began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
	        	if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	        		return null;
	        	}
	            // Check for stale
				long dt = now - playlistLoader.timestamp;
				// Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before now,
				// dt is larger than maxAge and the playlist is STALE. A timestamp later than now
				// gives a negative dt and is stale too.
				if (maxAge > 0L && (dt < 0 || dt > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
	            playlist = playlistLoader.getPlaylist(this);
	        	setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename and an IOException from save all fall through
		// to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save playlist
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader left by any earlier load, which is why onDestroy leaves
			// playlistLoader alone while SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Save error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
