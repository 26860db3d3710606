/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker, and
 * reports each outcome through local broadcasts. Each step records a LoadStatus both in a field
 * and in shared preferences, so the static isLoading, isExpanding and isSaving checks can read
 * progress from any context. The last loaded or expanded playlist is held in the static
 * currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or setCurrentPlaylist has to come
 * first. CANCEL is acted on in onStartCommand on the main thread, while the worker may still be
 * inside another request.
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

public class Radio217934_PlaylistManager extends IntentService {

	/**
	 * Replaced per request on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset, so every later request in this service instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio217934_PlaylistManager() {
		super("Radio217934_PlaylistManager");
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Preferences file holding the status under KEY_STATUS, opened with mode 0 (private) by
	 * readStatus and setStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio217934.PlaylistManager";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";

	private static final String KEY_STATUS = "STATUS";

	public static String getActionPrefix() {
		return "com.mivorio.dev288282.app335976.Radio217934.PlaylistManager."; //$NON-NLS-1$
	}

	/**
	 * The max age of 0 turns off the staleness check, so a readable file is used however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Radio217934_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		final long DONT_UPDATE = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DONT_UPDATE);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}

	/**
	 * Defaults to UNKNOWN when nothing is stored; a stored name must match a LoadStatus constant,
	 * since valueOf throws otherwise.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				result = LoadStatus.valueOf(prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Returns the playlist only when it was read. Otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING; a loader that reports finished or failed leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isFinished() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					// Example: maxAge 86400000 and a file modified 25 hours earlier gives an age
					// of 90000000, which exceeds the limit, so the status is STALE. A negative age
					// is STALE too, while a maxAge of 0 skips the check.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(LoadStatus.STALE);
					} else {
						result = loader.read(this); 
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}

			}
		} catch (FileNotFoundException e) {
			// The FileNotFoundException catch has to precede the IOException one, because
			// FileNotFoundException is its subclass.
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches a
	 * request the worker is still handling. The CANCEL intent is still queued by super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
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
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always sends 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A loader that reports finished is treated as cancelled, alongside the cancel
					// flag and a cancelled expander left over from an earlier request.
					if (cancelled || ((loader != null) && loader.isFinished()) || ((expander != null) && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast is sent, so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist; 
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader reported failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// With no current playlist, expansion fails with ERROR_EXPANDING and an error
				// broadcast carrying no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expanded = null;
					String playlistId = playlist.playlistId;
					// All four array ids must be supplied, because 0 is not a valid resource id
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING; an empty filename disables saving.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);    
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander e = expander;
								// The playlist's subtitle replaces the title given to the
								// constructor, and the source id becomes the parent.
								e.parentId = playlist.sourceId;
								e.title = playlist.subtitle;
								e.filename = playlist.filename;
								e.description = playlist.description;
								expanded = e.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a built result, so a cancelled expander reports
					// CANCELLED_EXPANDING even when expanded is set.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// stores the expanded form.
							currentPlaylist = expanded; 
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the expanded broadcast, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(LoadStatus.SAVING);
			// Replacing loader makes CANCEL and onDestroy act on this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in any component sees the new value once this
	 * returns.
	 */
	private void setStatus(LoadStatus loadStatus) {
		status = loadStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, loadStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are added only when non-null, while the status extra is always
	 * present.
	 */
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

	@Override
	public void onDestroy() {
		// A save in progress is left running; otherwise an active or stopping loader is marked
		// CANCELLED.
		if (status != LoadStatus.SAVING) {
			if (loader != null) {
				if (loader.isActive() || loader.isStopping()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isActive()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
