/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread. It reports
 * progress two ways: a status saved in private SharedPreferences, and local broadcasts. LOAD reads
 * a file through PlaylistLoader, rejects it as stale when it is older than a maximum age, and on
 * success publishes it as the static shared playlist. EXPAND builds a new playlist from the shared
 * one plus four string-array resources using PlaylistExpander, publishes it, and can then save it.
 * SAVE writes the shared playlist to a file. CANCEL is acted on in onStartCommand on the main
 * thread, which flags whatever loader or expander is running.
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

public class Radio218188_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast string is this prefix plus a suffix such as "action.LOAD" or
   * "broadcast.ERROR", so senders and receivers must build them the same way.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev288282.app335976.Radio218188.PlaylistManager.";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Names the preference file that holds the status. The status is stored under STATUS_KEY as an
   * enum constant name, so getStatus can read it without the service running.
   */
  private static final String STATUS_PREFS = "com.mivorio.dev288282.app335976.Radio218188.PlaylistManager";

  private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Applies only when a LOAD intent has no max-age extra. createLoadIntent always puts 0, which
   * switches the staleness check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

  /**
   * Set by broadcastLoaded and broadcastExpanded just before they send, so receivers can fetch the
   * result through getSharedPlaylist. EXPAND and SAVE take their input from here.
   */
  private static Playlist sharedPlaylist;

  public static String getActionPrefix() { return ACTION_PREFIX; }

  static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Radio218188_PlaylistManager() {
    super("Radio218188_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. The value is whatever status was written
   * last, so it survives the service stopping. valueOf throws if the stored text is not a constant
   * name.
   */
  static PlaylistStatus getStatus(final ContextWrapper ctx) {
      PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
      if (prefs != null) {
        final String stored = prefs.contains(STATUS_KEY)
                ? prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()) : null;
        if (stored != null) {
          retVal = PlaylistStatus.valueOf(stored);
        }
      }
      return retVal;
  }

  static boolean isExpanding(final ContextWrapper ctx) {
    return PlaylistStatus.EXPANDING == getStatus(ctx);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus playlistStatus = getStatus(ctx);
    return PlaylistStatus.LOADING == playlistStatus
            || PlaylistStatus.EXPANDING == playlistStatus;
  }

  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus playlistStatus = getStatus(ctx);
    return PlaylistStatus.SAVING == playlistStatus
            || PlaylistStatus.EXPANDING == playlistStatus;
  }

  static Playlist getSharedPlaylist() { return sharedPlaylist; }

  /**
   * A max age of 0 makes loadPlaylist skip the age test, so a file loaded through this intent is
   * never reported as STALE.
   */
  static Intent createLoadIntent(final Context ctx, final String fileName) {
    final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
            ctx, Radio218188_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * CANCEL is caught here because IntentService runs queued intents one at a time; if it were
   * handled in onHandleIntent, it would only run after the current job. The intent is still passed
   * to super, so it gets queued too, and onHandleIntent then ignores it.
   */
  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default is used only when the extra is absent. An explicit 0 disables the
        // check.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked only after the load returns. If any of the three flags is set,
          // the result is thrown away and CANCELLED_LOADING is broadcast as an error.
          if (cancelled
                  || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            if (playlist != null) {
              broadcastLoaded(fileName, playlist);
            } else {
              // The broadcast carries the status loadPlaylist left behind, such as STALE or
              // NOT_FOUND, so receivers can tell why no playlist arrived.
              broadcastNotLoaded(fileName);
            }
          }
        } else {
          // Reached when the file name extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = getSharedPlaylist();
        if (playlist != null) {
          final String playlistId = playlist.id;
          // An id extra that is missing reads as 0. Resources.getStringArray(0) throws
          // NotFoundException, so an EXPAND intent must supply all four ids.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
              titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
              descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
              trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes the empty-string test. If the flag is set, savePlaylist then
          // receives null and reports ERROR_SAVING.
          final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded = null;
          if (!cancelled) {
            if (playlist != null) {
              final Resources r = getResources();
              if (r != null) {
                // The expander is kept in the field rather than a local so that a CANCEL handled
                // on the main thread, or onDestroy, can reach it.
                expander = new PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                  final String[] files = r.getStringArray(filesResId),
                          titles = r.getStringArray(titlesResId),
                          descriptions = r.getStringArray(descriptionsResId),
                          trackTypes = r.getStringArray(trackTypesResId);
                  final PlaylistExpander playlistExpander = expander;
                  // The expander takes the playlist's description, image, author and link.
                  playlistExpander.description = playlist.description;
                  playlistExpander.imageUrl = playlist.imageUrl;
                  playlistExpander.author = playlist.author;
                  playlistExpander.link = playlist.link;
                  // The four arrays are handed over as read; the expander turns them into tracks
                  // and build produces the new playlist.
                  expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // The expander may have been cancelled while build ran. In that case the result is
          // dropped even if it is non-null.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              broadcastExpanded(expanded);
              // Saving happens after the EXPANDED broadcast, so receivers see the expanded
              // playlist before the status moves to SAVING.
              if (save) {
                savePlaylist(expanded, fileName);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // If no shared playlist exists, or the name is null or empty, savePlaylist ends in
        // ERROR_SAVING and an error broadcast.
        savePlaylist(getSharedPlaylist(), fileName);
      } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * While saving, the loader field holds the writer, and it is left alone so the file write is not
   * cut short. A pending or running expander is cancelled in every case.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Replaces the loader field so CANCEL can reach this load. Each outcome sets exactly one status:
   * STALE, FRESH, ERROR_LOADING or NOT_FOUND; a cancelled load sets none and returns null.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
    Playlist retVal = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        final long startTime = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled or failed load returns null. A failed load sets ERROR_LOADING.
        if (!loader.isCancelled()
            && !loader.hasFailed()) {
          // Example: start at 1,000,000 ms with a timestamp of 900,000 gives an age of 100,000,
          // well within the one-day default of 86,400,000, so the playlist is FRESH. A timestamp
          // later than the start gives a negative age, which also counts as STALE.
          final long fileAgeMillis = startTime - loader.timestamp;
          if (maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            retVal = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(retVal);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return retVal;
  }

  /**
   * Every path that does not return after a successful save falls through to ERROR_SAVING and an
   * error broadcast that carries the file name.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces the field, so a later CANCEL or onDestroy sees the saving loader
      // rather than an earlier one.
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field feeds the status extra in broadcasts; the preference lets other components read the
   * status through getStatus.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    saveStatusPref(STATUS_KEY, newStatus);
  }

  private void saveStatusPref(final String prefName, final PlaylistStatus value) {
    final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefName, value.name());
        // commit writes synchronously, which is acceptable on the worker thread, so a getStatus
        // call right afterwards sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * The shared playlist is set before sending, so a receiver that reads getSharedPlaylist on
   * delivery gets this playlist.
   */
  private void broadcastLoaded(final String fileName, final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setSharedPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastNotLoaded(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastExpanded(final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setSharedPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries the current status name so receivers can tell which stage failed. The file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX+"broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

}
