/*
 * Runs a radio playlist screen: it shows the stations in a list and sends play, pause, stop,
 * previous and next requests to a bound AudioService. It also handles context menu actions for
 * sharing, track details, ringtone sounds and download caching. Radio239298_PlaylistManager loads
 * and expands the playlist in the background and reports back through local broadcasts. The
 * service reports playback state the same way, and the receivers update the title, the time, the
 * seek bar and the buttons. The activity and the service share one playlist object whenever both
 * hold the same list. onStart binds the service and registers the receivers, and onStop undoes
 * both and saves the playlist.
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
 * The activity is the click listener for the transport buttons. It is also passed three times to
 * the PlaylistAdapter built in refreshTrackList, where it receives row taps and builds each row's
 * context menu.
 */
public class Radio239298 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from AppTheme.getThemeId,
     * and the share actions pass it to AppTheme.getAppName when they build their fallback text.
     */
    int themeColor = -1;
    /**
     * Holds the ringtone kind a permission request is waiting on: 1 for ringtone, 2 for
     * notification, 3 for alarm. -1 means nothing is pending. Every outcome of the request resets
     * it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist index that goes with pendingPermissionType. It is kept while the user is away
     * on a permission prompt or the settings screen, so the chosen track can be applied when the
     * result comes back.
     */
    private int pendingPermissionItem = -1;
    /**
     * Replaced with the saved play mode from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle, whether or not the view existed at the time. The
     * receivers compare it with the no_track string before they blank the title. It is saved in
     * instance state and shown again in onCreate.
     */
    private String statusText;
    private View trackInfoView;

    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set only when the options menu is built with needRefreshAction true. While it is null,
     * showRefreshAction can only defer the progress animation through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * The activity's playlist. When the service already holds the same list, onServiceConnected
     * swaps in the service's instance, so the adapter, the activity and the service all point at
     * one object.
     */
    private Playlist playlist = null;
    /**
     * When set, the first track is played once the service and the playlist are both ready. It is
     * only consumed here and is reset to false in onCreate.
     */
    private boolean autoPlayPending = false;
    /**
     * The AutoPlayTrack index from the launching intent, or -1. It takes priority over
     * autoPlayPending and is cleared once it has been used, so the track is not started again.
     */
    private int autoPlayTrackIndex = -1;
    private Toast toast = null;
    /**
     * Starts at a fixed value and is replaced by applyToolbarColors whenever it gets a theme or
     * swatch color. It tints the transport buttons and the title and time text.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor in applyToolbarColors through ThemeUtils.getSecondaryColor. When
     * the toolbar theme attribute does not resolve, it keeps primaryColor's value.
     */
    private int secondaryColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Filled in onServiceConnected and cleared in onDestroy. Every use checks it for null, because
     * clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService = null;
    /**
     * serviceBound is true between connection and onStop. bindingRequested is set as soon as
     * bindService is called, which keeps onStart from binding a second time while a bind is still
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private boolean cacheServiceBound = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. Share starts enabled and the three sound kinds start
     * disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Set by cacheServiceConnection. When it is null, the caching actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private TrackInfoCache playlistLoadTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * The track details shown by the info dialog. showTrackInfo fills them, onPrepareDialog reads
     * them, and they are saved in instance state so the dialog can be rebuilt after re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Flipped on every tick of titleBlinkTask, so the time view switches between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * The handler is created with the activity, so it posts to the main thread's looper. Dialog
     * and error work from the info tasks goes through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The item whose details are being fetched. It is saved as a Parcelable while a fetch is in
     * progress, so a re-created activity knows it was showing track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction = false;
    /**
     * Records a showRefreshAction call made before the menu existed. onCreateOptionsMenu starts
     * the progress animation when it sees this flag.
     */
    private boolean startProgressWhenReady = false;
    private boolean retainingInstance = false;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly in onCreate.
     */
    private boolean playlistExpandable = false;
    private static boolean isFirstLoad = true;
    /**
     * Static, so every instance shares one checker. isParentReachable queries it with the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK button and cancel
     * both clear it, and it is saved so rotation can restore the dialog.
     */
    boolean showingTrackInfo = false;
    /**
     * The vertical scroll of the description view. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The task that is fetching details for pendingTrackInfoItem. Cancelling the progress dialog
     * or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI compared by isNewErrorHtml: live-stream details are fetched only for a URI that
     * differs from this value. Being volatile, a write from any thread is visible to the next
     * read.
     */
    volatile String lastBadHtml;
    /**
     * Group ids for context menu entries. onCreateItemContextMenu tags each entry with one of them
     * and puts the row's playlist index in the item id. onContextItemSelected chooses its action
     * by group and uses the id as the index.
     */
    private static final int CONTEXT_MENU_GROUP_ID_PLAYLIST_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_PLAYLIST_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_PLAYLIST_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_PLAYLIST_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_PLAYING = 14;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_QUEUED = 15;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_DELETE = 18;
    private static final int CONTEXT_MENU_GROUP_ID_CACHING_REMOVE = 19;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int INTENT_CODE_ALLOW_WRITE_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_ID_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_ID_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_ID_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_ID_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_ID_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_ID_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_ID_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_ID_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_ID_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_ID_BAD_HTML = "LastBad7Html";
    private static final String SAVE_ID_STATUS_TEXT = "StatusText";
    private static final String SAVE_ID_START_PROGRESS_WHEN_VISIBLE = "StartProgressWhenActionReady";
    private static final String SAVE_ID_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_ID_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Receives the playlist manager's broadcasts. It is registered in onStart and unregistered in
     * onStop, so results that arrive while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old copy. A service with no playlist counts as a match, so it
                // adopts the newly loaded list.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat and shuffle choices override whatever the loaded file contains,
                // so the user's setting survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager publishes its result through a static field. If the field is null,
                // the broadcast changes nothing.
                Playlist loadedPlaylist = Radio239298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    setCurrentPlaylistInfo(loadedPlaylist, repeatMode, playlistMode);
                    // Copies the service's current track and state onto the new list and hands the
                    // list to the service when one is bound. The list is then shown, saved back to
                    // the JSON file, and given to the service again if it was playing the old
                    // copy.
                    transferPlaybackState(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the time and buttons for the new list. A paused track starts the
                    // blinking time display again.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTask != null)
                            titleBlinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, the playlist is expanded from the resource
                // arrays instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but the list is not saved here, because
                // refreshPlaylist asked the manager to save after expanding. The refresh progress
                // is hidden even when no playlist arrived.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio239298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    setCurrentPlaylistInfo(loadedPlaylist, repeatMode, playlistMode);
                    transferPlaybackState(playlist);
                    refreshTrackList();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed here
            } else if ("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the refresh progress. Other
                // statuses are ignored.
                final String statusString = intent.getStringExtra(
                        "com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name, since valueOf throws on
                    // any other string. A missing extra is skipped by the null check above.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Replaces the activity's playlist with the loaded one and then overwrites its repeat and
         * shuffle modes. The caller reads both modes before this runs.
         */
        private void setCurrentPlaylistInfo(final Playlist loadedPlaylist,
                                            final Playlist.RepeatMode repeatMode,
                                            final Playlist.ShuffleMode playlistMode) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = playlistMode;
        }
    }

    /**
     * Registered nowhere in the shown code, and it does nothing when it receives a broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both broadcasts are received, but neither needs handling here.
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Drops every broadcast unless the service holds this activity's playlist, so playback of
     * another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing and Playing stop the blinking and force the time view visible,
                    // because a blink tick may have left it invisible. Preparing also resets the
                    // seek bar and the time to zero before the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinkTask != null && currentTimeView != null) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinkTask != null && currentTimeView != null) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause hides the pause button and starts the time display blinking. The
                    // blinking continues until a later Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinkTask != null)
                            titleBlinkTask.start();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset to
                        // zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinkTask != null && currentTimeView != null) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked when playback stops, unless it already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row so the highlight and state of the current track match the new
                // state. This relies on recyclerView having been set in onCreate.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is an int read from the extra, 0 if absent. The time text is always
                // updated, and the seek bar only when it exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is replaced with "" while
                // the service is stopped and the title is not already no_track, so a stopped
                // player does not show a stale track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A missing message leaves the title
                // unchanged.
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each tick toggles the time view, so a paused track blinks its elapsed time. BlinkTimer
     * schedules the ticks. The task is started on pause and stopped on Preparing, Playing and
     * Stopped.
     */
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Connecting makes the playlist consistent between the activity and the service, then runs any
     * autoplay request that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The binder carries a reference to the service. The reference may resolve to null, so
            // every step below checks audioService.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTask != null)
                    titleBlinkTask.start();
            }
            Playlist playlistFromService = null;
            // If the service holds no tracks, it takes this playlist without autoplay. If it holds
            // the same list, the activity adopts the service's instance and gives it to the
            // adapter, so both see the same current index and state.
            if (playlist != null && audioService != null) {
                playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending, which plays index 0.
                // Both are cleared afterwards, so a reconnection does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service first selects the shared cache file and then merges this
     * activity's cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio239298_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Dropping playlistLoadTask together with the flag means nothing keeps a reference
            // into a disconnected cache.
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Builds the share text. The title is followed by whichever of artist, album and year are
     * present, in parentheses. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". A remote item appends its URI. An item without a title uses its URI alone.
     */
    private String buildTrackTitle(AudioItem item) {
        String titleString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear)
                                title += ", " + year;
                        } else {
                            if (hasYear)
                                title += year;
                        }
                    }
                    title += ")";
                }
                titleString = title;
                if (item.isRemote()) {
                    if (titleString.length() > 0) {
                        titleString += " ";
                    }
                    titleString += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    titleString = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when no title part
        // was found.
        return getString(R.string.listening_to, titleString);
    }

    /**
     * Returning from the write-settings screen retries the ringtone flow with the remembered type
     * and index if the permission is now granted. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case INTENT_CODE_ALLOW_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingPermissionItem != -1) {
                        setAsRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the transport buttons. play, pause and stop act only when the service is bound. prev
     * and next also work without playback, by moving the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The playlist is handed to the service before the play request, so the
                    // request plays this list. TRACK_INDEX is the current index, or 0 when there
                    // is no playlist. The intent targets the service's own class with its own play
                    // action.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio239298");
                }
            } break;

            case R.id.pause: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } break;

            // When this list is playing, the service moves to the previous track. Otherwise only
            // the playlist cursor moves and the list is redrawn to show the new current row.
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } break;

            // Mirrors prev. The local cursor advances with the MANUAL reason, which lets Playlist
            // distinguish a user step from an automatic one.
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, which
            // getPlaylistMode reads from preferences first.
            case R.id.indicator_shuffle: {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } break;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode counts
            // as OFF, so the first tap selects ONE_TRACK.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            } break;

            default:
                break;
        }
    }

    /**
     * The group id chooses the action and the item id is the playlist index, because both were set
     * that way in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // An id of -1 carries no index, so the base class handles that item.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // The three sound kinds each pass their type code 1, 2 or 3 on. If system settings are
            // writable, the flow goes straight to the storage-permission step. Otherwise the user
            // is first asked to allow writing settings.
            case CONTEXT_MENU_GROUP_ID_PLAYLIST_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_PLAYLIST_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_PLAYLIST_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // Shares the selected row's text as plain text through ACTION_SEND. A missing playlist
            // or item shows a matching error toast instead.
            case CONTEXT_MENU_GROUP_ID_PLAYLIST_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    int errorNumber = 0;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String trackTitle = buildTrackTitle(item);
                            // If the built text is empty, the app name is used in the listening_to
                            // string.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            errorNumber = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorNumber = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorNumber, Toast.LENGTH_LONG).show();
                    }
                }
            } break;

            // Rows that are already playing or queued are simply played.
            case CONTEXT_MENU_GROUP_ID_CACHING_PLAYING:
            case CONTEXT_MENU_GROUP_ID_CACHING_QUEUED:
                playTrack(id);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio239298");
                break;

            // Only downloadable, non-live items qualify. A play request for the service is wrapped
            // in a PendingIntent and given to the cache, which can start playback once the
            // download is ready. It carries the index, playlist id, manager prefix and optional
            // title.
            case CONTEXT_MENU_GROUP_ID_CACHING_PLAY:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int serviceIntentId = IdGenerator.next();
                        final Playlist playlistCopy = playlist;
                        final String title = item.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null,
                                Radio239298.this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }
                        serviceIntent.putExtra(
                                "com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio239298_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                        }

                        // A second PendingIntent, built to reload the playlist file, is embedded
                        // in the play request. Each PendingIntent gets its own IdGenerator value
                        // as request code.
                        final Intent loadIntent = Radio239298_PlaylistManager.createLoadIntent(
                                Radio239298.this, "Radio239298_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(
                                Radio239298.this,
                                IdGenerator.next(),
                                loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(
                                Radio239298.this,
                                serviceIntentId,
                                serviceIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // URI, autoplay set to true and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio239298");
                        } else {
                            Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Only records the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog, which reads pendingTrackInfoItem.
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_CACHING_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Pause and stop apply only when the service plays this list and the row is its
            // current track. Autoplay is turned off first so the service does not start another
            // track on its own.
            case CONTEXT_MENU_GROUP_ID_CACHING_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_CACHING_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the track that is playing, playback is stopped before its cache status is reset
            // to NONE. Other rows just have their status reset. The list is redrawn only when a
            // status was actually changed.
            case CONTEXT_MENU_GROUP_ID_CACHING_DELETE: {
                boolean updateAdapter = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService
                                    .setStatus(playlist.getUri(id), CacheItem.CacheState.NONE);
                        }
                        updateAdapter = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .setStatus(
                                            playlist.getUri(id), CacheItem.CacheState.NONE);
                            updateAdapter = true;
                        }
                    }
                    if (updateAdapter) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } break;

            // Like CACHING_PLAY but without autoplay. A bound cache starts the download directly.
            // Otherwise the cache service is started with AUTOPLAY set to false.
            case CONTEXT_MENU_GROUP_ID_CACHING_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
            } break;

            // Deletes the cached copy of the row's URI, either directly or through a DELETE intent
            // when the cache service is not bound.
            case CONTEXT_MENU_GROUP_ID_CACHING_REMOVE: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                    item.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
            } break;

            // Groups this class does not know go to the base class. Every handled group returns
            // true, even when its guards skipped the action.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio239298_activity_title);

        // Fills the stub with the radio control layout. NO_ID lets the inflated root keep its own
        // id, such as music_controls, which onToolbarSwatchReady looks up. If inflation yields
        // nothing, the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route to onClick. The lookups only run when the fields are still
        // null.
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

        // recyclerView is required from here on. refreshTrackList, playTrack and the receivers
        // read it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTheme.getThemeId(this);
        }

        boolean previouslyShowingTrackInfo = false;
        // A pending fetch counts as showing track info. This makes the later load use a zero max
        // age instead of waiting for a playlist older than a day.
        if (savedInstanceState != null) {
            previouslyShowingTrackInfo = savedInstanceState.getBoolean(SAVE_ID_SHOWING_TRACK_INFO);
            showingTrackInfo = previouslyShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_ID_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_ID_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                previouslyShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_ID_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_ID_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_ID_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_ID_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_ID_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_ID_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_ID_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_ID_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_ID_START_PROGRESS_WHEN_VISIBLE);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_ID_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_ID_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent onCreateIntent = getIntent();
        // The autoplay index is read only on a fresh start. A re-created activity ignores it, so
        // rotation does not restart playback.
        if (onCreateIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = onCreateIntent.getIntExtra("AutoPlayTrack", -1);
            onCreateIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file. The max
        // age is 0 ms while track info is shown and 86400000 ms (24 hours) otherwise. A plain
        // playlist is built directly from the resource arrays.
        if (!Radio239298_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio239298_track_types,
                    R.array.Radio239298_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load playlist (if needed)
                loadPlaylist(
                        showingTrackInfo || previouslyShowingTrackInfo
                                ? 0L : 86400000L
                );
            } else {
                // The expander builds a playlist from the file, title, description and type arrays
                // under the fixed path, with the saved shuffle mode and repeat OFF. The owner
                // class name is this activity's.
                final Playlist.PlaylistExpander playlistFromResources = new Playlist.PlaylistExpander(this);
                playlistFromResources.path = "Radio239298/radio_playlist_48";
                final Playlist.PlaylistExpander playlistExpander = playlistFromResources.addTracks(this,
                        R.array.Radio239298_track_files,
                        R.array.Radio239298_track_titles, R.array.Radio239298_track_descriptions,
                        R.array.Radio239298_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, its result arrives later by broadcast. Only a fresh start
            // recomputes expandability, and a running expansion shows the refresh progress at
            // once.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio239298_track_types,
                        R.array.Radio239298_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio239298_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its color from the toolbar theme.
        // onToolbarSwatchReady later calls it again with a real color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll. Both OK and cancel clear
                // showingTrackInfo, so the dialog is not restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while details load. Cancelling it cancels the
                // task and removes the dialog, so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown in the toolbar with its own icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio239298_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled and the item and service references dropped before the base class
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshTrackList can restore it
            // when the new list arrives.
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio239298");
                handled = true;
                break;

            // The shuffle items leave handled false, so onOptionsItemSelected of the base class
            // still runs for them.
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            // The repeat items act only when a playlist exists. Otherwise they also fall through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The service's now-playing text is preferred when it has a track and the text is not
            // no_track. A remote track appends its URI. Without service playback, the playlist's
            // current item is used. The app name is the last fallback.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackTitle(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppTheme.getAppName(this, themeColor));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            default:
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row, the playback state and the current track in the
        // activity's preferences every time the screen is paused.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For track info it fills the dialog from the trackInfo fields, and
     * for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Each of artist, album, year, shoutcast and description is shown with its heading
                // and divider only when the text is non-empty. Otherwise all three views are GONE.
                // A missing title is replaced with track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out. Scrolling earlier could be cut short because the content is
                                // not measured yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Asset items are read through an AssetFileDescriptor and other local items by
                // URI. Live streams go to StreamInfoTask only when their URI differs from
                // lastBadHtml. Otherwise the dialog shows empty metadata at once.
                final AudioItem itemToLoad = pendingTrackInfoItem;
                if (itemToLoad != null) {
                    if (!itemToLoad.type.isLiveStream()) {
                        pendingTrackInfoItem = itemToLoad;
                        Radio239298TrackInfoCallback callback = new Radio239298TrackInfoCallback(this, itemToLoad);
                        if (itemToLoad.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                // The playlist folder is prefixed when set. For example, folder
                                // "radio" and URI "a.mp3" open "radio/a.mp3".
                                String fileName = itemToLoad.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exceptionOrError) {
                                exceptionOrError.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio239298AssetErrorRunnable(Radio239298.this, itemToLoad));
                                }
                            }
                        } else {
                            final LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                            trackInfoTask = localInfoTask;
                            localInfoTask.execute(new String[]{itemToLoad.uri});
                        }
                    } else {
                        boolean isNewError = isNewErrorHtml(itemToLoad.uri);
                        if (isNewError) {
                            pendingTrackInfoItem = itemToLoad;
                            Radio239298StreamInfoCallback callback = new Radio239298StreamInfoCallback(this, itemToLoad);
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{itemToLoad.uri});
                        } else {
                            showTrackInfo(itemToLoad, StreamMetadata.empty());
                        }
                    }
                } else if (mainHandler != null) {
                    // A request with no item posts a runnable that handles the no-item case on the
                    // main thread.
                    mainHandler.post(new Radio239298NoItemRunnable(Radio239298.this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Request codes are the pending type from setAsRingtoneWithPermission, and code 3 (alarm)
        // maps to RingtoneManager.TYPE_ALARM. Only the first result is read, since a single
        // permission was requested.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited. An EXPANDED status re-runs the expansion, a
        // SAVED status reloads the file if it is more than 24 hours old, and other statuses change
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus loadState = Radio239298_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (loadState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The Parcelable item is written only during a fetch. Its presence on restore makes
        // onCreate treat track info as showing.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(SAVE_ID_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(SAVE_ID_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVE_ID_SHOWING_TRACK_INFO, showingTrackInfo);
        // The description scroll is read from the live view at save time and stored only while the
        // dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(SAVE_ID_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVE_ID_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVE_ID_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVE_ID_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVE_ID_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVE_ID_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVE_ID_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVE_ID_START_PROGRESS_WHEN_VISIBLE, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVE_ID_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVE_ID_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVE_ID_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The saved play mode is read again on every start, so a change made elsewhere applies
        // here.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
        // needed. bindingRequested prevents a second bind before the connection callback arrives.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, so a start never registers a receiver twice.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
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
            intentFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the current position and buttons right away when the service is already connected.
        // Otherwise onServiceConnected does it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, in which case it writes the file itself.
        if (playlistExpandable
                && !Radio239298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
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
        // The cached views are cleared, so setTrackTitle and the Stopped case look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        // -1 means no swatch. Then only the text and button colors are reapplied with the given
        // theme color.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the service position once a second while the service is playing. A position of -1
     * shows "0:00". The runnable reposts itself on the seek bar, or on the time view when there is
     * no seek bar, and stops when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the JSON file, passing the age limit in milliseconds as
     * MAX_AGE_MILLISECS. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ifOlderThanMillisecs) {
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.action.LOAD", null, this,
                Radio239298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                "Radio239298_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMillisecs);
        startService(intent);
    }

    /**
     * Called when a fetch finishes. The task state is cleared at once, and the dialog work is
     * posted to the main handler because the caller may be on another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String title;
                    String shoutcastInfo;
                    // The identity check against StreamMetadata.empty() treats the shared empty
                    // instance like null: only the item title is shown, with no stream block.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        title = item.title;
                        shoutcastInfo = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        // A song title is placed after two line separators. For example, item
                        // "Jazz" and song "Tune" give "Jazz", a blank line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // The stream block lists, one per line, the status, current and unique
                        // listeners, peak, maximum and bitrate. status 0 shows offline and any
                        // other value online.
                        String renderedText = getString(
                                metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastInfo = renderedText;
                    }

                    // Album, artist and year are cleared, so onPrepareDialog hides those rows. The
                    // description comes from the item and the scroll starts at the top.
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. A null URI always gives false.
     */
    private boolean isNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Checks that the cached copy of a track still exists on disk.
    private boolean isCachedFileValid(String fileName) {
        // Needs a bound cache service and a non-empty file name. The file is looked up in the
        // cache service's directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void transferPlaybackState(final Playlist newPlaylist) {
        // If the service's playlist is this activity's own object, only the state is copied. A
        // different list that is not the same playlist aborts the transfer. Otherwise the current
        // index is carried over to the new list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // playing. If it does not, the item is searched in the new list, first by
                    // identity and then by URI. For example, a stale index 4 whose URI now sits at
                    // 2 yields 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state and is then handed to the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);
        alertDialogBuilder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running and the service holds this
        // playlist. Otherwise the play button shows.
        final boolean isPlayingNow = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Remembers the request, then checks the storage permission. If a rationale is due, a confirm
     * dialog runs first. The permission request uses the type as its request code, so
     * onRequestPermissionsResult can map it back.
     */
    private void setAsRingtoneWithPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1, 2 or 3, matched
                                        // by the cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio239298.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                return;
            }
            // No rationale is needed, so the system prompt is shown straight away. The pending
            // fields stay set for the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Storage access is already granted here. Types 1, 2 and 3 become the RingtoneManager types
        // for ringtone, notification and alarm, and any other value does nothing.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only the positive button keeps the pending request, because onActivityResult needs it after
     * the settings screen returns. Negative, other buttons and cancel clear it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                                startActivityForResult(intent, INTENT_CODE_ALLOW_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     * Empty or null text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time view is found lazily and cached. If it cannot be found, the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * With -1 the color comes from the toolbar theme's text color. If that theme attribute does
     * not resolve, primaryColor keeps its earlier value. The secondary color is derived from the
     * primary one, and the play, pause and stop icons and the title and time text are then tinted.
     */
    private void applyToolbarColors(int color) {
        final int attributeId;
        if (color == -1) {
            final int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        secondaryColor = this.primaryColor;
        attributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, attributeId), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.primaryColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The new mode goes to the service, the local playlist and the preferences. commit writes
     * synchronously, so getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /// Set the shuffle/playlist mode and remember it.
    private void setPlayMode(final Playlist.ShuffleMode playlistMode, final String message) {
        // The local list and the service's list are updated separately, since they can be
        // different objects. The choice is then saved under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * type here is a RingtoneManager type, as getRingtoneTypeName expects. Checks run in this
     * order: external storage, playlist, valid index, not a live stream. Each failure shows its
     * own toast.
     */
    private void setAsRingtone(final int index, final int type) {
        AudioItem item = null;
        // External storage is checked first, since SetRingtoneService works with a file.
        final boolean mounted = isExternalStorageMounted();

        if (mounted) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // A ringtone is set only on a telephony device. Notification and
                        // alarm types are set on any device.
                        if (isTelephonyDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder that locates its
                            // file, and the RingtoneManager type. It reports back through the
                            // broadcasts handled by SetRingtoneReceiver.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Publishes an empty playlist built with the fixed path and settings as the manager's current
     * list, then asks the manager to expand it from the resource arrays and save it to the JSON
     * file. The refresh progress runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio239298_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio239298.this);
        playlistExpander.path = "Radio239298/radio_playlist_48";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio239298_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio239298_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio239298_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio239298_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio239298_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio239298_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private static String getEventKey() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The first call creates the adapter with this activity as all three listeners. Later calls
     * swap the playlist into the existing adapter. The saved scroll is restored either way, then a
     * pending autoplay request runs.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;
        final PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    Radio239298.this, Radio239298.this, Radio239298.this, playlist,
                    R.layout.audio_list_row_radio239298);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        final boolean isPlayingThisPlaylist;
        if (playlist != null && audioService != null) {
            // A pending autoplay fires only when the service is stopped, or is paused on another
            // playlist, so a track already playing here is not restarted.
            if (autoPlayTrackIndex >= 0) {
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // A pending index plays that track. The index is cleared even when playback
                    // was not started, so it is never tried again.
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (autoPlayPending) {
                    isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            // Reached only when one of the two autoplay requests was handled.
            autoPlayPending = false;
        }
    }

    private void setTrackTitle(final String text) {
        // The text is stored even when the view is missing, so it can still be saved in instance
        // state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Writing system settings needs the user's grant only from Android M (API 23) on. Earlier
        // versions always count as writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean isTelephonyDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a telephony device. Only PHONE_TYPE_NONE makes this
        // return false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // If the menu item does not exist yet, the progress is shown once the menu is created.
    private void showRefreshAction() {
        boolean startWhenReady;
        // A menu item that exists is expanded at once. Otherwise the request is remembered for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a request that was deferred until the menu existed.
        startProgressWhenReady = false;
    }

    private SharedPreferences getPlayerPreferences() {
        // A fixed preference file holds PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity's own preferences used for scroll state.
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        // A saved name wins. valueOf throws if the stored name is not a ShuffleMode constant.
        // Without a saved name the mode comes from the playlist, then from the service, and
        // finally SEQUENTIAL.
        final String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        final String savedMode = getPlayerPreferences().getString("REPEAT_MODE", null);
        // OFF when nothing is saved. Like the shuffle read, an unknown stored name makes valueOf
        // throw.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private void restoreScrollPosition() {
        // getPreferences is the activity's own file, written by saveListState. A fresh install
        // starts at row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstIndex = preferences.getInt(SAVE_ID_LIST_FIRST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    private static final String SAVE_ID_LIST_FIRST_INDEX = "listIndex";
    private static final String SAVE_ID_PLAYER_STATE = "playerState";
    private static final String SAVE_ID_CURRENT_TRACK = "currentTrack";

    private void saveListState() {
        int visibleIndex = 0;
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0. The playback
            // state and index are written only when a playlist exists, and playbackState must be
            // non-null for name().
            visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SAVE_ID_LIST_FIRST_INDEX, visibleIndex);
                    if (playlist != null) {
                        editor.putString(SAVE_ID_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVE_ID_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing. Otherwise it defers to isSamePlaylist, which compares
        // lists, not object identity.
        return (audioService != null && playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The current index is set before the row is read, so the service receives a list
            // already pointing at the chosen track.
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the title view makes updateNowPlaying fetch the service's now-playing
                // text again, because it sets the title only when this field is null.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingRequested = true;
                    // If the service is not bound yet, the same play intent is used to bind.
                    // onServiceConnected then updates the screen.
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }

            }
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio239298.PlaylistManager.action.SAVE",
                null, this, Radio239298_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio239298_playlist.json");
        // The manager takes the playlist from its static field, so it must be published before the
        // SAVE request starts.
        Radio239298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateNowPlaying() {
        // The title is rewritten only after the view cache was cleared by onStop or playTrack. The
        // time shows the service position, or "0:00" without a track. The progress updater is
        // scheduled while playback runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                final String positionString = position != -1
                        ? TimeFormatter.format(position)
                        : "0:00";
                setCurrentTimeText(positionString);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        // Out-of-range indexes get no menu at all. Each entry uses the row index as its item id
        // and one of the group ids, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs a telephony device, matching the check in
                // setAsRingtone.
                if (isTelephonyDevice()) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAYLIST_RINGTONE,
                            index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAYLIST_NOTIFICATION_SOUND,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAYLIST_ALARM_SOUND,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAYLIST_SHARE,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(final int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio239298");
    }

    // Brings the cache state of every playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // The loop runs on a background thread and reads the activity's playlist and services
            // directly. Without a playlist or cache service it reports no change.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean canDownload = NetworkState.isConnected();
                if (audioService != null) {
                    // With the player bound, each item's cached flag is checked against its file,
                    // queued downloads start when the network is up, and a PLAYING or STREAMING
                    // state left on a non-current item becomes STOPPED. The current item then
                    // takes its state from the player.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A cached item whose file is gone, or whose storage is unmounted,
                                // loses its on-device flag. A DOWNLOADED item with a valid file
                                // gains the flag, and without one its status is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCachedFileValid(cacheItem.fileName))) {
                                        audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileValid(cacheItem.fileName)) {
                                        audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused means the player is stopped. The
                                    // current item's state is then left as it is and the item is
                                    // skipped.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run. Items whose cached flag already
                    // matches their file are skipped without marking a change.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setOnDevice(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileValid(cacheItem.fileName)) {
                                        audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
            // The list is redrawn only if the task was not cancelled and at least one cache status
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
