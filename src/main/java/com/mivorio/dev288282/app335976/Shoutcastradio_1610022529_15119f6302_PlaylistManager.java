/*
 * Runs the app's playlist jobs in the background. LOAD reads a saved playlist file. EXPAND adds
 * tracks from four string-array resources to the playlist held in memory. SAVE writes that
 * playlist to a file. Each job moves the status through setStatus, which also persists it, and
 * ends with a local broadcast named from getActionPrefix that carries the file name, the playlist
 * id or the status. A loaded or expanded playlist is kept in one static field, and screens read it
 * through getCurrentPlaylist once the LOADED or EXPANDED broadcast arrives. CANCEL skips the
 * queue: onStartCommand flags the service and the active loader or expander, then stops the
 * service.
 */
package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. Each
 * status change is also written to shared preferences, so the static readers below can see it from
 * any context.
 */
public class Shoutcastradio_1610022529_15119f6302_PlaylistManager extends IntentService {

	/**
	 * The status has its own preferences file, so the static readers find the same value from any
	 * context, and the value outlives this service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives this service instance. EXPAND and SAVE work on whatever
	 * LOAD or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the persisted status. It is volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread. Each new instance starts at UNKNOWN, even when
	 * the stored value is something else.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Null until onCreate runs, and every broadcast goes through it. Local broadcasts reach only
     * receivers registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is never reset,
     * so every later request handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * The loader and expander of the latest request, replaced on each new request and never
     * cleared. They are volatile because CANCEL and onDestroy reach them from the main thread
     * while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    public Shoutcastradio_1610022529_15119f6302_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1610022529_15119f6302_PlaylistManager");
    }
    
    @Override
    public void onCreate () {
    	super.onCreate();

        // Fetched once per instance. The framework runs onCreate before any intent is handled, so
        // the broadcast methods can rely on it being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy () {
    	// A loader that is saving is left running so the file write can finish. The expander is
    	// cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null) {
    		if (playlistLoader.isPending()
    				|| playlistLoader.isRunning()) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending()
    				|| playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    /**
     * Shared prefix for both the action names and the broadcast names.
     */
    public static String getActionPrefix () {
    	// The trailing dot lets callers append a suffix directly, e.g. the prefix plus
    	// "action.LOAD" or "broadcast.ERROR".
    	return "com.mivorio.dev288282.app335976.Shoutcastradio_1610022529_15119f6302.PlaylistManager.";
    }
    
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
    	// When nothing has been stored yet, the result is UNKNOWN, and each reader below then
    	// returns false.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains(PREF_STATUS)) {
    		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    		// name.
    		status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * These readers use the last persisted status, which may have been written by an earlier
     * instance.
     */
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING
    			);
    }
    
    static boolean isExpanding (ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING
    			);
    }
    
    /**
     * LOAD is the only request built here. EXPAND and SAVE intents must carry the extras that
     * onHandleIntent reads for them.
     */
    static Intent createLoadIntent (Context context, String path) {
        Intent intent = new Intent(context, Shoutcastradio_1610022529_15119f6302_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", path);
        // A max age of 0 accepts a saved playlist of any age. This is not the 24 hour default used
        // when the extra is missing.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null until a LOAD succeeds, or after setCurrentPlaylist(null).
     */
    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }
    
    /**
     * Persist first, then broadcast: broadcastError and the not-loaded broadcast send whatever
     * status is set at that moment.
     */
    private void setStatus (PlaylistStatus status) {
    	this.status = status;
		saveStatus(PREF_STATUS, this.status);
    }
    
    private void broadcastPlaylistSaved (String fileName) {
    	Intent savedIntent = new Intent();
    	savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError (String fileName, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status current at send time, so callers set the error status before calling
    	// this.
    	errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
    	// A null argument leaves its extra out, so receivers see a missing extra rather than a
    	// null string.
    	if (fileName != null) {
    		errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
    	}
    	if (playlistId != null) {
    		errorIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    private Playlist loadPlaylist (String fileName, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	// A fresh loader for each load means a CANCEL sent now reaches this load and not an
    	// earlier one.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
			try {
				// Time is taken before open(). A timestamp in the future gives a negative age,
				// which counts as stale unless the max age is 0 or less.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example with the 24 hour default: a file saved 2 hours ago has an age of
					// 7200000, which is within 86400000, so it loads as FRESH. A file saved 25
					// hours ago has an age of 90000000 and becomes STALE.
					long age = currentTime - playlistLoader.timestamp;
					// A max age of zero or less accepts a saved playlist of any age.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent stores
						// it in currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// No playlist is returned, so the caller sends PLAYLIST_NOT_LOADED with
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status and no stack trace, so receivers can tell it
				// apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	// Null on every path except a fresh, uncancelled, successful read.
    	return playlist;
    }
    
    private void saveStatus (String tag, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
	  		    // setStatus is the only caller, so the key is always PREF_STATUS and the stored
	  		    // value is an enum name that readStatus can parse back.
	  		    editor.putString(tag, status.name());
		  		// commit() writes synchronously. Every caller runs on the worker thread.
		  		editor.commit();
			}
		}
    }
    
    static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist (Playlist playlist, String fileName) {
    	// A null or empty file name fails without touching any file.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
			// With a null file name, broadcastError leaves the file name extra out.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
    	} else {
    		// While SAVING, onDestroy leaves the loader alone so the write is not cut short.
    		setStatus(PlaylistStatus.SAVING);
			// The loader is built around the playlist so it can write it. It also becomes the
			// loader that CANCEL and onDestroy see.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					// SAVED is persisted before the broadcast, so receivers that call readStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
    	}
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // A null intent does nothing, and so does an unknown action.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	// LOADING is persisted before the file name is checked, so isLoadingOrExpanding
            	// answers true from this point.
            	setStatus(PlaylistStatus.LOADING);
            	String playlistFileName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
            	// Falls back to 86400000 ms, which is 24 hours, when the extra is missing.
            	long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	if (playlistFileName == null || "".equals(playlistFileName)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(playlistFileName, null);
            	} else {
            		playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
            		// This is checked only after loading, so a cancelled load reports
            		// CANCELLED_LOADING even if a playlist was read. An expander left from an
            		// earlier EXPAND in this instance also counts.
            		if (cancelled
            				|| (playlistLoader != null && playlistLoader.isCancelled())
            				|| (playlistExpander != null && playlistExpander.isCancelled())
            				) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(playlistFileName, null);
            		} else {
            			if (playlist == null) {
                        	Intent notLoadedIntent = new Intent();
                        	notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        	// ERROR_LOADING, or still LOADING if the loader reported failure
                        	// without throwing.
                        	notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", status.name());
                        	notLoadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
            			} else {
            				if (playlist != null) {
                            	Intent loadedIntent = new Intent();
                            	loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            	// Assigned before the broadcast so that receivers calling
                            	// getCurrentPlaylist see the new playlist.
                            	currentPlaylist = playlist;
                            	loadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", playlistFileName);
                            	// Receivers get only the id and the file name; they read the
                            	// playlist itself through getCurrentPlaylist.
                            	loadedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
            				}
            			}
            		}
            	}
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	// EXPANDING is persisted before anything is checked, so isExpanding turns true
            	// even for a request that fails at once.
            	setStatus(PlaylistStatus.EXPANDING);
            	// The intent carries no playlist, so expansion always starts from the one held in
            	// the static field.
            	playlist = currentPlaylist;
            	if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	} else {
            		// Taken before expansion, so the error broadcasts below name the requested
            		// playlist even after the local variable has been set to null.
            		String playlistId = playlist.id;
                	// All four ids have to be supplied. The default 0 is not a valid resource id,
                	// and getStringArray throws Resources.NotFoundException for it.
                	int filesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String playlistFileName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
                	boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	// An empty name turns the save off. A null name does not, so savePlaylist then
                	// reports ERROR_SAVING.
                	if ("".equals(playlistFileName)) {
                		saveAfterExpanding = false;
                	}
            		// The shared flag is checked once before expanding. The expander's own cancel
            		// state is checked after it builds.
            		if (cancelled) {
            			// Returning here also skips the save, and currentPlaylist keeps the
            			// unexpanded playlist.
            			playlist = null;
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
            			return;
            		} else {
            			
            			if (playlist != null) {
            	    		Resources resources = getResources();
            				if (resources != null) {
            		    		// The expander starts from the old id and title, and the rest of
            		    		// the metadata is copied onto it below before build().
            		    		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            		    		if (playlistExpander != null) {
            			    		String[] files = resources.getStringArray(filesResId);
            			    		String[] titles = resources.getStringArray(titlesResId);
            			    		String[] descriptions = resources.getStringArray(descriptionResId);
            			    		String[] trackTypes = resources.getStringArray(trackTypesResId);
                        			playlistExpander.description = playlist.description;
                        			playlistExpander.link = playlist.link;
                        			playlistExpander.author = playlist.author;
                        			playlistExpander.imageUrl = playlist.imageUrl;
            		    			// The four arrays are passed together as the new tracks. The
            		    			// result is a new Playlist that copies the metadata set above.
            		    			playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            		    		} else {
            						playlist = null;
            		    		}
            				} else {
            					playlist = null;
            				}
            			}
            		}
    				// The expander's cancel state is tested first, so a cancel that lands during
    				// expansion wins even if build() returned a playlist.
    				if (playlistExpander != null && playlistExpander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (playlist == null) {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				} else {
            			// EXPANDED is persisted before the broadcast and before any save, so
            			// during a following save the readers see SAVING instead.
            			setStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(currentPlaylist);
    					
    					if (playlist != null) {
                    		Intent expandedIntent = new Intent();
                    		expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The expanded playlist replaces the stored one before the broadcast
                    		// goes out.
                    		currentPlaylist = playlist;
                    		expandedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		broadcastManager.sendBroadcast(expandedIntent);
    					}
    					// The save runs after the EXPANDED broadcast and moves the status on to
    					// SAVED or ERROR_SAVING.
    					if (saveAfterExpanding) {
        					// The save runs on the same worker thread, before the next queued
        					// request starts.
        					savePlaylist(playlist, playlistFileName);
    					}
    				}
            	}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// SAVE writes whatever playlist the static field holds. If it holds none,
            	// savePlaylist reports ERROR_SAVING with the given file name.
            	setStatus(PlaylistStatus.SAVING);
            	playlist = currentPlaylist;
            	String playlistFileName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, playlistFileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Cancellation is handled in onStartCommand.
			}
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so CANCEL does not wait behind
		// queued work. The CANCEL intent is still queued afterwards, but onHandleIntent ignores
		// it.
		final String action = intent != null ? intent.getAction() : null;
    	// The same action comparison as in onHandleIntent; any other action does nothing here.
    	if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        	// Set first, because onHandleIntent checks this flag for LOAD after reading and for
        	// EXPAND before building.
        	cancelled = true;
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
			// Stopping triggers onDestroy, which cancels any loader or expander that is still
			// active.
			stopSelf();
		}
		// super hands every intent, CANCEL included, to the worker's queue; without this call no
		// request would ever run.
		return super.onStartCommand(intent, flags, startId);
	}
}
