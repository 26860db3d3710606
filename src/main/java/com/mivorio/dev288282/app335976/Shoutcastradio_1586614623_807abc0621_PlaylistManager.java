/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, which is how the static
 * isExpanding-style helpers answer from any ContextWrapper. The playlist last loaded or expanded
 * lives in a static field, so SAVE and EXPAND act on whatever an earlier LOAD, EXPAND or
 * setLoadedPlaylist left there. CANCEL is caught in onStartCommand on the main thread, which sets
 * flags that the worker checks between steps.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1586614623_807abc0621_PlaylistManager extends IntentService {
  /**
   * Extra keys are shared by request intents and result broadcasts; on broadcasts EXTRA_STATUS
   * carries a PlaylistStatus name().
   */
  public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Result actions go out through LocalBroadcastManager, so only receivers registered with it in
   * this process get them.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_LOADED";;
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";    
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.broadcast.ERROR";
  private static final String ACTION_PREFIX =   "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager.";
  public static final String ACTION_LOAD =      ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND =    ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE =      ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL =    ACTION_PREFIX + "action.CANCEL";

  private static final String PREFS_NAME      = "com.mivorio.dev288282.app335976.Shoutcastradio_1586614623_807abc0621.PlaylistManager";
  private static final String PREF_KEY_STATUS     = "STATUS";

  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by ACTION_CANCEL in onStartCommand, then tested by LOAD after loading and by EXPAND before
   * building.
   */
  private volatile boolean cancelled;
  /**
   * Static so the playlist outlives this service instance, which is destroyed once its intent
   * queue is empty.
   */
  private static Playlist loadedPlaylist;
  /**
   * Held in fields so the main thread can cancel whatever loader or expander is in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager localBroadcast;
  
  public Shoutcastradio_1586614623_807abc0621_PlaylistManager() {
    super("Shoutcastradio_1586614623_807abc0621_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a load from this intent accepts a
   * file of any age; intents without the extra default to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586614623_807abc0621_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Shoutcastradio_1586614623_807abc0621_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Reads the persisted status, not the field, so it works without a running service, and gives
   * UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the stored
   * text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);    
    if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
      String statusStr = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
   
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcast = LocalBroadcastManager.getInstance(this);
    
  }

  /**
   * Pending or running loaders (unless saving) and expanders are marked cancelled, so a LOAD still
   * on the worker thread ends in CANCELLED_LOADING instead of a result.
   */
  @Override
  public void onDestroy() {
    // a loader that is saving the file is left to finish
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Each branch sets a starting status, does its work, then sets a final status and sends one
   * outcome broadcast, except that a successful EXPAND may also save and send a saved or error
   * broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);        
        // Saves the static playlist; if nothing was loaded, savePlaylist ends in ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else
        if (ACTION_LOAD.equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // One day when the caller omits the extra; createLoadIntent always passes 0.
          final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);          
          if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            // A null filename is left off the error broadcast, while an empty one is sent as it
            // is.
            broadcastError(filename, null);
          }
          else {
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);          
            // An expander from an earlier EXPAND that was cancelled also counts here, since the
            // field keeps the last expander.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
            else {
              // A null result means loadPlaylist already set STALE, NOT_FOUND or ERROR_LOADING,
              // and that status rides on the not-loaded broadcast.
              if (loadedPlaylist != null) {
                sendResult(loadedPlaylist, filename);
              }
              else {
                broadcastNotLoaded(filename);
              }
              return;
            }
          }
        }
        else
          if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the static playlist as it stands; the expanded result replaces it only on
            // success.
            Playlist expandingPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = "";
            if (expandingPlaylist != null) {
              playlistId = expandingPlaylist.id;
              // A missing resource id reads as 0, which getStringArray rejects with
              // Resources.NotFoundException, so callers must pass all four.
              final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
              final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
              final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
              final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
              final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
              boolean saveAfterExpanding = true;
              // An empty filename turns saving off; a null one defers to the extra, and if that is
              // true savePlaylist rejects the null name with ERROR_SAVING.
              if ("".equals(savedFilename)) {
                saveAfterExpanding = false;
              }
              else {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
              }
              // A cancel that arrived before this point stops the expansion before any resources
              // are read.
              if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandingPlaylist.id);
                return;
              }
              else
                if (expandingPlaylist != null) {
                  Resources res = getResources();
                  if (res != null) {
                    // Stored in the field before the slow addTracks call so onStartCommand or
                    // onDestroy can cancel it midway.
                    expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                    if (expander != null) {
                      String [] filesArray = res.getStringArray(filesResId); 
                      String [] titlesArray = res.getStringArray(titlesResId);
                      String [] descArray = res.getStringArray(descResId);
                      String [] typesArray = res.getStringArray(typesResId);
                      // The source playlist's ordering settings are copied before
                      // addTracks() so the expansion uses them.
                      expander.shuffleMode = expandingPlaylist.shuffleMode;                    
                      expander.repeatMode = expandingPlaylist.repeatMode;                    
                      expandedPlaylist = expander.addTracks(filesArray, titlesArray, descArray, typesArray).build();
                    } else {
                      expandedPlaylist = null;
                    }
                  } else {
                    expandedPlaylist = null;
                  }
                }
              // A cancel during addTracks discards whatever build() returned and reports
              // CANCELLED_EXPANDING.
              if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
              }
              else {
                if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the source playlist, not the expanded one.
                  AudioService.onPlaylistExpanded(expandingPlaylist);
                  
                  // sendExpandedResult swaps the static playlist for the expanded one before the
                  // optional save below.
                  sendExpandedResult(expandedPlaylist);
                  
                  if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, savedFilename);
                  }                
                }
                else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
                }
              }
            } else {
              // Reached when no playlist was loaded; the error carries neither filename nor id.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);              
            }
          }
          else
            if (ACTION_CANCEL.equals(action)) {
              // cancelling is handled in onStartCommand
            }
    }
  }

  /**
   * The field feeds the status extra of broadcasts, while the stored copy serves getStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // persisted so that getStatus() can read it
    saveStatus(PREF_KEY_STATUS, status);    
  }

  private void sendResult(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // keep the playlist in memory
      loadedPlaylist = playlist;  
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcast.sendBroadcast(broadcast);
    }
  }

  private void broadcastNotLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status loadPlaylist left behind, so receivers can tell STALE from NOT_FOUND from
    // ERROR_LOADING.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    localBroadcast.sendBroadcast(broadcast);
  }

  private void sendExpandedResult(Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // keep the playlist in memory
      loadedPlaylist = playlist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcast.sendBroadcast(broadcast);
    }
  }
  
  /**
   * Returns null unless the load succeeded and the data is young enough. The status is then STALE,
   * NOT_FOUND or ERROR_LOADING. If the loader was cancelled, the status stays LOADING; if it failed,
   * the status is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // Age is measured from the loader's timestamp: with a max age of 86,400,000 and a timestamp
    // two hours old, age is 7,200,000 and the playlist is FRESH; a timestamp in the future gives a
    // negative age and counts as STALE unless the max age is 0 or less.
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before load so the time spent loading does not add to the age.
        final long current = System.currentTimeMillis();
        loader.load(this, filename);         
        if (! (loader.isCancelled() || loader.hasFailed())) {
          // if the playlist data is still valid or
          // it's okay to load a stale playlist
          long ageMilliSecs = current - loader.timestamp;
          if (maxAgeMilliSecs <= 0 || 
              (ageMilliSecs >= 0 &&
               ageMilliSecs <= maxAgeMilliSecs)) {
            loadedPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);              
          }
          else {
            setStatus(PlaylistStatus.STALE);            
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }
  
  /**
   * Every path that does not return after a successful save ends in ERROR_SAVING and an error
   * broadcast, including a null playlist or a null or empty filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && 
        filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field with this saving loader, with status already SAVING, is what
      // lets onDestroy spare it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);              
    return;
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);    
    localBroadcast.sendBroadcast(broadcast);
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
   * while the worker is still busy with an earlier intent. super still queues the CANCEL intent,
   * which onHandleIntent then ignores.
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
        // stopSelf() takes no start id, so it ends the service regardless of intents still queued,
        // which leads to onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void saveStatus(final String statusPrefKey, PlaylistStatus toStatus) {
    // commit() writes synchronously, so a getStatus call made after setStatus returns already sees
    // the new value.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(statusPrefKey, toStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reports the status field as it is at the call, so callers set the failure status first; a null
   * filename or id is left out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());    
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);    
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);          
    }
    localBroadcast.sendBroadcast(broadcast);
  }
}
