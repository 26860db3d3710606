/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. It reports each outcome to in-process listeners through LocalBroadcastManager, using the
 * BROADCAST_ actions. Every status change goes through setStatus, which keeps the status in a
 * volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it without the service. A successful load or expand stores its
 * result in the static loadedPlaylist, so EXPAND and SAVE act on whatever an earlier load, expand
 * or setLoadedPlaylist call left there. Cancel requests are caught in onStartCommand and stop the
 * running loader or expander through the shared volatile fields.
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

public class Radio218189_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	
	// The broadcast actions
	private final static String PACKAGE_PREFIX = "com.mivorio.dev288282.app335976.Radio218189.";
	/**
	 * Every action and broadcast string below starts with this prefix, and getActionPrefix exposes
	 * it so receivers can match this service's intents.
	 */
	final static String COMPONENT_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
	
	public final static String ACTION_LOAD = COMPONENT_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = COMPONENT_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = COMPONENT_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = COMPONENT_PREFIX + "action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_SAVED = COMPONENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_LOADED = COMPONENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = COMPONENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = COMPONENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = COMPONENT_PREFIX + "broadcast.ERROR";
	
	// The broadcast extras
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the status name at the moment of a NOT_LOADED or ERROR broadcast, such as STALE or
	 * NOT_FOUND, so the listener can tell why nothing arrived.
	 */
	public final static String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
	
	// The permanently stored values
	private final static String STATUS = "STATUS";
	
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile. A save replaces the loader, so a later cancel
	 * targets the save's loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the load and expand branches check it to
	 * report cancellation instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS,
	 * and onDestroy uses it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * 86,400,000 ms, the age limit used when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

	public Radio218189_PlaylistManager() {
		super("Radio218189_PlaylistManager");
	}

	/**
	 * The age limit of 0 disables the staleness check, because loadPlaylist only compares ages
	 * when the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio218189_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancellation or failure and the
	 * file is young enough. Otherwise it returns null, setting STALE, NOT_FOUND or ERROR_LOADING
	 * for those cases. The loader is published to the field before loading, so a CANCEL arriving
	 * meanwhile can stop it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (loader != null) {
			PlaylistStatus newStatus;
			
			try {
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
			
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future also counts as too old. Example: with the one-day
					// default of 86,400,000 ms, a file stamped 90,000,000 ms before now has an age
					// above the limit, so the status becomes STALE and null is returned.
					boolean tooOld = (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis));
					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service learns of the playlist before onHandleIntent
						// broadcasts the load result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the same preferences file that saveStatus writes and returns UNKNOWN when no status
	 * has been stored yet. Because the method is static, other components can query progress
	 * without binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				state = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
			
		return state;
	}

	public static String getActionPrefix() {
		return COMPONENT_PREFIX;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE read. It is static, so it outlives this
	 * service instance for as long as the process lives.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save's loader, so it is left to finish. Any
		// other running or pending load is marked cancelled, and so is an unfinished expansion.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    // IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
	    // SAVE never overlap within this service.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	Playlist loadedPlaylist = null;
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Without the extra the limit is one day; createLoadIntent passes 0, which
	        	// disables the check.
	        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
	            if ((filename != null) && !"".equals(filename)) {
	            	loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	            
	            // A cancel reported through the flag or through either worker wins over any
	            // result, even an already loaded one, and yields CANCELLED_LOADING.
	            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            }
	            else if (loadedPlaylist != null) {
	            	Intent broadcastIntent = null;
	            	if (loadedPlaylist != null) {
	    	        	broadcastIntent = new Intent();
	    	        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	
	    	        	// The playlist becomes the shared one before listeners are told, so a
	    	        	// receiver can fetch it at once with getLoadedPlaylist.
	    	        	setLoadedPlaylist(loadedPlaylist);
	    	        	
	    	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	            	}
	            	if (broadcastIntent != null) {
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            }
	            else {
	            	// EXTRA_STATUS carries the status at this point, such as STALE, NOT_FOUND or
	            	// ERROR_LOADING, so listeners can tell why nothing was loaded.
	            	Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(broadcastIntent);
	            }
	        }
			else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);

	        	Playlist sourcePlaylist = null;
	        	Playlist destinationPlaylist = null;
	        	
	        	// Expansion builds on the shared playlist. When none is set, the job ends with
	        	// ERROR_EXPANDING and an error broadcast with no filename or id.
	        	sourcePlaylist = getLoadedPlaylist();
	        	
	        	if (sourcePlaylist != null) {
	            	// Each extra is the id of a string array resource read below; a missing extra
	            	// defaults to 0.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, but savePlaylist then rejects it and
	            	// reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, sourcePlaylist.id);
		            	return;
		            }
		            else if (sourcePlaylist != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {
		            		// The new playlist takes the source's id and title, and the next lines
		            		// copy its description, image, author and link. The tracks are then
		            		// added from the resource arrays and the playlist is built.
		            		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
		            		if (expander != null) {
		            			String[] fileArray = resources.getStringArray(filesResId);
		            			String[] titleArray = resources.getStringArray(titlesResId);
		            			String[] descriptionArray = resources.getStringArray(descriptionsResId);
		            			String[] trackTypeArray = resources.getStringArray(trackTypesResId);
		            			expander.description = sourcePlaylist.description;
		            			expander.imageUrl = sourcePlaylist.imageUrl;
		            			expander.author = sourcePlaylist.author;
		            			expander.link = sourcePlaylist.link;
		            			destinationPlaylist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
		            			}
		            		}
		            }
	
		            // onStartCommand or onDestroy may cancel the expander while it is building; a
		            // cancel discards any built playlist.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	
		            	broadcastError(null, sourcePlaylist.id);
		            	return;
		            }
		            
		        	if (destinationPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		AudioService.onPlaylistExpanded(sourcePlaylist);
		            	Intent broadcastIntent = null;
		            	if (destinationPlaylist != null) {
		    	        	broadcastIntent = new Intent();
		    	        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	        	
		    	        	// The expanded playlist replaces the shared one, so a later SAVE or
		    	        	// EXPAND works on it.
		    	        	setLoadedPlaylist(destinationPlaylist);
		    	        	
		    	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destinationPlaylist.id);
		            	}
		            	if (broadcastIntent != null) {
		            		broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            	// Saving comes after the EXPANDED broadcast, so listeners first get the
		            	// expanded playlist and later a SAVED or ERROR broadcast.
		            	if (saveAfterExpanding) {
		            		savePlaylist(destinationPlaylist, filename);
		            	}
		            }
		            else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, sourcePlaylist.id);
		            	return;
		            }
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
			else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever playlist is currently shared; savePlaylist sets SAVING again and
	        	// reports a null playlist or filename as a save error.
	        	setStatus(PlaylistStatus.SAVING);
	        	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getLoadedPlaylist(), filename);
	        }
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
	        }
	    }
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
	 * effect at once instead of waiting behind the running job. The CANCEL intent still reaches
	 * the queue, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Writes the playlist through a loader built around it. It ends in SAVED with a saved
     * broadcast, or in ERROR_SAVING with an error broadcast when the playlist or filename is null
     * or empty, or when writing throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {    	
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
        	
        	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	        	broadcastSaved(filename);
	        	// Returning here skips the error reporting below, which every other path reaches.
	        	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus loadState = readStatus(contextWrapper);
		return ((loadState == PlaylistStatus.LOADING) || (loadState == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Also reports EXPANDING, so during an expansion isLoading, isSaving and isExpanding all
	 * return true.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus loadState = readStatus(contextWrapper);
		return ((loadState == PlaylistStatus.SAVING) || (loadState == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus loadState = readStatus(contextWrapper);
		return (loadState == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so a static reader sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PACKAGE_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) { 
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	// The shared data
	private static Playlist loadedPlaylist;

	/**
	 * The current status name tells listeners which stage failed or was cancelled; the filename
	 * and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
}
