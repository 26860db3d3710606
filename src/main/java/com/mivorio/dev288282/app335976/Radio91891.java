/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService with start-service
 * intents, while local broadcasts keep the title, time label, seek bar and play/pause buttons
 * current. onCreate either builds the built-in playlist from resource arrays or asks
 * Radio91891_PlaylistManager to load the saved JSON file or expand the arrays. The result comes
 * back through PlaylistManagerReceiver and replaces the shared `playlist` field. onStart binds the
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them. On connection, playerConnection either adopts the service's playlist when it has the same
 * source or hands ours over. The track context menu runs a chain of dialogs and permission
 * callbacks for track info, sharing and setting sounds, passing the chosen row along in a pending
 * type/item pair and in bundle-saved dialog fields.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Activity that is also the click target for the play, pause and stop buttons and the row-click
 * and row-context-menu callback for PlaylistAdapter; refreshPlaylistView passes `this` three times
 * to the adapter for those roles.
 */
public class Radio91891 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Context-menu group ids. Each menu item's group id picks the action in onContextItemSelected
     * and its item id carries the track index. onCreateItemContextMenu adds groups 6, 1, 2, 3 and
     * 4; groups 11 to 19 are handled by the same switch.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIF_SOUND = 2;
    private static final int MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;

    private static final int MENU_GROUP_ID_PLAY_TRACK = 11;
    private static final int MENU_GROUP_ID_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_START_PLAYER = 14;
    private static final int MENU_GROUP_ID_RESUME_PLAYER = 15;
    private static final int MENU_GROUP_ID_PAUSE_PLAYER = 16;
    private static final int MENU_GROUP_ID_STOP_PLAYER = 17;
    private static final int MENU_GROUP_ID_RESET_TRACK = 18;
    private static final int MENU_GROUP_ID_DELETE_FROM_CACHE = 19;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog runs.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the activity's own getPreferences file written by saveScrollPosition;
     * restoreScrollPosition reads back only KEY_LIST_INDEX.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * -1 means the theme has not been read yet; onCreate fills it from AppTheme.getThemeId and
     * share text uses it to look up the app name.
     */
    int colorIndex = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * A player broadcast receiver is used for updating GUI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is dropped unless the service's playlist has the same source as ours. While
         * another screen's playlist plays, this screen keeps its last title and time, errors
         * included.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore updates for other playlists.
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold a PlaybackState constant name, because Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for null.
                String state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the seek bar and label to 0:00 and shows the pause button,
                    // since updatePlayPauseButtons(true) shows pause when this playlist is the one
                    // playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here; Preparing and the
                        // position updates use it only if it is already set.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked on stop unless it currently shows the no_track
                        // string, so a "no track" message survives a stop and a song name does
                        // not. A null statusText leaves the title alone.
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // updateNowPlaying restarts the one-second progress updater and refreshes
                        // the buttons for the playing state.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the time label blinks through titleBlinker until a
                        // Preparing, Stopped or Playing state calls stopTimeBlink.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the whole
                // list; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same integer drives the seek bar progress and the formatted time label;
                    // without a seek bar only the label changes.
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posStr = TimeFormatter.format(position);
                    setTimeText(posStr);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    String posStr = TimeFormatter.format(position);
                    setTimeText(posStr);
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Real text is blanked when the
                // service reports Stopped and the title is not already no_track, which matches the
                // blanking rule of the Stopped state above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (! statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the load, expand, save and error requests sent to
     * Radio91891_PlaylistManager by loadPlaylist, loadPlaylistFromResources and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded list replaces this activity's playlist with the saved repeat mode and the
            // current shuffle mode. It is synced with the service and saved again. A null loaded
            // playlist changes nothing.
            if ("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepPlaying is worked out against the old playlist before it is replaced. It is
                // false with no bound service or when the service holds a playlist of another
                // source, and stays true when the service holds no playlist at all.
                boolean keepPlaying = true;
                if (audioService == null) {
                    keepPlaying = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (! servicePlaylist.isSamePlaylist(playlist)) {
                            keepPlaying = false;
                        }
                    }
                }
                // Use default modes.
                Playlist.RepeatMode repeat = getRepeatMode();
                // Shuffle comes from preferences first and otherwise from the current `playlist`
                // field, which at this point is still the old playlist.
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                // The loaded playlist is read from the manager's static current-playlist slot, the
                // same slot savePlaylist and loadPlaylistFromResources write with
                // setCurrentPlaylist.
                Playlist loadedPlaylist = Radio91891_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing before the view refresh carries the service's current track index
                    // and playback state into the new list, so the highlighted row matches what is
                    // playing.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The list is saved back to the same JSON file right away, so it holds the
                    // repeat and shuffle modes just applied.
                    savePlaylist();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type this activity puts in every PLAYER_TYPE extra and
                        // playerType assignment.
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            // A paused player needs the blinking time label restored, because a
                            // fresh load does not go through the receiver's Paused branch.
                            if (state == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file is available, the list is rebuilt by expansion from the
                // resource arrays, which also shows the refresh progress.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expand result is applied like a load, except that nothing is saved here (the
                // expand request asked for SAVE_AFTER_EXPANDING) and the progress is hidden even
                // when the slot holds no playlist.
                boolean keepPlaying = true;
                if (audioService == null) {
                    keepPlaying = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (! servicePlaylist.isSamePlaylist(playlist)) {
                            keepPlaying = false;
                        }
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist loadedPlaylist = Radio91891_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Just ignore.
            } else if ("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the PlaylistManager prefix rather than the Radio91891 one.
                // Only ERROR_EXPANDING changes the UI, by stopping the refresh progress that
                // loadPlaylistFromResources started.
                String errorStatus = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status string must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handle playback controls clicks.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored, so a direct call with null does nothing.
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play first hands the service this activity's playlist and then asks it to play the
        // playlist's current index, or index 0 when there is no playlist. Nothing happens before
        // the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                playerIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                playerIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(playerIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91891");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, prev and next go to the service.
            // Otherwise only the local cursor moves and the list redraws, so a later Play starts
            // at the newly selected row.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including one read from preferences, toggles to
            // SEQUENTIAL, and SEQUENTIAL toggles to SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // a null mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
        }
    }

    /**
     * Handle action bar item clicks here.
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows a toast and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the reload, so refreshPlaylistView can
                // restore it once the expanded list arrives.
                saveScrollPosition();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio91891");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // With no playlist the repeat items stay unhandled and fall through to the
                // superclass.
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the first source that yields something: the service's
                // now-playing text (unless it is empty or the no_track string) with a remote
                // track's uri appended, then the local current item via buildNowPlayingText, then
                // the app name. Example: description "Song" on a remote item gives the
                // listening_to text for "Song", followed by a space and the uri.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String description = audioService.getNowPlayingText();
                    if ((description != null) && (description.length() > 0) && !description.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, description);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, colorIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so after the mode changes
                // super.onOptionsItemSelected also receives them.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The superclass sees only the items this switch did not mark handled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so writing counts as allowed;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Makes newPlaylist the service's playlist while keeping the service's current track selected
     * in it. An incompatible replacement, meaning a service playlist from another source, returns
     * before setPlaylist, so the service keeps its own list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds a playlist equal to ours, the index matching is
                // skipped and only the playback state is copied.
                if (! servicePlaylist.equals(playlist)) {
                    // Don't do anything if the new playlist is not compatible with the service's playlist.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current track selected if it's also in the new list.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused unchanged when it still points at the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by uri. Example: service index 2 no longer
                    // matches, and the item found at 5 in the new list makes 5 the new current
                    // index.
                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Search again by uri only.
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist yet, so a bound service always
            // receives newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyToolbarColors(int primaryColor) {
        // -1 asks for the text color of the toolbar theme. If the theme attribute is missing,
        // primaryColor keeps its earlier value.
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // accentColor starts equal to primaryColor and becomes the theme's secondary color for it
        // when the toolbar theme resolves. The views below are tinted only with primaryColor.
        this.accentColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always returns "radio_event", the lower-cased "Radio" plus the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91891_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the same contentAdLayout that onCreate already loads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handle the result of the write settings request.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_PERMISSION returns from the system write-settings screen. The result code
        // is not used; canWriteSettings is checked again. If it now passes and a pending choice
        // exists, the flow moves on to the storage-permission step, and otherwise the choice is
        // dropped.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingRingtoneItem != -1)) {
                    setRingtoneAfterPermission(pendingRingtoneType, pendingRingtoneItem);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers and before onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio91891_activity_title);

        // Find playback control buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Fills the music_controls stub with the radio control layout. With NO_ID the inflated
        // root keeps the id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and cached, and all three share this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Connect to recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once, so a value already set in the field is kept.
        if (colorIndex == -1) {
            colorIndex = AppTheme.getThemeId(this);
        }

        boolean configurationChanging;
        // On recreation, configurationChanging is true if the track info dialog was showing or a
        // lookup was pending. That makes the playlist load below use a max age of 0 instead of a
        // day.
        if (savedInstanceState != null) {
            configurationChanging = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = configurationChanging;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                configurationChanging = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText through setTrackTitle shows the last title again before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags bring back a refresh progress that was pending, whether the refresh item
            // is kept and whether the playlist expands; all are written in onSaveInstanceState.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            configurationChanging = false;
        }

        // Generate playlist
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is read only on a fresh start, so rotating does not replay the track;
            // -1 means none. playerConnection or refreshPlaylistView consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // When the manager is idle, an expandable list is loaded from the saved file and a plain
        // one is built directly from the arrays. When the manager is busy, the result will come
        // through PlaylistManagerReceiver, so only the flags are set and any expansion in progress
        // shows the progress.
        if (!Radio91891_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio91891_track_types, R.array.Radio91891_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a restored dialog state passes 0
                // instead.
                loadPlaylist(!showingTrackInfo && !configurationChanging ? 86400000L : 0L); // 24 hours
            } else { // Just show a built-in playlist.
                // The built-in list comes from four parallel resource arrays (files, titles,
                // descriptions, types), starts with repeat off and the saved shuffle mode, and
                // records this class as its owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio91891/radio_playlist_0";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio91891_track_files, R.array.Radio91891_track_titles, R.array.Radio91891_track_descriptions, R.array.Radio91891_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaybackMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is recomputed;
                // refreshNeeded follows it so the refresh menu item is kept for expandable lists.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio91891_track_types, R.array.Radio91891_track_files);
            }
            if (Radio91891_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save device orientation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded once at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int type) {
        Dialog dialog;
        switch (type) {
            // The track info view is inflated for each new dialog, and onPrepareDialog fills it.
            // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after the
            // next recreation.
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Create a canceling progress dialog box.
                ProgressDialog pdlg = new ProgressDialog(this);
                // The progress dialog shows while a lookup runs; cancelling stops the task and
                // removes the dialog, so the next showDialog builds it again and runs
                // onPrepareDialog afresh.
                dialog = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog and leaves
                        // pendingTrack and the managed dialog in place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(type);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is forced into the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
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
        // The refresh item exists only for expandable playlists. Its reference lets
        // showRefreshProgress expand it, and a progress requested before the menu existed
        // (progressStarted) is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled so its callback does not post a dialog to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // The bound reference is kept from onStop until here, so updateNowPlaying in a later
        // onStart can still use it before the connection callback runs again.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are written on every pause, so a recreated
        // activity restores them.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Each of the five sections hides its heading, divider line and text when the
                // value is empty; only the title falls back to a placeholder string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoArtist);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoAlbum);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoYear);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoShoutcast);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoDescription);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                            // The description keeps its scrolled position across recreation; the
                            // scroll is posted so it runs after the dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Every showDialog of the progress box starts a lookup suited to the item: a
                // stream info request for live streams, an asset lookup for assets and a local
                // lookup for everything else. A null pendingTrack only closes the box.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        // A stream whose last lookup returned null is recorded in lastHtml; asking
                        // again for that uri skips the network and shows the dialog with empty
                        // metadata.
                        if (isDifferentFromLast(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamMetadata metadata) {
                                    // A null result records the uri, so the next request for the
                                    // same stream goes straight to the empty display.
                                    if (metadata == null) {
                                        lastHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year) {
                                showTrackInfo(audioItem, null, title, album, artist, year);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                // Assets live under the playlist's folder when it has one.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                                // empty or null folder opens "a.mp3".
                                String subfolder = playlist != null ? playlist.folder : null;
                                String path = filename;
                                if (subfolder != null && (! "".equals(subfolder))) {
                                    path = subfolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio91891.this.showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item the progress box is removed in a posted runnable, which
                    // runs after the current show call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the results of the request to grant the WRITE_EXTERNAL_STORAGE permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes match the ringtone kinds used in setRingtoneAfterPermission; a grant
        // sets the sound for the remembered row.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted, denied or of another code.
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists check the manager again after a restart. EXPANDED status
        // triggers a fresh expansion, SAVED reloads the file with a one-day max age, and any other
        // status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio91891_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long loadMaxAge = 24 * 60 * 60 * 1000L; // 24 hours.
                loadPlaylist(loadMaxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null pendingTrack is not written; onCreate then reads null and no lookup resumes.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise no value is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Get scrolled position too.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These fields let onPrepareDialog rebuild the track info dialog after recreation without
        // a new lookup.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayMode(this);

        // serviceBindRequested keeps repeated starts from binding twice before onServiceConnected
        // sets serviceBound; BIND_AUTO_CREATE creates the service if it is not running.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers live from onStart to onStop, so the screen gets updates only while visible;
        // the null checks prevent a second registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until a service reference exists; the connection callback calls it again
        // after binding.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Don't save while a save or expand operation is still pending.
            if (!(Radio91891_PlaylistManager.isSavingOrExpanding(this))) {
                savePlaylist();
            }
        }

        // The sync task is cancelled so it does not touch the list after the screen has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped here and looked up again on use. Until a Stopped state
        // finds the seek bar again, position updates change only the time label.
        trackTitleView = null;
        seekBar = null;
        // A refresh progress must not stay expanded while the screen is stopped; a pending one
        // comes back only through the saved state.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleBarColor) {
        // -1 means no swatch color was found, so the control panel keeps its background.
        if (actionBarColor != -1) {
            this.toolbarColor = actionBarColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        // The title bar color becomes the primary color for the buttons and labels; -1 falls back
        // to the theme color.
        applyToolbarColors(titleBarColor);
    }

    /**
     * Refreshes the position once a second while the service plays, reposting itself on the seek
     * bar or on the time label. When playback stops, the chain ends because nothing reposts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the label shows 0:00 and the seek
                    // bar is set to -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes through the binder's serviceRef and may be null, so the
            // later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist from the same source replaces ours, so both share
                // one object with the service's index and state. A service playlist from another
                // source is left alone and ours is kept, while an empty or missing one is replaced
                // by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it comes from the same source.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested autoplay track wins over a pending refresh, and both are cleared so
                // they run only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                    return;
                }
                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service switches to the shared "audio_cache.dat" and merges
            // the records kept in "Radio91891_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio91891_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or missing storage makes setRingtone and the cache
        // checks treat files as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE hides the ringtone
        // option and rejects the ringtone type.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the service's playlist comes from the same source as ours, whatever its playback
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCached(String audioUri) {
        boolean cached = (audioCacheService != null) && (audioUri != null) && (audioUri.length() > 0);
        // The name is taken relative to the cache directory; null, empty or unbound cache gives
        // false without touching the file system.
        cached = cached && ((new File(audioCacheService.getCacheDirectory(), audioUri).exists()));
        return cached;
    }

    private void loadPlaylist(long maxAge) {
        final String filename = "Radio91891_playlist.json";
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; maxAge goes
        // to the manager in milliseconds.
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.LOAD", null, this, Radio91891_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean isDifferentFromLast(String html) {
        // null is never different, so an item without a uri always goes the empty-metadata route.
        return (html != null) && (!html.equals(lastHtml));
    }

    /**
     * Handle the context menu items.
     * The item id is the index of the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // -1 is not a track index, so such items belong to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound choices need the matching allow flag, all three false by default. Writing
            // system settings is checked first; if that is missing, a dialog leads to the settings
            // screen and onActivityResult continues, otherwise the storage-permission step runs at
            // once.
            case MENU_GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQUEST_CODE_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_ID_NOTIF_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQUEST_CODE_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_ID_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(REQUEST_CODE_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, itemIndex);
                    }
                }
                break;
            // The share text is built for the chosen row rather than the playing track; a missing
            // row or playlist shows an error instead.
            case MENU_GROUP_ID_SHARE:
                Intent sendIntent = null;
                if (shareAllowed) {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, colorIndex));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            int errorMsgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorMsgId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case MENU_GROUP_ID_PLAY_TRACK:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemIndex);
                    // Only downloadable items that are not live streams are played this way; any
                    // other item makes this menu choice do nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The PLAY intent is wrapped in a PendingIntent and handed to the cache
                        // service, which fires it once the download completes. The play intent and
                        // the load intent each take a request code from IdGenerator.next().
                        // PendingIntent matching ignores extras, so two intents with the same
                        // action and request code would share one set of extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String musicTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio91891_PlaylistManager.getActionPrefix());
                        if ((musicTitle != null) && (! musicTitle.isEmpty())) {
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", musicTitle);
                        }
                        // The load intent travels as its own PendingIntent, so the service can
                        // reload the saved playlist before playing.
                        final Intent loadIntent = Radio91891_PlaylistManager.createLoadIntent(this, "Radio91891_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent starts the service with the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio91891");
                        } else {
                            int errorMsgId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_ID_DOWNLOAD_TRACK:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads without autoplay, through the bound service or a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it this choice does nothing.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Start and resume both go through playTrack, which hands our playlist to the service
            // and plays the row.
            case MENU_GROUP_ID_START_PLAYER:
            case MENU_GROUP_ID_RESUME_PLAYER:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio91891");
                break;
            case MENU_GROUP_ID_PAUSE_PLAYER:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; they first turn off the service's autoplay.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case MENU_GROUP_ID_STOP_PLAYER:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case MENU_GROUP_ID_RESET_TRACK:
                // Reset stops playback when the row is the current track of this playlist and
                // marks its cache entry NONE. For any other row only the cache entry is reset, and
                // only when the cache service is bound; the list is redrawn when anything was
                // reset.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean reloaded = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(this.playlist.getUri(itemIndex), CacheItem.CacheState.NONE);
                        }
                        reloaded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(this.playlist.getUri(itemIndex), CacheItem.CacheState.NONE);
                        reloaded = true;
                    }
                    if (reloaded) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting goes through the bound cache service or, when unbound, a DELETE intent.
            case MENU_GROUP_ID_DELETE_FROM_CACHE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_ID_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog, because onPrepareDialog
                        // starts the lookup from it.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Invalid indexes get no menu. Track info appears only for an existing item, and the
        // ringtone option also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_ID_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(MENU_GROUP_ID_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_ID_NOTIF_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ID_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(final int itemIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio91891");
    }

    private void playTrack(final int itemIndex) {
        // The local index is set first so the row is highlighted even without a service. The item
        // comes from the adapter, so a row the adapter cannot supply starts nothing.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = ((playlistAdapter != null) ? playlistAdapter.getItem(itemIndex) : null);
        if (audioItem != null && this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // updateNowPlaying rewrites the title only while trackTitleView is null, so clearing
            // it here makes the new track's title appear.
            this.trackTitleView = null;

            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the view.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void savePlaylist() {
        final String filename = "Radio91891_playlist.json";
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.SAVE", null, this, Radio91891_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);

        // Only the filename goes in the intent; the playlist is set as the manager's current
        // playlist before the SAVE request starts.
        Radio91891_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void loadPlaylistFromResources() {
        Intent expandIntent = new Intent("com.mivorio.dev288282.app335976.Radio91891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio91891_PlaylistManager.class);
        // The builder gets no tracks here; the list is filled by expanding the four resource
        // arrays named in the intent and is saved afterwards.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio91891/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio91891_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio91891_track_files);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio91891_track_titles);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio91891_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio91891_track_types);
        final String filename = "Radio91891_playlist.json";
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The progress ends in PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        showRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only receives the new playlist, which keeps the
        // list's state and listeners.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_radio91891);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if ((this.playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isScannedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // Example: service paused on this playlist, so the requested track is not played
                // but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && ! isScannedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request, track 0 is played only when a refresh marked
                // playlistRefreshPending.
                if (!playlistRefreshPending) {
                    return;
                }
                boolean isScannedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isScannedPlaylist)) {
                    playTrack(0);
                }
            }
            playlistRefreshPending = false;
        }
    }

    /**
     * Returns the shuffle mode used for the playlist.
     * @return
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffle = null;
        // A saved name must match a ShuffleMode constant or valueOf throws. Without one, the mode
        // falls back to the current playlist, then the service, then SEQUENTIAL.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffle = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        // Repeat uses only preferences; a missing entry gives OFF, and an unknown name makes
        // valueOf throw.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getAudioPreferences() {
        // Both playback modes live in this named preferences file, apart from the activity's
        // getPreferences file that holds scroll data.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Restore the RecyclerView's scroll position using the activity preferences.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing entry scrolls to row 0.
            int topVisible = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisible);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int currentVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (currentVisible == RecyclerView.NO_POSITION) {
                currentVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, currentVisible);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is stored before a restore on
                    // recreation.
                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Repeat is set on the service, the local playlist and preferences, so a later load
            // through getRepeatMode brings it back.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && message.length() > 0) {
            notifyUser(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Shuffle is written straight into the service's playlist object, which may be the same
        // object as ours after playerConnection adopted it.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Update the preferences to save the new playback mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && message.length() > 0) {
            notifyUser(message);
        }
    }

    private void notifyUser(String message) {
        if ((message != null) && message.length() > 0) {
            // One Toast is reused, so quick mode toggles replace the text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        // progressStarted true means the progress was asked for before the refresh item existed;
        // onCreateOptionsMenu starts it then.
        progressStarted = refreshItem == null;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata md) {
        // Passing a null title keeps the one fillTrackInfo set, and the empty strings blank the
        // tag sections.
        showTrackInfo(audioItem, md, null, "", "", "");
    }

    /**
     * A file's tags give the title, when it has one, and the album, artist and year.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata md, final String title, final String album, final String artist, final String year) {
        // The task and pending item are cleared at once, so a recreation afterwards does not start
        // the lookup again.
        trackInfoTask = null;
        pendingTrack = null;
        // The handler belongs to the main thread, so the dialog is changed there whichever thread
        // delivered the result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // fillTrackInfo runs first and blanks album, artist and year, and then the tag
                    // values overwrite them; a non-empty tag title replaces the item title.
                    fillTrackInfo(audioItem, md);
                    if ((title != null) && (title.length() > 0)) {
                        trackInfoTitle = title;
                    }
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields shown in the track info dialog.
     *
     * @param audioItem
     * @param metadata
     */
    private void fillTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        final String trackInfoDesc;
        // StreamMetadata.empty() is compared by reference; that value or null gives just the item
        // title and no stream section.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String ls = System.getProperty("line.separator");
            // The song title is added below the item title after a blank line. Example: item
            // "Radio A" playing "Song B" gives "Radio A", an empty line, then "Song B".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (audioItem.title + ls + ls + metadata.getSongTitle()) : audioItem.title;
            // Any non-zero status reads as online.
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoDesc = status + ls
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ls
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ls
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + ls
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoDesc = "";
        }
        this.trackInfoShoutcast = trackInfoDesc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description always fills the description section, whatever the metadata.
        trackInfoDescription = audioItem.description;
    }

    private void requestWriteSettingsPermission(int requestKind, int itemIndex) {
        // The pending pair is stored before the dialog, because the settings screen answers later
        // in onActivityResult.
        pendingRingtoneType = requestKind;
        pendingRingtoneItem = itemIndex;
        final String permissionMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The permission is granted from the system settings screen.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for this app's package, and its result comes
                        // back with REQUEST_CODE_PERMISSION.
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, REQUEST_CODE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any other button clears the pending choice, so a later settings result
                        // does nothing.
                        pendingRingtoneType = -1; // Clear the pending item.
                        pendingRingtoneItem = -1;
                }
            }
        };
        DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1; // Clear the pending item.
                pendingRingtoneItem = -1;
            }
        };
        showPermissionDialog(permissionMessage, mClickListener, mCancelListener);
    }

    private void setRingtoneAfterPermission(int requestKind, int itemIndex) {
        // The pair is stored again because the storage-permission request can also finish
        // asynchronously.
        pendingRingtoneType = requestKind;
        pendingRingtoneItem = itemIndex;
        // Storage permission is the second gate after write settings; if it is already granted,
        // the sound is set at once and the pair is cleared.
        boolean permissionDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (!permissionDenied) {
            switch (requestKind) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1; // clear the pending item
            pendingRingtoneItem = -1;
        } else {
            // The rationale dialog asks once more before the system prompt; its OK uses the stored
            // kind as the request code, so onRequestPermissionsResult can tell the sound types
            // apart.
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio91891.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1; // clear the pending item
                                pendingRingtoneItem = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1; // clear the pending item
                        pendingRingtoneItem = -1;
                    }
                };
                showPermissionDialog(permissionMessage, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestKind);
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the button id.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRingtone(final int itemIndex, int ringtoneType) {
        // The checks run in order: mounted storage, a playlist, a valid row, not a live stream,
        // and telephony for the ringtone type. The first failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = (this.playlist.isValidIndex(itemIndex)) ? this.playlist.getItem(itemIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the sound type go to SetRingtoneService; its
                // result broadcasts go to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                int errorMsgId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
            }
        } else {
            int errorMsgId = R.string.error_no_playlist;
            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            // The details are joined in album, artist, year order inside parentheses after the
            // title. Example: title "Song" with only artist "B" gives "Song (B)". Remote items
            // also get a space and their uri.
            String abst = audioItem.title;
            if ((abst != null) && (abst.length() > 0)) {
                String alb = audioItem.album;
                String art = audioItem.artist;
                String year = audioItem.year;
                boolean album, artist, yearPresent;
                album = (alb != null) && (alb.length() > 0);
                artist = (art != null) && (art.length() > 0);
                yearPresent = (year != null) && (year.length() > 0);
                if (! album && ! artist && ! yearPresent) {
                    nowPlayingText = abst;
                } else {
                    nowPlayingText = abst + " (";
                    if (album) {
                        nowPlayingText += alb;
                        if (artist) {
                            nowPlayingText += ", " + art;
                        }
                        if (yearPresent) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (artist) {
                        nowPlayingText += art;
                        if (yearPresent) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (yearPresent) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the uri stands alone, and without either the text is empty.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    // If there's no title, use the uri.
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, also for a null item.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing from this playlist; otherwise play shows, so a player busy
        // with another screen's playlist still offers Play here.
        boolean sameSource = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (sameSource) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (sameSource) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateNowPlaying() {
        // Only the playlist this screen owns may change its title, time and buttons.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The progress chain is started on the time label that setTimeText has just looked
                // up.
                if (this.audioService.isPlaying() && timeCurrentView != null) {
                    // Run the progress updater.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String titleStr) {
        // statusText is recorded even when the view is missing, so the title can be restored from
        // the saved state.
        this.statusText = titleStr;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleStr);
        }
    }

    private void setTimeText(String posStr) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(posStr);
        }
    }

    private void stopTimeBlink() {
        // The blinker may have left the label invisible, so stopping it also makes the label
        // visible again.
        if (titleBlinker != null && this.timeCurrentView != null) {
            titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the time label between visible and invisible; titleBlinkVisible starts
     * false, so the first tick hides it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the static shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The sound codes double as the pending kind and as permission request codes; 50 marks the
     * return from the write-settings screen.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_PERMISSION = 50;

    /**
     * The list shown and controlled by this screen; receivers, the service connection and
     * playTrack all replace or read it.
     */
    Playlist playlist;

    /**
     * -1 in either field means no pending choice. Both are set before an asynchronous permission
     * step and cleared once it ends or is refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneItem = -1;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    // Play/Pause/Stop buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Found lazily by setTimeText; it also hosts the progress updater when there is no seek bar.
     */
    private TextView timeCurrentView;

    /**
     * Nulled by onStop and playTrack, and updateNowPlaying writes the title only while it is null.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Set only when the refresh item is kept in the menu; null makes the progress calls record a
     * pending state.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected; serviceBindRequested covers the time between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Last stream uri whose info lookup failed.
    volatile String lastHtml;

    /**
     * The running lookup, if any, kept so the dialog cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The item whose info is being fetched; it is parceled in the saved state, so recreation
     * starts the lookup again.
     */
    AudioItem pendingTrack;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no autoplay request; it is cleared once a track is started or the request is
     * dropped.
     */
    private int autoPlayTrack = -1;
    private boolean playlistRefreshPending;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheStatusListener;
    private Radio91891.CacheSyncTask cacheSyncTask;

    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * These start values hold until applyToolbarColors assigns theme or swatch colors.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int displayRotation = -1;

    /**
     * The sound options start disabled and share enabled; each flag gates both the menu entry and
     * its handling.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * True when the track resources can be expanded; it decides whether the list is loaded from
     * the saved file and saved on stop.
     */
    private boolean playlistExpandable;
    private boolean shareVisible = true;
    private boolean retainingConfig;
    /**
     * progressStarted records a progress asked for before the menu existed, and refreshNeeded
     * keeps the refresh item; both go into the saved state.
     */
    private boolean progressStarted;
    private boolean refreshNeeded;

    // Track info dialog state.
    boolean showingTrackInfo;
    /**
     * Dialog text filled by fillTrackInfo and showTrackInfo and saved in the bundle, so the dialog
     * can be shown again after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and searched by onPrepareDialog and onSaveInstanceState for its
     * fields and scroll view.
     */
    private View trackInfoView;

    /**
     * Background check that makes each cache record agree with the files on disk and with the
     * player state, and returns a Boolean telling whether anything changed. `activity` must be set
     * before execute, and each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio91891 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network are checked once per run, not for each item.
                boolean storageAvailable = isExternalStorageMounted();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), and the false isThisPlaylist keeps the current-item step
                    // below from running.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is gone is marked not on
                                // device. A DOWNLOADED record not yet marked cached is marked on
                                // device if its file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with a network and only for
                                // downloadable items that are not streams. A PLAYING or STREAMING
                                // record for any track other than the current one is set to
                                // STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped player leaves the current track's record as it
                                        // is.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the record and file checks run; player states are not
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setOnDevice(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
