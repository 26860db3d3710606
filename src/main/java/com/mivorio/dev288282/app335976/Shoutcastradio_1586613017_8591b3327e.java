/*
 * An Android activity that shows a radio playlist, controls playback through a bound audio service
 * and mirrors that service's broadcasts in a play/pause/stop bar, a seek bar, a blinking time
 * label and a title line. onCreate inflates the controls, then either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it; the manager answers
 * with local broadcasts, and PlaylistManagerReceiver adopts the playlist it leaves in a static
 * slot. onStart binds the audio service and registers three receivers, which onStop unregisters.
 * Context menu items carry the playlist position as their item id and pick an action by group id:
 * track info dialogs, sharing, cache downloads and ringtone setting, which first passes a
 * write-settings step and then a storage permission step. Shuffle and repeat modes are saved in
 * shared preferences and copied onto both the activity's playlist and the service's.
 */
package com.mivorio.dev288282.app335976;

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

public class Shoutcastradio_1586613017_8591b3327e extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Value -1 means the theme is not resolved yet; onCreate fills it from AppTheme, and both
     * share paths pass it to AppTheme.getAppName for the fallback share text.
     */
    int themeStyleId = -1;

    /**
     * Written only by onToolbarSwatchReady, and only when the swatch color is not -1; that method
     * then paints it onto the music controls background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, saved and
     * restored with the instance state, and compared with the no_track string to decide whether a
     * stopped player blanks the title.
     */
    private String statusText;

    /**
     * A ringtone request that is waiting for permission: type 1 ringtone, 2 notification, 3 alarm,
     * plus the playlist position. Both hold -1 when nothing is pending, and every cancel, denial
     * or completion resets the two together.
     */
    private int pendingRequestType = -1;
    private int pendingItemPosition = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences, so this starting value lasts
     * only until the first start.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    private static boolean isFirstLaunch = true;
    /**
     * A single reused Toast, so showToast swaps the text of the message already on screen instead
     * of queuing a new one.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors. themeAccentColor starts equal to themeColor there and is
     * replaced with the toolbar theme's secondary color when that theme attribute resolves.
     */
    private int themeColor = -0x20000001;
    private int themeAccentColor = -0x20000001;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindPending keeps onStart from calling bindService again while a bind is still
     * outstanding; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound = false;
    private boolean bindPending = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; as set here only sharing is on. showShareAction decides
     * whether the share item stays in the options menu.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * True when the playlist is built by the manager service (load or expand) rather than inline
     * in onCreate. It is saved with the instance state and gates the saving in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the bound service are present.
     * onServiceConnected and refreshPlaylistView clear it after use.
     */
    private boolean playFirstOnLoad;

    /**
     * Taken from the binder in onServiceConnected. It is null before that and again after
     * onDestroy, so every use first checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoCache cacheHelper;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog.
     * onSaveInstanceState reads its scroll view to keep the offset.
     */
    private View trackInfoView;
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * The content of the track info dialog. setShoutcastTrackInfo or displayTagTrackInfo fill
     * these fields, and they are saved and restored so a dialog shown before recreation can be
     * filled again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog's scroll view. Each new info resets it to 0,
     * onSaveInstanceState captures it, and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on every blinkTimer tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * A stream whose uri equals this value skips the metadata fetch and gets empty info at once
     * (see isNewHtml). It is volatile because it may be read off the main thread, and it is kept
     * across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it the
     * activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshMenuItem holds that
     * item so its action view can be expanded and collapsed as a progress sign.
     * startProgressWhenActionReady records a request to start that animation made before the menu
     * existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
     * it to swap dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Views found lazily with findViewById. onStop sets trackTitleView and seekBar back to null,
     * and playTrack does so for trackTitleView, so the next access looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Registered in onStart for the ringtone service's "set" and "error" actions, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the audio service's broadcasts. Every broadcast is ignored unless the service holds
     * this activity's playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state;
                RecyclerView.Adapter adapter;

                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped: the seek bar and the time go back to zero, the play button shows,
                    // blinking stops with the label left visible, and the title is blanked unless
                    // it already shows no_track.
                    case Stopped:
                        // onStop may have cleared seekBar, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi posts progressRunnable while playing, which restarts the
                        // once-a-second position polling.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Blinking stops and the label is forced visible, so a tick that had
                        // hidden it does not leave it hidden.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused: the play button shows, and the time label starts blinking to
                        // mark the pause.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing: the now-playing text and the pause button appear before audio
                    // starts, and the progress is reset to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the state indicators in the rows follow
                // the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                String positionText;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                }
                else {
                    position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                }
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. Otherwise, if the service is stopped
                // and the title already shows something other than no_track, the title is blanked
                // so a stopped player does not keep a stale track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title unchanged.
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
     * Compares each playlist item's cache entry with the files on disk and with the player's
     * state, off the main thread. doInBackground returns a Boolean that is true when any entry
     * changed, and onPostExecute then redraws the list. The activity is reached only through the
     * activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1586613017_8591b3327e activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }
            // isNetworkUP comes from NetworkState.isConnected and canDownload from
            // NetworkState.isWifi. An entry stays marked as on the device only while both the
            // connection check passes and its file exists.
            boolean isNetworkUP = NetworkState.isConnected();
            boolean canDownload = NetworkState.isWifi();
            if (activity.audioService != null) {
                // When the service holds another playlist, currentItem is AudioItem.empty(), so no
                // row matches it as the active item.
                boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                boolean isActive;
                if (playlistActive) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                int count = activity.playlist.size();
                // count is read once before the loop, and cancelling the task ends the loop at the
                // next item.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        isActive = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            // A cached entry whose file check fails is marked as not on the
                            // device. A DOWNLOADED entry that is not yet marked cached is promoted
                            // to on-device when the check passes, or reset to NONE when it fails;
                            // both outcomes count as a change.
                            if (cacheItem.cached) {
                                if (!(isNetworkUP && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setOnDevice(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isNetworkUP && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setOnDevice(itemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when canDownload holds and the
                            // item is downloadable and not a live stream; otherwise they stay
                            // queued.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (!item.isDownloadable() || item.type.isLiveStream()) {
                                }
                                else {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistActive || !isActive) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // This runs outside the hasItem check, so the active row gets STREAMING,
                        // PLAYING or PAUSED even with no earlier cache entry. A stopped service
                        // leaves the mark unchanged.
                        if (playlistActive && isActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a bound audio service only the on-device reconciliation runs: no
                // downloads start and no playback marks are set.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            if (cacheItem.cached) {
                                if (!(isNetworkUP && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setOnDevice(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isNetworkUP && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setOnDevice(itemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the cast and unboxing here are sound; a
            // cancelled task skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist is taken from the
     * manager's static slot and replaces this activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or holds the same one. It is computed
                // before the playlist field is replaced, so the comparison uses the old playlist.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the field is replaced, so getShuffleMode and
                // getRepeatMode fall back to the old playlist when no preference is saved. They
                // are then stamped on the new playlist so a reload keeps the user's choice.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1586613017_8591b3327e_PlaylistManager.getLoadedPlaylist();
                // A null slot keeps the current playlist and view unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioPlaylist(playlist);
                    refreshPlaylistView();
                    // Only the loaded branch writes the playlist back. The expanded branch relies
                    // on the SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
                    savePlaylistToFile();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // A freshly loaded screen shows a steady time, so blinking is restarted when
                    // the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays through the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1586613017_8591b3327e_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioPlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the slot was null, so the refresh animation never keeps spinning
                // after an expand reply.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable hides the statusText field. It holds a PlaylistStatus name and
                // must match a constant exactly, or valueOf throws.
                String statusText = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only ERROR_EXPANDING has an effect: it stops the refresh animation. Other
                    // statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time label's visibility. The paused state starts the timer, and the
     * Stopped, Playing and Preparing states stop it and force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Reads the service position, updates the seek bar and label, and reposts itself after 1000 ms
     * while the service reports playing; once playback stops, the chain ends at the next run. A
     * position of -1 means no position and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                int position;
                String positionText;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    }
                    else {
                        // Here the seek bar receives -1 directly, while the label shows "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the time label's view queue carries the repost
                        // instead.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef. serviceBound is set before
            // syncPlaybackUi, which works only once audioService is set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // If the service is already paused on this playlist when the bind finishes, blinking
            // resumes at once.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's playlist
                // with autoplay off. A service holding the same playlist is kept as is, and the
                // activity and adapter switch to the service's instance so they share its index
                // and state. A service on a different playlist is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending autoplay track from the launch intent wins over playFirstOnLoad. Both
                // are cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected first and the activity's own cache file is merged into it
            // afterwards, so the merge targets the selected cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1586613017_8591b3327e_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only cacheHelper is cleared; audioCacheService keeps its reference.
            cacheHelper = null;
        }
    };

    /**
     * Ids for the managed dialogs that showDialog and removeDialog use: DIALOG_SHOWING_TRACK_INFO
     * is the progress dialog shown while info is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_SHOWING_TRACK_INFO = 3;

    /**
     * The item whose info is being fetched. It is non-null from the menu choice until a result or
     * cancellation clears it, and it is saved so onCreate can tell that a fetch was interrupted.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * The argument is a foreground color: onToolbarSwatchReady passes its font color and onCreate
     * passes -1. With -1 the text color of the toolbar theme is used; if that attribute does not
     * resolve, themeColor keeps its previous value. The result tints the play, pause and stop
     * icons, the title and the time label.
     */
    private void applyThemeColors(int window_bg_color) {
        if (window_bg_color == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                window_bg_color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = window_bg_color;
            }
        }
        else {
            themeColor = window_bg_color;
        }
        themeAccentColor = themeColor;

        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The type and position are stored before anything else, because the rationale dialog and
     * onRequestPermissionsResult read them later. With the permission already granted, the
     * ringtone is set at once and the pending pair is cleared.
     */
    private void requestStoragePermissionAndSet(int ringtone_type, int position) {
        pendingRequestType = ringtone_type;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message;
                message = getString(R.string.file_save_permission_request);
                // Shown when Android says a rationale should be given. OK requests the permission,
                // and cancel, back or tapping outside drop the pending request.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1586613017_8591b3327e.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtone_type);
            }
        }
        else {
            // Request codes 1-3 map to ringtone types 1, 2 and 4.
            switch (ringtone_type) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared only on this granted path; the request paths above leave
            // it for the permission result.
            pendingRequestType = -1;
            pendingItemPosition = -1;
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions, as an adapter may report for a row that is gone, are ignored.
        if (position < 0) return;
        playTrack(position);
        getRadioEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586613017_8591b3327e");
    }

    /**
     * Each entry stores an action as its group id and the row position as its item id;
     * onContextItemSelected reads both back. Groups: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, which setRingtone checks again for type 1.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1586613017_8591b3327e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, adds the uri for
     * remote items, and formats the result into listening_to. Example: title "Song", no album,
     * artist "A", year "1999", remote uri "u" gives "Song (A, 1999) u". Without a title only the
     * uri is used; a null item inserts an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String found = item.title;
            // No title: the uri stands in alone, with no parenthesis and no remote suffix, and a
            // missing uri leaves the text empty.
            if (found == null || found.length() <= 0) {
                found = item.uri;
                if (found != null && found.length() > 0) {
                    trackTitle = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundYear = year != null && year.length() > 0;

                // Comma separators go only between parts that are present, so the parenthesis
                // never starts or ends with a comma.
                if (foundAlbum || foundArtist || foundYear) {
                    found = found + " (";
                    if (foundAlbum) {
                        found = found + album;
                        if (foundArtist) {
                            found = found + ", " + artist;
                        }
                        if (foundYear) {
                            found = found + ", " + year;
                        }
                    }
                    else {
                        if (foundArtist) {
                            found = found + artist;
                            if (foundYear) {
                                found = found + ", " + year;
                            }
                        }
                        else if (foundYear) {
                            found = found + year;
                        }
                    }
                    found = found + ")";
                }
                if (item.isRemote()) {
                    // found already holds a non-empty title here, so the uri is always separated
                    // by a space.
                    if (found.length() > 0) {
                        found = found + " ";
                    }
                    found = found + item.uri;
                }
                trackTitle = found;
            }
        }
        String text = getString(R.string.listening_to, trackTitle);
        return text;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by requestWriteSettingsAndSet.
     * If the right was granted, the pending ringtone request continues to the storage permission
     * step; otherwise it is dropped. Every code still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemPosition != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingItemPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this activity's playlist to the service and sends its current index, or 0 without
     * a playlist. Prev and next go through the service only when it holds this playlist; otherwise
     * they move the local cursor and redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(intent);
                getRadioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586613017_8591b3327e");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles repeat modes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each and
            // showing a toast.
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
     * The item id is the playlist position and the group id the action. Cases that need the
     * service only assign intent, and a single startService after the switch sends it. Every known
     * group returns true even when its guard skipped the work; unknown groups and an id of -1 go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        boolean handled = false;
        if (position != -1) {
            Intent intent = null;
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem contextAudioItem = playlist.getItem(position);
                        if (contextAudioItem != null) {
                            gettingTrackItem = contextAudioItem;
                            // showDialog leads to onPrepareDialog, which starts the fetch for
                            // gettingTrackItem.
                            showDialog(DIALOG_SHOWING_TRACK_INFO);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String listeningToText = getListeningToText(shareItem);
                                // A share text that came out empty falls back to the app name.
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, AppTheme.getAppName(this, themeStyleId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 1:
                    if (showRingtoneOption) {
                        // The write-settings right is checked first. When it is missing,
                        // requestWriteSettingsAndSet asks for it, and onActivityResult then
                        // continues to the storage permission step.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and log the same analytics event.
                case 14:
                case 15:
                    playTrack(position);
                    getRadioEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586613017_8591b3327e");
                    break;
                // Pause and stop act only when the row is the service's current item on this same
                // playlist; otherwise the choice does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isMatch && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isMatch && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                // Stops playback directly if the row is playing, then resets its cache status to
                // NONE. The list is redrawn only when something changed; a match with no bound
                // cache service still counts as changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isMatch && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(position), CacheItem.CacheState.NONE);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            // When the cache service is not bound, a DELETE intent is sent to it
                            // instead of calling it directly.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", cacheItem.uri);
                            }
                            else {
                                audioCacheService.delete(cacheItem.uri);
                            }
                        }
                    }
                    break;
                // Downloads the track and plays it afterwards. The play PendingIntent carries the
                // index, player type, playlist id, manager prefix and title, plus a nested
                // PendingIntent that reloads the saved playlist file. Each PendingIntent gets a
                // fresh IdGenerator request code; PendingIntents are matched by intent and request
                // code but not by extras, so equal codes would reuse an earlier one's extras.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            int notificationId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String notificationMessage = cacheItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1586613017_8591b3327e_PlaylistManager.getPackagePrefix());
                            if (notificationMessage != null && !notificationMessage.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", notificationMessage);
                            }
                            Intent loadIntent = Shoutcastradio_1586613017_8591b3327e_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1586613017_8591b3327e_playlist.json");
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent requestIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (requestIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, true, requestIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", cacheItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", requestIntent);
                                    startService(downloadIntent);
                                }
                                getRadioEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586613017_8591b3327e");
                            }
                            else {
                                // A null PendingIntent means no download starts, and the user gets
                                // a toast.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without autoplay, directly or by a DOWNLOAD intent with AUTOPLAY false
                // when the cache service is not bound; live streams and items that are not
                // downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            }
                            else {
                                audioCacheService.startDownload(cacheItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (intent != null) {
                startService(intent);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The mode goes onto the activity's playlist and, separately, onto the service's playlist,
     * since the two may be different objects. The name is saved under PLAYLIST_MODE with commit,
     * which writes synchronously, so getShuffleMode reads it back at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setRepeatMode method, and the activity's playlist gets
     * it as a field. The name is saved under REPEAT_MODE, which getRepeatMode prefers over both.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. The cancel
     * listener covers back and tapping outside, so every way of closing the dialog reaches a
     * callback.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, confirmListener);
        builder.setNegativeButton(android.R.string.cancel, confirmListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Called from the stream task's callback. The task and pending item are cleared at once so
     * onSaveInstanceState stops saving the fetch, and the dialog swap is posted to the main
     * thread: the progress dialog is removed before the info dialog is shown.
     */
    private void showShoutcastTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_SHOWING_TRACK_INFO);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setShoutcastTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcastText;
        // StreamMetadata.empty() is compared by reference, so only that exact instance counts as
        // having no data. Example: an item titled "Station" with song "Track" gets the title
        // "Station", two line separators, then "Track".
        if (info != null && info != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Five lines: online or offline (status nonzero means online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Tag fields are cleared so values from an earlier file info dialog do not appear in a
        // stream dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The tag task's callback clears the task and pending item, then posts displayTagTrackInfo to
     * the main thread.
     */
    private void showTagTrackInfo(final AudioItem item, final AudioItem tags) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    displayTagTrackInfo(item, tags);
                }
            });
        }
    }

    /**
     * A null tags value, as after a failed asset open, shows only the item's title and
     * description. An empty tag title also falls back to the item title; null album, artist or
     * year are treated as absent by onPrepareDialog.
     */
    private void displayTagTrackInfo(AudioItem item, AudioItem tags) {
        removeDialog(DIALOG_SHOWING_TRACK_INFO);
        trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * When the service holds another instance of the same playlist, its current index is carried
     * to the new one: the service's index is kept if it still points at the current item,
     * otherwise the item is looked up by identity and then by uri. Example: current item at index
     * 3 in the old list and 5 in the new one gives index 5. The new playlist then takes the
     * service's state and is handed to it; a different playlist in the service returns early and
     * is left untouched.
     */
    private void syncAudioPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The comparison is with the playlist field, not newPlaylist, so callers set the
                // field first, as the receiver does.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that could not be found (-1) leaves the new playlist's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each condition is required: a bound cache service, a non-empty name, and an existing file in
     * the cache directory.
     */
    boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1586613017_8591b3327e_activity_title);

        // The stub is replaced by the radio controls layout. An inflated id of -1 (View.NO_ID)
        // lets the inflated view keep its own id from the layout.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            int inflatedId = -1;
            viewStub.setInflatedId(inflatedId);
            final View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after inflation, because they belong to the layout the
        // stub just inflated.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeStyleId == -1) {
            themeStyleId = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog content and flags. A saved pending item marks an interrupted fetch,
        // which later decides the load's max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // When the manager is idle, the playlist source is chosen here. An expandable playlist
        // loads the saved file with a max age of 86400000 ms (one day); a max age of 0 is passed
        // instead when an info dialog is showing or its fetch was interrupted.
        if (!Shoutcastradio_1586613017_8591b3327e_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586613017_8591b3327e_track_types, R.array.Shoutcastradio_1586613017_8591b3327e_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long expiry;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    expiry = 86400000L;
                }
                else {
                    expiry = 0;
                }
                startPlaylistLoad(expiry);
            }
            else {
                // A playlist that is not expandable is built here from the four resource arrays
                // and shown at once. Repeat starts OFF while shuffle comes from getShuffleMode.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1586613017_8591b3327e/radio_playlist_57";
                final Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Shoutcastradio_1586613017_8591b3327e_track_files, R.array.Shoutcastradio_1586613017_8591b3327e_track_titles, R.array.Shoutcastradio_1586613017_8591b3327e_track_descriptions, R.array.Shoutcastradio_1586613017_8591b3327e_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedExpander.shuffleMode = shuffleMode;
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                this.playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes expandability, and a recreated
            // instance keeps its saved flags. The refresh animation resumes if an expand is in
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586613017_8591b3327e_track_types, R.array.Shoutcastradio_1586613017_8591b3327e_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1586613017_8591b3327e_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // The first tint comes from the toolbar theme; onToolbarSwatchReady may repaint it later.
        applyThemeColors(-1);
    }

    /**
     * The progress dialog's cancel stops the running info task and removes the dialog, so the next
     * showDialog creates a fresh one. The info dialog inflates trackInfoView for onPrepareDialog
     * to fill; OK or cancel clear showingTrackInfo so the dialog is not shown again after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling when no task exists leaves the dialog and pending item
                        // untouched.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_SHOWING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either pinned to the toolbar or removed. The refresh item stays only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now. A
     * three-argument overload in MivorioActivity completes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled with interruption and the pending item dropped. The
        // service reference is also dropped here; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat options need a playlist. Shuffle options do not, and they leave handled false, so
     * super also sees them. Share prefers the service's now-playing text plus the uri of a remote
     * item, then the playlist's current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                Playlist.RepeatMode repeatMode;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it when the expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getRadioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586613017_8591b3327e");
                handled = true;
                break;
            case R.id.goto_current_track:
                // This option always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                final boolean serviceRunning = audioService != null && audioService.hasTrack();
                String listeningToText = "";
                AudioItem shareItem;
                if (serviceRunning) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlaying);
                    }
                    shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + shareItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareItem = playlist.getCurrentItem();
                    listeningToText = getListeningToText(shareItem);
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppTheme.getAppName(this, themeStyleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and the playback state are written on each pause.
        // retainingInstance is reset after onRetainCustomNonConfigurationInstance has set it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills five sections: artist, album, year, stream info and description. A section with a
        // non-empty value shows its heading, divider and text; an empty one hides all three.
        // Nothing is filled unless the dialog is meant to be showing and its view was inflated.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is shown. The scrollTo is
                        // posted so it runs after layout, when the content height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_SHOWING_TRACK_INFO) {
            // Showing the progress dialog starts the fetch. Streams use StreamInfoTask unless
            // their uri equals lastBadHtml, in which case empty info is shown at once. Assets are
            // read through a file descriptor, and anything else by URL.
            final AudioItem trackItem = gettingTrackItem;
            // Without a pending item there is nothing to fetch. The progress dialog is then
            // removed in a posted runnable, not while it is being prepared.
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        // The pending item stays set while the fetch runs, so onSaveInstanceState
                        // keeps it and the task's callback has it.
                        gettingTrackItem = trackItem;
                        StreamInfoTask.Listener shoutcastListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata info) {
                                showShoutcastTrackInfo(trackItem, info);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showShoutcastTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                gettingTrackItem = trackItem;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year) {
                        // The tag values are wrapped in a new AudioItem that keeps the original
                        // uri, description and type, which displayTagTrackInfo reads.
                        AudioItem info = new AudioItem(trackItem.uri, title, trackItem.description, trackItem.type);
                        info.album = album;
                        info.artist = artist;
                        info.year = year;
                        showTagTrackInfo(trackItem, info);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths get the playlist folder as a prefix. Example: folder "music"
                        // and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    displayTagTrackInfo(trackItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are read from their uri by
                // LocalInfoTask.
                LocalInfoTask urlTask = new LocalInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_SHOWING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending type and map to ringtone types 1, 2 and 4 for
     * setRingtone. A denial does nothing, and the pending pair is cleared for every code,
     * including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart. An EXPANDED status expands again, SAVED
        // reloads the file with a one-day max age, and any other status does nothing.
        if (!playlistExpandable) return;
        AdManager.refresh();
        PlaylistStatus status = Shoutcastradio_1586613017_8591b3327e_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            long expiry = 86400000L;
            startPlaylistLoad(expiry);
        }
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only while a fetch is running. The scroll offset is taken from
     * the live view only while the info dialog shows; otherwise the key is left out and onCreate
     * defaults to 0. Keys here must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final AudioItem gettingInfo = gettingTrackItem;
        if (gettingInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);

        // bindPending blocks a second bind while the first is in flight. The START intent carries
        // player type 3, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and sets
        // the field back to null, so every start gets exactly one registration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not bound yet this returns early; onServiceConnected repeats the sync
        // once the bind completes.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, so two writes
        // do not overlap.
        if (playlistExpandable && !Shoutcastradio_1586613017_8591b3327e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are cleared so the next use looks them up again. stopRefreshAnimation also
        // clears any deferred animation request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Builds a playlist shell here with path, modes and owner but no tracks, and puts it in the
     * manager's static slot. The resource array ids, the file name and SAVE_AFTER_EXPANDING go in
     * the intent for the manager to use. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1586613017_8591b3327e_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1586613017_8591b3327e/radio_playlist_57";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        final Playlist expanderPlaylist = expander.build();
        Shoutcastradio_1586613017_8591b3327e_PlaylistManager.setLoadedPlaylist(expanderPlaylist);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1586613017_8591b3327e_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1586613017_8591b3327e_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1586613017_8591b3327e_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1586613017_8591b3327e_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586613017_8591b3327e_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound, a playlist exists, and the service holds that same
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getAppPreferences() {
        // A fixed preferences file name, unlike getPreferences in restoreListPosition and
        // saveListPosition, which uses the activity's own file.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved preference wins, then the activity's playlist, then the service, then SEQUENTIAL.
     * valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A saved preference wins, then the playlist's mode, then OFF. valueOf throws on a stored
        // name that is not a RepeatMode constant.
        String savedMode = getAppPreferences().getString("REPEAT_MODE", null);
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With no saved index the list scrolls to the top (0).
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        int firstVisiblePosition;
        if (layoutManager != null) {
            // -1 (no row fully visible) is saved as 0. The playback state and current index are
            // saved with it, and playbackState must be non-null when a playlist exists.
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and reused afterwards by swapping its playlist, which keeps
        // the RecyclerView's adapter stable.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1586613017_8591b3327e));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean playThisPlaylist;
            if (autoPlayTrack >= 0) {
                playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; && binds tighter than ||. Example: a service paused on this playlist
                // is not restarted. The pending index is consumed even when nothing plays.
                if (audioService.isStopped() || audioService.isPaused() && !playThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!playFirstOnLoad) {
                // playFirstOnLoad is already false here, so returning early skips nothing.
                return;
            }
            else {
                playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playThisPlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1586613017_8591b3327e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586613017_8591b3327e_playlist.json");
        // The manager receives the playlist through its static slot and not through the intent, so
        // the slot is set before the service starts.
        final Playlist loadedPlaylist = playlist;
        Shoutcastradio_1586613017_8591b3327e_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
        startService(intent);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for type 1. The item, folder and type then go to SetRingtoneService, which
     * answers through SetRingtoneReceiver's actions.
     */
    private void setRingtone(int position, int ringtone_type) {
        if (!isExternalStorageMounted()) {
            final String typename = getRingtoneTypeName(ringtone_type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typename), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String typename = getRingtoneTypeName(ringtone_type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typename), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtone_type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(final String message) {
        // A null or empty message shows nothing; otherwise the shared toast is created once and
        // then reused.
        if (message != null && message.length() > 0) {
            final Context context = this;
            if (toast == null) {
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startPlaylistLoad(long update) {
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586613017_8591b3327e.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1586613017_8591b3327e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586613017_8591b3327e_playlist.json");
        // The max age is in milliseconds; callers pass one day or 0.
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", update);
        startService(intent);
    }

    /**
     * Without a menu item yet, the request is kept in startProgressWhenActionReady, and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean delayAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayAnimation = false;
        }
        this.startProgressWhenActionReady = delayAnimation;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is re-read only when
     * trackTitleView is null, as after onStop or playTrack cleared it. Each call while playing
     * posts progressRunnable again.
     */
    private void syncPlaybackUi() {
        if (audioService == null) return;
        if (!isPlaylistActive()) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int position = audioService.getPosition();
            String timeText = "0:00";
            if (position != -1) {
                timeText = TimeFormatter.format(position);
            }
            setTimeText(timeText);
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no view exists, so it is saved with the instance state and
        // shown again after recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing on this playlist; exactly one of the two
        // buttons is visible at a time.
        boolean showPause = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves first. The adapter lookup then rejects a position with no item
            // before the service is touched, and a missing service also stops here.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }
        if (item == null) return;

        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The PLAY intent carries the index. If the service is not bound yet, the same intent is
        // used to bind, and onServiceConnected syncs the UI when the bind completes.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", position);
        startService(intent);
        // Cleared so syncPlaybackUi reloads the title for the new track.
        trackTitleView = null;
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings right, so this returns true.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) ok = false;
        }
        return ok;
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new, and neither does one equal to lastBadHtml.
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Stores the pending pair, then offers the system write-settings screen for this package. The
     * result comes back to onActivityResult with request code 50; declining clears the pair.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        pendingRequestType = type;
        pendingItemPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = false;
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }
        return mounted;
    }

    private String getRingtoneTypeName(final int type) {
        int resId;
        // Only ringtone types 1, 2 and 4 are accepted; any other value throws, including the
        // request type 3, which callers map to 4 first.
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static String getRadioEventName() {
        // Always returns "radio_event".
        final String string = "Radio".toLowerCase();
        return string + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int toolbar_bg_color, int font_color) {
        // A background of -1 keeps the controls' color as it is, but the font color is always
        // applied through applyThemeColors.
        if (toolbar_bg_color != -1) {
            toolbarColor = toolbar_bg_color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(font_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by MivorioActivity to set the content; the controls stub and the RecyclerView
        // that onCreate looks up are in this layout.
        setContentView(R.layout.audio_main);
    }
}
