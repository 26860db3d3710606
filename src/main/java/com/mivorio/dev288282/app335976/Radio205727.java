/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls, and drives
 * playback through a bound AudioService. It also listens for local broadcasts from AudioService,
 * SetRingtoneService and Radio205727_PlaylistManager. The playlist is built in one of two ways. If
 * it is not expandable, it is built straight from resource arrays. If it is expandable, the
 * manager service loads or expands it, and the result passes back and forth through the manager's
 * static shared-playlist slot. onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters, so the receivers and service fields are only live
 * between those two calls. Row context menus lead to the ringtone permission flow, sharing, the
 * track-info dialogs and cache downloads.
 */
package com.mivorio.dev288282.app335976;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio205727 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
  /**
   * Static, so one checker is shared by every instance of this activity and every call to
   * isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private static boolean firstRun = true;

  /**
   * -1 means the theme id is not resolved yet. onCreate fills it from AppTheme, and share text
   * uses it to look up the app name.
   */
  int themeId = -1;
  /**
   * pendingRingtoneType and pendingItemIndex carry a ringtone request across the permission and
   * settings round trips, and -1 in either means nothing is pending. pendingRingtoneType holds the
   * request code 1, 2 or 3, not the ringtone type 1, 2 or 4 that setRingtone receives.
   */
  private int swatchColor, pendingRingtoneType = -1, pendingItemIndex = -1;
  private PlaybackMode playMode = PlaybackMode.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  /**
   * Last text put in the title view, kept even when the view is missing. It is saved across
   * recreation and compared with the no_track string to decide whether a stop should blank the
   * title.
   */
  private String statusText;
  /**
   * serviceBound is true only between onServiceConnected and unbind or disconnect. bindRequested
   * stops onStart from calling bindService a second time while a bind is still in flight.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean cacheBound = false;
  /**
   * Each of these flags gates both the context-menu entry for its group and the handler for that
   * group in onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When true, the share action is pinned to the toolbar with its icon. When false, the share item
   * is removed from the menu entirely.
   */
  private boolean shareOnActionBar = true;
  /**
   * Flipped on every blink tick, so the time view alternates between visible and invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Obtained in onCreate. Receivers are registered in onStart and unregistered in onStop through
   * this same instance.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Created along with the activity. Track-info callbacks post their dialog work through it, so
   * that work runs on this handler's thread.
   */
  private final Handler handler = new Handler();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private int displayRotation = -1;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;

  /**
   * May be swapped for the service's own instance in onServiceConnected, or for the manager's
   * shared playlist when a load or expand finishes, so it should not be held across those events.
   */
  private Playlist playlist;
  private AudioCacheService cacheService;
  private AudioService audioService;
  private SyncCacheTask syncTask;
  /**
   * autoPlayTrack comes from the AutoPlayTrack extra on a fresh launch, and -1 means no track was
   * requested. The request is used up by whichever of refreshList and onServiceConnected first
   * runs with both a playlist and a service.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * refreshNeeded keeps the refresh item in the options menu. progressPending records that the
   * spinner was asked for before that menu item existed.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  /**
   * Set true when a configuration change is retaining the instance, and cleared in onPause.
   */
  private boolean retainingInstance;

  private TextView titleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TrackInfoCache trackInfoCache;
  private ImageButton playButton, pauseButton, stopButton;
  private MenuItem refreshItem;
  private boolean progressPending;

  /**
   * Inflated when the track-info dialog is created. onSaveInstanceState reads the dialog's scroll
   * position from it.
   */
  private View trackInfoView;
  boolean trackInfoShowing;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  /**
   * Item whose info is being fetched. It is saved under "GettingTrackInfo", and on recreation its
   * presence marks a fetch as in progress.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * isNewUrl treats a URL equal to this as already failed, so stream info is not requested again
   * for it.
   */
  volatile String lastBadUrl;
  /**
   * Scroll offset of the track-info dialog. It is saved with state and reapplied by a posted
   * scrollTo once the description is filled in.
   */
  int trackInfoScrollY;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio205727_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The "material" argument is passed as-is to the shared checker, which decides whether the
    // parent screen can be reached.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareOnActionBar) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // When refresh is offered, the item is kept so that startProgress and stopProgress can expand
    // or collapse it. A spinner requested before the menu existed starts now. Otherwise
    // refreshItem is nulled, so those calls leave the menu alone.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) startProgress();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the inflater and menu to the base class's three-argument overload, which produces the
    // final result.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Any case that leaves result false, including both shuffle items and repeat items with no
    // playlist, is also passed to the superclass.
    boolean result = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so the rebuilt list can scroll back
        // through refreshList and restoreListIndex.
        saveListIndex();
        expandPlaylist();
        eventPrefix(); getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio205727");
        result = true;
        break;
      case R.id.share:
        Intent shareIntent;
        String sharedText = "";
        // Share text comes from the first source that applies. With a service track, it is the
        // now-playing text inside listening_to, followed by a space and the item's uri if the item
        // is remote. Otherwise it is the current playlist row described by describeItem. As a last
        // resort it is listening_to with the app name.
        if ((audioService != null) && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          // A now-playing text equal to no_track is treated as no text, so it never gets shared.
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
            sharedText = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote()) {
            if (sharedText.length() > 0)
              sharedText += " ";
            sharedText += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          sharedText = describeItem(playlist.getCurrentItem());
        }
        if (sharedText.length() == 0)
          sharedText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(shareIntent);
        result = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          result = true;
        }
        break;
      // Stopping goes through startService with the service's own stop action rather than a direct
      // method call.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
    }

    if (!result)
      result = super.onOptionsItemSelected(item);
    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll position, and the playlist state if there is one, whenever the activity
    // leaves the foreground.
    saveListIndex();
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a fetch that is in progress is saved. onCreate reads this key back and, when it is
    // present, loads the playlist file with a maximum age of 0 instead of a day.
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    // The scroll position can only be read while the info dialog is showing. Otherwise the last
    // stored trackInfoScrollY is not written here.
    if (trackInfoShowing && (trackInfoView != null)) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    // These keys must match the ones onCreate reads. A key renamed on one side only would silently
    // restore null or false.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Reads the playback mode preference on every start, so changes made elsewhere take effect
    // when the user returns.
    playMode = PodcastPreferences.getPlayMode(this);

    // The start action and player type 3 go in the bind intent. The same value 3 is set on every
    // play intent and on audioService.playerType throughout this class.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop nulls the field after
    // unregistering, so start and stop stay paired without double registration.
    if (audioReceiver == null) {
      // Define the intents we're interested in
      IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      // Define the intents we're interested in
      IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      // Define the intents we're interested in
      IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Does nothing until the service has connected and is playing this playlist.
    // onServiceConnected calls it again once it has connected.
    syncPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is written back to its file on stop, unless the manager is already
    // saving.
    if (playlistExpandable && !Radio205727_PlaylistManager.isSaving(this)) savePlaylistFile();

    if (syncTask != null) {
      // The background cache pass is cancelled so it stops touching this activity's playlist and
      // services once the activity is stopped.
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      // Clearing bindRequested along with serviceBound lets the next onStart bind again.
      bindRequested = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // syncPlaybackUi sets the title only while titleView is null, so dropping these references
    // makes the next start re-read the title and find the views again.
    titleView = null;
    seekBar = null;
    stopProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1, 2 and 3 were issued for ringtone types 1, 2 and 4, and only the first grant
    // result is checked. The pending pair is cleared afterwards whatever the outcome, which covers
    // the codes passed to the superclass too.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingItemIndex, 1);
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingItemIndex, 2);
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingItemIndex, 4);
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // Request code 50 comes back from the system write-settings screen. If writing is now
        // allowed, the stored request continues into the storage-permission step, and otherwise it
        // is dropped.
        if (canWriteSettings()) {
          if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
            requestRingtone(pendingRingtoneType, pendingItemIndex);
        } else {
          pendingRingtoneType = -1;
          pendingItemIndex = -1;
        }
        break;
    }
    // The superclass always sees the result, including for code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  static private String eventPrefix() {
    // Produces "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * -1 means no swatch colour, so the controls keep their background. Theme colours are always
   * reapplied with textColor.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor) {
    if (swatch != -1) {
      swatchColor = swatch;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null) view.setBackgroundColor(swatchColor);
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onClick(View view) {
    // Every case is chosen by the clicked view's id. A click on a view with no id this switch
    // knows does nothing.
    if (view == null) return;
    switch (view.getId()) {
      case R.id.play:
        // Hands the activity's playlist to the service before asking it to play, so playback
        // starts on this list. With no playlist, track index 0 is sent.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
          startService(intent);
          eventPrefix(); getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio205727");
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        // When the service is playing this list, the service moves the track. Otherwise only the
        // local cursor moves and the rows are redrawn, so nothing starts playing.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle: {
        // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the indicator toggles between
        // just two states.
        Playlist.ShuffleMode mode = currentShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat: {
        // Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist, the stored
        // default is the starting point.
        Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : defaultRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
      }
    }
  }

  private void setCurrentTime(String time) {
    // The view is looked up lazily and cached, and the call is skipped if the layout has no such
    // view.
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(time);
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so saved state still holds the latest
    // title.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null)
      titleView.setText(title);
  }

  private void syncPlaybackUi() {
    // The UI is synced only when this playlist is the one the service holds. A position of -1
    // shows as "0:00". While playing, progressRunnable is scheduled one second later to keep the
    // time ticking.
    if ((audioService != null) && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is pulled from the service only while titleView is unset, which is true after
        // onStop and after playTrack.
        if (titleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        setCurrentTime((position != -1) ? formatTime(position) : "0:00");
        if (audioService.isPlaying() && (currentTimeView != null))
          currentTimeView.postDelayed(progressRunnable, 1000L);
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only when the service is playing this playlist. Otherwise play is
    // shown, so exactly one of the two is visible when both views exist.
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  static private String formatTime(int time) {
    return TimeFormatter.format(time);
  }

  /**
   * The mode is applied to the local playlist and to the service's playlist, which may be a
   * different object. It is then stored under PLAYLIST_MODE, which currentShuffleMode checks
   * before anything else.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    Playlist audioServicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
    }
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the stored mode is in place before the next read.
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * The service gets the mode through its own setter, and the name stored under REPEAT_MODE
   * becomes what defaultRepeatMode returns.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) playlist.repeatMode = mode;
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, item not a live
   * stream, then the ringtone case when hasTelephony is false. Only after all of them does
   * SetRingtoneService get the item, its folder and the type. Here type is a ringtone type: 1, 2
   * or 4.
   */
  private void setRingtone(int itemIndex, int type) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String ringtoneTypeName(final int type) {
    // Accepts only ringtone types 1, 2 and 4 and throws for anything else. Request codes 1, 2 and
    // 3 therefore have to be mapped before reaching here, and code 3 would throw if passed
    // unmapped.
    int textResId;

    switch (type) {
      case 1:
        textResId = R.string.ringtone;
        break;
      case 2:
        textResId = R.string.notification_sound;
        break;
      case 4:
        textResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(textResId);
  }

  private void applyThemeColors(int toolbarColor) {
    // A colour of -1 means none was given, so the toolbar theme's text colour is used instead. If
    // that theme attribute does not resolve, the previous primaryColor stays.
    if (toolbarColor != -1) {
      primaryColor = toolbarColor;
    } else {
      int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
      }
    }
    accentColor = primaryColor;
    // The accent starts out equal to the primary colour and is replaced by the theme's secondary
    // colour when the toolbar theme resolves.
    int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (resId != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
    }

    // SRC_IN tints the play, pause and stop icons with a single colour, while the title and time
    // texts take the same colour directly.
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null)
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    view = (ImageView) findViewById(R.id.pause);
    if (view != null)
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView tView = (TextView) findViewById(R.id.track_title);
    if (tView != null)
      tView.setTextColor(primaryColor);
    tView = (TextView) findViewById(R.id.time_current);
    if (tView != null)
      tView.setTextColor(primaryColor);
    view = (ImageView) findViewById(R.id.stop);
    if (view != null)
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false,
    // and that blocks the ringtone entry and the ringtone action.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private SharedPreferences getAudioPreferences() {
    // One preference file holds the shuffle and repeat modes. Every call opens it by this fixed
    // name.
    return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
  }

  private void restoreListIndex() {
    // Uses the activity's own preference file, where saveListIndex writes the listIndex key. If
    // nothing was saved, the list scrolls to row 0.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Saves the first fully visible row, storing 0 when the call returns NO_POSITION because no row
   * is fully visible. Playback state and current track are saved only when a playlist exists.
   */
  private void saveListIndex() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) index = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor  = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void requestRingtone(final int type, final int itemIndex) {
    // type here is a request code of 1, 2 or 3. It is stored first so the permission callback and
    // dialog listeners can pick it up again.
    pendingRingtoneType = type;
    pendingItemIndex = itemIndex;
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // If a rationale is due, the request is deferred to the OK button of the dialog. Otherwise
      // the system prompt is raised straight away, with the code itself as the request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the stored code rather than the captured type. The two are equal unless
                  // another request replaced the pending state while the dialog was open.
                  ActivityCompat.requestPermissions(Radio205727.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
            }
          }
        );
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Request codes 1, 2, 3 map to ringtone types 1, 2, 4
      switch (type) {
        case 1:
          setRingtone(itemIndex, 1);
          break;
        case 2:
          setRingtone(itemIndex, 2);
          break;
        case 3:
          setRingtone(itemIndex, 4);
          break;
      }
      pendingRingtoneType = -1;
      pendingItemIndex = -1;
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no per-app write-settings grant, so writing is treated as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void requestWriteSettings(final int type, final int itemIndex) {
    // The pending pair is stored before the dialog, because the result arrives in onActivityResult
    // after the settings screen closes.
    pendingRingtoneType = type;
    pendingItemIndex = itemIndex;
    showPermissionDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // Opens the system settings page for this package. Request code 50 brings the
              // outcome back to onActivityResult.
              intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRingtoneType = -1;
          pendingItemIndex = -1;
        }
      }
    );
  }

  static private boolean isStorageMounted() {
    // Only the fully mounted state counts. Read-only and every other state are treated as
    // unavailable.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one click listener, which tells them apart by the which argument.
    // Dismissing the dialog goes to the separate cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // A single Toast is reused, so a new message replaces the one on screen instead of queuing
      // behind it.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode mode = null;
    // Lookup order is the stored name first, then the playlist's mode, then the service's mode,
    // then SEQUENTIAL. valueOf throws if the stored name matches no constant.
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    if (savedMode != null)
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private Playlist.RepeatMode defaultRepeatMode() {
    String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
    // With no stored name the mode is OFF. An unknown stored name makes valueOf throw.
    return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }

  private boolean isPlayingThisPlaylist() {
    // Identity of the list is decided by isSamePlaylist, not by object equality, so a rebuilt copy
    // of the same list still counts.
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName comp, IBinder binder) {
      // The service instance is taken from the binder's serviceRef. Because get may yield null,
      // the later steps check audioService before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      returnTrue();

      syncPlaybackUi();

      // If the service is paused on this list, the blinker is stopped, whatever visibility its
      // last tick left.
      if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
        stopBlinker();

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes this activity's playlist.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(returnFalse());
        } else {
          // When the service already holds the same list, the activity adopts the service's
          // instance and points the adapter at it, so both share one cursor and playback state.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(returnFalse());
            returnFalse();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        returnFalse();
        // A pending explicit track wins over a generic auto-play. For example, AutoPlayTrack 2
        // plays row 2 and resets both flags, while a bare pending flag plays row 0.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName comp) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName comp, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // The shared cache file is selected first, then this screen's cache file is merged into it,
      // and the calls run in that order.
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeCache("Radio205727_cache.dat");
      returnFalse();
    }

    @Override
    public void onServiceDisconnected(ComponentName comp) {
      cacheBound = false;
      // The track-info cache goes along with the cache service connection.
      trackInfoCache = null;
      returnFalse();
    }
  };

  public class AudioServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's list, so another
      // screen's playback never changes these controls.
      if (!isPlayingThisPlaylist()) return;
      if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
        intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlaybackState constant, or valueOf throws.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            // The pause button is shown while a track is still preparing, so the user can cancel
            // before sound starts. The seek bar and time are reset to zero.
            updatePlayPauseButtons(true);
            resetBlinker();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            returnFalse();
            returnTrue();
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            resetBlinker();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            stopBlinker();
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            resetBlinker();
            // On stop the title is blanked, unless it already shows the no_track text.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change, so each row's indicator follows playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
        // Without a seek bar only the time text is updated. The position extra defaults to 0 when
        // it is absent.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        } else {
          returnTrue();
          int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
          setCurrentTime(formatTime(position));
        }
      } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        returnTrue();
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. When the service is stopped and the title
        // shows something other than no_track, the incoming text is dropped in favour of blank.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if (
          (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) && !statusText.equals(getString(R.string.no_track))
          ) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changes need no handling here.
      } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
        // A broadcast with no message leaves the title as it was.
        String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      returnFalse();
    }
  }

  private void resetBlinker() {
    // Stopping the timer alone would leave the time view wherever the last tick put it, possibly
    // invisible, so it is forced visible.
    if (blinkTimer != null && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    // The seek bar is looked up again here because onStop drops the cached reference.
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Both outcomes are ignored.
      if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  static private boolean returnFalse() {
    return false;
  }

  static private boolean returnTrue() {
    return true;
  }

  /**
   * Each tick toggles the current-time view. Ticks with no view do nothing and leave blinkVisible
   * unchanged.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void stopBlinker() {
    // Stops ticking without restoring visibility, so a paused time can stay hidden until
    // resetBlinker runs.
    if (blinkTimer != null) blinkTimer.stop();
  }

  private Runnable progressRunnable = new Runnable() {
    // Re-reads the position from the service and reschedules itself one second later only while
    // playing, so the loop ends on its own after a pause or stop.
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        } else {
          returnTrue();
          int position = audioService.getPosition();
          if (position != -1) setCurrentTime(formatTime(position));
          else setCurrentTime("0:00");
          if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds "title (artist, album, year)" from whichever parts are present, then appends the uri
   * for remote items, and wraps the result in listening_to. For example, title Song with artist A
   * and year 1999 gives "Song (A, 1999)". With no title, the uri alone is used.
   */
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        text = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          text += " (";
          if (haveArtist) {
            text += artist;
            if (haveAlbum)
              text += ", " + album;
            if (haveYear)
              text += ", " + year;
          } else if (haveAlbum) {
            text += album;
            if (haveYear)
              text += ", " + year;
          } else if (haveYear)
            text += year;
          text += ")";
        }
        if (item.isRemote())
          text = ((text.length() > 0) ? text + " " : text) + item.uri;
      } else if ((item.uri != null) && (item.uri.length() > 0)) {
        text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  private void playTrack(int index) {
    // The index is set on the playlist even when nothing is sent afterwards. Playback starts only
    // if the adapter has an item at that index and the service is known.
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping titleView makes the next sync fetch the new track's title from the service.
      titleView = null;
      // If the service is not bound yet, it is bound with the same play intent, and
      // onServiceConnected then syncs the UI. Otherwise the sync runs right away.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }
    }
  }

  private void refreshList() {
    if (recyclerView == null) return;
    // The adapter is created on first use and afterwards only re-pointed at the new playlist,
    // which keeps its row state.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio205727));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    restoreListIndex();
    if ((playlist != null) && (audioService != null)) {
      // An auto-play request only takes over a service that is stopped, or one that is paused on
      // another list, so it never interrupts current playback. autoPlayTrack is cleared either
      // way.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        // With no explicit track and no pending flag, this returns early and the flag is left as
        // it was.
        if (!autoPlayPending) return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  @Override
  public void onTrackClick(int index) {
    // A negative index means no row, so it is ignored.
    if (index < 0) return;
    playTrack(index);
    eventPrefix(); getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio205727");
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels any running info fetch so its callback does not post dialogs to a destroyed
    // activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers every receiver through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio205727_activity_title);

    // The stub is swapped for the radio control layout. If inflation yields nothing, the stub is
    // hidden so no empty space is left.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    boolean gettingTrackInfo = false;
    // setHasFixedSize tells the RecyclerView that changes to the adapter's contents do not change
    // the list's own size.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeId == -1)
      themeId = AppTheme.getThemeId(this);

    if (savedInstanceState != null) {
      // Restores what onSaveInstanceState wrote, key for key. A saved pendingItem means an info
      // fetch was interrupted, and gettingTrackInfo records that.
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A saved title is shown again at once, before the service reconnects.
      if (statusText != null) setTrackTitle(statusText);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    // AutoPlayTrack is read only on a fresh launch, so a recreated activity does not replay the
    // track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Generic auto-play is always off here, so only an explicit AutoPlayTrack can start playback.
    autoPlayPending = false;

    // When the playlist manager is idle, isExpandable decides whether the playlist is
    // expandable. Expandable playlists load from their saved file, and the rest are built straight
    // from the resource arrays.
    if (!Radio205727_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio205727_track_types, R.array.Radio205727_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 86400000 ms is 24 hours and serves as the maximum age of the saved file. When a
        // track-info dialog is showing or a fetch is pending, 0 is passed instead.
        loadPlaylistFile(!trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // A non-expandable list is built in memory from the four resource arrays, with repeat OFF
        // and the current shuffle mode, and then shown at once.
        expander.path = "Radio205727/radio_playlist_35";
        Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio205727_track_files, R.array.Radio205727_track_titles, R.array.Radio205727_track_descriptions, R.array.Radio205727_track_types);
        withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
        withTracks.shuffleMode = currentShuffleMode();
        withTracks.repeatMode = Playlist.RepeatMode.OFF;
        withTracks.ownerClassName = getClass().getName();
        playlist = withTracks.build();
        refreshList();
      }
    } else {
      // While the manager is already loading, no new request is started. On a fresh launch the
      // flags are recomputed, and the result comes back through PlaylistManagerReceiver.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio205727_track_types, R.array.Radio205727_track_files);
        refreshNeeded = playlistExpandable;
      }
      // The spinner resumes if the manager is still expanding, and it stops when the expanded or
      // error broadcast arrives.
      if (Radio205727_PlaylistManager.isExpanding(this)) startProgress();
    }

    // Points the hardware volume keys at the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Colours come from the theme until onToolbarSwatchReady supplies a swatch.
    applyThemeColors(-1);
  }

  static boolean isCachedFileExisting(Radio205727 activity, String filename) {
    // False when there is no cache service or the name is null or empty. Otherwise the check looks
    // for the file inside the cache service's directory.
    return (activity.cacheService != null) && (filename != null) && (filename.length() > 0)
      && new File(activity.cacheService.getCacheDirectory(), filename).exists();
  }

  /**
   * Brings each cache entry in the playlist in line with storage and with playback. It returns
   * true if any entry was changed, and onPostExecute then redraws the rows. owner must be set
   * before the task runs.
   */
  final class SyncCacheTask extends AsyncTask {
    Radio205727 owner;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean result = false;
      if ((owner.playlist != null) && (owner.cacheService != null)) {
        // Storage and network state are read once, so the whole pass works from one snapshot.
        boolean storageMounted = isStorageMounted();
        // The network state is read here in the same snapshot as the storage state.
        boolean isOnline = NetworkState.isConnected();
        if (owner.audioService != null) {
          boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // For another list, AudioItem.empty() is used as the current item, so no row matches as
          // current.
          AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          CacheItem cacheItem;
          int n = owner.playlist.size();
          for (int i = 0; (i < n) && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean itemIsCurrent = item.isSameAs(currentItem);
              if (owner.cacheService.hasItem(uri)) {
                cacheItem = owner.cacheService.getItem(uri);
                // A pinned entry stays pinned only on mounted storage with its file present. Else
                // existing is always false, so the entry is unpinned.
                if (cacheItem.cached) {
                  boolean existing = storageMounted && isCachedFileExisting(owner, cacheItem.fileName);
                  if (!existing) {
                    owner.cacheService.setOnDevice(uri, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean existing = storageMounted && isCachedFileExisting(owner, cacheItem.fileName);
                  if (existing)
                    owner.cacheService.setOnDevice(uri, true);
                  else
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  result = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // When online, a queued entry starts downloading unless it is a live stream or
                // cannot be downloaded. A PLAYING or STREAMING entry that is no longer current is
                // set to STOPPED.
                if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                    owner.cacheService.startDownload(item.uri);
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                  && (!samePlaylist || !itemIsCurrent)) {
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The current row's status follows the service, STREAMING or PLAYING while playing
              // and PAUSED while paused. setStatus is called even when the cache has no entry for
              // the uri.
              if (samePlaylist && itemIsCurrent) {
                if (owner.audioService.isPlaying()) {
                  owner.cacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  result = true;
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // With no service connected, only the storage checks run and no playback statuses
          // change.
          CacheItem cacheItem;
          int n = owner.playlist.size();
          for (int i = 0; (i < n) && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.cacheService.hasItem(uri)) {
                cacheItem = owner.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean existing = storageMounted && isCachedFileExisting(owner, cacheItem.fileName);
                  if (!existing) {
                    owner.cacheService.setOnDevice(uri, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean existing = storageMounted && isCachedFileExisting(owner, cacheItem.fileName);
                  if (existing)
                    owner.cacheService.setOnDevice(uri, true);
                  else
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  result = true;
                }
              }
            }
          }
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(Object result) {
      // A cancelled task, or a pass that changed nothing, skips the redraw.
      if (!isCancelled() && ((Boolean) result) && (owner.recyclerView != null)) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's list with the old
        // local list. A service with no playlist counts as current.
        boolean isCurrentPlaylist =
          (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
              audioService.getPlaylist().isSamePlaylist(playlist));
        // The loaded playlist takes the stored repeat mode and the mode from currentShuffleMode,
        // not the modes it was saved with.
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        // The manager leaves its result in the static slot. If the slot is empty, this broadcast
        // changes nothing.
        Playlist sharedPlaylist = Radio205727_PlaylistManager.getSharedPlaylist();
        if (sharedPlaylist != null) {
          playlist = sharedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(Radio205727.this, playlist);
          refreshList();
          // The loaded list is saved straight back, so the file holds the modes just applied.
          savePlaylistFile();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          returnFalse();
          returnTrue();
          syncPlaybackUi();
          // A service paused on this list stops the blinker here, as onServiceConnected does.
          if ((audioService != null) && isPlayingThisPlaylist()
            && (audioService.getState() == AudioService.PlaybackState.Paused))
            stopBlinker();
          returnFalse();
        }
      } else if ("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt by expanding from resources, and the
        // spinner starts.
        expandPlaylist();
      } else if ("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrentPlaylist =
          (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
              audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist sharedPlaylist = Radio205727_PlaylistManager.getSharedPlaylist();
        // Same adoption as for a load, but without a save here, because expandPlaylist already
        // asked the manager to save after expanding.
        if (sharedPlaylist != null) {
          playlist = sharedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(Radio205727.this, playlist);
          refreshList();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          returnFalse();
        }
        // The spinner stops even when no expanded playlist arrived.
        stopProgress();
      } else if ("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved.
      } else if ("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf throws if the status text is not a PlaylistStatus name.
        String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
        if (status != null) {
          // STATUS must name a PlaylistStatus constant. Only an expansion error stops the spinner.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.action.SAVE", null, this, Radio205727_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205727_playlist.json");
    // The playlist goes into the shared slot before the service is started with the save action
    // and file name.
    Radio205727_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylistFile(long maxAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.action.LOAD", null, this, Radio205727_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205727_playlist.json");
    // The age limit goes to the manager unchanged. onCreate passes a day or 0, and onRestart
    // passes a day.
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists need their manager state checked again after a restart.
    if (!playlistExpandable) return;
    AdManager.refresh();
    PlaylistStatus loadState = Radio205727_PlaylistManager.readStatus(this);
    // An EXPANDED state triggers a fresh expansion, and a SAVED state reloads the file with a
    // one-day limit. Any other state leaves things as they are.
    if (PlaylistStatus.EXPANDED == loadState)
      expandPlaylist();
    else if (PlaylistStatus.SAVED == loadState)
      loadPlaylistFile(86400000L);
  }

  private void expandPlaylist() {
    // The intent is built on the application context, so it is not tied to this activity.
    Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio205727.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio205727_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio205727/radio_playlist_35";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // The shared slot is seeded with an empty list carrying the path, source, modes and owner. The
    // extras then name the resource arrays and target file, and ask for a save afterwards.
    Radio205727_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio205727_track_files);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio205727_track_titles);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio205727_track_descriptions);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio205727_track_types);
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio205727_playlist.json");
    intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgress();
  }

  private void startProgress() {
    // If the menu item does not exist yet, progressPending is set instead, and onCreateOptionsMenu
    // starts the spinner once the menu is built.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    progressPending = refreshItem == null;
  }

  private void stopProgress() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    progressPending = false;
  }

  static void attachPlaylistToService(Radio205727 activity, Playlist newPlaylist) {
    if ((activity.audioService != null) && (newPlaylist != null)) {
      // When the service already holds another list, the new list is handed over only if
      // isSamePlaylist matches. Otherwise this returns without attaching anything.
      Playlist oldPlaylist = activity.audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.checkState();
        if (!oldPlaylist.equals(activity.playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist))
            return;
          // The old cursor is kept if it still points at the service's current item. Otherwise
          // that item is searched in the new list by identity, then by uri. For example, if the
          // service is playing the item at new index 5 while the old cursor was 3, the index
          // becomes 5.
          int idx = oldPlaylist.getCurrentIndex();
          if ((idx == -1) || !AudioItem.areSame(oldPlaylist.getItem(idx), activity.audioService.getCurrentItem())) {
            AudioItem item = activity.audioService.getCurrentItem();
            if (item != null) {
              idx = newPlaylist.indexOf(item);
              if (idx == -1)
                idx = newPlaylist.indexOfUri(item.uri);
            } else {
              idx = -1;
            }
          }
          if (newPlaylist.isValidIndex(idx))
            newPlaylist.setCurrentIndex(idx);
        }
        // The service's current state is copied even when the old list equals the activity's own
        // list and the index step is skipped.
        newPlaylist.playbackState = activity.audioService.getState();
      }
      // A list reaches the service here either because the service had none or because the
      // identity check passed.
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.playerType = 3;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position passed to menu.add, and the group id selects the action. An
    // id of -1 goes to the superclass.
    int itemIndex = item.getItemId();
    if (itemIndex == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      case 1: // Ringtone
        if (ringtoneAllowed) {
          // Ringtone actions check write-settings access first and storage permission second. They
          // pass request codes 1, 2 and 3, which later map to types 1, 2 and 4.
          if (canWriteSettings())
            requestRingtone(1, itemIndex);
          else
            requestWriteSettings(1, itemIndex);
        }
        break;
      case 2: // Notification sound
        if (notificationAllowed) {
          if (canWriteSettings())
            requestRingtone(2, itemIndex);
          else
            requestWriteSettings(2, itemIndex);
        }
        break;
      case 3: // Alarm sound
        if (alarmAllowed) {
          if (canWriteSettings())
            requestRingtone(3, itemIndex);
          else
            requestWriteSettings(3, itemIndex);
        }
        break;
      case 4: { // Share
        if (shareAllowed) {
          String sharedText;
          Intent shareIntent = null;
          // Share text comes from describeItem, with a fallback to the app name if it is empty.
          // Any failure shows a toast and starts nothing.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              sharedText = describeItem(audioItem);
              if (sharedText.length() == 0)
                sharedText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      }
      case 6: // Info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            // Only the pending item is set here. Showing the progress dialog runs onPrepareDialog,
            // which starts the actual fetch.
            pendingItem = audioItem;
            showDialog(3); // PROGRESS_DIALOG
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem ai = playlist.getItem(itemIndex);
          if (ai != null) {
            // Live streams and items that cannot be downloaded are skipped. This case downloads a
            // file and then plays it.
            if (!ai.isDownloadable() || ai.type.isLiveStream()) {
              ai = null;
            }
          }
          if (ai != null) {
            // Each PendingIntent gets its own request code from IdGenerator, so the play intent
            // and the load intent do not replace each other or earlier ones.
            int requestCode = IdGenerator.next();
            Playlist listToPlay = playlist;
            String trackTitle = ai.title;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemIndex);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            if (listToPlay != null) {
              intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", listToPlay.id);
            }
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio205727_PlaylistManager.getActionPrefix());
            if ((trackTitle != null) && !trackTitle.isEmpty())
              intent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", trackTitle);
            Intent loadIntent = Radio205727_PlaylistManager.createLoadIntent(this, "Radio205727_playlist.json");
            // The play intent carries the list id, the manager's action prefix, an optional title
            // and a pending load of the playlist file. It is then handed to the cache service as
            // the callback for the download.
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent callback = PendingIntent.getService(this, requestCode, intent, 0);
            if (callback != null) {
              if (cacheService != null) {
                cacheService.download(ai.uri, false, true, callback);
              } else {
                // Without a bound cache service, the same download is sent as an intent with
                // autoplay on.
                Intent download = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", ai.uri);
                download.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                download.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", callback);
                startService(download);
              }

              eventPrefix(); getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio205727");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        // Download only, with no playback. Live streams and items that cannot be downloaded are
        // skipped here too.
        if (playlist != null) {
          AudioItem ai = playlist.getItem(itemIndex);
          if (ai != null) {
            if (!ai.isDownloadable() || ai.type.isLiveStream()) {
              ai = null;
            }
          }
          if (ai != null) {
            Intent intent;
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", ai.uri);
              intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              cacheService.startDownload(ai.uri);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service. Without it nothing happens.
        if ((playlist != null) && (cacheService != null)) {
          AudioItem ai = playlist.getItem(itemIndex);
          if (ai != null)
            cacheService.cancelDownload(ai.uri);
        }
        break;
      case 14:
      case 15:
        playTrack(itemIndex);
        eventPrefix(); getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio205727");
        break;
      case 16:
        // Pause and stop act only when the row is the current track of the list the service is
        // playing, so they never touch another screen's playback.
        if ((audioService != null) &&
          (playlist != null) &&
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrentIndex(itemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if ((audioService != null) &&
          (playlist != null) &&
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrentIndex(itemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Playback is rewound only when the service is on this playlist. In both branches the cache
      // entry is reset to NONE and the rows are redrawn so their state updates.
      case 18: { // Reset
        if ((audioService != null) && (playlist != null)) {
          boolean refreshList = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              String uri = playlist.getUri(itemIndex);
              cacheService.setStatus(uri, CacheItem.CacheState.NONE);
            }
            refreshList = true;
          } else if ((cacheService != null)) {
            String uri = playlist.getUri(itemIndex);
            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
            refreshList = true;
          }
          if (refreshList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19: {
        // Deletion goes through the bound cache service when there is one, and otherwise through a
        // delete intent.
        if ((playlist != null)) {
          AudioItem ai = playlist.getItem(itemIndex);
          if (ai != null) {
            Intent intent;
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", ai.uri);
              startService(intent);
            } else {
              cacheService.delete(ai.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group reports true, so the superclass never sees it.
    return true;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // No playlist or an invalid row means no menu at all. Every entry carries the row position as
    // its item id.
    if ((playlist == null) || !playlist.isValidIndex(position)) return;
    AudioItem item = playlist.getItem(position);
    // The info entry is offered only when the row has an item, and its title becomes the header.
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry is offered only when ringtones are allowed and hasTelephony returns
    // true.
    if (ringtoneAllowed && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    ProgressDialog progressDialog;
    switch (id) {
      case 2: // TRACK_INFO_DIALOG
        // The OK button and cancelling both clear trackInfoShowing, so a closed dialog is not
        // restored after recreation.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              trackInfoShowing = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              trackInfoShowing = false;
            }
          })
          .create();
        break;
      case 3: // PROGRESS_DIALOG
        // Cancelling stops the fetch and removes the dialog, but only while a task is still
        // pending.
        dialog = progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Runs each time the info dialog is shown, filling it from the trackInfo fields. Each optional
    // section hides its heading, divider and text when its value is empty.
    if (id == 2) { // TRACK_INFO_DIALOG
      if (trackInfoShowing && (trackInfoView != null)) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
            trackInfoTitle :
            getString(R.string.track_has_no_title)
          );
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, once the new description has a
              // height to scroll within.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Every show of the progress dialog starts a new fetch for the pending item.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose URL equals lastBadUrl skips the network request and shows empty
          // metadata at once.
          if (!isNewUrl(item.uri)) {
            showTrackInfo(item, StreamMetadata.empty());
          } else {
            pendingItem = item;
            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
              @Override
              public void onStreamInfo(final StreamMetadata metadata) {
                showTrackInfo(item, metadata != null ? metadata : StreamMetadata.empty());
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            pendingTask = streamTask;
            streamTask.execute(item.uri);
          }
        } else {
          pendingItem = item;
          TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoReady(String title, String album, String artist, String year) {
              showTrackInfo(item, StreamMetadata.empty(), album, artist, year);
            }
          };
          // Assets are read through a file descriptor opened under the playlist's folder. For
          // example, folder radio and uri a.mp3 give radio/a.mp3.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            pendingTask = task;
            try {
              String assetPath = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              if ((folder != null) && !"".equals(folder))
                assetPath = folder + "/" + assetPath;
              task.execute(getAssets().openFd(assetPath));
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null)
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(Radio205727.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                    // Show the dialog with what we've got
                    showTrackInfo(item, StreamMetadata.empty());
                  }
                });
            }
          } else {
            // Other items are handed to LocalInfoTask by uri.
            LocalInfoTask task = new LocalInfoTask(callback);
            pendingTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // With no pending item, the progress dialog is removed and an error toast is shown.
        if (handler != null)
          handler.post(new Runnable() {
            public void run() {
              removeDialog(3); // PROGRESS_DIALOG
              showToast(getString(R.string.error_could_not_get_track_info));
            }
          });
      }
    }
  }

  private boolean isNewUrl(String url) {
    // A null URL is never new, so it is never fetched.
    return (url != null) && !url.equals(lastBadUrl);
  }

  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    showTrackInfo(item, metadata, "", "", "");
  }

  // A file's tags give the album, artist and year; a stream has none.
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
    // Pending state is cleared at once. The dialog work is posted so it runs on the handler's
    // thread, whatever thread delivered the callback.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3); // PROGRESS_DIALOG
          // The order matters. fillTrackInfo blanks album, artist and year, and the tag values are
          // written after it. Then the scroll is reset and the info dialog is shown.
          fillTrackInfo(Radio205727.this, item, metadata);
          trackInfoAlbum = album;
          trackInfoArtist = artist;
          trackInfoYear = year;
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2); // TRACK_INFO_DIALOG
          isNewUrl(item.uri);
        }
      });
    }
  }

  static void fillTrackInfo(Radio205727 activity, AudioItem item, StreamMetadata metadata) {
    String streamInfo;
    // Metadata is compared with StreamMetadata.empty() by reference. When present, the song title
    // goes under the item title after two line breaks, and status, listener counts and bitrate are
    // joined one per line.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String newLine = System.getProperty("line.separator");
      activity.trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
        item.title + newLine + newLine + metadata.getSongTitle() :
        item.title);
      streamInfo =
        activity.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
        activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
        activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
        activity.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
        activity.getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      activity.trackInfoTitle = item.title;
      streamInfo = "";
    }
    // The stream lines, or an empty string, go to trackInfoShoutcast. Artist, album and year are
    // blanked, and the description comes from the item.
    activity.trackInfoShoutcast = streamInfo;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.description;
  }
}
