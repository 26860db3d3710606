/*
 * Runs playlist work as queued service requests: LOAD reads a playlist file and checks its age,
 * EXPAND builds a larger playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records its PlaylistStatus through setStatus,
 * which keeps the volatile field and the shared-preferences copy equal, so getStatus and the is...
 * helpers can read progress from any component. Results go out as local broadcasts carrying the
 * file name, the playlist id or the status name. The playlist is held in a static field, so SAVE
 * and EXPAND act on whatever the last successful LOAD, EXPAND or setCurrentPlaylist left there. A
 * CANCEL intent is seen in onStartCommand as it arrives, and it sets flags that the worker checks
 * after loading or expanding.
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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. Each
 * step's PlaylistStatus is written to shared preferences so other components can read it through the
 * static getters. Results go out as local broadcasts.
 */
public class Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager extends IntentService
{
	/**
	 * Name of the shared-preferences file that setStatus writes and getStatus reads; getKeyPrefix
	 * adds a trailing dot to it for callers that build keys.
	 */
	public static final String PREFS_KEY_PREFIX = "com.mivorio.dev288282.app335976."+"Shoutcastradio_1586611627_269f7bdc1a"+".PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	public static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611627_269f7bdc1a.PlaylistManager.action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * One day, 24*60*60*1000 = 86,400,000 ms, used when a LOAD intent has no max-age extra;
	 * createLoadIntent always sets 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

	/**
	 * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * its name, so the status must be set before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance that IntentService creates and
	 * destroys as its queue drains.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by a CANCEL intent and never reset here, so once true it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcaster;

	public Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager()
	{
		super("Shoutcastradio_1586611627_269f7bdc1a" + "_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String aFileName)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586611627_269f7bdc1a_PlaylistManager.class);		
		i.putExtra(EXTRA_FILENAME, aFileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the playlist only when the load succeeded and passed the age test; every other
	 * outcome returns null and leaves the reason in status, unless the loader was cancelled, which
	 * sets no status.
	 */
	private Playlist loadPlaylist(String aFileName, long aMaxAgeMillisecs)
	{
		Playlist lPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The current time is taken before the load, so the age is measured from the
				// moment the request started.
				long lNowMillisecs = System.currentTimeMillis();
				loader.load(this, aFileName);
				if ( !loader.isCancelled() &&
						!loader.hasFailed() )
				{
					// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
					// old, the result is STALE; a negative age, where the stored time lies ahead
					// of now, is also STALE.
					long lAgeMillisecs = lNowMillisecs - loader.timestamp;
					if ( aMaxAgeMillisecs > 0 &&
							(lAgeMillisecs < 0 || lAgeMillisecs > aMaxAgeMillisecs) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						lPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
						AudioService.onPlaylistLoaded(lPlaylist);
					}
				}
				else if ( !loader.isCancelled() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return lPlaylist;
	}

	/**
	 * Reads the status stored by any instance; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper aWrapper)
	{
		PlaylistStatus lResult = PlaylistStatus.UNKNOWN;
		SharedPreferences lPrefs = aWrapper.getSharedPreferences(PREFS_KEY_PREFIX, Context.MODE_PRIVATE); 
		if ( lPrefs != null &&
				lPrefs.contains(PREFS_STATUS) )
		{
			String lStatusString = lPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name. Renaming a constant makes
			// valueOf throw for values saved under the old name.
			lResult = Enum.valueOf(PlaylistStatus.class, lStatusString);
		}
		return lResult;
	}

	public static String getKeyPrefix()
	{
		return PREFS_KEY_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException from save each ends in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName)
	{
		boolean lSuccess = false;

		if ( aPlaylist != null &&
				aFileName != null &&
				!"".equals(aFileName) )
		{
			setStatus(PlaylistStatus.SAVING);

			// Storing the loader in the field lets onDestroy see it, though onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if ( loader != null )
			{
				try
				{
					loader.save(this, aFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(aFileName);
					lSuccess = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if ( !lSuccess )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
		}
	}

	/**
	 * The only place status changes, so the field and the stored preference never differ.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String aFileName)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, aFileName);
		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String aKey, PlaylistStatus aValue)
	{
		SharedPreferences lPrefs = getSharedPreferences(PREFS_KEY_PREFIX, Context.MODE_PRIVATE); 
		if ( lPrefs != null )
		{
			SharedPreferences.Editor lEditor = lPrefs.edit();
			if ( lEditor != null )
			{
				lEditor.putString(aKey, aValue.name());
				// commit writes at once, so the new status is stored before the following
				// broadcast lets other components read it.
				lEditor.commit();
			}
		}
	}

	/**
	 * A null file name or playlist id is left out of the intent; the status name is always
	 * included.
	 */
	private void broadcastError(String aFilename, String aPlaylistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if ( aFilename != null )
		{
			i.putExtra(EXTRA_FILENAME, aFilename);
		}
		if ( aPlaylistId != null )
		{
			i.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so other components can ask about progress without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper aWrapper)
	{
		boolean lResult = false;
		PlaylistStatus lStatus = getStatus(aWrapper);
		lResult = lStatus == PlaylistStatus.EXPANDING;
		return lResult;
	}

	static boolean isLoadingOrExpanding(ContextWrapper aWrapper)
	{
		boolean lResult = false;
		PlaylistStatus lStatus = getStatus(aWrapper);
		lResult = lStatus == PlaylistStatus.LOADING || 
				lStatus == PlaylistStatus.EXPANDING;
		return lResult;
	}

	static boolean isSavingOrExpanding(ContextWrapper aWrapper)
	{
		boolean lResult = false;
		PlaylistStatus lStatus = getStatus(aWrapper);
		lResult = lStatus == PlaylistStatus.SAVING || 
				lStatus == PlaylistStatus.EXPANDING;
		return lResult;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any running loaders or expanders
		if ( status != PlaylistStatus.SAVING &&
				loader != null && 
				(loader.isPending() || loader.isRunning()) )
		{
			// The loader is cancelled by setting its state field directly, while the expander has
			// its own cancel method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && 
				(expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent aIntent)
	{
		if ( aIntent != null ) 
		{
			Playlist lPlaylist = null;
			final String lAction = aIntent.getAction();
			if ( ACTION_LOAD.equals(lAction) )
			{
				// LOADING is stored before the file name is checked, so an empty name shows
				// LOADING briefly before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String lFileName = aIntent.getStringExtra(EXTRA_FILENAME);
				final long lMaxAgeMillisecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ( lFileName != null &&
						!"".equals(lFileName) )
				{
					lPlaylist = loadPlaylist(lFileName, lMaxAgeMillisecs);
					// Cancellation takes priority: a playlist that did load is dropped if any
					// cancel flag is set by now.
					if ( cancelled ||
							(loader != null &&
							loader.isCancelled()) ||
							(expander != null &&
							expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(lFileName, null);
					}
					else if ( lPlaylist != null )
					{
						if ( lPlaylist != null )
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, so a failed load keeps the
							// earlier playlist for later SAVE and EXPAND requests.
							currentPlaylist = lPlaylist;
							i.putExtra(EXTRA_FILENAME, lFileName);
							i.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null without a cancel; the status
						// extra tells receivers whether the cause was STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, lFileName);
						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(lFileName, null);
				}
			}
			else if ( ACTION_EXPAND.equals(lAction) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static playlist; if there is none, it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist lOriginalPlaylist = currentPlaylist;
				String lPlaylistId = null;
				if ( lOriginalPlaylist != null )
				{
					lPlaylistId = lOriginalPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, so the sender must
					// supply all four arrays.
					final int filesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = aIntent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so save then depends only on
					// the flag, and savePlaylist rejects the null name with ERROR_SAVING.
					final boolean save = !"".equals(fileName) && aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lOriginalPlaylist.id);
						return;
					}
					else if ( lOriginalPlaylist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							// The new playlist keeps the original's id and title, and the next
							// lines copy its description, link, author and image URL before the
							// tracks are added.
							expander = new Playlist.PlaylistExpander(lOriginalPlaylist.id, lOriginalPlaylist.title);
							if ( expander != null )
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander ex = expander;
								ex.description = lOriginalPlaylist.description;
								ex.link = lOriginalPlaylist.link;
								ex.author = lOriginalPlaylist.author;
								ex.imageUrl = lOriginalPlaylist.imageUrl;
								lPlaylist = ex.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lPlaylistId);
					}
					else if ( lPlaylist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(lOriginalPlaylist);
						if ( lPlaylist != null )
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes the expanded version.
							currentPlaylist = lPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
							broadcaster.sendBroadcast(i);
						}

						// Saving runs after EXPANDED is broadcast and moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if ( save )
						{
							savePlaylist(lPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, lPlaylistId);
				}
			}
			else if ( ACTION_SAVE.equals(lAction) )
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = aIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if nothing has been loaded, expanded or
				// set, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if ( ACTION_CANCEL.equals(lAction) )
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can reach the loader or expander
	 * that the worker is still running; super still queues the intent, which onHandleIntent then
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId)
	{
		if ( aIntent != null &&
				ACTION_CANCEL.equals(aIntent.getAction()) )
		{
			cancelled = true;
			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null )
			{
				expander.cancel();
			}
			// stopSelf asks the system to end the service, and onDestroy then cancels any loader
			// or expander that is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(aIntent, aFlags, aStartId);
	}
}
