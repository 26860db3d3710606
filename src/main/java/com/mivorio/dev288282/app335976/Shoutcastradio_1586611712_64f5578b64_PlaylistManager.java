/*
 * Runs playlist loading, expanding and saving as a queued background service: each LOAD, EXPAND or
 * SAVE intent is handled in turn on the worker thread, and the outcome goes out as a local
 * broadcast. The playlist being worked on is kept in the static loadedPlaylist. LOAD fills it,
 * EXPAND reads it and replaces it with the expanded copy, and SAVE writes it, so EXPAND and SAVE
 * need an earlier LOAD or setLoadedPlaylist. Every status change is stored in private shared
 * preferences, so other components can poll it through getStatus. CANCEL is handled on the main
 * thread in onStartCommand by setting flags that the worker checks after loading or expanding.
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

public class  Shoutcastradio_1586611712_64f5578b64_PlaylistManager  extends IntentService {

	
	/**
	 * Static, so it outlives any one service instance within the process; onHandleIntent replaces
	 * it only after a successful load or expansion.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * and touch them while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_LOAD = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.action.CANCEL";
	
	public static final String extra_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	public static final String extra_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String extra_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	public static final String extra_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	public static final String extra_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String extra_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String KEYPREFIX = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager.";
	private static final String PREFERENCES = "com.mivorio.dev288282.app335976.Shoutcastradio_1586611712_64f5578b64.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * ONE_DAY works out to 5 * 12 * 24 minutes = 86,400,000 ms, the load age limit used when the
	 * intent carries no max-age extra.
	 */
	private static final long FIVE_MINUTES = 1000 * 60 * 5;
	private static final long ONE_HOUR = FIVE_MINUTES * 12;
	private static final long ONE_DAY = ONE_HOUR * 24;


	public Shoutcastradio_1586611712_64f5578b64_PlaylistManager() {
		super("Shoutcastradio_1586611712_64f5578b64_PlaylistManager");
	}

	
	/**
	 * Updates the field and the stored copy together, so a getStatus call from elsewhere sees the
	 * same value; commit writes synchronously.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, status);
	}


	/**
	 * The current status name is attached so receivers can tell which stage failed; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extra_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(extra_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(extra_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}


	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extra_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}


	/**
	 * Null or empty input fails at once with ERROR_SAVING. Otherwise the status goes SAVING, then
	 * SAVED or ERROR_SAVING. The shared loader field is replaced with a saving loader, which is
	 * why onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	/**
	 * Returns null when the loader reports cancelled or failed (the status stays LOADING), when
	 * the data is too old (STALE), when the file is missing (NOT_FOUND) or on another IO error
	 * (ERROR_LOADING). The age is measured from a time taken before the load starts. For example,
	 * with maxAge 300,000 and a timestamp 600,000 ms earlier, the age exceeds the limit and the
	 * result is STALE. A timestamp in the future gives a negative age and is also STALE. A maxAge
	 * of zero or less skips the check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || (loader.hasFailed())) {
					return null;
				}
				
				long age = now - loader.timestamp;
				
				if (maxAgeMillisecs > 0) {
					if ((age < 0) || (age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before onHandleIntent broadcasts
				// BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * A running save is not marked cancelled here; otherwise a destroy during SAVING could abandon
	 * the write.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ((loader.isPending())
						|| (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
			}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(extra_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAge = intent.getLongExtra(extra_MAX_AGE_MILLISECS, ONE_DAY);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAge);
				// Cancellation wins over the result: even a playlist that loaded is dropped, and
				// an error broadcast is sent instead.
				if ((cancelled 
						|| ((loader != null) && (loader.isCancelled())) 
						|| ((expander != null) && (expander.isCancelled())))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers that call getLoadedPlaylist get the
					// new playlist.
					loadedPlaylist = playlist;
					i.putExtra(extra_FILENAME, fileName);
					i.putExtra(extra_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the loader reported failure or cancellation itself.
					i.putExtra(extra_STATUS, status.name());
					i.putExtra(extra_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist incompletePlaylist = loadedPlaylist;
				String playlistId = null;

				if (incompletePlaylist != null) {
					playlistId = incompletePlaylist.id;
					// The resource ids default to 0, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so callers must supply all
					// four.
					int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(extra_FILENAME);
					// an empty file name means don't save
					boolean saveAfterExpanding = ((!"".equals(fileName))
							&& (intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false)));
					Resources res = null;
					String[] tracks = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] types = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						playlist = null;
						return;
					} else if (incompletePlaylist != null) {
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
							if (expander == null) {
								playlist = null;
							} else {
								tracks = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(typesResId);
								// carry over details from the incomplete playlist
								expander.author = incompletePlaylist.author;
								expander.imageUrl = incompletePlaylist.imageUrl;
								expander.description = incompletePlaylist.description;
								expander.link = incompletePlaylist.link;
								playlist = expander.addTracks(tracks, titles, descriptions, types).build();
							}
						} else {
							playlist = null;
						}
					}
					
					// return before the status is set again
					if (expander != null) {
						// CANCEL may arrive while the tracks are being added; this check keeps
						// EXPANDED from overwriting the cancelled status.
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(incompletePlaylist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the incomplete one, so a later SAVE
						// writes the expanded version.
						loadedPlaylist = playlist;
						i.putExtra(extra_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// Saving here moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding && playlist != null) {
						savePlaylist(playlist, fileName);
					}
				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing was loaded this is null, and savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = loadedPlaylist;
				final String fileName = intent.getStringExtra(extra_FILENAME);

				savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect at once
	 * instead of waiting behind the queued work. The intent is still passed on to be queued, where
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private void saveStatus(String keyName, PlaylistStatus status) {
	      SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	      if (sp != null) {
	    	  SharedPreferences.Editor editor = sp.edit();
	    	  if (editor != null) {
	    		  editor.putString(keyName, status.name());
	    		  editor.commit();
	    	  }
	      }
	}

	
	/**
	 * A max age of 0 means loadPlaylist accepts the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String stationName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586611712_64f5578b64_PlaylistManager.class);
		intent.putExtra(extra_FILENAME, stationName);
		intent.putExtra(extra_MAX_AGE_MILLISECS, FIVE_MINUTES * 0);
		return intent;
	}

	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if ((pref != null) && (pref.contains(KEY_STATUS))) {
			status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS,  PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	

	/**
	 * Like isExpanding and isSavingOrExpanding, this reads the stored status. It can therefore
	 * report LOADING or EXPANDING after the service has stopped, if the work ended without setting
	 * a later status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	
	public static String getKeyPrefix() {
		return KEYPREFIX;
	}


	/**
	 * Lets other components choose the playlist that a later EXPAND or SAVE intent acts on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

}
