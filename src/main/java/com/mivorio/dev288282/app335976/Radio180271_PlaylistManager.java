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
 * Handles LOAD, EXPAND and SAVE one at a time on a single worker thread. CANCEL is acted on in
 * onStartCommand on the main thread. The status is kept in shared preferences so the static
 * helpers can read it from any Context.
 */
public class Radio180271_PlaylistManager extends IntentService
{

	/**
	 * Callers must send these action strings. The broadcast actions are built from the same
	 * prefix, and getActionPrefix exposes it to receivers.
	 */
	private static final String ACTION_PREFIX =
	"com.mivorio.dev288282.app335976.Radio180271.PlaylistManager.";
			
	/**
	 * An intent to load an existing playlist.
	 **/
	private static final String
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * An intent to expand the current playlist.
	 **/
	private static final String
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * An intent to (re)save the current playlist.
	 **/
	private static final String
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		
	/**
	 * An intent to cancel the playlist manager.  The current work of
	 * the loader and the expander is cancelled and the service stops.
	 */
	private static final String
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String
	BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Extras use their own prefix, not the action prefix, so senders and receivers must use these
	 * constants rather than rebuild the strings.
	 */
	private static final String 
	EXTRA_PREFIX = "com.mivorio.dev288282.app335976.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME =
	"com.mivorio.dev288282.app335976.Radio180271.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";
	
	
	
	/**
	 * Static, so it outlives a service instance. It is read by getCurrentPlaylist and by the
	 * EXPAND and SAVE handlers, and is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	
	/** The current status of the Playlist Manager. **/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/** Flag that is set true when a cancel intent has been received. **/
	private volatile boolean cancelled = false;
	
	/** The manager used to broadcast intents. **/
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	
	/**
	 * Handles an intent to load a playlist.  Runs on the PlaylistManager
	 * service thread.
	 **/
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillis)
	{
		Playlist loadedPlaylist = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
		
				loader.load(this, filename);

				// Make sure the loader wasn't cancelled.
				
				if (loader.isCancelled() || loader.hasFailed())
				{
					// A cancelled load returns null without setting a status; onHandleIntent then
					// reports CANCELLED_LOADING. A failed load is reported as ERROR_LOADING.
					if (!loader.isCancelled())
					{
						setStatus(errorStatus);
					}
					return loadedPlaylist;
				}

				// Check whether the saved playlist is too old.

				long playlistAge = now - loader.timestamp;

				// A max age of 0 or less turns the check off. A negative age, meaning a timestamp
				// later than now, counts as stale. With a max age of 86,400,000 and a file saved
				// 90,000,000 ms ago, the status is STALE and the result is null.
				if (maxLoadAgeMillis > 0 && 
					(playlistAge < 0 || playlistAge > maxLoadAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
	
				return loadedPlaylist;
	
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND; any other IOException leaves
				// ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(errorStatus);
		}
		
	
		return loadedPlaylist;
	}
	
	
	/**
	 * A save ends either in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null|| filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, so onDestroy sees this loader and leaves it alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}
		else
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the Playlist Manager and stores it in the
	 * shared preferences.
	 * @param status the desired status of the Playlist Manager.
	 **/
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit blocks the worker thread until the write is done.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error returned by the PlaylistManager to listeners.
	 * @param filename the playlist file name, or null.
	 * @param playlistId the playlist id, or null.
	 **/
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so setStatus must be called before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Intent buildLoadIntent(Context context, String filename)
	{
		// Max age 0 turns off the staleness check, so a playlist of any age loads. The
		// DAY_IN_MILLIS default in onHandleIntent applies only to intents without this extra.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio180271_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, 
				filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				(long) 0);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			// Only putStatus writes this value, always as an enum name. Renaming a PlaylistStatus
			// constant would make valueOf throw IllegalArgumentException for a value already
			// stored.
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_KEY_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	

	static void setCurrentPlaylist(
			Playlist currentPlaylist)
	{
		Radio180271_PlaylistManager.currentPlaylist = 
			currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
			
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);	
	}
	
	/**
	 * Initializes a newly created PlaylistManager.
	 **/
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast depends on this; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	
	public Radio180271_PlaylistManager()
	{
		// Name of the worker thread.
		super("Radio180271_PlaylistManager");
	}
	
	/**
	 * Cleans up the PlaylistManager when it is destroyed.
	 */
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Request that the current service finish by cancelling the loader
		// or expander so it aborts any current operations.
		
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning() ))
		{
			// The state is written directly. When the status is SAVING, the loader is left as it
			// is.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || 
				expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles incoming intents on the PlaylistManager service thread.
	 * @param intent The Intent to be handled.
	 **/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so an empty name goes straight
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				
				long maxLoadAgeMillis = intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, 
						maxLoadAgeMillis);
				
				// Checked after loadPlaylist returns, so a CANCEL received during the load is
				// reported as CANCELLED_LOADING instead of as a result.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by the
				// status extra.
				if (loadedPlaylist == null)
				{
					final Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}
				
				if (loadedPlaylist != null)
				{
					final Intent resultIntent = new Intent();
					
					resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before broadcasting so receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = loadedPlaylist;
					
					resultIntent.putExtra(
							EXTRA_FILENAME, 
							filename);
			
					resultIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
				
					broadcastManager.sendBroadcast(resultIntent);
				}
				
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					Playlist expanded = null;

					final String playlistId = playlist.id;
					// Missing ids default to 0. getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so all four must be sent.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null filename passes this test, and the save then ends in ERROR_SAVING
					// inside savePlaylist. An empty filename skips saving.
					final boolean saveExpandedPlaylist = 
						!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

					// Once CANCEL sets this flag it is never cleared, so every later EXPAND on
					// this instance is reported as cancelled.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
												
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, 
									playlist.title);
							if (expander != null)
							{
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								// Playback state is copied so the expanded playlist keeps the
								// shuffle setting.
								expander.shuffleMode = playlist.shuffleMode;


								expanded = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
										
					if (expander != null && expander.isCancelled())
					{
						// If expanding was cancelled, report it and return.
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
						
						if (expanded != null)
						{
							final Intent resultIntent = new Intent();
					
							resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before broadcasting so receivers read the expanded
							// playlist.
							currentPlaylist = expanded;
							
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
					
							broadcastManager.sendBroadcast(resultIntent);
						}
						// Saving runs after EXPANDED is set and broadcast; a failed save then
						// overwrites the status with ERROR_SAVING.
						if (saveExpandedPlaylist)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Reached when no playlist has been loaded, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Called when an Intent is received with startService().  
	 * A cancel intent is handled here right away, so that it takes effect
	 * while another intent is still being handled on the service thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so a CANCEL takes effect while onHandleIntent is still
		// busy. Passing the intent on to super only queues it, and onHandleIntent ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();

				// onDestroy repeats the loader and expander cancellation.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
