/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the
 * work from the intent action LOAD, EXPAND or SAVE. Each step writes a PlaylistStatus both to a
 * field and to SharedPreferences, so the static helpers can query progress with only a Context.
 * Results go out as local broadcasts, and a loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read. CANCEL is handled in onStartCommand on the
 * main thread, where it sets flags and cancels the active loader or expander that the worker
 * checks.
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

public class Radio55961_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it for their STATUS extra, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Loader and expander are kept in volatile fields so onStartCommand and onDestroy, on the main
	 * thread, can cancel the one the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent, and nothing here resets it, so every later EXPAND on this
	 * instance stops at the cancel check.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	public Radio55961_PlaylistManager() {
		super("Radio55961_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.LOAD", null, context, Radio55961_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
		// onHandleIntent applies only when this extra is missing.
		loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
	 * failed; on cancel or failure the status stays LOADING and the caller sorts out the cause.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so load time does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a file timestamped two days earlier, fileAge
					// is 172800000, which is larger, so the result is STALE; a negative age (a
					// timestamp in the future) is also STALE.
					if (maxAgeMillis > 0 && (fileAge<0 || fileAge>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores currentPlaylist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the stored status, so callers with only a Context can query it. Returns UNKNOWN when
	 * nothing is stored. Enum.valueOf throws IllegalArgumentException if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These three checks reread the stored status on each call, so they reflect whatever status
	 * was committed last, not a running task as such.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio55961_PlaylistManager.readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio55961_PlaylistManager.readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio55961_PlaylistManager.readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Actions and broadcasts use this prefix; extras use a different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a Playlist.
	 * @param playlist		the playlist to save
	 * @param filename		the file name to use
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist (for example SAVE with no current playlist) or a null or empty name
		// gives ERROR_SAVING and an error broadcast.
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a saving loader; onDestroy does not cancel it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that call readStatus see it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}



	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it right after most setStatus calls.
		status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}


	private void storeStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager; onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancels a pending or running loader unless a save is in progress, so destroying the
		// service does not stop a write partway.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is stored before the filename check, so isLoadingOrExpanding reports
				// true from the start of the load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
				long expiryMillis = intent.getLongExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					Playlist loaded = loadPlaylist(filename, expiryMillis);
					// Cancellation is checked after loading and takes precedence; a playlist that
					// did load is then discarded and CANCELLED_LOADING is sent.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loaded != null) {
						if (loaded != null) {

							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is set before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loaded;
							loadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",filename);
							loadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID",loaded.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed without an exception.
						notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if ("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlistToExpand.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",0);
					int descrsResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int typesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

					String filenameToSave = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set, savePlaylist later
					// reports ERROR_SAVING; an empty name skips saving.
					boolean saveAfterExpanding = (!"".equals(filenameToSave) &&
							intent.getBooleanExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist expanded = null;
					// A CANCEL received before this point stops the action before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand==null) {
						;
					} else {
						Resources r = getResources();
						if (r != null) {
							
							// The expander is kept in a field so CANCEL can reach it; it copies
							// metadata from the source playlist and builds tracks from the four
							// arrays.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descrs = r.getStringArray(descrsResId);
								String[] types = r.getStringArray(typesResId);
								
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								expander.imageUrl = playlistToExpand.imageUrl;
								expanded = expander.addTracks(files, titles, descrs, types).build();
							}
						}
					}
					// Cancellation during the build takes precedence over a built result.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist from before expansion; currentPlaylist is
						// replaced with the expanded one just after.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expanded != null) {

							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expanded;
							expandedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID",expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filenameToSave);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				String saveAsFileName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
				// If nothing has been loaded or expanded, currentPlaylist is null and the save
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, saveAsFileName);	
			}
			else if ("com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches work
		// already running; the queued CANCEL then does nothing in onHandleIntent, and stopSelf
		// leads to onDestroy.
		if (intent!=null && "com.mivorio.dev288282.app335976.Radio55961.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander!=null) expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
