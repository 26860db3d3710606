/*
 * Background IntentService that loads, expands and saves a playlist, one queued request at a time.
 * Each step writes a PlaylistStatus both to a volatile field and to a private SharedPreferences
 * file, and results go out as local broadcasts. LOAD reads a file into the static sharedPlaylist;
 * EXPAND builds a larger playlist from sharedPlaylist plus four string-array resources and can
 * then save it; SAVE writes sharedPlaylist to a file. Static helpers let other components read the
 * stored status and the shared playlist without binding. A CANCEL intent is acted on in
 * onStartCommand by setting a flag and cancelling the current loader and expander.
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

public class Audio60035_PlaylistManager extends IntentService
{
  /**
   * Playlist shared across components. A successful LOAD or EXPAND sets it, and EXPAND and SAVE
   * read it, so both need an earlier LOAD or setSharedPlaylist call.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
   * it, so they carry the status set just before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The expander and loader are kept in fields so that onStartCommand and onDestroy can cancel
   * them from the main thread while the worker thread uses them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;

  public Audio60035_PlaylistManager() {
    super("Audio60035_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
   * loadPlaylistFile; an intent without this extra gets a one-day limit in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.LOAD", null, context, Audio60035_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or throws.
   * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING; a load that is cancelled or fails
   * without an exception leaves the LOADING status that onHandleIntent set.
   */
  private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null) {
      PlaylistStatus errorStatus;
      try {
        // Taken before the load starts, so age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          // For example, with maxAgeMillis 86400000 and a file timestamp 90000000 ms before now,
          // age is 90000000 and the result is STALE; with maxAgeMillis 0 the check is skipped.
          long age = now - this.loader.timestamp;
          // A positive max age rejects files older than it or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the status stored by setStatus, so any component holding a context sees the latest step;
   * returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The file name must match the one in setStatus.
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager", Context.MODE_PRIVATE);
    // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus constant
    // name.
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Shared prefix of this service's action and broadcast names, for callers that build or filter
   * intents; the extra keys use a different prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.";
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * Saves through a loader that wraps the playlist, then broadcasts PLAYLIST_SAVED with the file
   * name. A null playlist, a null or empty file name, or an IOException all reach ERROR_SAVING and
   * an ERROR broadcast that carries no playlist id.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        // Returning here skips the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Sets the field and the stored preference together; commit writes synchronously, so a getStatus
   * call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The ERROR broadcast always carries the current status name, which is how receivers tell one
   * failure from another; the file name and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * These helpers read the stored status rather than the field, so they work from components other
   * than this service.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here rather than in the constructor, because the service has its context only once
    // onCreate runs.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Marks a pending or running loader as cancelled unless the status is SAVING; an active
    // expander is cancelled regardless.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the IntentService worker thread. A CANCEL intent reaches the last branch, which does
    // nothing, because its work is done in onStartCommand.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.LOAD".equals(action)) {
        // Stored first, so isLoadingOrExpanding returns true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
        // Without the extra, the max age defaults to one day.
        long maxAge = intent.getLongExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylistFile(fileName, maxAge);
          // Cancellation takes priority over the result, so even a playlist that did load is
          // reported as CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist == null) {
              // NOT_LOADED carries the status left by loadPlaylistFile: STALE, NOT_FOUND or
              // ERROR_LOADING, or LOADING after a failed load that threw no exception.
              Intent notLoaded = new Intent();
              notLoaded.setAction("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              notLoaded.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS", this.status.name());
              notLoaded.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(notLoaded);
          } else if (playlist != null) {
                  Intent loaded = new Intent();
                  loaded.setAction("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loaded.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaced before the broadcast, so receivers can read the new playlist through
                  // getSharedPlaylist.
                  sharedPlaylist = playlist;
                  loaded.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", fileName);
                  loaded.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(loaded);
          }
        }
      } else if ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.EXPAND".equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          Playlist source = sharedPlaylist;
          if (source != null) {
              String playlistId = source.id;
              boolean saveAfterExpanding = false;
              // Each resource id defaults to 0, and getStringArray throws
              // Resources.NotFoundException for an id that does not exist, so an EXPAND intent
              // needs all four.
              int filesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", 0);
              int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", 0);
              int descriptionsResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
              int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
              String fileName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME");
              // Saving after expansion needs the flag to be set; an empty file name turns saving
              // off, and savePlaylist later rejects a null name.
              if (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
              }
              Playlist expanded = null;
              if (this.cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, source.id);
                  return;
              } else if (source != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                      // The expander starts from the source's id and title; author, description,
                      // link and image URL are copied over before the tracks are added.
                      this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                      if (this.expander != null) {
                          String[] files = resources.getStringArray(filesResId);
                          String[] titles = resources.getStringArray(titlesResId);
                          String[] descriptions = resources.getStringArray(descriptionsResId);
                          String[] trackTypes = resources.getStringArray(trackTypesResId);
                          Playlist.PlaylistExpander currentExpander = this.expander;
                          currentExpander.author = source.author;
                          currentExpander.description = source.description;
                          currentExpander.link = source.link;
                          currentExpander.imageUrl = source.imageUrl;
                          expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                      }
                  }
              }
              // As with LOAD, a cancelled expander wins over a built result.
              if ((this.expander != null) && (this.expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
              } else if (expanded != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the source playlist, not the expanded one, and is told
                  // before sharedPlaylist is replaced.
                  AudioService.onPlaylistExpanded(source);
                  if (expanded != null) {
                      Intent expandedIntent = new Intent();
                      expandedIntent.setAction("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                      expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      sharedPlaylist = expanded;
                      expandedIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                      this.broadcastManager.sendBroadcast(expandedIntent);
                  }
                  // The save runs on the same thread after the EXPANDED broadcast, so the status
                  // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                      savePlaylist(expanded, fileName);
              } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
              }
          } else {
              // With no shared playlist there is nothing to expand, so the error carries no id.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
          }
      } else if ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.SAVE".equals(action)) {
          // savePlaylist sets SAVING again itself; a null sharedPlaylist ends in ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME"));
      } else {
          "com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is acted on here on the main thread, while an earlier intent may still be running in
    // onHandleIntent; the cancelled flag and the loader and expander states are what that running
    // work checks. The intent is still passed on to super afterwards.
    if ((intent != null) && ("com.mivorio.dev288282.app335976.Audio60035.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
