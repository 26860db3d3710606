/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus to a field
 * and to a private preferences file, so the static helpers such as readStatus can report progress
 * from any component. A loaded or expanded playlist goes into the static currentPlaylist just
 * before its broadcast is sent, so receivers fetch it with getCurrentPlaylist. CANCEL intents are
 * handled in onStartCommand, before they are queued, so they can stop the loader or expander that
 * is running.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168178_PlaylistManager extends IntentService
{
	/**
	 * Shared across the process. It is replaced by broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded, and it is the source read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;

	/**
	 * Dropping the trailing dot gives the name of the preferences file that readStatus and
	 * saveStatus share.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev288282.app335976.Radio168178.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";

	static void setCurrentPlaylist(Playlist playlistToLoad)
	{
		currentPlaylist = playlistToLoad;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than a service instance, so they answer even
	 * when the service is not running. The value is whatever setStatus last committed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = readStatus(contextWrapper);
		return (result == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = readStatus(contextWrapper);
		return ((result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = readStatus(contextWrapper);
		return ((result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored string that is not the name of a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus result = defaultStatus;
		SharedPreferences settings = contextWrapper.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(KEY_STATUS))
			{
				result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, defaultStatus.name()));
			}
		}

		return result;
	}

	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set to false only in the constructor, so once a CANCEL arrives it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Creates an intent that starts this service to perform action LOAD with
	 * the given file name. If the service is already performing a task this
	 * action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio168178_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

		return intent;
	}

	public Radio168178_PlaylistManager()
	{
		super("Radio168178_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		cancelled = false;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while status is SAVING, because savePlaylist reuses
		// playlistLoader to write the file.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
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
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Both the service-wide flag and the loader's and expander's own states are
					// checked, since a CANCEL may have reached either one while loadPlaylist was
					// blocked.
					if (!cancelled)
					{
						if (((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
						{
							if (newPlaylist != null)
							{
								broadcastPlaylistLoaded(newPlaylist, filename);
							}
							else
							{
								// Status here is STALE, NOT_FOUND or ERROR_LOADING.
								broadcastPlaylistNotLoaded(filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// Copied into a local so the whole expansion works from one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					final String sourcePlaylistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the intent asks for it and the filename is not
					// empty.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled)
					{
						if ((sourcePlaylist != null))
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (playlistExpander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.link = sourcePlaylist.link;
									// The four resource arrays go to addTracks together. The new
									// playlist keeps the source's id, title, description, image
									// URL, author and link.
									newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}

					// A CANCEL may have stopped the expander during addTracks or build, so its
					// state is checked even when a playlist came back.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the source playlist; currentPlaylist switches
							// to the new one only inside broadcastPlaylistExpanded.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							broadcastPlaylistExpanded(newPlaylist);
							if (saveAfterExpanding)
							{
								// Saving moves the status on from EXPANDED to SAVING and then to
								// SAVED or ERROR_SAVING, and it sends its own broadcast.
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent reaches the worker thread.
				// savePlaylist reports ERROR_SAVING if that is null.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do - already cancelled in onStartCommand
			}
			else
			{
				// Do nothing - invalid action
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts
			// at once instead of waiting behind the task it should stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by IntentService, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist resultPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				final long nowMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long loadedAgeMillis = nowMillis - playlistLoader.timestamp;
					// Example: now 100,000 and saved timestamp 40,000 give an age of 60,000, which
					// is within a one-day limit, so the playlist is FRESH. A timestamp later than
					// now gives a negative age and counts as STALE. Any max age of 0 or less skips
					// the check.
					if ((maxAgeMillisecs <= 0L) || ((loadedAgeMillis <= maxAgeMillisecs) && (loadedAgeMillis >= 0)))
					{
						resultPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(resultPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistLoader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return resultPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means a CANCEL arriving now marks this save's loader as
			// cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field that the broadcast helpers read in step with the persisted value that
	 * readStatus returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist theLoadedPlaylist, String filename)
	{
		if (theLoadedPlaylist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = theLoadedPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theLoadedPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastError(String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, so each caller sets the status before
		// calling.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist theNewPlaylist)
	{
		if (theNewPlaylist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = theNewPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theNewPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
