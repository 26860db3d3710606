/*
 * Runs playlist jobs in the background, one intent at a time on the IntentService worker thread:
 * LOAD reads a playlist file, EXPAND builds a larger playlist from string-array resources, and
 * SAVE writes the current playlist to a file. The static currentPlaylist ties the jobs together: a
 * successful load or expand stores the playlist there, and expand and save read it, so expand or
 * save only succeed after a load or setCurrentPlaylist. Every step goes through setStatus, which
 * also commits the status to shared preferences so the static helpers can read it from outside the
 * service. Results and errors go out as local broadcasts, and CANCEL is handled in onStartCommand
 * on the main thread by flagging the loader and expander.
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

public class Radio55972_PlaylistManager extends IntentService
{
	// name of the shared preferences that hold the status
	private static final String PACKAGE_PREFIX = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager";

	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand as soon as
	 * it arrives, not when it reaches the queue.
	 */
	public static final String ACTION_LOAD = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	public static final String ACTION_PLAYLIST_SAVED = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = 
		"com.mivorio.dev288282.app335976.Radio55972.PlaylistManager.broadcast.ERROR";

	// extras for service actions
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds for a LOAD; 0 or less turns the age check off, and if the extra is
	 * missing onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of string-array resources used by EXPAND; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string; the save then goes to that file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// extras for broadcasts
	public static final String EXTRA_STATUS = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so it survives the service instance being destroyed between jobs; written on the
	 * worker thread and by setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

    // playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL in onStartCommand and never cleared by this instance, so a cancel also stops
	 * later LOAD and EXPAND jobs run by the same instance.
	 */
	private volatile boolean cancelled; // cancelled loading/expanding

    // playlist loader
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander; 
	/**
	 * Set in onCreate, which runs before any onHandleIntent call, so broadcasts made from the
	 * worker never see it null.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio55972_PlaylistManager()
	{
		super(Radio55972_PlaylistManager.class.getSimpleName());
	}

    /**
     * Creates an intent that makes the service load the given playlist file.
     *
     * @param context Application context
     * @param filename Name of file
     *
     * @return Load intent
     */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio55972_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING; a
	 * cancelled load returns null and leaves the status at LOADING so onHandleIntent can report
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The age is measured from the moment before loading against the loader's
				// timestamp: with the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms
				// older gives loadAge 90,000,000 and the playlist is STALE; a timestamp in the
				// future gives a negative age and is STALE too.
				long currentTimestamp = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// check if cancelled 
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long loadAge = currentTimestamp - playlistLoader.timestamp;
				
				// check if expired
				if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// loaded ok
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// There was an error reading the stream data.
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The preferences name followed by a dot.
	 */
	public static String getPrefix()
	{
		return PACKAGE_PREFIX + ".";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, not the field, so callers outside this service
	 * instance see the last status committed by setStatus.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		loadingOrExpanding = (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		savingOrExpanding = (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A loader that is being used to save is left alone, so destroying the service does not
		// mark a save in progress as cancelled; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{          
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is set before the filename is checked, so a missing or empty filename
				// shows up as LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// check if cancelled 
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// On failure the NOT_LOADED broadcast carries the status loadPlaylist left, for
				// example STALE or NOT_FOUND.
				if (playlist != null)
				{
				  	// complete the broadcast
					if (playlist != null)
			    	{
						Intent completeIntent = new Intent();
						completeIntent.setAction(
								ACTION_PLAYLIST_LOADED);
			            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            currentPlaylist = playlist;
			            completeIntent.putExtra(EXTRA_FILENAME, filename);
			            completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    broadcastManager.sendBroadcast(completeIntent);
			    	}
				}
				else
				{
					Intent completeIntent = new Intent();
					completeIntent.setAction(
							ACTION_PLAYLIST_NOT_LOADED);
		            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            completeIntent.putExtra(EXTRA_STATUS, status.name());
		            completeIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(completeIntent);
				}
		    }  
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null)
				{
					String currentPlaylistId = currentPlaylist.id;
					// All four ids must name existing string arrays: Resources.getStringArray
					// throws Resources.NotFoundException for an unknown id, including the default
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel received earlier ends the job before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander takes the id and title of the current playlist, so the
							// broadcast id matches the playlist being expanded.
							playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(typesResId);
								// The expanded playlist keeps description, source, folder and link from
								// the current one.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.path = currentPlaylist.folder;
								playlistExpander.link = currentPlaylist.link;
								playlist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// currentPlaylist still refers to the playlist before expansion here; it
						// is replaced by the expanded one just before the broadcast.
						AudioService.onPlaylistExpanded(currentPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (playlist != null)
					{
					  	// complete the broadcast
						if (playlist != null)
				    	{
							Intent completeIntent = new Intent();
							completeIntent.setAction(
									ACTION_PLAYLIST_EXPANDED);
				            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = playlist;
							completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(completeIntent);
				    	}
					}
					// Runs after the EXPANDED broadcast, so listeners get SAVED or ERROR_SAVING as
					// a separate, later broadcast.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					// No playlist to expand: the error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // ACTION_EXPAND
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, or a null or empty filename, this ends in ERROR_SAVING
				// and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} // ACTION_SAVE
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Uses a new loader wrapping the playlist; on success it sets SAVED, broadcasts PLAYLIST_SAVED
	 * and returns, and every other path falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader  = new PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent completeIntent = new Intent();
					completeIntent.setAction(ACTION_PLAYLIST_SAVED);
		            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            completeIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(completeIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so once this returns readStatus from any component sees the
	 * new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must be called before this; filename and
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
      	Intent errorIntent = new Intent();
      	errorIntent.setAction(ACTION_ERROR);
      	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
      	if (filename != null)
      	{
	        errorIntent.putExtra(EXTRA_FILENAME, filename);
      	}
      	if (playlistId != null)
      	{
	        errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      	}
	    broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches work
	 * that is already running; the intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Requests the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
