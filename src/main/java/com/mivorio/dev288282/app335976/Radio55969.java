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
 * The activity is its own listener: onClick handles the control buttons, onTrackClick handles row
 * taps, and onCreateItemContextMenu builds each row's long-press menu, whose choices come back
 * through onContextItemSelected with the row position as the item id.
 */
public class Radio55969 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean showHeaderFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * State of the track-info dialog (dialog id 2). showTrackInfo or the TrackInfoTask callback
     * fills these strings and the scroll offset, onPrepareDialog reads them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for id 2 and null before that; onSaveInstanceState reads the
     * scroll offset of its scrollview child, and onPrepareDialog fills its text views.
     */
    private View trackInfoView;
    /**
     * Item whose info lookup has been asked for; group 6 of the context menu sets it just before
     * showDialog(3), and onPrepareDialog starts the lookup for it. It is cleared when the lookup
     * ends or is canceled, and saved under "GettingTrackInfo" so a recreated activity restarts the
     * lookup.
     */
    AudioItem pendingTrack;
    /**
     * Lookup task in flight, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the listeners set it back to null when they finish.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose metadata lookup failed; isNewHtml compares against it, so
     * asking again for that stream shows the dialog with empty metadata instead of querying again.
     * Volatile, so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Both are set in onCreate; the layout manager also reports and restores the first fully
     * visible row through activity preferences.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null before the menu exists or when the refresh item
     * was removed; showRefreshAction and hideRefreshAction expand and collapse its action view to
     * show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can replay it; saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
     * when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. When true the playlist goes
     * through the manager service, and onStop saves it and onRestart reloads it; when false
     * onCreate builds it in place.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog should be up; its OK button and cancel listener clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Checked after autoPlayTrack when the service connects or the list refreshes; when set, track
     * 0 is played and the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 until onCreate asks AppTheme for the theme id; the id is passed to AppTheme.getAppName
     * when share text falls back to the app name.
     */
    int defaultThemeIndex = -1;
    /**
     * While a permission dialog or the system settings screen is open, these hold the request code
     * (1 ringtone, 2 notification, 3 alarm) and, in pendingSoundType, the row position passed to
     * handleSoundRequest; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again later.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Last toolbar swatch from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarSwatchColor;

    /**
     * Playlist shown in the list. It is replaced by the manager's loaded or expanded playlist, and
     * by the service's own instance when the service connects holding the same playlist, after
     * which screen and service share one object.
     */
    private Playlist playlist;
    private TrackInfoCache playlistTask;
    /**
     * Set when the binding connects and dropped in onDestroy; most uses check it for null, and a
     * null service means playback actions are skipped.
     */
    private AudioService audioService;
    /**
     * When this is null, the download and delete actions send intents to AudioCacheService with
     * startService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound and bindPending together keep onStart and playTrack from binding twice;
     * bindPending is set before bindService, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share rows both when the context menu
     * is built and when a choice is handled; shareActionEnabled decides whether the toolbar share
     * item is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Views looked up lazily with findViewById and cached; onStop drops the seek bar and title
     * view, so later code looks them up again or skips them while they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; task callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text shown as the title, kept even when the view is missing so it can be saved under
     * "StatusText" and restored; compared with the no_track string to decide when a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Each tick shows or hides the elapsed time. The timer is started when the player pauses and
     * stopped on Preparing, Stopped and Playing, where the view is also forced visible so it is
     * never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is used once by whichever runs first, the service connection or
     * refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Local broadcasts stay inside this process; all three receivers register with this manager in
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Canceled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Handles the manager's reports: LOADED and EXPANDED install the shared playlist, NOT_LOADED
     * starts an expansion from the resource arrays, and ERROR with status ERROR_EXPANDING hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The service's playlist is compared with the old playlist before the field is replaced,
         * so the handover to the service follows what the service was playing; a service that
         * holds no playlist counts as a match.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is the one the user chose, else off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Shuffle comes from the saved preference, else the current playlist, else the
                // service, else SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the result over through its static shared slot, not through
                // the intent; a null slot leaves the current playlist alone.
                Playlist loadedPlaylist = Radio55969_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the modes the user chose, so whatever modes the
                    // file carried are overridden.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track into the new playlist before the list is
                    // redrawn and saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // After a load the playlist is written back at once, with the user's modes
                    // applied.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused player on this playlist gets its time blink restarted after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh one is expanded from the resource arrays;
                // its result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as LOADED, without the save here (expandPlaylist asks the manager
                // to save after expanding) and without a controls refresh; the refresh progress is
                // hidden even when the shared slot is empty.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is the one the user chose, else off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio55969_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR report names a PlaylistStatus; only ERROR_EXPANDING needs an action
                // here, which is to stop the refresh progress started by expandPlaylist.
                String loadStateName = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (loadStateName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(loadStateName);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found. The view is looked up
     * again after onStop or playTrack drop it, and updatePlaybackUi treats a null view as the cue
     * to fetch the now-playing text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls: state changes, position ticks,
     * now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist, so
         * playback of another playlist never drives these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a null or unknown state name, so every STATE_CHANGED
                // broadcast must carry a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops the blink, and resets the seek bar
                    // and time to zero before the first position tick arrives.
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
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops it; the title
                        // is blanked unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();     // Stop blinking
                            timeCurrentView.setVisibility(View.VISIBLE);    // Make sure time text view is always at least visible
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also schedules progressRunnable, which keeps the
                        // position moving while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();     // Stop blinking
                            timeCurrentView.setVisibility(View.VISIBLE);    // Make sure time text view is always at least visible
                        }
                        break;
                    default:
                        break;
                }
                // Rows draw playback state, so every state change redraws the whole list;
                // recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped blanks the title, unless it shows no_track: with statusText
                // "Song A" and new text "Song B" on a stopped player, the title becomes "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the share text as the title followed by whichever of album, artist and year are
     * non-empty, in parentheses and joined by ", ", then the uri for remote items, all wrapped in
     * the listening_to string. For example, title "Song", album "Live", no artist and year "2001"
     * give "Song (Live, 2001)". A blank title falls back to the uri, and a null item formats
     * listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String intentText = "";
        if (item != null) {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0) {
                String albumTag = item.album;
                String artistTag = item.artist;
                String yearTag = item.year;
                boolean haveAlbum = albumTag != null && albumTag.length() > 0;
                boolean haveArtist = artistTag != null && artistTag.length() > 0;
                boolean haveYear = yearTag != null && yearTag.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    titleString += " (";
                    if (haveAlbum) {
                        titleString += albumTag;
                        if (haveArtist) {
                            titleString += ", " + artistTag;
                        }
                        if (haveYear) {
                            titleString += ", " + yearTag;
                        }
                    } else if (haveArtist) {
                        titleString += artistTag;
                        if (haveYear) {
                            titleString += ", " + yearTag;
                        }
                    } else if (haveYear) {
                        titleString += yearTag;
                    }
                    titleString += ")";
                }
                if (item.isRemote() == true) {
                    if (titleString.length() > 0)
                        titleString += " ";
                    titleString += item.uri;
                }
                intentText = titleString;
            } else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    intentText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, intentText);
    }

    /**
     * Connection for the playback service; onStart and playTrack bind it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The service is taken from the binder's serviceRef, and the checks below allow for a null
        // result.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // A service holding no playlist, or an empty one, is given this playlist without
            // auto-play. One holding the same playlist is adopted instead, so screen, adapter and
            // service share one instance and its current index. A service busy with another
            // playlist is left alone.
            if (playlist != null) {
                if (audioService == null) {
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist) == true) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Pending auto-play is consumed here when the service connects after the
                    // playlist is ready; refreshPlaylistView handles the opposite order.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);  // This will start playing too
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After binding, the cache service is pointed at "audio_cache.dat" first and then
            // asked to merge "Radio55969_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio55969_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service is on this playlist; for example playing=true while another playlist plays still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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

    /**
     * Looks the time view up once and caches it; the text is dropped when the layout has no time
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service is
     * playing, so pausing or stopping ends the loop. A position of -1 means none and shows "0:00".
     * Without a seek bar the runnable is posted through timeCurrentView instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null uri that differs from the last stream whose lookup failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file exists in the cache service's directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Clears the lookup bookkeeping on the caller's thread, then on the handler thread closes the
     * progress dialog (id 3) and opens the info dialog (id 2). With metadata, a non-empty song
     * title is added under the item title after two line breaks, and a block of status, listener
     * counts and bitrate is built; a status other than 0 counts as online. Artist, album and year
     * are always blank here.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String titleString = "";
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            titleString = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            titleString = item.title;
                        }
                        int resourceId;
                        if (metadata.status != 0) {
                            resourceId = R.string.metadata_status_online;
                        } else {
                            resourceId = R.string.metadata_status_offline;
                        }
                        shoutcast += getString(resourceId) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        titleString = item.title;
                    }
                    trackInfoTitle = titleString;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Keeps the service's current track when the updated playlist matches the one it is playing.
    private void syncServicePlaylist(Playlist updatePlaylist) {
        // When the service holds a different object, the service's current track is looked up in
        // the updated playlist: first by the old index, else by item equality, else by uri. For
        // example, a track at index 4 of the old list and index 6 of the new one moves the current
        // index to 6. An index of -1 leaves the playlist's own index untouched, and in every case
        // the service is handed the updated playlist.
        if (audioService != null && updatePlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service already holds this screen's own playlist object, the index
                // search is skipped and only the playback state is copied.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(updatePlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = updatePlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = updatePlaylist.indexOfUri(item.uri);  // Try by uri
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (updatePlaylist.isValidIndex(currentIndex)) {
                        updatePlaylist.setCurrentIndex(currentIndex);
                    }
                }
                updatePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but NONE, so a device
     * without the service counts as a phone; this gates the ringtone menu row and ringtone
     * requests.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A color of -1 (which is also opaque white) means the text color of the toolbar theme is
     * used; if the theme attribute is absent, the previous primary color stays. The accent starts
     * as the primary and is replaced by the theme's secondary color when the theme resolves. Only
     * the primary tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.accentColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and a phone for ringtones; each failure shows a long toast. On success SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type. getSoundTypeName throws for
     * any type other than ringtone, notification or alarm.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load "Radio55969_playlist.json" with the given age limit; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.action.LOAD", null, this, Radio55969_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55969_playlist.json");
        loadIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * A playlist skeleton with path, source, modes and owner goes into the shared slot before the
     * EXPAND request is sent; the request names the four resource arrays to fill it from and asks
     * for a save afterwards. Repeat is OFF here, but the PLAYLIST_EXPANDED handler applies the
     * saved repeat mode again. The refresh progress runs until EXPANDED or an ERROR_EXPANDING
     * report.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio55969_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio55969/radio_playlist_20";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio55969_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55969_track_files);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55969_track_titles);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55969_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55969_track_types);
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55969_playlist.json");
        expandIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and afterwards only given the new playlist; the
     * list then scrolls back to the saved row.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio55969));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play starts only when the service is stopped, or paused on another playlist, since
        // && binds tighter than ||. For example, a service paused on this same playlist does not
        // restart, but autoPlayTrack is still reset to -1. When neither request is set the method
        // returns before clearing autoPlayPending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE request that writes it to
     * "Radio55969_playlist.json".
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.action.SAVE", null, this, Radio55969_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55969_playlist.json");
        Radio55969_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The playlist index is always updated. The item must exist in the adapter and the service
     * must be set, otherwise nothing plays. The play intent carries TRACK_INDEX to the service.
     * Dropping trackTitleView makes the next updatePlaybackUi fetch the now-playing text, and an
     * unbound service is bound through the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (playlistAdapter != null) {
            playItem = playlistAdapter.getItem(trackIndex);
        }
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio55969.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE"; commit writes synchronously, so getRepeatMode sees the value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode is set on this playlist and on the service's playlist, which may be the same
     * object, then stored under "PLAYLIST_MODE" for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing; the one Toast is created on first use and retargeted after
     * that.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the request first, because the permission dialogs and onRequestPermissionsResult
     * read it back from the fields. Without storage permission, the rationale dialog or the system
     * prompt is shown with the same request code; with it, codes 1, 2 and 3 map straight to
     * ringtone, notification and alarm and the pending values are cleared.
     */
    private void handleSoundRequest(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so onRequestPermissionsResult
                                // lands on the same case and reads pendingSoundType for the row.
                                ActivityCompat.requestPermissions(Radio55969.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * The item id is the row position given to menu.add, and the group id picks the action; an id
     * of -1 goes straight to super. Every handled group returns true, even when its enable flag
     * turns it into no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // On Android 6.0 and later, the write-settings grant is asked for first,
                        // and onActivityResult with code 50 resumes the request;
                        // handleSoundRequest then checks storage permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canWriteSettings() == false) {
                            requestWriteSettingsPermission(1, itemId);
                        } else {
                            handleSoundRequest(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canWriteSettings() == false) {
                            requestWriteSettingsPermission(2, itemId);
                        } else {
                            handleSoundRequest(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canWriteSettings() == false) {
                            requestWriteSettingsPermission(3, itemId);
                        } else {
                            handleSoundRequest(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share text comes from buildNowPlayingText, with the app name as fallback,
                    // and goes out as a plain-text ACTION_SEND.
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String intentText = buildNowPlayingText(shareItem);
                                if (intentText.length() == 0) {
                                    intentText = getString(R.string.listening_to,
                                            AppTheme.getAppName(Radio55969.this, defaultThemeIndex));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 6:
                            // Stores the item and shows the progress dialog; onPrepareDialog for
                            // id 3 starts the lookup.
                            if (playlist != null) {
                                AudioItem infoItem = playlist.getItem(itemId);
                                if (infoItem != null) {
                                    pendingTrack = infoItem;
                                    showDialog(3);
                                }
                            }
                            break;
                        // Download-then-play for a downloadable track that is not a live stream.
                        // The play intent carries the index, player type 3, playlist id, manager
                        // prefix, optional title and a pending load intent for the playlist file.
                        // Each PendingIntent gets a new IdGenerator request code, so it does not
                        // replace an earlier one with the same intent. The download goes through
                        // the bound cache service, or else through a DOWNLOAD intent with AUTOPLAY
                        // set.
                        case 11:
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = track.title;
                                    Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio55969_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio55969_PlaylistManager.createLoadIntent(Radio55969.this, "Radio55969_playlist.json");
                                    PendingIntent pendingLoadIntent = PendingIntent.getService(Radio55969.this, IdGenerator.next(), loadIntent, 0);
                                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingPlayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                            startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio55969");
                                    } else {
                                        Toast.makeText(Radio55969.this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Download only, under the same downloadable and not-live checks, with
                        // AUTOPLAY false when it goes through an intent.
                        case 12:
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.startDownload(track.uri);
                                    }
                                }
                            }
                            break;
                        // Cancelling needs the cache service to be bound; otherwise nothing
                        // happens.
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    audioCacheService.cancelDownload(track.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            playTrack(itemId);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio55969");
                            break;
                        // Stop and pause act only when the row is the current track of the
                        // playlist the service is playing.
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio55969.this, audioService.getClass());
                                startService(stopIntent);
                            }
                            break;
                        case 16:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio55969.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                            break;
                        // For the current track of the service's playlist, playback stops and the
                        // cache state resets to NONE; other rows only reset their cache state. The
                        // list is redrawn only when something was done.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean didSomething = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                    if (audioCacheService != null) {
                                        audioCacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setStatus(playlist.getUri(itemId), CacheItem.CacheState.NONE);
                                    didSomething = true;
                                }
                                if (didSomething) {
                                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                                    if (recyclerViewAdapter != null) {
                                        recyclerViewAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19: // Delete file from external storage
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    if (audioCacheService == null) {
                                        Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                                        startService(intent);
                                    } else {
                                        audioCacheService.delete(track.uri);
                                    }
                                }
                            }
                            break;
                        // Groups not handled here fall through to the parent activity.
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Before Android 6.0 there is no write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio55969.this);
        }
        return true;
    }

    /**
     * A named preferences file for the repeat and shuffle modes, separate from the activity-only
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved name goes through valueOf, which throws for a name that is not a ShuffleMode; with
     * nothing saved the mode comes from the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Code 50 is the return from the write-settings screen: when writing is now allowed and a
     * request is pending it resumes through handleSoundRequest, otherwise the pending request is
     * dropped. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    handleSoundRequest(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the request, then offers the system's write-settings screen for this package; the
     * result comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cases 1, 2 and TYPE_ALARM match the RingtoneManager values for ringtone (1), notification
     * (2) and alarm (4); any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int textResource = 0;
        switch (soundType) {
            case 1:
                textResource = R.string.ringtone;
                break;
            case 2:
                textResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(textResource);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55969_activity_title);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Scrolls to the row saved as "listIndex", or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and with a playlist
     * also its playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored, so an adapter reporting NO_POSITION (-1) starts nothing.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio55969");
    }

    /**
     * Each entry uses the row position as its item id, which onContextItemSelected reads back. The
     * track-info entry needs an item at that position, and the ringtone entry appears only on
     * phones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position) == true) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (isCellularPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scroll offset is read from the live dialog only while it is showing; the key "LastBad7Html"
     * must match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollChild = trackInfoView.findViewById(R.id.scrollview);
            if (scrollChild != null) {
                trackInfoScrollY = scrollChild.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog drops the dialog, so
     * removeDialog(3) after each lookup makes the next showDialog(3) build a new progress dialog.
     * Cancelling the progress dialog cancels the lookup task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every show, including after recreation. For id 2 each section (artist, album, year,
     * stream statistics, description) is shown only when its string is non-empty; for id 3 it
     * starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll takes effect after the text is laid out,
                                // restoring the offset saved before recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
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
            case 3:
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    // Live streams query stream metadata unless this uri failed last time. Other
                    // items read tags: assets through AssetInfoTask on a file descriptor,
                    // everything else through LocalInfoTask on the uri.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamMetadata metadata) {
                                    if (metadata == null) {
                                        onError();
                                        return;
                                    }
                                    showTrackInfo(item, metadata);
                                }

                                public void onError() {
                                    // Remembering the failed uri makes the next request for this
                                    // stream skip the query and show empty metadata.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }

                                public void onCancel() {
                                    currentTask = null;
                                    pendingTrack = null;
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // Results are posted to the handler, so the dialog swap runs
                                    // on the thread that owns it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            public void onError() {
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio55969.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            public void onCancel() {
                                currentTask = null;
                                pendingTrack = null;
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            currentTask = assetInfoTask;
                            try {
                                String assetFilename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFilename = audioFolder + "/" + assetFilename;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio55969.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                            currentTask = localInfoTask;
                            localInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no track to look up, the progress dialog is closed at once with an
                    // error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio55969.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can start the progress later.
     */
    private void showRefreshAction() {
        boolean startRefreshAction = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startRefreshAction = true;
        }
        startProgressWhenReady = startRefreshAction;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The controls stub must be inflated before the buttons are looked up. Saved track-info and
     * refresh state are restored next, then the playlist source is chosen: through the manager
     * when expandable, built in place from the resource arrays otherwise, or left alone while the
     * manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio55969_activity_title);
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own id.
            controlsView.setInflatedId(View.NO_ID);
            View controlsLayoutView = controlsView.inflate();
            if (controlsLayoutView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }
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
        if (defaultThemeIndex == -1) {
            defaultThemeIndex = AppTheme.getThemeId(this);
        }
        // Marks a restore of the track-info dialog, either open or with a lookup pending; such a
        // restore loads the playlist with an age limit of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (Radio55969_PlaylistManager.isBusyLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55969_track_types, R.array.Radio55969_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // 86400000 milliseconds is 24 hours.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio55969/radio_playlist_20";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.addTracks(this, R.array.Radio55969_track_files,
                        R.array.Radio55969_track_titles, R.array.Radio55969_track_descriptions,
                        R.array.Radio55969_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy the flags are recomputed only on a fresh start; after
                // recreation they come from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio55969_track_types, R.array.Radio55969_track_files);
            }
            if (Radio55969_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Radio55969.this, bannerLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set and is stored so showRefreshAction can
     * expand it; a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 leaves the controls background alone; the status bar color goes to
     * applyToolbarColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int statusBarColor) {
        if (toolbarSwatch != -1) {
            toolbarSwatchColor = toolbarSwatch;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    /**
     * False when the service or playlist is missing, or when the service holds a different
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Binds with the START action and player type 3 unless already bound or binding, then
     * registers each receiver only if onStop has not left one registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(Radio55969.this);
        if (serviceBound == false && bindPending == false) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerReceiverFilter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerReceiverFilter.addAction("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerReceiverFilter.addAction("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerReceiverFilter.addAction("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerReceiverFilter.addAction("com.mivorio.dev288282.app335976.Radio55969.PlaylistManager.broadcast.ERROR");
            managerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerReceiverFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Acts only when the service is on this playlist. The title is fetched only when no title view
     * is cached, and progressRunnable is scheduled one second out while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                String timeText = "";
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds and unregisters, so no service updates arrive while stopped; cached
     * views are dropped and the refresh progress hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && Radio55969_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * On return, an EXPANDED status leads to a new expansion, and a SAVED status to a load with a
     * 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadState = Radio55969_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Cancels a running lookup so its callbacks do not try to show dialogs on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after any return.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Codes 1 to 3 come from handleSoundRequest; a grant sets the sound for the row stored in
     * pendingSoundType. The pending request is cleared for every code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Items that return false also reach super; both shuffle items do, after the mode has been
     * applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio55969");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // With a track in the service, the share text is its now-playing text, plus the
                // uri for remote items; otherwise it is built from the playlist's current item.
                // The app name is the last fallback.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack() == true) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote() == true) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppTheme.getAppName(Radio55969.this, defaultThemeIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio55969.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Previous and next go through the service when it is playing this playlist; otherwise they
     * only move this playlist's index and redraw the list. Play hands this playlist to the service
     * and plays its current index, with 0 used when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        switch (viewId) {
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio55969.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = 0;
                    if (playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio55969");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio55969.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio55969.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                break;
            default:
                break;
        }
    }

    // Brings the cache states of the playlist's items in line with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the owner's playlist and both services from
         * the background thread.
         */
        Radio55969 owner;

        /**
         * For each playlist item known to the cache: a cached flag without a readable file is
         * cleared, and a DOWNLOADED state is marked on device when the file exists or reset to
         * NONE. With a network connection, queued downloadable items start downloading. PLAYING or
         * STREAMING on anything but the current track becomes STOPPED, and the current track takes
         * PLAYING, STREAMING or PAUSED from the service. Without a service only the on-device part
         * runs. Cancelling ends the loop early, and the result tells whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist ownerPlaylist = owner.playlist;
            boolean someChanged = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean canPreload = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    if (!(storageMounted && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setOnDevice(uriString, false);
                                        someChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setOnDevice(uriString, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    someChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canPreload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    someChanged = true;
                                }
                            }
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    someChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    someChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (owner.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setOnDevice(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setOnDevice(uriString, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                someChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return someChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not canceled and something changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Supplies the layout to the parent activity, which holds the recycler, the music controls
     * stub and the ad layout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
