/*
 * Runs a radio-style playlist screen that lists tracks in a RecyclerView and controls playback
 * through a bound AudioService, reading cache state from an AudioCacheService. A fixed list is
 * built at once from resource arrays. An expandable list is loaded, expanded and saved by
 * Radio218187_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into the current list. AudioServiceReceiver mirrors playback state, position and title
 * into the controls, but only while the service holds this activity's list. Bindings and receivers
 * live from onStart to onStop, and the track info and spinner state cross recreation in the saved
 * instance bundle.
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
 * Acts as its own click listener and as both PlaylistAdapter callbacks; refreshPlaylistView passes
 * this for three of the adapter constructor arguments, and onTrackClick and
 * onCreateItemContextMenu are the entry points for row taps and row menus.
 */
public class Radio218187
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    
    /**
     * Reconciles the cache records of every playlist item with the files on storage and with the
     * playback service, off the main thread. owner must be assigned before execute, since every
     * step reads through it. Cancellation is checked before each item, so a cancel from onStop
     * ends the loop after the item in progress, and onPostExecute is then skipped.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio218187 owner;
        
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist theList = owner.playlist;
            boolean altered = false;
            // Nothing is reconciled unless both a playlist and the cache service are present;
            // altered then stays false and the adapter is not redrawn.
            if (theList != null && owner.audioCacheService != null) {
                // Both states are read once, so every item in one pass is judged by the same
                // values.
                boolean storageMounted = isExternalStorageMounted();
                boolean allowDownload = NetworkState.isConnected();
                if (owner.audioService != null) {
                    // plistLoaded is true when the service holds a list with this list's identity.
                    // Otherwise AudioItem.empty() stands in as the compared item, and the block
                    // that copies live state from the service is skipped anyway because it
                    // requires plistLoaded.
                    boolean plistLoaded = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = plistLoaded ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items the cache service does not know are skipped here, but the
                            // current track can still receive a live state from the block further
                            // down.
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached record is cleared when storage is not mounted or its
                                    // local file is gone, so a missing file is never shown as
                                    // cached.
                                    if (!(storageMounted && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setOnDevice(uri, false);
                                        altered = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    altered = true;
                                }
                                // Example: a QUEUED record for a downloadable, non-live item gets
                                // startDownload when the network is connected; with no connection
                                // it stays QUEUED and is tried again on a later pass. Live streams
                                // are never queued for download here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!plistLoaded || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    altered = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING when
                            // playing from a stream, PLAYING when playing otherwise, PAUSED when
                            // paused. A stopped service leaves the record as the steps above set
                            // it.
                            if (plistLoaded && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    altered = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    altered = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs; queued, playing
                    // and paused states are left as they are and no download is started.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached record whose file is present needs no change, so
                                    // continue skips the altered flag at the end of this item.
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setOnDevice(uri, false);
                                } else {
                                    // Only DOWNLOADED records need promotion here; any other
                                    // uncached state is skipped without counting as a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                altered = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return altered;
        }

        @Override
        protected void onPostExecute(Boolean altered) {
            if (!this.isCancelled() && altered && owner.recyclerView != null) {
                RecyclerView.Adapter theAdapter = owner.recyclerView.getAdapter();
                if (theAdapter != null) {
                    theAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; its body
     * compares the action and changes no state.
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager broadcasts into list, view and service updates. LOADED and EXPANDED
     * both adopt Radio218187_PlaylistManager.getCurrentPlaylist(), reapply the saved repeat and
     * shuffle modes and sync the list with the service. Only LOADED also saves it and restarts the
     * pause blink, while EXPANDED hides the spinner. NOT_LOADED falls back to an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // loadedMatches is computed before playlist is replaced, so it compares against
                // the list shown until now: true when the service holds no list or that same list,
                // which lets the new list take its place in the service.
                boolean loadedMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolvePlaylistMode();
                Playlist loadedPlaylist = Radio218187_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the old list, its modes and the views untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes come from preferences rather than from the loaded file, so a
                    // shuffle or repeat choice the user made survives a reload.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A SAVE of the adopted list starts right away, carrying the modes just
                    // reapplied.
                    savePlaylist();
                    if (loadedMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // When the service is paused on this list after a reload, the time label
                    // starts blinking again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, an expand from the resource arrays starts,
                // which also shows the refresh spinner.
                startPlaylistExpand();
            } else if ("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadedMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolvePlaylistMode();
                Playlist loadedPlaylist = Radio218187_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (loadedMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back, so an expand that
                // produced nothing does not leave it spinning.
                hideRefreshAction();
            } else if (!"com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status that is not a
                    // constant name. Only ERROR_EXPANDING stops the spinner; other error states
                    // leave it alone.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Mirrors playback broadcasts into the controls. Every action is ignored unless the service's
     * playlist is this activity's list, so playback started from another screen never changes
     * these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            else if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and a missing STATE extra yields null, for which Enum.valueOf throws
                // NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Paused shows the play button and starts the time label blinking. Playing,
                    // Stopped and Preparing each stop the blink and make the label visible, so it
                    // is never left hidden in the middle of a blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker == null || currentTimeView == null) break;
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case Stopped: {
                        // Stopped looks the seek bar up again because onStop clears the reference,
                        // then resets it to 0 and the time label to 0:00.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already reads the no_track string, so a
                        // stopped screen shows either that string or nothing.
                        if (statusText == null || statusText.equals(Radio218187.this.getString(R.string.no_track))) break;
                        setTrackTitle("");
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // and resets position to 0 and 0:00 before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws all rows so each row reflects the new playback state.
                RecyclerView.Adapter adaptr = recyclerView.getAdapter();
                if (adaptr != null) {
                    adaptr.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in SEEK_POSITION, defaulting to 0, and is formatted by
                // TimeFormatter; the time label is updated even when the seek bar reference has
                // been cleared.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty title becomes the no_track string. A non-empty title is
                // blanked when the service is stopped and the label does not already read
                // no_track, matching what the Stopped branch shows.
                String title = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Dialog ids used by onCreateDialog and onPrepareDialog; showing TRACK_INFO_PROGRESS_ID both
     * displays the spinner and starts the info fetch, and the fetch result opens
     * TRACK_INFO_DIALOG_ID.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int TRACK_INFO_PROGRESS_ID = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * sound-setting flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Starts at -1 and is replaced in onCreate by the theme id; the share fallbacks pass it to
     * AppTheme.getAppName to name the app.
     */
    int stationIndex = -1;
    
    /**
     * The list this screen shows. It is null until built or loaded, and may be replaced by the
     * service's own copy in onServiceConnected or by a loaded or expanded list in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * With pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3 alarm) and
     * which track a permission round trip is for; -1 in either means nothing is pending, and every
     * end of the flow resets both.
     */
    private int pendingRequestType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * The one toast that showToast reuses.
     */
    private Toast toast = null;

    /**
     * Both colours start from the same constant and are overwritten by applyToolbarColors, once in
     * onCreate and again whenever a toolbar swatch arrives.
     */
    private int activeColor = -536870913;

    private int darkColor = -536870913;

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle; it is saved and restored with the instance state and
     * compared against no_track by AudioServiceReceiver.
     */
    private String statusText;

    /**
     * serviceBound is set by the connection callback and bindPending as soon as a bind is
     * requested; onStart binds only when neither is set, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindPending = false;

    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected: with a flag false the entry is not added, and a selection in that
     * group does nothing.
     */
    private boolean allowRingtone = false;

    private boolean allowNotificationSound = false;

    private boolean allowAlarmSound = false;

    private boolean allowShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * Whether the track arrays call for a manager-driven list; it decides the startup path in
     * onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * Blink phase: true means the next tick shows the time label, false means it hides it.
     */
    private boolean blinkVisible = false;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; the track
     * info path uses it to touch dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    /**
     * Display rotation read in onCreate; stays -1 when no default display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index asked for by the launching intent, -1 for none. It is consumed by
     * onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and a
     * service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstOnLoad;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoCache cacheHelper;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then expands the item. The value is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable lists.
     */
    private boolean needRefreshAction;
    private CacheSyncTask syncTask;
    /**
     * Track info dialog state: whether it is open, the texts it shows, the item being fetched and
     * the scroll offset. All of it is written in onSaveInstanceState and read back in onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the spinner is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isNewHtml; a stream whose uri equals it is shown
     * without fetching metadata.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    
    /**
     * Views looked up lazily and fetched again whenever null, since onStop clears trackTitleView
     * and seekBar and playTrack clears trackTitleView.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    
    /**
     * Set by playerConnection and cleared in onDestroy; uses are guarded by a null check, directly
     * or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    
    /**
     * On connect it refreshes the controls and the pause blink, then settles whose list wins. A
     * non-empty service list with the same identity replaces the local list object, so both share
     * one instance and the adapter shows it. An empty or missing service list receives the local
     * one. A different non-empty list keeps playing and the local list is not pushed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                // A track from the launching intent wins over playFirstOnLoad; both are cleared so
                // a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                    return;
                }
                if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's weak reference, and the
            // audio_cache.dat cache is selected before Radio218187_cache.dat is merged.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio218187_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    
    // Toggles the elapsed time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service once a second while playing: each run writes the position to the seek bar
     * and time label, then reposts itself with a 1000 ms delay only if the service is still
     * playing, so a pause or stop ends the loop. A position of -1 is written to the seek bar as is
     * while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio218187_activity_title);
        
        ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The stub becomes the radio_controls layout; NO_ID lets the inflated root keep the id
            // from its own layout instead of taking a new one.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView its own size does not change with adapter contents, so
        // item changes do not force a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme id is fetched only while stationIndex is still -1.
        if (stationIndex == -1) {
            stationIndex = AppTheme.getThemeId(this);
        }
        
        boolean isGettingTrackInfo = false;
        // Saved state is read before the playlist path is chosen, since showingTrackInfo and
        // trackInfoItem decide the load age further down.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was in progress when the activity was torn down.
            isGettingTrackInfo = this.trackInfoItem != null ? true : false;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown at once, before the service connects.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // If the manager is idle the list is set up here; otherwise the running load or expand
        // answers later through PlaylistManagerReceiver.
        if (!Radio218187_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio218187_track_types, R.array.Radio218187_track_files);
            if (this.playlistExpandable) {
                // Expandable lists keep a refresh item. The list itself arrives later as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand. The age is
                // 0L while the info dialog is open or its fetch pending, 86400000L otherwise.
                this.needRefreshAction = true;
                
                this.startPlaylistLoad(this.showingTrackInfo || isGettingTrackInfo ? 0L : 86400000L);
            } else {
                // A fixed list is built at once from the resource arrays. Its id is the class
                // name, as in startPlaylistExpand, so isSamePlaylist matches the service's copy on both
                // paths.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio218187/radio_playlist_42";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Radio218187_track_files, R.array.Radio218187_track_titles, R.array.Radio218187_track_descriptions, R.array.Radio218187_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.resolvePlaylistMode();
                // Repeat starts OFF on this path while shuffle comes from preferences; the
                // PLAYLIST_LOADED path instead reapplies both saved modes.
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        } else {
            // A recreated activity keeps the saved playlistExpandable and needRefreshAction; a
            // fresh start computes them from the arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio218187_track_types, R.array.Radio218187_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio218187_PlaylistManager.isExpanding(this)) {
                // Only a running expand shows the spinner; a plain load in progress does not.
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the text colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // The item reference is kept so showRefreshAction and hideRefreshAction can expand and
            // collapse it later; when refresh is removed the reference is null and those calls
            // only reset the flag.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 is the same value this class writes to audioService.playerType
            // whenever it hands the service a list.
            startIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateNowPlayingUi();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int color, final int overallColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(overallColor);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.repeat_mode_off: {
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                handled = this.playlist != null;
                if (handled) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                handled = true;
                if (this.audioService == null) break;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            case R.id.refresh: {
                this.saveListState();
                this.startPlaylistExpand();
                Radio218187.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio218187");
                handled = true;
                break;
            }
            case R.id.share: {
                // Example: a service playing a remote item with now-playing text T gives
                // listening_to(T), a space, then the item's uri; with no usable title the uri
                // alone is used. Without a service track the playlist's current item is described,
                // and an empty result falls back to the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.stationIndex));
                }
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("text/plain");
                it.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(it);
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio218187.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio218187");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adaptr = this.recyclerView.getAdapter();
                    if (adaptr != null) {
                        adaptr.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adaptr = this.recyclerView.getAdapter();
                    if (adaptr != null) {
                        adaptr.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat
                // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                if (this.resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.resolveRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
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
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainedInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio218187_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio218187_activity_title);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio218187_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (state == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case TRACK_INFO_PROGRESS_ID: {
                ProgressDialog progdialog = new ProgressDialog(this);
                dialog = progdialog;
                progdialog.setMessage(this.getString(R.string.getting_track_info));
                progdialog.setIndeterminate(true);
                progdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll to the saved offset is posted so it runs after the new text
                        // has been laid out.
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable(){
                                
                                @Override
                                public void run() {
                                    sv.scrollTo(0, Radio218187.this.trackInfoScrollY);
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
        } else if (id == TRACK_INFO_PROGRESS_ID) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the metadata fetch and
                    // opens the dialog with only the title and description.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year) {
                        showTrackInfo(item, StreamMetadata.empty(), album, artist, year);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uriString = item.uri;
                        // Asset paths get the playlist folder as a prefix when one is set: folder
                        // music and uri a.mp3 open music/a.mp3; a null or empty folder uses the
                        // uri alone.
                        String folder = playlist != null ? playlist.folder : null;
                        String uriPath;
                        if (folder == null || "".equals(folder)) {
                            uriPath = uriString;
                        } else {
                            uriPath = folder + "/" + uriString;
                        } 
                        AssetFileDescriptor fd = this.getAssets().openFd(uriPath);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                LocalInfoTask localTask = new LocalInfoTask(callback);
                this.trackInfoTask = localTask;
                localTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, so removing the spinner is posted rather
            // than done while it is still being prepared.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_ID);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        if (group == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    // Showing the spinner runs onPrepareDialog, which starts the fetch for
                    // trackInfoItem.
                    this.showDialog(TRACK_INFO_PROGRESS_ID);
                }
            }
            return true;
        }
        switch (group) {
            case 1: {
                if (this.allowRingtone) {
                    // Setting a sound first needs permission to write system settings, then
                    // storage permission; the group number travels on as the request type.
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThenSet(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                    break;
                }
                break;
            }
            case 4: {
                int errorId;
                if (this.allowShare) {
                    Intent it = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.stationIndex));
                            }
                            it = new Intent(Intent.ACTION_SEND);
                            it.setType("text/plain");
                            it.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (null != it) {
                        this.startActivity(it);
                    }
                    break;
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two distinct ids from IdGenerator keep the play and load PendingIntents
                        // apart from each other and from earlier ones, since PendingIntents with
                        // the same request code and equal intents are treated as one.
                        int id = IdGenerator.next();
                        final Playlist plist = this.playlist;
                        String name = audioItem.title;
                        // The play intent carries the index, playlist id, manager prefix, optional
                        // title and a PendingIntent that loads Radio218187_playlist.json, and is
                        // given to the download with autoplay requested.
                        final Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", plist.id);
                        }
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio218187_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", name);
                        }
                        Intent loadIntent = Radio218187_PlaylistManager.createLoadIntent(this, "Radio218187_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pintent = PendingIntent.getService(this, id, intent, 0);
                        if (pintent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pintent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", pintent);
                                this.startService(downloadIntent);
                            }
                            Radio218187.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio218187");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Downloads without autoplay; live streams and items that are not downloadable are
                // ignored.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen row and log a Play event, the same as a row tap.
            case 14:
            case 15: {
                this.playTrack(index);
                Radio218187.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio218187");
                break;
            }
            case 16: {
                // Pause and stop act only on the row that is the service's current track in this
                // list; any other row is ignored.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 18: {
                // Stops playback first when this row is the service's current track, then resets
                // the row's cache state to NONE; for any other row only the cache state is reset,
                // which needs the cache service. Rows are redrawn only when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean removed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setStatus(this.playlist.getUri(index), CacheItem.CacheState.NONE);
                        }
                        removed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setStatus(this.playlist.getUri(index), CacheItem.CacheState.NONE);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached copy, by direct call when the cache service is bound or
                // through a DELETE intent to AudioCacheService otherwise.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermissionThenSet(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type = -1;
        // Request codes are the request types set in ensureStoragePermissionThenSet. As there,
        // type 3 becomes the alarm type.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    this.setMediaAsRingtone(this.pendingTrackIndex, type);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    this.setMediaAsRingtone(this.pendingTrackIndex, type);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    this.setMediaAsRingtone(this.pendingTrackIndex, type);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Asks the manager to load Radio218187_playlist.json, passing maxAge in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.action.LOAD", null, this, Radio218187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218187_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * Hands the manager a playlist built without tracks but with path, modes and owner class set,
     * plus the four resource array ids to expand into it and save afterwards. The spinner shows at
     * once and is hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio218187_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio218187/radio_playlist_42";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio218187_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio218187_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio218187_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio218187_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio218187_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218187_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    private Playlist.RepeatMode resolveRepeatMode() {
        // An unset preference gives OFF; a stored name that is not a RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        String savedMode = this.getAudioPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }
    
    private Playlist.ShuffleMode resolvePlaylistMode() {
        // Falls back in order: the saved preference, this playlist's mode, the service's mode,
        // then SEQUENTIAL. A stored name that is not a constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Writes the mode to this list, to the service's list and to the preference so the three
        // agree; commit writes synchronously, so the value is stored before the toast shows.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
        // playlist's field.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences pref = this.getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so quick taps replace its text instead of queuing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by which; back or a touch
        // outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    private void ensureStoragePermissionThenSet(int requestType, int trackIndex) {
        // The pending pair is stored first so the asynchronous permission answer can find it.
        // Without storage permission it asks, through a rationale dialog when the system wants
        // one, using requestType as the request code; with it, the sound is set at once and the
        // pair cleared.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The same listener serves both buttons.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio218187.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Request type 3 (alarm) becomes RingtoneManager.TYPE_ALARM, which getRingtoneTypeName
        // maps to the alarm sound name.
        switch (requestType) {
            case 1:
                this.setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }
    
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Opens the system write-settings screen for this package; the result returns through
        // onActivityResult with REQUEST_WRITE_SETTINGS. The negative button or a cancel drops the
        // pending pair.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for the phone ringtone. Type is one of the three RingtoneManager types.
     */
    private void setMediaAsRingtone(int index, int type) {
        boolean available = Radio218187.isExternalStorageMounted();
        if (available) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type; its answer comes back as RINGTONE_SET or ERROR.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * TYPE_ALARM is checked first; TYPE_RINGTONE and TYPE_NOTIFICATION map to their strings, and
     * any other type throws, so type 99 gives Invalid type: 99.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }
    
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Radio218187.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio218187");
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    private void saveListState() {
        // Saves the first fully visible row, 0 when none is fully visible, together with the
        // list's playback state and current index, in this activity's private preferences.
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences pref = this.getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private void restoreListScroll() {
        // Only listIndex is read back, defaulting to 0 when nothing was saved.
        int i = 0;
        SharedPreferences pref = this.getPreferences(0);
        if (pref != null) {
            i = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }
    
    private boolean isPlayingThisPlaylist() {
        // Compares identity through isSamePlaylist, so a reloaded copy of this list still counts
        // as the one playing.
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }
    
    private boolean isCachedFileAvailable(String fileName) {
        // A file counts only when the cache service is bound and a non-empty name exists in its
        // cache directory.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }
    
    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Example: the service list's index 4 no longer holds the service's current item X, so X
        // is looked up in the new list by item, then by uri; finding it at 2 sets the new list to
        // 2. An invalid index leaves the new list's own current index. A different identity
        // returns early and the service keeps its list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds this very list, the index is left alone. A reload
                // of the same id is another list object, so its current track is looked up again.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    private void playTrack(int index) {
        // Sets the current index even when nothing plays; playback starts only when the adapter
        // has an item at that index and the service exists. Clearing trackTitleView makes
        // updateNowPlayingUi load the new title. When unbound, the play intent is reused for
        // bindService and the controls wait for onServiceConnected.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlayingUi();
        }
    }
    
    private void setTrackTitle(String title) {
        // statusText is set even when no view is found, so the title still reaches the saved
        // state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void applyToolbarColors(int mainColor) {
        // mainColor -1 means derive it from the toolbar theme's text colour; if that theme
        // attribute resolves to 0, activeColor keeps its previous value. darkColor starts as
        // activeColor and becomes the theme's secondary colour when the theme is found. Play,
        // pause, stop, title and time are tinted with activeColor.
        if (mainColor == -1) {
            int palette = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (palette != 0) {
                mainColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, palette));
                this.activeColor = mainColor;
            }
        } else {
            this.activeColor = mainColor;
        }
        this.darkColor = this.activeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.darkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this list, play
        // otherwise, including while another list is playing.
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isNewHtml(String html) {
        // True for a non-null uri that differs from lastBadHtml; null never counts as new.
        return (html != null && !html.equals(this.lastBadHtml));
    }
    
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        showTrackInfo(item, metadata, "", "", "");
    }
    
    /**
     * May run on the fetch task's thread. The task and item are cleared at once, and the dialog
     * work is posted to the main thread. A file's tags give the album, artist and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed before the info dialog opens, and the scroll offset
                    // resets to 0 for a fresh result.
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    fillTrackInfo(item, metadata, album, artist, year);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * The comparison with StreamMetadata.empty() is by reference. Artist, album and year are
     * empty for a stream, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata, String album, String artist, String year) {
        String shoutcastText;
        // Example: item title Jazz and song title Blue give Jazz, a blank line, then Blue. The
        // shoutcast block has five lines: online or offline by a non-zero status, current and
        // unique listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = artist;
        this.trackInfoAlbum = album;
        this.trackInfoYear = year;
        this.trackInfoDescription = item.description;
    }
    
    private String buildNowPlayingText(AudioItem item) {
        // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999), and a remote
        // item then adds a space and its uri. With no title the uri alone is used. The result is
        // always passed through listening_to, even when the text is empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    private static String getEventName() {
        // Lowercases Radio and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }
    
    private SharedPreferences getAudioPreferences() {
        // Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE for this screen.
        return this.getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private void showRefreshAction() {
        // With the menu item present its action view is expanded and no replay is needed; without
        // it startProgressWhenReady is set so onCreateOptionsMenu expands it later.
        boolean doAnim;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            doAnim = false;
        } else {
            doAnim = true;
        }
        this.startProgressWhenReady = doAnim;
    }
    
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    private void updateNowPlayingUi() {
        // Acts only while the service holds this list. The title is taken from the service only
        // when trackTitleView has been cleared by onStop or playTrack, so a live title is not
        // overwritten on each call. The first progress tick is scheduled after 1000 ms, and
        // progressUpdater keeps it going.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            int pos;
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                pos = this.audioService.getPosition();
                this.setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    private boolean canWriteSettings() {
        // Before Android M there is no runtime check for this, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount has its own state and returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio218187.PlaylistManager.action.SAVE", null, this, Radio218187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio218187_playlist.json");
        // The list is handed to the manager's static holder before the SAVE action starts.
        Radio218187_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the scroll position. A pending autoplay or playFirstOnLoad starts only when the service
        // is stopped, or paused on another list; playing, or paused on this same list, leaves it
        // alone, though autoPlayTrack is cleared either way.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio218187));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean startPlayback;
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    startPlayback = true;
                } else {
                    startPlayback = false;
                }
                if (startPlayback) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.playFirstOnLoad) {
                    return;
                }
                boolean startPlayback;
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    startPlayback = true;
                } else {
                    startPlayback = false;
                }
                if (startPlayback) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }
}
