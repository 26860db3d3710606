/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each step is recorded as a PlaylistStatus in
 * shared preferences, which readStatus and the is... helpers read back for other components. A
 * load reads a file through PlaylistLoader and keeps the result in the static loadedPlaylist. An
 * expand needs that earlier load: it rebuilds the playlist from four string-array resources with
 * PlaylistExpander, replaces loadedPlaylist and can then save it. A cancel is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks after each step.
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

import com.mivorio.dev288282.app335976.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app335976.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio262599_PlaylistManager extends IntentService {

	/**
	 * Every ACTION_ and BROADCAST_ string begins with this prefix, but the EXTRA_ keys do not.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.";

	static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file, whose STATUS key holds a PlaylistStatus name().
	 */
	static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev288282.app335976.Radio262599.PlaylistManager";
	static final String STATUS = "STATUS";

	/**
	 * Static, so a playlist loaded by one service instance is still there for the expand or save
	 * requests of a later instance.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio262599_PlaylistManager()
	{
		super("Radio262599_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename)
	{		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio262599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets DAY_IN_MILLIS instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Loads the playlist from the specified file.
	 * @param filename The name of the playlist file to load.
	 * @param maxAgeMilliSecs The max age of the file in milliseconds... if it's older,
	 * 							status will be set to {@link PlaylistStatus#STALE} and the
	 * 							playlist won't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		// The loader is kept in a field so that a cancel or onDestroy can reach it while load()
		// runs.
		loader = new PlaylistLoader();
		if (loader != null){
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status, which stays
				// LOADING as set by onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()){
					long playlistAge = now - loader.timestamp;
					// A negative age, meaning the timestamp is in the future, also counts as
					// stale. For example, with maxAge 86,400,000 and a file stamped two days ago,
					// the age is 172,800,000, so the status becomes STALE and null is returned.
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)){
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
        	String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        	// valueOf throws IllegalArgumentException if the stored string is not a constant of
        	// the enum.
        	status = PlaylistStatus.valueOf(statusName);
        }				

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename){
		boolean success = false;
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null){
				try {
					// Set before save(), so only an IOException turns it back to false.
					success = true;
					loader.save(this, filename);
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
		}

		if (success){
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the preference lets readStatus see the
	 * status without a service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status can be read as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The current status field is the error reason, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status, which keeps its last value until the next setStatus,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Created here rather than in the constructor because it needs the service's Context.
		// Every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress is
		// left alone.
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String action;

		if (intent != null) {

			action = intent.getAction();

			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// Any of the three signals counts: the flag set by a cancel, or a loader or
					// expander marked cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						if (playlist != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is assigned before the broadcast, so receivers can
							// fetch it through getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works only on a playlist already held from a load. Without one, the
				// last branch reports ERROR_EXPANDING with no id.
				playlist = loadedPlaylist;

				if (playlist != null){
					String playlistId = playlist.id;
					Playlist sourcePlaylist = playlist;

					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for 0, so all four ids must be supplied.
					int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and !"".equals(null) is true, so the save flag
					// alone decides. The later save then fails with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled){
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {

						// Get the track data arrays from the resource files and expand them into
						// a Playlist object.
						Resources res = getResources();
						if (playlist != null && res != null){
							String[] trackFiles = null;
							String[] trackTitles = null;
							String[] trackDescriptions = null;
							String[] trackTypes = null;
							expander = new PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null){
								trackFiles = res.getStringArray(trackFilesResId);
								trackTitles = res.getStringArray(trackTitlesResId);
								trackDescriptions = res.getStringArray(trackDescriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								// The expander starts from the id and title only, so the other
								// metadata is copied over here from the source playlist.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								
								playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was before expansion, while
						// loadedPlaylist gets the expanded one below.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (playlist != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding){
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist was last loaded or expanded. If there is none,
				// savePlaylist reports ERROR_SAVING.
				playlist = loadedPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so it can flag work
			// already running on the worker. super.onStartCommand still queues the intent, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null){
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which also cancels an expander that is
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
