/*
 * An IntentService that loads a playlist from a file, expands the loaded playlist with tracks
 * taken from resource string arrays, and saves a playlist to a file, reporting each outcome as a
 * local broadcast. LOAD, EXPAND and SAVE requests run one at a time on the worker thread through
 * onHandleIntent. CANCEL is acted on in onStartCommand on the main thread, which reaches the
 * running loader or expander through volatile fields. Every status change goes through setStatus,
 * which also writes it to shared preferences so readStatus and the is* helpers can query progress
 * without a service instance. The playlist is held in a static field that load and expand set and
 * that expand and save read, so those two need an earlier successful load or a setLoadedPlaylist
 * call.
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

public class Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	volatile private PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked after a load and before an
	 * expansion; nothing here clears it again.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private static final String ACTION_BASE = "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager.";
	private static final String EXTRA_BASE = "com.mivorio.dev288282.app335976.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Shoutcastradio_1586613444_b0e9937a7a.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	/**
	 * Used when a LOAD intent has no max-age extra; a max age of 0 turns the age check in
	 * loadPlaylist off.
	 */
	static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;	//Millisecs in 1 Day
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Loader and expander are kept in fields so that onStartCommand and onDestroy, running on the
	 * main thread, can cancel work the worker thread is doing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives a service instance; broadcastPlaylistLoaded, broadcastPlaylistExpanded
	 * and setLoadedPlaylist replace it.
	 */
	private static Playlist loadedPlaylist;
	
	public Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager() {
		super("Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left alone; in any
		// other status a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the status, including during a save that follows an
		// expansion.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Handles standard intents - may block.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a rejected request
				// leaves LOADING and then ERROR_LOADING in preferences.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins over a result: a playlist that did load is still reported
					// as CANCELLED_LOADING. The expander test looks at whatever expander an
					// earlier EXPAND request left in the field.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename);
					}
					
					else if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					
					else
						broadcastPlaylistNotLoaded(filename);
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once, so the rest of the expansion works on this
				// reference even if loadedPlaylist is replaced meanwhile.
				final Playlist playlist = loadedPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;	//Used in error broadcasts
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFname = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING with no
					// filename.
					final boolean save = !"".equals(saveFname) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this request started ends it before any
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Metadata is copied onto the expander before build, so the
								// expanded playlist keeps the author, description, link and image
								// of the source.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during addTracks or build is checked before the result, so a partly
					// built playlist is never broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. broadcastPlaylistExpanded then replaces
						// loadedPlaylist with the expanded one, and the save runs last, so
						// listeners get the expanded broadcast before the saved or error
						// broadcast.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (save)
							savePlaylist(expandedPlaylist, saveFname);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// Without a loaded playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
			} else if (ACTION_CANCEL.equals(action)) {
				//Handled by onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already blocking the worker thread. The CANCEL intent is still passed
			// to super and queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				//Mark Service as Finished
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586613444_b0e9937a7a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		// The broadcast action constants are private, so receivers match them by this shared
		// prefix plus the suffix, e.g. "broadcast.PLAYLIST_LOADED".
		return ACTION_BASE;
	}
	
	// Returns null on error
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// The new loader replaces the field so a cancel can reach it. A cancelled or failed load
		// returns null without changing the status.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent loading does not count toward
				// the age.
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
					;
				
				else {
					final long ageMillis = nowMillis - loader.timestamp;
					
					// With maxAgeMillis 86,400,000 and a file timestamp two days old, ageMillis is
					// 172,800,000, so the playlist is STALE and null is returned. A timestamp in
					// the future gives a negative age and is also stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String saveFname) {
		// Any path that does not reach a successful save, whether from null input, an empty
		// filename or an IOException, falls through to ERROR_SAVING.
		boolean saved = false;
		
		if (playlist != null && saveFname != null && !"".equals(saveFname)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy's SAVING check now protects this save.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, saveFname);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(saveFname);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else
				return;
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFname);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preference change together. commit writes to disk synchronously, which
		// blocks the worker thread rather than the UI.
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		final Intent broadCast = new Intent();
		broadCast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is set before sending, so a receiver that calls getLoadedPlaylist sees
		// the new playlist.
		loadedPlaylist = playlist;
		broadCast.putExtra(EXTRA_FILENAME, filename);
		broadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadCast);
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent broadCast = new Intent();
		broadCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a failed or cancelled
		// load (still LOADING) apart.
		broadCast.putExtra(EXTRA_STATUS, status.name());
		broadCast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadCast);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent broadCast = new Intent();
			broadCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadCast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = expandedPlaylist;
			broadCast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadCast);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadCast = new Intent();
		broadCast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		broadCast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadCast);
	}
	
	private void broadcastError(final String filename) {
		broadcastError(filename, null);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadCast = new Intent();
		broadCast.setAction(BROADCAST_ERROR);
		broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcastError.
		broadCast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadCast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadCast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadCast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = null;
		SharedPreferences.Editor editor = null;
		
		// These are the same preferences readStatus reads, so the status survives the service
		// instance.
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences settings = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
