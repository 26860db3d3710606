/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * file through a PlaylistLoader and checks its age, EXPAND appends tracks from string-array
 * resources to the static currentPlaylist through a PlaylistExpander, and SAVE writes
 * currentPlaylist to a file. Every status change is kept in the status field and also committed to
 * shared preferences, so the static readStatus helpers can report the last state from outside the
 * service. CANCEL is handled on the main thread in onStartCommand, which flags the volatile
 * cancelled, loader and expander state that the worker checks after loading or expanding.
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

public class Radio55964_PlaylistManager extends IntentService
{
  /**
   * Actions and broadcasts are built from this prefix; getPrefix returns the same text as a
   * separate literal.
   */
  private static final String PREFIX = "com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.";

  // Extras use a shorter prefix than actions and broadcasts.
  private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app335976.PlaylistManager.";

  /**
   * One preferences file holds a single key, PREF_STATUS, whose value is a PlaylistStatus name.
   */
  private static final String PREFS_NAME = "com.mivorio.dev288282.app335976.Radio55964.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  public static final String ACTION_LOAD = PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age, whereas an intent that
   * lacks this extra gets the one-day default in onHandleIntent.
   */
  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(Radio55964_PlaylistManager.ACTION_LOAD, null, context, Radio55964_PlaylistManager.class);
    intent.putExtra(Radio55964_PlaylistManager.EXTRA_FILENAME, fileName);
    intent.putExtra(Radio55964_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  public Radio55964_PlaylistManager()
  {
    super("Radio55964_PlaylistManager");
  }

  /**
   * Static so the playlist outlives this service instance; EXPAND and SAVE read it, and LOAD and
   * EXPAND replace it only on success.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel whichever
   * loader or expander the worker is using.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  /**
   * Set by a CANCEL request; LOAD checks it after loading and EXPAND checks it before expanding.
   */
  private volatile boolean cancelled = false;

  private LocalBroadcastManager broadcastManager = null;

  /**
   * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      String status;
      if (prefs.contains(PREF_STATUS))
      {
        status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        theStatus = PlaylistStatus.valueOf(status);
      }
    }

    return theStatus;
  }

  /**
   * commit writes synchronously, so a readStatus call made right after setStatus returns sees the
   * new value.
   */
  private void saveStatus(String prefStatus, PlaylistStatus status)
  {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(prefStatus, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns a playlist only when loading finished uncancelled, did not fail and is young enough;
   * otherwise it returns null and the status records the reason.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before the load, so the time spent loading is not counted in the age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // If the loader was cancelled, the status stays LOADING and null is returned; a failure
        // sets ERROR_LOADING.
        if ((!loader.isCancelled()) && (!loader.hasFailed())) {
          // Example: with the one-day limit of 86,400,000 ms, a playlist saved 10 hours earlier
          // has age 36,000,000 and is FRESH; a timestamp later than now gives a negative age and
          // is STALE unless the limit is 0 or below.
          long age = now - loader.timestamp;
          // A non-positive maximum age accepts a saved playlist of any age.
          if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs)))
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist, a null or empty file name or an IOException all end in ERROR_SAVING plus an
   * error broadcast with the file name; success gives SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    boolean saved = false;

    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now wraps the playlist being written, which is the loader onDestroy
      // leaves alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
        try {
          loader.save(this, fileName);
          saved = true;
          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction(Radio55964_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(Radio55964_PlaylistManager.EXTRA_FILENAME, fileName);

          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
          e.printStackTrace();
        }

    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  public static String getPrefix()
  {
    return "com.mivorio.dev288282.app335976.Radio55964.PlaylistManager.";
  }

  /**
   * These helpers read the persisted status rather than the field, so callers outside the service
   * see the last stored state.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus loadState = readStatus(context);
    return loadState == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus loadState = readStatus(context);

    return (loadState == PlaylistStatus.LOADING) || (loadState == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus loadState = readStatus(context);

    return (loadState == PlaylistStatus.SAVING) || (loadState == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Whatever is set here becomes the source for the next EXPAND and the content of the next SAVE.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must be set before any broadcast; IntentService calls onCreate before handing any intent to
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // During a save the loader is not cancelled; an expander that is pending or running is
    // cancelled in every case.
    if (status != PlaylistStatus.SAVING)
    {
      if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Called on the worker thread once for each queued intent, so no two actions here ever run at
   * the same time.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    String action;
    if (intent != null) {
      action = intent.getAction();
    } else {
      return;
    }

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The one-day default applies only when the extra is missing.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

      // Cancellation takes precedence over the result: even a loaded playlist is dropped and
      // CANCELLED_LOADING is broadcast as an error; an expander left cancelled by an earlier
      // EXPAND on this instance also counts.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);

        broadcastError(filename, null);
      }
      else if (playlist != null) {
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(Radio55964_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // currentPlaylist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;

          loadedIntent.putExtra(Radio55964_PlaylistManager.EXTRA_FILENAME, filename);
          loadedIntent.putExtra(Radio55964_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(loadedIntent);
        }
      } else {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(Radio55964_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra(Radio55964_PlaylistManager.EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(Radio55964_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(notLoadedIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      Playlist sourcePlaylist = null;
      Playlist basePlaylist = null;
      Playlist resultPlaylist = null;

      String playlistId = null;

      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int trackTypeIndexResId = 0;
      String filename = null;
      boolean saveAfterExpanding = false;

      setStatus(PlaylistStatus.EXPANDING);

      // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one it ends as
      // ERROR_EXPANDING with an error broadcast that carries neither filename nor id.
      sourcePlaylist = currentPlaylist;

      if (sourcePlaylist != null) {
        playlistId = sourcePlaylist.id;
        // Each id must name a string-array resource, because getStringArray throws
        // Resources.NotFoundException otherwise, and 0 is used when the extra is missing.
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypeIndexResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        filename = intent.getStringExtra(EXTRA_FILENAME);

        // Saving happens only when the flag is set and the filename is not the empty string.
        if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        {
          saveAfterExpanding = true;
        }

      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      if (cancelled) {
        basePlaylist = null;
        resultPlaylist = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      } else if (sourcePlaylist != null) {
        Resources resources = getResources();

        if (resources != null) {
          // The new expander starts from the source playlist's id, title and metadata, and the
          // resource tracks are added to it, so the result is a separate playlist from
          // sourcePlaylist.
          expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

          if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypeIndexes = resources.getStringArray(trackTypeIndexResId);

            Playlist.PlaylistExpander activeExpander = expander;
            activeExpander.description = sourcePlaylist.description;
            activeExpander.imageUrl = sourcePlaylist.imageUrl;
            activeExpander.author = sourcePlaylist.author;
            activeExpander.link = sourcePlaylist.link;

            basePlaylist = sourcePlaylist;
            resultPlaylist = activeExpander.addTracks(files, titles, descriptions, trackTypeIndexes).build();
          }
          else
          {
            basePlaylist = null;
            resultPlaylist = null;
          }
        } else {
          basePlaylist = null;
          resultPlaylist = null;
        }
      }
      else {
        basePlaylist = null;
        resultPlaylist = null;
      }

      // A cancel from onStartCommand that arrives during addTracks is caught here: the built
      // result is discarded and currentPlaylist stays unchanged.
      if ((expander != null) && (expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, playlistId);
        return;
      }

      // On success currentPlaylist is replaced before the EXPANDED broadcast; an optional save
      // then reports on its own through SAVED or an error broadcast.
      if (resultPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(basePlaylist);

        if (resultPlaylist != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(Radio55964_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = resultPlaylist;
          expandedIntent.putExtra(Radio55964_PlaylistManager.EXTRA_PLAYLIST_ID, resultPlaylist.id);

          broadcastManager.sendBroadcast(expandedIntent);
        }

        if (saveAfterExpanding) {
          savePlaylist(resultPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again and reports the outcome itself.
      setStatus(PlaylistStatus.SAVING);

      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);

      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action))
      ;
  }

  /**
   * The field and the stored value are updated together, so broadcastError and readStatus report
   * the same status.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  /**
   * The status name is included so receivers can tell which failure occurred; filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();

    errorIntent.setAction(Radio55964_PlaylistManager.BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(Radio55964_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(Radio55964_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(Radio55964_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Runs on the main thread, so a cancel takes effect while the worker is still busy; stopSelf
   * then stops the service, and onDestroy cancels any loader or expander that is still pending or
   * running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && 
      (ACTION_CANCEL.equals(intent.getAction()))) {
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
}
