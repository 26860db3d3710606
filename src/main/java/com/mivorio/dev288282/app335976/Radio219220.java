/*
 * Runs a radio playlist screen. A RecyclerView lists the tracks, and buttons and a context menu
 * send play, pause, stop, download and ringtone requests to a bound AudioService and
 * AudioCacheService. Radio219220_PlaylistManager is started by intent to load or expand the
 * playlist, and its local broadcasts are turned by PlaylistManagerReceiver into a swapped,
 * service-synced and redrawn list. AudioServiceReceiver and progressUpdater keep the title, time,
 * seek bar and play/pause buttons in step with the service, but only while the service holds this
 * screen's playlist. onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters, so those references are live only between the two calls.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for its own transport buttons. It is also passed three times to the
 * PlaylistAdapter constructor in refreshTrackList, so row taps arrive in onTrackClick and row
 * context-menu requests arrive in onCreateItemContextMenu.
 */
public class Radio219220 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    // ********************************************************************************************
    // Constants

    private static final String PLAYLIST_FILENAME = "Radio219220_playlist.json";

    /**
     * These request codes have two jobs. They are the permission request code handed to
     * ActivityCompat.requestPermissions, and they are the value kept in pendingRequestCode while
     * the write-settings screen is open. setRingtoneWithPermission maps 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    // Context menu groups
    //
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DETAILS = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_PIN = 13;
    private static final int GROUP_OPEN = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    // ********************************************************************************************
    // Inner classes

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each playlist manager broadcast and dispatches on the action
         * string. An action only arrives if it was added to the filter built in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new list. It is also true when the service has
                // no playlist yet, so an idle service adopts the loaded list.
                boolean serviceWasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read before the swap so the user's modes carry over. Both come from the settings
                // preferences first, and getPlaylistMode falls back to the outgoing playlist,
                // which is gone once the field is reassigned.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes its result through this static holder. A null result
                // leaves the current list, the adapter and the service untouched.
                Playlist newPlaylist = Radio219220_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters here. syncPlaylists first moves the new list's current index
                    // to the track the service is playing. refreshTrackList then redraws the rows
                    // and may autoplay, and savePlaylist stores the list with the restored modes.
                    syncPlaylists(playlist);
                    refreshTrackList();
                    savePlaylist();

                    // If the audio service was playing our playlist then hand it the new one.
                    //
                    if (serviceWasPlaying)
                    {
                        // Every hand-over of a playlist to the service in this class is paired
                        // with playerType 3, the same value sent as the PLAYER_TYPE extra in play
                        // intents.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // If paused then blink time
                    //
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to rebuilding the playlist from the resource arrays.
                // expandPlaylist also starts the refresh spinner, which the EXPANDED or ERROR
                // branch later collapses.
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as the loaded case, with two differences: there is no save, because
                // expandPlaylist asks the manager to save after expanding, and there is no
                // now-playing refresh. The spinner is collapsed even when no playlist was
                // published.
                boolean serviceWasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio219220_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshTrackList();

                    // If the audio service was playing our playlist then hand it the new one.
                    //
                    if (serviceWasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                collapseRefreshAction();
            }
            else if ("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
                //
            }
            else if ("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status that is not a PlaylistStatus
                    // name. Only ERROR_EXPANDING has a reaction, which stops the refresh spinner.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state)
                    {
                        case ERROR_EXPANDING:
                        {
                            collapseRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles audio service broadcasts on the main thread. It is registered in onStart and
     * unregistered in onStop, so no UI update arrives while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds the same track list as this screen.
            // Playback started from another playlist therefore never moves these controls or
            // redraws this list.
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {

                // Get a flag indicating the player state
                //
                String state = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name, so every sender must include a
                // valid state name.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                switch (playState) {
                    // Preparing shows the pause button. It ends any paused blinking and leaves the
                    // time visible, then zeros the seek bar and the time text for the incoming
                    // track.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            Radio219220.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts blinking the time text. The blink
                    // runnable toggles the text's visibility on each tick.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    // Playing first refreshes the title, the time and the one-second progress
                    // updates through updateNowPlayingUi. It then makes sure blinking has ended
                    // with the time left visible.
                    case Playing:
                    {
                        updateNowPlayingUi();

                        // Stop blinking
                        //
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // onStop nulls progressBar, so the Stopped case looks it up again before
                    // zeroing it. This is the only place in the class that assigns progressBar.
                    case Stopped:
                    {
                        // Set seek bar and text to zero
                        //
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A no-track message is kept and any other title is cleared, so a stopped
                        // player shows a blank title instead of the last track's name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // recyclerView is set in onCreate and never cleared, so it is used here without a
                // null check. Each state change redraws the rows so their play-state markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {

                // Update progress indicator, if present.  Otherwise update text time.
                //
                if (progressBar != null)
                {
                    // The seek bar and the time text receive the same position value, and
                    // TimeFormatter formats it for display. A missing extra becomes 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update status view
                //
                String status = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. Non-empty text sent while the
                // service is stopped is replaced by an empty title. The exception is when the
                // title is null or already shows the no-track string; then the new text is written
                // as sent.
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_track);
                else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        status = "";
                }
                Radio219220.this.setTrackTitle(status);

            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do

            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {

                // Display in status view
                //
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                // Error text replaces the title line. A null message leaves the title unchanged.
                if (message != null) {
                    Radio219220.this.setTrackTitle(message);
                }

            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts while the screen is started.
     * Neither action changes any state or shows anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Checks the cache service's record for each playlist track against the files on disk. When
     * the audio service is bound, it also checks the record against the current playback state.
     * The activity field must be assigned before execute, because doInBackground dereferences it
     * at once. The Boolean result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio219220 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to compare, so the pass
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null)
                return changed;

            // Connectivity is sampled once per run, so every track in this pass sees the same
            // network and WiFi answers.
            boolean haveNetwork = NetworkState.isConnected();
            boolean haveWiFi = NetworkState.isWifi();

            if (activity.audioService != null)
            {
                // Decides whether the service is on this list. If it is not, no item matches the
                // current item below, so playback state is never exported.
                boolean serviceWasPlaying = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));

                AudioItem currentItem = (serviceWasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++)
                {
                    // A cancel(true) from onStop is seen here between items. Records already
                    // updated keep their new state.
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // For a pinned record, both conditions must hold for it to stay
                            // pinned. With no network the item is unpinned even if its file
                            // exists: haveNetwork false makes the inner test false and its
                            // negation true.
                            if (cacheItem.cached)
                            {
                                // If pinned and the file is gone, unpin it and refresh the list
                                //
                                if (!(haveNetwork && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setOnDevice(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Pin downloaded files that still exist, otherwise reset them
                                //
                                if (haveNetwork && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setOnDevice(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                // A downloaded but unpinned record is pinned when the device is
                                // online and the file exists, and reset to NONE otherwise. Both
                                // outcomes count as a change.
                                changed = true;
                            }

                            // If the cache item is still QUEUED when WiFi is available, download it
                            //
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records start downloading only on WiFi, and only for
                            // downloadable items that are not live streams. On mobile data they
                            // stay queued for a later pass.
                            if (haveWiFi && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.startDownload(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // If not playing the current item, then set to STOPPED
                                //
                                if (!serviceWasPlaying || !isPlaying)
                                {
                                    // A record still marked PLAYING or STREAMING for a track the
                                    // service is not on becomes STOPPED, so list rows stop showing
                                    // it as active.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // For the service's current track, the record is overwritten with
                        // STREAMING, PLAYING or PAUSED taken from the live service. The continue
                        // skips the change flag when the service is in none of those states.
                        if (serviceWasPlaying && isPlaying)
                        {
                            // Export the playback state to the cache service
                            //
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // With no audio service, only the file and pin checks run. Queued downloads and
                // playback states are left alone.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                // If pinned and the file is gone, unpin it and refresh the list
                                //
                                if (!(haveNetwork && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setOnDevice(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Pin downloaded files that still exist, otherwise reset them
                                //
                                if (haveNetwork && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setOnDevice(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // result is unboxed, so doInBackground must never return null. Rows are redrawn only
            // when a record changed and the task was not cancelled.
            if (!isCancelled() && result.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled pass
         * never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

    // ********************************************************************************************
    // Member variables

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean initialized = true;

    /**
     * Latest toolbar swatch color, used as the background of the music controls strip.
     */
    private int toolbarSwatchColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which covers a
     * configuration-change teardown.
     */
    private boolean retainingConfig;

    /**
     * -1 until onCreate fills it from AppTheme.getThemeId. It is passed to AppTheme.getAppName for
     * the fallback share text.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone request that is waiting on a permission
     * step, as a REQUEST_CODE_* value and a track position. -1 in either field means no request.
     * Each denial, cancel or completed request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds. playTrack checks serviceBound, not this field, before binding
     * again.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TrackInfoCache cacheHelper;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar progressBar;
    /**
     * Last text given to setTrackTitle, kept even while the view is missing. It is saved in the
     * instance state so the title reappears after recreation.
     */
    private String statusText;

    private Radio219220.CacheSyncTask cacheSyncTask;
    /**
     * True when the track resources need the playlist manager to expand them. It selects the load,
     * save and reload paths in onCreate, onRestart and onStop instead of building the list
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to autoplay track 0. It is cleared once honoured in onServiceConnected or
     * refreshTrackList.
     */
    private boolean autoPlayPending;

    /**
     * ARGB defaults used until applyThemeColors derives colors from the toolbar theme.
     * accentColorDark falls back to accentColor when no toolbar theme resolves.
     */
    private int accentColor = 0xdfffffff;
    private int accentColorDark = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Bind to the audio service
    //
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared on unbind in onStop. This stops onStart from
     * binding twice while a connection is still pending.
     */
    private boolean bindRequested = false;

    // Access rights for ringtone permissions
    //
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * These flags gate both the context menu entries and their actions. With the initial values in
     * this class, only the share entry is offered.
     */
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuVisible = true;

    // Set up the timer to blink the current time display when paused
    //
    private boolean timeVisibleToggle = false;
    /**
     * Created with the activity, so work posted to it runs on the main thread. showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1 when absent. It is
     * used once by onServiceConnected or refreshTrackList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // ********************************************************************************************
    // Track info

    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the saved instance state for the dialog flag, the pending item and lastRejectedHtml.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML     = "LastBad7Html";


    // The track info dialog does not get recreated each time it is shown; it gets updated.
    // All values shown in the dialog are kept in member variables so they can be restored
    // after a rotation event.
    //
    private View trackInfoView;

    /**
     * Scroll offset of the description. It is read from the live dialog in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Item whose details are being fetched, non-null while the progress dialog should be up. It is
     * saved as a Parcelable, so onCreate can tell that a fetch was in progress and force a
     * playlist reload.
     */
    AudioItem pendingItem;
    /**
     * The running detail fetch. It is cancelled from onDestroy and from the progress dialog's
     * cancel listener.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares a stream address against this value. A live stream whose address equals
     * it is shown without a metadata query. The value is saved and restored with the instance
     * state.
     */
    volatile String lastRejectedHtml;

    // ********************************************************************************************
    // Progress indicator

    private boolean refreshSpinning;         // A pending request for refresh action
    private boolean needsRefresh;            // True while list refresh action icon is showing
    /**
     * The toolbar refresh item. It is null before the menu exists or after the item was removed,
     * and expandRefreshAction and collapseRefreshAction leave it alone while null.
     */
    private MenuItem refreshItem;

    // ********************************************************************************************
    // Service connection

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on the main thread once binding completes. The binder must be a ServiceBinder or
        // the cast throws ClassCastException. The service is then reconciled with this screen's
        // playlist before any pending autoplay runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshed before the reconciliation below, so it reflects the playlists as they
            // stood when binding finished.
            updateNowPlayingUi();

            // If paused then blink time
            //
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Set the now playing track to the track that the service is currently playing.
            //
            if (playlist != null && audioService != null) {

                // Three cases. If the service has no tracks, it takes this list. If it has the
                // same track list, this screen adopts the instance the service returned, together
                // with its current index. If it has another list, that list is left playing
                // undisturbed.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Activity playlist has something in it, but the service playlist is empty.
                    // Make the two lists the same.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // Use the service playlist in the activity
                    //
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Refresh the UI
                    //
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Did we get an autoplay track request from the intent?  Then process it now.
                //
                if (autoPlayTrack >= 0) {

                    // Autoplay is deferred to this point when it was requested before the service
                    // connected, because playTrack sends nothing without audioService. An explicit
                    // track wins over the generic request, and both flags are cleared so autoplay
                    // fires once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {

                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder contract as the audio connection. The shared cache file is selected
            // first and this screen's file is merged into it, so the cache service knows the
            // entries from both.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Load the state of the audio cache
            //
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Radio219220_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Only the helper and the flag are cleared here. cacheService keeps its reference.
            cacheHelper = null;
        }
    };
    private boolean cacheBound;

    // ********************************************************************************************
    // Progress updates

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Toggles the time view on each tick while paused. Callers that stop the timer also set
        // the view VISIBLE, because it may stop on the hidden phase.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisibleToggle)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Reschedules itself one second later while the service reports playing, and stops
     * rescheduling otherwise. A position of -1 shows 0:00 and is passed to the seek bar, which
     * clamps it to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                // With a seek bar, both the bar and the time text update and the bar posts the
                // next run. Without one, the time view posts it.
                if (progressBar != null) {

                    // Update progress indicator
                    //
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        progressBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        progressBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    // If still playing then update again in 1 second
                    //
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);

                } else {

                    // Update progress text view
                    //
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }

                    // If still playing then update again in 1 second
                    //
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);

                }
            }
        }
    };

    // ********************************************************************************************
    // Button handlers

    @Override
    public void onClick(View view)
    {
        // Dispatches the transport controls by view id. Pause and stop do nothing while the
        // service is not connected.
        if (view == null)
            return;

        int resId = view.getId();
        if (resId == R.id.play)
        {
            // Play always hands this screen's playlist to the service, even if the service was
            // playing another list. It then sends the play action with the current index, or index
            // 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio219220");
            }
        }
        else if (resId == R.id.pause)
        {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (resId == R.id.stop)
        {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (resId == R.id.prev)
        {
            // When the service plays this list, the service moves the track. Otherwise only this
            // list's current index moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.next)
        {
            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.indicator_shuffle)
        {
            // Two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other value goes to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // Next mode is SEQUENTIAL
                //
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (resId == R.id.indicator_repeat)
        {
            // Get next repeat mode, depending on current repeat mode
            //
            Playlist.RepeatMode newMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode comes from the
            // playlist, and a missing playlist or null mode counts as OFF, so the first press
            // gives ONE_TRACK.
            switch (newMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position is
     * played and the play event is logged.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        String eventName = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio219220");
    }

    // ********************************************************************************************
    // Context menu

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Only a valid index of the current playlist gets a menu. Every added item stores the
        // position as its item id, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // Add menu items
        //
        AudioItem selectedItem = null;
        selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also requires telephony hardware; notification and alarm sounds do not.
        if (canSetRingtone && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track position and the group id selects the action. An id of -1
        // cannot be a track position, so such items go to the superclass. Groups without a case
        // here also go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Only records the item and opens the progress dialog. onPrepareDialog for that dialog
            // starts the fetch.
            case GROUP_DETAILS: {
                AudioItem selectedItem = null;
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Create track info dialog
                        //
                        pendingItem = selectedItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // There are two permission steps. On API level M and later, writing system settings
            // must be allowed first through the settings screen. setRingtoneWithPermission then
            // checks storage permission.
            case GROUP_RINGTONE: {
                if (canSetRingtone) {
                    if (checkWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                }
                break;
            }

            case GROUP_NOTIFICATION: {
                if (canSetNotification) {
                    if (checkWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                }
                break;
            }

            case GROUP_ALARM: {
                if (canSetAlarm) {
                    if (checkWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_ALARM, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                }
                break;
            }

            case GROUP_SHARE: {
                if (canShare) {
                    // Exactly one of an intent or an error resource is produced, and -1 means no
                    // error.
                    Intent sendIntent = null;
                    int errorMessage = -1;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = buildTrackDescription(selectedItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }

                    // Request the intent
                    //
                    if (sendIntent != null)
                        startActivity(sendIntent);
                    else if (errorMessage != -1)
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Open and play act the same: play the position and log the play event.
            case GROUP_OPEN:
            case GROUP_PLAY: {
                playTrack(position);
                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio219220");
                break;
            }

            // Pause and stop apply only when the service holds this list and the tapped row is its
            // current track.
            case GROUP_PAUSE: {
                boolean isCurrent = (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                if (audioService != null && isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                }
                break;
            }

            case GROUP_STOP: {
                boolean isCurrent = (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (audioService != null && isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Resetting the current track stops playback before its cache record goes back to
            // NONE. Any other track only has its record reset, and only when the cache service is
            // bound.
            case GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    boolean refreshList = false;
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are not downloaded. Without a bound
                    // cache service, the request goes by intent, which also starts that service.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                        // Download and set to auto play when successful.  Pass a pending intent
                        // that will be invoked when the download completes.  The intent should
                        // invoke the audio service to play the file that just downloaded.
                        //
                        int requestCode = IdGenerator.next();

                        Playlist id = playlist;
                        String title = selectedItem.title;

                        Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (id != null)
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", id.id);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio219220_PlaylistManager.getActionPrefix());
                        if (title != null) {
                            if (!title.isEmpty())
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent for reloading this screen's
                        // saved playlist file.
                        Intent loadIntent = Radio219220_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // PendingIntent.getService matches an existing PendingIntent by action,
                        // data, component and request code, but not by extras. The request code
                        // from IdGenerator.next() is therefore what separates this intent's track
                        // index and playlist id from an older matching one. With flags 0, a match
                        // would return the old PendingIntent with its old extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {

                            // When the cache service is bound, the download is started through it
                            // with autoplay. When it is not bound, the same request and completion
                            // intent travel as extras on a DOWNLOAD intent.
                            if (cacheService != null) {

                                cacheService.download(selectedItem.uri, false, true, pendingIntent);

                            } else {

                                // Start the audio cache service and queue the download
                                //
                                intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);

                            }

                            String eventName = getAnalyticsEventName();
                            String screenName = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio219220");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_PIN: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            // Deletes the item's cached file, by direct call when the cache service is bound and
            // by a DELETE intent otherwise.
            case GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(selectedItem.uri);
                        }

                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed, even when a precondition stopped the
        // action.
        return true;
    }

    // ********************************************************************************************
    // Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu to display on the action bar - List screen
        //
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either pinned to the toolbar with a fixed icon or removed entirely.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Remember the refresh menu item so we can show it when expanding or restoring
        // state.
        //
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed starts now. expandRefreshAction then clears
            // refreshSpinning because the item is known.
            if (refreshSpinning)
                expandRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflate, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        boolean retVal = false;
        switch (itemId) {
            // This screen always answers with a no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so that restoreListPosition can scroll the
                // reloaded list back to it.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio219220");
                retVal = true;
                break;
            }

            // The shuffle items leave retVal false, so the superclass also sees them. The repeat
            // items return true only when a playlist exists.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    retVal = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    retVal = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    retVal = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                retVal = true;
                break;
            }

            case R.id.share: {
                // Share current track
                //
                retVal = true;
                String message = "";
                // Prefers the service's now-playing text, with the address appended for a remote
                // item. Without a service track, it describes this list's current item, and the
                // app name is the last fallback. Example: text X and remote address U give the
                // listening_to string for X, then a space, then U.
                if (audioService != null && audioService.hasTrack())
                {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, songTitle);
                    AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null && currItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currItem = playlist.getCurrentItem();
                    message = buildTrackDescription(currItem);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }

            default: {
                break;
            }
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    // Displays a little message that fades out quickly
    private void showToast(String msg) {

        // One Toast is reused, so a new message replaces the one on screen instead of queueing
        // behind it.
        if (msg == null || msg.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return Radio219220.this.getString(resId);
    }

    // ********************************************************************************************
    // Creating, starting, stopping, destroying

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager's saved status, which decides between
        // re-expanding and reloading. The reload limit 1000*60*60*24 is 86,400,000 ms, passed to
        // the manager as MAX_AGE_MILLISECS.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio219220_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                // The expanded playlist was not saved yet; expand it again.
                //
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                //
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start the service and bind to it
        //
        playerType = PodcastPreferences.getPlayMode(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The result arrives later in
        // audioConnection, which is where audioService gets set.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers with the broadcast manager
        //
        if (audioReceiver == null) {
            // Each receiver is created and registered at most once per start, because onStop
            // unregisters and nulls it.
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date at once when the service is already bound from an earlier
        // start.
        updateNowPlayingUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track each time the screen is
        // paused.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving it
        //
        if (playlistExpandable)
        {
            // Skipped while the manager is already saving, so two saves of the same file do not
            // run together.
            if (!Radio219220_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Cancel the cache sync task
        //
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background pass, and onPostExecute then does not run.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        //
        if (serviceBound) {

            // serviceBound guards unbindService, which throws IllegalArgumentException when
            // nothing is bound.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;

        }

        // Unregister broadcast receivers
        //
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

        // Remove references
        //
        trackTitleView = null;
        // setTrackTitle finds the title view again on its next call. The seek bar is found again
        // only by the Stopped broadcast handler.
        progressBar = null;

        // Stops the spinner and clears refreshSpinning.
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels any detail fetch and drops the item and service references before the superclass
        // tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // pendingItem is saved only while it is set. onCreate treats its presence as a fetch in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD7_HTML, lastRejectedHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown. Otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags and the expandability flag are restored in onCreate before the menu is
        // rebuilt.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // -1 means no swatch. The music controls keep their background, but the text colors are
        // still applied.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout transport = (LinearLayout)findViewById(R.id.music_controls);
            if (transport != null)
                transport.setBackgroundColor(toolbarSwatchColor);
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        //
        if (requestCode == 50)
        {
            // 50 is the request code that requestWriteSettingsPermission uses for the settings
            // screen. If the user allowed the write, the stored request continues to the storage
            // check; otherwise it is dropped.
            if (checkWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // The permission request code is the REQUEST_CODE_* value, so the case picks the sound
            // type, and pendingTrackIndex supplies the track. Both pending values are cleared
            // after any result.
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void applyThemeColors(int titleTextColor)
    {
        // -1 means the title color is derived from the toolbar theme attribute. When that
        // attribute does not resolve, accentColor keeps its previous value.
        if (titleTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = titleTextColor;
            }
        } else {
            // Set the title color
            //
            accentColor = titleTextColor;
        }

        accentColorDark = accentColor;
        // The darker accent is the toolbar theme's secondary color for the accent, or the accent
        // itself when there is no toolbar theme.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Set the color filter for the play, pause, stop buttons and the texts
        //
        ImageView t = (ImageView)findViewById(R.id.play);
        // Only the play, pause and stop icons plus the title and time texts are tinted. SRC_IN
        // keeps each icon's shape and fills it with the accent.
        if (t != null)
            t.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        t = (ImageView)findViewById(R.id.pause);
        if (t != null)
            t.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(accentColor);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(accentColor);
        t = (ImageView)findViewById(R.id.stop);
        if (t != null)
            t.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this list and to the service's list, which may be a different list. It
     * then persists the mode under PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffle;

        Playlist compare = null;
        if (audioService != null)
            compare = audioService.getPlaylist();
        if (compare != null)
            compare.shuffleMode = shuffle;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        // Issue toast
        //
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The repeat mode goes to the service through its setter rather than a list field, and is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Issue toast
        //
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // ********************************************************************************************
    // Activity events

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ********************************************************************************************
    // Shuffle & repeat

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The stored mode first, then the playlist's or the service's.
        //
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        Playlist.ShuffleMode mode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getSettingsPrefs().getString("REPEAT_MODE", null);
        // Unlike shuffle, repeat ignores the playlist and the service and defaults to OFF.
        return (savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF);
    }

    private void restoreListPosition() {
        int index = 0;
        // getPreferences is a file private to this activity, separate from the settings file that
        // holds shuffle and repeat.
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            index = savedState.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the position is NO_POSITION, which is stored as 0 so
            // restoring scrolls to the top.
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Remember the player state, if the playlist is active...
                    //
                    if (playlist != null)
                    {
                        // playerState and currentTrack are written next to the list index.
                        // playbackState comes from syncPlaylists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ********************************************************************************************
    // Methods that can be overridden by inheriting classes

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // A static checker shared by all instances answers whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio219220_activity_title);
    }

    // ********************************************************************************************
    // Audio

    private void playTrack(int position)
    {
        // Update the currently selected item since the user clicked the list item
        //
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get the selected track from the adapter
        //
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The list's current index is moved first, so the service receives the list already
        // pointing at the tapped track. Nothing is sent when the adapter has no item at the
        // position or the service is not connected.
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the view reference makes updateNowPlayingUi write the title again, because
            // it writes the title only while trackTitleView is null.
            trackTitleView = null;

            // Start the service, if not running, then bind to it
            //
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean updateView)
    {
        // Pause shows only when the caller passes true and the service holds this list; otherwise
        // play shows. When both buttons exist, exactly one of them is visible.
        boolean serviceIsPlaying = (updateView && isPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (serviceIsPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (serviceIsPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackAsSound(int position, int type)
    {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, then telephony for ringtones. Each failure shows its own toast and nothing is
        // sent.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // The service sets the ringtone, notification or alarm sound.
                //
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {

                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type. Its result comes back as a local broadcast to
                    // SetRingtoneReceiver.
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
    }

    private void setTimeText(String text)
    {
        // Looked up on first use and then kept.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        // If the recycler view has no adapter, then create a new PlaylistAdapter and assign it.
        // Otherwise set the playlist in the adapter.
        //
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        // The adapter is created once, with this activity as its listeners and the radio row
        // layout. Later calls only swap in the current list, and the saved scroll position is
        // reapplied after each refresh.
        if (recyclerAdapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio219220));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Make sure initial position is shown where user was last looking...
        //
        restoreListPosition();

        // Auto-play first track?  Or, auto-play given track?
        //
        if (playlist != null && audioService != null) {

            // Autoplay runs only once the service is connected; otherwise the request waits for
            // onServiceConnected. It starts when the service is stopped, or paused on another
            // list, so a paused track of this list is not replaced. Example: autoPlayTrack 2 with
            // the service paused on this list plays nothing and still resets autoPlayTrack to -1.
            boolean serviceOwnsPlaylist = false;

            if (autoPlayTrack >= 0) {

                serviceOwnsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;

            } else if (autoPlayPending) {

                serviceOwnsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsPlaylist))
                    playTrack(0);

            } else {
                // Without any autoplay request the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist()
    {
        // The list to save travels through the manager's static holder, which must be set before
        // the service starts reading it.
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.action.SAVE", null, this, Radio219220_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio219220_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points newPlaylist at the track the service is playing and hands the list to the service.
     * Nothing happens without a service or a list. A service holding a different track list
     * returns before the hand-over.
     */
    private void syncPlaylists(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkState();
                // When the service already holds an object equal to the activity's current list,
                // the index search is skipped.
                if (!servicePlaylist.equals(playlist)) {

                    // Only sync when the service plays the same track list.
                    //
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Select the track the service is currently playing.
                    //
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item matches the current
                    // item. Otherwise newPlaylist is searched by item, then by address. Example:
                    // service index 4 with a stale item, and the current item found by address at
                    // 2, gives index 2. If the item is not found, the index is left unchanged.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }

                // The new list takes on the service's playback state, which saveListPosition later
                // stores as playerState.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Example: title T with no album, artist A and year Y gives "T (A, Y)"; album B with all three
     * gives "T (B, A, Y)"; a title alone gives "T". A remote item gets a space and its address
     * appended. An item with no title uses its address alone. The result is wrapped in the
     * listening_to string.
     */
    private String buildTrackDescription(AudioItem selectedItem)
    {
        String infoString = "";

        if (selectedItem != null)
        {
            // Get the track title.
            //
            String trackTitle = selectedItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                // Build the track title with metadata
                //
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                String details = "";
                if (haveAlbum || haveArtist || haveYear)
                {
                    details = trackTitle + " (";
                    if (haveAlbum)
                    {
                        details += album;
                        if (haveArtist)
                        {
                            details += ", " + artist;
                        }
                        if (haveYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            details += artist;
                            if (haveYear)
                            {
                                details += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                details += year;
                            }
                        }
                    }
                    details += ")";
                }
                else
                {
                    details = trackTitle;
                }

                infoString = details;
                if (selectedItem.isRemote())
                    infoString = (details.length() > 0 ? details + " " : details) + selectedItem.uri;
            }
            else
            {
                String selectedHref = selectedItem.uri;
                if (selectedHref != null && selectedHref.length() > 0)
                    infoString = selectedItem.uri;
            }
        }

        // Format the string, add now playing text
        //
        String title = getString(R.string.listening_to, infoString);
        return title;
    }


    /**
     * Publishes a playlist built from an expander with no tracks added, carrying the path, source,
     * modes and owner class. It then starts the manager, which is passed the four resource arrays
     * and asked to save to PLAYLIST_FILENAME afterwards.
     */
    private void expandPlaylist()
    {
        // Expand the playlist in the playlist manager
        //
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio219220_PlaylistManager.class);

        Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
        loader.path = "Radio219220/radio_playlist_44";
        loader.source = Playlist.PlaylistSource.AUTOMATIC;
        loader.shuffleMode = getPlaylistMode();
        // Repeat is set to OFF here while shuffle follows the stored mode. The receiver reapplies
        // the stored repeat mode when the result arrives.
        loader.repeatMode = Playlist.RepeatMode.OFF;
        loader.ownerClassName = getClass().getName();
        Radio219220_PlaylistManager.setCurrentPlaylist(loader.build());

        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio219220_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio219220_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio219220_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio219220_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now, or when the menu is created if the toolbar item does not exist
        // yet.
        expandRefreshAction();
    }

    /**
     * The manager loads PLAYLIST_FILENAME subject to maxAge in milliseconds. onCreate passes 0
     * when dialog state must be restored, and 86,400,000 otherwise.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio219220.PlaylistManager.action.LOAD", null, this, Radio219220_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandRefreshAction()
    {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        // refreshSpinning records a spin that could not start yet, so it is true only when no item
        // exists. onCreateOptionsMenu replays it.
        refreshSpinning = (refreshItem == null);
    }

    private void collapseRefreshAction()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds the same track list, whatever its playback state, so
        // paused and stopped count too.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean checkWriteSettings()
    {
        // Below API level M, writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present. Only PHONE_TYPE_NONE reports
        // that there is none.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or with a null or empty name. Otherwise the file is
        // looked up in the service's cache directory.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Create the alert dialog and show it
        //
        new AlertDialog.Builder(Radio219220.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRingtoneWithPermission(int type, int position)
    {
        // The request is stored before any dialog so the asynchronous callbacks can finish it.
        // When storage permission is already granted, the request runs at once and is cleared.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // Writing the sound file needs permission to write to external storage.
        //
        boolean permReady = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (permReady)
        {
            switch (type)
            {
                case REQUEST_CODE_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // When a rationale is needed, the user sees an explanation first and OK requests the
            // permission; otherwise the system prompt opens directly. In both paths
            // onRequestPermissionsResult receives the type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Ask permission with an alert dialog
                //
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio219220.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    // The negative button, and any other button, drop the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // Request permission, without the need for a dialog
                //
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int position)
    {
        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult picks up. The negative button, cancel or back drop the pending request.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // Ask permission to write system settings with an alert dialog
        //
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                Radio219220.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private static boolean isExternalStorageMounted()
    {
        // Ensure that the external storage is mounted
        //
        boolean result = false;
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            result = true;
        return result;
    }

    private static String getAnalyticsEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id and reused, and onPrepareDialog fills them on each
        // show. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
        // children.
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing the dialog clears the flag, so a recreated screen does
                                // not show it again and its scroll offset is no longer saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                // Show an alert with progress while getting track info for a particular item.
                //
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel the pending task and clean up
                        //
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            // The dialog is removed only when a task existed. With no task, the
                            // dialog just closes and pendingItem stays set.
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    private boolean isNewHtml(String newHtml)
    {
        // True for any non-null address that differs from lastRejectedHtml. A null
        // lastRejectedHtml makes every non-null address new.
        return newHtml != null && !newHtml.equals(lastRejectedHtml);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Blank album, artist and year hide those rows in the dialog.
        showTrackInfo(item, metadata, "", "", "");
    }

    /**
     * The pending task and item are cleared at once. The dialog work is posted to `handler`, which
     * was created during construction and so runs on that thread's looper. A file's tags give the
     * album, artist and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // If the "Getting Track Info" progress alert is displayed, hide it.
                    //
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // Fill the values shown in the track info dialog.
                    //
                    String info;
                    // No metadata, or StreamMetadata.empty(), gives the item title alone and no
                    // stream block. Example: item title R with song title S gives R, two line
                    // separators, then S.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    else
                    {
                        String eoln = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + eoln + eoln + metadata.getSongTitle() : item.title);

                        // status 0 reads as offline and any other value as online. Listener counts
                        // and bitrate follow, one per line.
                        info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eoln +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eoln +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eoln +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eoln +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are blank for a stream, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display the alert dialog with the track info
                    //
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and then calls onPrepareDialog,
                    // which copies these fields into the views.
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // Each optional block of heading, divider line and text is shown only when its
                // field is non-empty, and set to GONE otherwise. The title is always shown, with a
                // placeholder when it is empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null)
                        t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View h = trackInfoView.findViewById(R.id.artist_heading);
                    View l = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (h != null)
                            h.setVisibility(View.VISIBLE);
                        if (l != null)
                            l.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (h != null)
                            h.setVisibility(View.GONE);
                        if (l != null)
                            l.setVisibility(View.GONE);
                        if (t != null)
                            t.setVisibility(View.GONE);
                    }

                    h = trackInfoView.findViewById(R.id.album_heading);
                    l = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (h != null)
                            h.setVisibility(View.VISIBLE);
                        if (l != null)
                            l.setVisibility(View.VISIBLE);
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (h != null)
                            h.setVisibility(View.GONE);
                        if (l != null)
                            l.setVisibility(View.GONE);
                        if (t != null)
                            t.setVisibility(View.GONE);
                    }

                    h = trackInfoView.findViewById(R.id.year_heading);
                    l = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (h != null)
                            h.setVisibility(View.VISIBLE);
                        if (l != null)
                            l.setVisibility(View.VISIBLE);
                        if (t != null)
                        {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (h != null)
                            h.setVisibility(View.GONE);
                        if (l != null)
                            l.setVisibility(View.GONE);
                        if (t != null)
                            t.setVisibility(View.GONE);
                    }

                    h = trackInfoView.findViewById(R.id.shoutcast_heading);
                    l = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (h != null)
                            h.setVisibility(View.VISIBLE);
                        if (l != null)
                            l.setVisibility(View.VISIBLE);
                        if (t != null)
                        {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (h != null)
                            h.setVisibility(View.GONE);
                        if (l != null)
                            l.setVisibility(View.GONE);
                        if (t != null)
                            t.setVisibility(View.GONE);
                    }

                    h = trackInfoView.findViewById(R.id.description_heading);
                    l = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (h != null)
                            h.setVisibility(View.VISIBLE);
                        if (l != null)
                            l.setVisibility(View.VISIBLE);
                        if (t != null)
                        {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so the scroll runs after the new text is laid out. It
                                // restores the offset saved before recreation, or 0 for a freshly
                                // filled dialog.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (h != null)
                            h.setVisibility(View.GONE);
                        if (l != null)
                            l.setVisibility(View.GONE);
                        if (t != null)
                            t.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                // Each showing of the progress dialog starts a fetch for pendingItem. Without an
                // item, the dialog is removed on the next main-thread turn.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // A live stream whose address equals lastRejectedHtml is shown at once with
                    // empty metadata. Other streams are queried by StreamInfoTask.
                    if (item.type.isLiveStream())
                    {
                        // Stream item.  Only query the stream metadata when the address differs
                        // from the last rejected one.
                        //
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStreamInfo(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Asset or file track.  Read the track info from the audio file.
                        //
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoReady(String title, String album, String artist, String year)
                            {
                                showTrackInfo(item, null, album, artist, year);
                            }
                        };
                        // Asset tracks are opened through the asset manager. Other tracks are read
                        // by LocalInfoTask from their address.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                String fileName = item.uri;
                                String destFolder = (playlist != null ? playlist.folder : null);
                                // Example: folder Radio and file a.mp3 give Radio/a.mp3. A null or
                                // empty folder leaves a.mp3.
                                String path = (destFolder != null && !"".equals(destFolder) ? destFolder + "/" + fileName : fileName);
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened still gets a dialog, showing only
                                // its title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    // ********************************************************************************************
    // Getting started


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. The broadcast manager must exist before onStart registers receivers,
        // and the views before any title or color update. The instance state must be read before
        // the playlist decision, which depends on the restored dialog flags.
        super.onCreate(savedInstanceState);

        // Hook up the broadcast manager
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio219220_activity_title);

        ViewStub content = (ViewStub) findViewById(R.id.music_controls);
        if (content != null) {
            content.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which keeps the id the inflated layout already has.
            content.setInflatedId(-1);
            View inflatedView = content.inflate();
            if (inflatedView == null)
            {
                content.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView, because many methods use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = AppTheme.getThemeId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastRejectedHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent timelineDetailIntent = getIntent();
        // Intent extras are read only on a fresh start. A recreated screen leaves autoPlayTrack at
        // -1, so the track does not start again.
        if (timelineDetailIntent != null && savedInstanceState == null) {

            // An optional track to autoplay immediately after instantiating
            //
            autoPlayTrack = timelineDetailIntent.getIntExtra("AutoPlayTrack", -1);

            // True when activity is launched from notification
            //
            timelineDetailIntent.getBooleanExtra("fromNotification", false);

        }

        autoPlayPending = false;
        // While the manager is not loading, this chooses between building the list directly from
        // resources and asking for the saved file. While it is loading, the manager's broadcast
        // delivers the list.
        if (!Radio219220_PlaylistManager.isLoading(this))
        {
            // Detect playlist expandable
            //
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio219220_track_types, R.array.Radio219220_track_files);
            // Non-expandable tracks become a playlist right away, with the stored shuffle mode and
            // repeat OFF, and are shown by refreshTrackList.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                loader.path = "Radio219220/radio_playlist_44";
                Playlist.PlaylistExpander resources = loader.addTracks(this, R.array.Radio219220_track_files,
                        R.array.Radio219220_track_titles, R.array.Radio219220_track_descriptions,
                        R.array.Radio219220_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                Playlist newItems = resources.build();
                playlist = newItems;
                refreshTrackList();
            } else {

                // Load the saved playlist.  Force a reload when track info is being restored.
                //
                needsRefresh = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            }

        } else {

            // The playlist is loading.
            //
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio219220_track_types, R.array.Radio219220_track_files);
                // On a fresh start, the refresh action is offered exactly when the list is
                // expandable. After recreation the restored flags stand.
                needsRefresh = playlistExpandable;
            }
            if (Radio219220_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Make sure that the media volume is settable using up/down buttons
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation of the current display.
        //
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }

        // Must be called after ivars are initialized
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again when the superclass reports a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void updateNowPlayingUi() {

        // Does nothing unless the service holds this list. The title is written only while
        // trackTitleView is null, which is why playTrack clears that reference to force a rewrite.
        if (audioService != null && isPlaylistPlaying()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Show the current position, and refresh it every second while playing.
                //
                int currentPos = audioService.getPosition();
                setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");

                // Progress updates start only when the service is playing and the time view
                // exists. The updater then reschedules itself.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);

            } else {

                setTimeText("0:00");

            }
            // Play or pause visibility follows the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // Save the last update
        //
        statusText = trackTitle;

        // The view is found on the first call after onCreate or onStop and then kept.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }
}
