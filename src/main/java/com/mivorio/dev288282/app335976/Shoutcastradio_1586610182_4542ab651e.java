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
 * Acts as click listener for the control buttons and as the PlaylistAdapter's track click and
 * context menu listener; refreshAdapter passes this activity to the adapter three times, for the
 * context and both listener roles.
 */
public class Shoutcastradio_1586610182_4542ab651e extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Managed dialog id for the result dialog listing title, artist, album, year, stream metadata
     * and description; onCreateDialog builds it and onPrepareDialog fills it from the track fields
     * each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
     * info fetch, and removeDialog dismisses it so the next showDialog builds a fresh one.
     */
    private static final int DIALOG_NOWPLAYING_INFO_ID = 3;

    private static boolean defaultEnabled = true;

    /**
     * Text for the info dialog, written by showTrackInfoDialog, read by onPrepareDialog and kept
     * across recreation through the TrackInfo keys of the saved state bundle; a null or empty
     * value hides its section.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    /**
     * Holds the multi-line stream metadata summary, or "" for files and when no metadata came
     * back.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog's scroll view; read from the view in onSaveInstanceState,
     * reapplied by onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is pending. It is saved
     * as the GettingTrackInfo parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so onDestroy and the progress dialog's cancel listener can cancel
     * it; onPrepareDialog stores the stream, local or asset variant here.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Uri compared by differsFromLastBad; when an item's uri equals it, stream metadata is not
     * fetched and the info dialog shows without a metadata section. It is restored from and saved
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Set from the binder in onServiceConnected; most methods check it for null because commands
     * can arrive before the connection completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while one is outstanding; onStart and playTrackAt set it
     * before binding, and onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Set by cacheConnection; when null, the download and delete context actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoCache cacheHolder;
    private Playlist playlist;
    /**
     * True when the track arrays describe a playlist that PlaylistManager must load or expand, so
     * refresh, reload on restart and save on stop apply; otherwise the playlist is built locally
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both playlist and service are available; onCreate sets it
     * false, and refreshAdapter and onServiceConnected clear it after acting on it.
     */
    private boolean playFirstOnLoad;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Refresh menu item whose action view is expanded as the busy indicator; null before the menu
     * exists and when the refresh action is not needed.
     */
    private MenuItem refreshItem;
    /**
     * Theme id used by AppTheme.getAppName for fallback share text; -1 means not yet resolved, so
     * onCreate resolves it once.
     */
    int fallbackTitleId = -1;
    /**
     * Sound type being set, 1 for ringtone, 2 for notification and 3 for alarm, held while
     * permission dialogs and screens are open; -1 together with pendingItemIndex -1 means no
     * request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track to set as a system sound, paired with pendingRequestCode and
     * reset to -1 whenever a permission flow ends or is refused.
     */
    private int pendingItemIndex = -1;
    /**
     * Remembers a request to start the refresh indicator made before refreshItem existed;
     * onCreateOptionsMenu replays it, and the flag survives recreation through the saved state.
     */
    private boolean startRefreshWhenRefreshActionReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Single toast reused by showToast so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Tint for the play, pause and stop icons and the title and time text, replaced by
     * applyToolbarColors from the toolbar theme or a swatch color.
     */
    private int primaryColor = -536870913;

    /**
     * Derived from primaryColor and the toolbar theme in applyToolbarColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop; position updates and
     * the progress tick skip the seek bar while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cached title view; playTrackAt and onStop set it to null, and because updateNowPlayingUi
     * rewrites the title only while it is null, this clearing is what makes the next update show
     * the service's now-playing text.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These four flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; ringtone, notification and alarm start disabled and share enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Visibility to apply on the next blink tick; toggled by blinkRunnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there after the
     * current callback returns; used to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog is showing; the dialog's OK and cancel listeners clear it, and
     * onPrepareDialog leaves the view untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * View inflated into the info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    private int displayRotation = -1;
    /**
     * Track index requested by the AutoPlayTrack intent extra, -1 for none; consumed once, by
     * refreshAdapter or onServiceConnected, which reset it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Broadcasts sent and received through it stay inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1586610182_4542ab651e_activity_title);
    }

    private static String analyticsEventName() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared checker with the key "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Obtained here so onStart, which runs after onCreate, can register the local receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1586610182_4542ab651e_activity_title);

        // The controls stub is swapped for radio_controls; if the stub is missing, the buttons are
        // still searched for below and each missing one is skipped.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id radio_controls gives it.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            // A null inflate result leaves the stub hidden rather than taking layout space.
            if (controls == null) controlsStub.setVisibility(View.GONE);
        }

        // Each button is looked up only when not already cached, and this activity handles its
        // clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it need not be
        // measured again on each update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppTheme.getThemeId(this);
        }

        // The local flag also becomes true when a fetch was under way at save time, so for example
        // a saved GettingTrackInfo item with ShowingTrackInfo false still makes the playlist load
        // below use a max age of 0.
        boolean showingTrackInfo = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            // Info dialog fields are restored so onPrepareDialog can refill a dialog the system
            // recreates.
            trackTitle = savedState.getString("TrackInfoTitle");
            trackAlbum = savedState.getString("TrackInfoAlbum");
            trackArtist = savedState.getString("TrackInfoArtist");
            trackYear = savedState.getString("TrackInfoYear");
            trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackDescription = savedState.getString("TrackInfoDescription");
            infoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // A restored status is put straight back into the title view.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh flags are restored so onCreateOptionsMenu rebuilds the same refresh item and
            // spinner state.
            startRefreshWhenRefreshActionReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on first creation, so recreating the activity does not autoplay the
        // requested track again.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // While PlaylistManager is still loading or expanding, no new request is sent; the
        // playlist arrives later through PlaylistManagerReceiver.
        final boolean isExpanding = Shoutcastradio_1586610182_4542ab651e_PlaylistManager.isLoadingOrExpanding(this);

        if (!isExpanding) {
            // Decides from the track types and files arrays whether the playlist must go through
            // PlaylistManager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586610182_4542ab651e_track_types, R.array.Shoutcastradio_1586610182_4542ab651e_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start passes 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, as the
                // maximum age of the saved playlist; when track info was showing or being fetched
                // it passes 0 instead.
                long maxAgeMS = !this.showingTrackInfo && !showingTrackInfo ? 1000L * 60 * 60 * 24 : 0L;
                startPlaylistLoad(maxAgeMS);
            } else {
                // A fixed playlist is built at once from the files, titles, descriptions and types
                // arrays, with the stored shuffle mode and repeat off, and shown without waiting
                // for any service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1586610182_4542ab651e/radio_playlist_52";
                expander = expander.addTracks(this, R.array.Shoutcastradio_1586610182_4542ab651e_track_files, R.array.Shoutcastradio_1586610182_4542ab651e_track_titles, R.array.Shoutcastradio_1586610182_4542ab651e_track_descriptions, R.array.Shoutcastradio_1586610182_4542ab651e_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out again; after recreation the
            // restored values are kept.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586610182_4542ab651e_track_types, R.array.Shoutcastradio_1586610182_4542ab651e_track_files);

                needRefreshAction = playlistExpandable;
            }
            // Only an expand in progress, not a plain load, shows the refresh indicator.
            if (Shoutcastradio_1586610182_4542ab651e_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdManager.loadBanner(this, contentAdLayout);

        // The display rotation at creation is stored in displayRotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the tint from the toolbar theme's text color.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout when the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the running info task and clears the pending item so no fetch stays attached to
        // the destroyed instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped here; unbinding happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shows the current playlist and then handles any pending autoplay; a missing RecyclerView
     * makes it a no-op. The first call creates the adapter, later calls hand the new playlist to
     * the existing adapter.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,  this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1586610182_4542ab651e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each refresh jumps back to the first fully visible position stored by saveListState.
        restoreListScroll();

        // Autoplay needs both a playlist and a connected service; without either, autoPlayTrack
        // and playFirstOnLoad stay set for onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playingPlaylist);

                // Starts only when the service is stopped, or paused on another playlist. For
                // example, with autoPlayTrack 2 and the service paused on this same playlist,
                // nothing starts, yet autoPlayTrack still becomes -1 so the request is dropped
                // rather than retried.
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
                if (startPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request, only playFirstOnLoad can start playback; otherwise
                // the method ends here.
                if (!playFirstOnLoad) {
                    return;
                }

                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playingPlaylist);

                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
                if (startPlaying) {
                    playTrackAt(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Starts the track at index through the service. The playlist's current index is set first so
     * playlist, service and list agree. The item comes from the adapter, so recyclerView must
     * already exist. Nothing is sent when the index has no item or the service is not yet
     * connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            // The service receives this playlist object before the play intent so TRACK_INDEX
            // refers to it.
            audioService.setPlaylist(playlist);
            // Player type 3 is the same value set elsewhere in this activity whenever the service
            // is given this playlist.
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            // startService keeps the service running beyond the binding, and TRACK_INDEX tells it
            // which item to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes the next updateNowPlayingUi write the new now-playing
            // text.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind and onServiceConnected updates
            // the UI once the connection arrives; when bound, the UI updates at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // plays its track and logs a Radio/Play analytics event.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586610182_4542ab651e");
    }

    private void setTrackTitle(String text) {
        // Records the text before touching the view, so the value survives in the saved state even
        // when track_title is absent from the layout.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Called from the stream branch of onPrepareDialog, both with fetched metadata and with
     * StreamMetadata.empty().
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        showTrackInfoDialog(item, metadata, "", "", "");
    }

    /**
     * Both dialog ids are touched from a Runnable on the UI handler, because this is reached from
     * task callbacks as well as from onPrepareDialog. A file's tags give the album, artist and
     * year.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata, final String album, final String artist, final String year) {

        // Clearing the task and pending item first means a later onSaveInstanceState no longer
        // records a fetch in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                // Drops the progress dialog; removeDialog also discards it so the next request
                // builds a new one.
                removeDialog(DIALOG_NOWPLAYING_INFO_ID);
                String metadataText;
                // Identity comparison with the shared empty instance: the skipped-fetch path
                // passes StreamMetadata.empty(), and both it and null give just the item title
                // with no metadata section.
                if (metadata == null || metadata == StreamMetadata.empty()) {
                    trackTitle = item.title;
                    metadataText = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    // With a song title, the station title and song are joined by two line
                    // separators, so "Station" and "Song" give "Station", a blank line, then
                    // "Song"; an empty song title leaves the item title alone.
                    trackTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline
                            + metadata.getSongTitle() : item.title;

                    StringBuilder sb = new StringBuilder();
                    // A non-zero status reads as online, zero as offline; the following lines add
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                    metadataText = sb.toString();
                }
                trackShoutcast = metadataText;

                // Artist, album and year are cleared for a stream, so those sections stay hidden in
                // this dialog.
                trackArtist = artist;
                trackAlbum = album;
                trackYear = year;

                // The description comes from the playlist item, not from the stream.
                trackDescription = item.description;

                // New info always opens scrolled to the top, and showingTrackInfo lets
                // onPrepareDialog fill the view when showDialog runs next.
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO_ID);

                differsFromLastBad(item.uri);
            }
        });
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from the
     * activity-private preferences used by saveListState and restoreListScroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * permission is now granted and a sound request is pending, the flow continues with the
     * storage permission step; otherwise the pending request is dropped. The base class is called
     * afterwards in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the storage permission requests for ringtone, notification and
     * alarm sound, matching the context menu groups. A grant sets the pending item; any result,
     * including ones passed to the base class, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Second step of setting a system sound, after write-settings permission. Without
     * WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK requests the permission
     * or requests it at once, and onRequestPermissionsResult finishes the job. With the permission
     * it sets the sound immediately and clears the pending state.
     */
    private void ensureStoragePermissionThenSet(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        boolean permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (permissionCheck) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode at click time;
                                // it holds the requestCode stored at the top of the method unless
                                // a cancel cleared it.
                                ActivityCompat.requestPermissions(Shoutcastradio_1586610182_4542ab651e.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, and any other button id, abandons the
                                // request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt, dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 set nothing but still clear the pending state.
            switch (requestCode) {
                case 1:
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist by
     * isSamePlaylist, not necessarily the same object.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) return false;
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Lazily caches time_current; nothing is written when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows pause and hides play only when the caller reports playing and the service holds this
     * playlist; for example, with the service playing another playlist, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean forcePlaying) {
        boolean isPlaying;
        isPlaying = forcePlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the controls from the service, but only when it holds this playlist. The title is
     * rewritten only while trackTitleView is null, as after playTrackAt or onStop. A position of
     * -1 shows "0:00". While playing, progressRunnable is posted after 1000 ms and reposts itself.
     */
    private void updateNowPlayingUi() {
        if (audioService == null) return;

        if (isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index names
     * an item, the item is not a live stream, and for ringtones that the device has a phone; each
     * failure shows a toast and stops. Success hands the item, playlist folder and type to
     * SetRingtoneService.
     */
    private void setAsSystemSound(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        boolean isStream = item.type.isLiveStream();
        if (isStream) {
            String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // A device with no phone radio may still get notification and alarm sounds; only the
        // ringtone is refused.
        boolean deviceSupported = hasPhoneServiceInstance();

        if (!deviceSupported && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException, and setAsSystemSound passes only the three types handled here.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or removed storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri returns false, so
     * stream info is not fetched for it.
     */
    private boolean differsFromLastBad(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * The file name is resolved inside the cache service's cache directory; a missing service or a
     * null or empty name gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Builds share text for an item and wraps it in the listening_to string. Without a title the
     * uri is used. With a title, any of artist, album and year follow in parentheses,
     * comma-separated: title "Morning", artist "Ann", no album and year "1999" give "Morning (Ann,
     * 1999)". Remote items then get a space and their uri appended. A null item wraps "".
     */
    private String nowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            } else {
                trackText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        } else if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackText += album;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        } else if (hasYear) {
                            trackText += year;
                        }
                    }
                    trackText += ")";
                }

                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Encodes the action in the group id and the playlist position in the item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid position or missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry appears only for a real item; a null item gets the generic title
                // and no info entry.
                contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone-capable device, matching the check in
            // setAsSystemSound.
            if (ringtoneEnabled && hasPhoneServiceInstance()) {
                contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available.
     */
    private boolean hasPhoneServiceInstance() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSystemSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSystemSettings = Settings.System.canWrite(this);
        }
        return canWriteSystemSettings;
    }

    /**
     * First step when write-settings permission is missing: stores the pending request and asks
     * the user. OK opens the system write-settings screen for this package with request code 50,
     * handled in onActivityResult; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(permIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt, dialogClickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt,
                           DialogInterface.OnClickListener dialogClickListener,
                           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The item id carries the playlist position and the group id the action; an id of -1 and
     * unknown groups fall through to the base class, while handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int requestId = item.getGroupId();
            switch (requestId) {
                // Group 6 only records the item and shows the progress dialog; onPrepareDialog
                // starts the actual fetch.
                case 6:
                {
                    AudioItem track = playlist != null ? playlist.getItem(itemIndex) : null;
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(DIALOG_NOWPLAYING_INFO_ID);
                    }
                    break;
                }
                // Group 11 downloads a downloadable, non-stream track and plays it when done,
                // through a PendingIntent the cache service fires. Two fresh IdGenerator request
                // codes keep these PendingIntents from matching earlier ones, since PendingIntents
                // with equal intents and request codes are shared.
                case 11:
                {
                    AudioItem track = playlist != null ? playlist.getItem(itemIndex) : null;
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int previewRequestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);

                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", pl.id);
                        }

                        // The play intent carries the playlist id, the playlist manager's action
                        // prefix and a PendingIntent for loading the saved playlist file, so the
                        // service can rebuild the playlist itself.
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1586610182_4542ab651e_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Shoutcastradio_1586610182_4542ab651e_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1586610182_4542ab651e_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent previewPlayIntent = PendingIntent.getService(this, previewRequestId, playIntent, 0);
                        // A null PendingIntent means the play request could not be prepared,
                        // reported by toast.
                        if (previewPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, previewPlayIntent);
                            } else {
                                Intent streamIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                streamIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                                streamIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", true);
                                streamIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT", previewPlayIntent);
                                startService(streamIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586610182_4542ab651e");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Group 12 downloads without autoplay, either directly or through an
                // AudioCacheService intent with AUTOPLAY false.
                case 12:
                {
                    AudioItem track = playlist != null ? playlist.getItem(itemIndex) : null;
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        Intent cacheIntent;
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                }
                // Group 13 cancels a download only through a connected cache service; there is no
                // intent fallback.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or by a DELETE intent.
                case 19:
                {
                    AudioItem track = playlist != null ? playlist.getItem(itemIndex) : null;
                    if (track != null) {
                        Intent ccIntent;
                        if (cacheService != null) {
                            cacheService.delete(track.uri);
                        } else {
                            ccIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            ccIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", track.uri);
                            startService(ccIntent);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track and log the same analytics event.
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586610182_4542ab651e");
                    break;
                // Group 16 pauses only when the service holds this playlist and the chosen
                // position is its current track; other positions are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 17 stops under the same condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 resets the track's cache state to NONE. If it is the service's current
                // track on this playlist, playback stops first; otherwise only a connected cache
                // service is updated. The list refreshes only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cacheUpdated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setStatus(playlist.getUri(itemIndex), CacheItem.CacheState.NONE);
                            }
                            cacheUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setStatus(playlist.getUri(itemIndex), CacheItem.CacheState.NONE);
                            cacheUpdated = true;
                        }
                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups 1 to 3 set a system sound. Write-settings permission comes first, then
                // storage permission, then setAsSystemSound; the group id doubles as the
                // permission request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                // Share sends the item's now-playing text as plain text, falling back to the
                // wrapped app name if that text were empty. A missing playlist or item shows a
                // toast and sends nothing.
                case 4:
                    if (shareEnabled) {
                        String action = Intent.ACTION_SEND;

                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                String shareText = nowPlayingText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, fallbackTitleId));
                                }
                                intent = new Intent(action);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Keeps share as an always-visible action with the share icon, or removes it. The refresh item
     * is kept only when needRefreshAction is set, and a deferred spinner request starts now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);

            if (startRefreshWhenRefreshActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Items that set handled return true without the base class; all others, the shuffle items
     * among them, also go to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text unless it is empty or the no_track
            // placeholder, adding the stream uri for remote items; without a track it uses the
            // playlist's current item; with neither it wraps the app name. For example, a remote
            // item "Jazz" at uri U gives the listening_to text for "Jazz" followed by " U".
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean isStreaming = currentItem != null && currentItem.isRemote();
                    if (isStreaming) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = nowPlayingText(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = AppTheme.getAppName(this, fallbackTitleId);
                    shareText = getString(R.string.listening_to, shareText);
                }

                String action = Intent.ACTION_SEND;

                Intent intent = new Intent(action);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;

            // The scroll position is saved first so the expanded playlist reopens at the same
            // spot.
            case R.id.refresh: {
                saveListState();
                startPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586610182_4542ab651e");
                handled = true;
                break;
            }
            // Repeat changes need a playlist; without one the item is left unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and this playlist, stores its name under REPEAT_MODE with a
     * synchronous commit, and announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be a different
     * object, then stores the name under PLAYLIST_MODE and announces it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Lazily creates one toast and updates its text, so rapid mode changes show only the latest
     * message; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, then the playlist's mode, then OFF. The stored name must match
     * a RepeatMode constant, or valueOf throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The stored PLAYLIST_MODE wins, then this playlist's mode, then the service's, then
     * SEQUENTIAL; the stored name must be a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's playback state and
     * current index, in the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", position);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored listIndex, 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status starts a new expand
     * and a SAVED status loads the file with a one-day maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Shoutcastradio_1586610182_4542ab651e_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (state == PlaylistStatus.SAVED) {
                long maxAgeMS = 1000L * 60 * 60 * 24;
                startPlaylistLoad(maxAgeMS);
            }
        }
    }

    /**
     * The list position is saved on every pause so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Re-reads the play mode, binds the service unless bound or a bind is pending, and registers
     * each receiver only if onStop has cleared it. updateNowPlayingUi does nothing until the
     * service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent uses the START action with player type 3.
            Intent intent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds, unregisters all three receivers and drops cached views so the next
     * start looks them up again; the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean expanding = Shoutcastradio_1586610182_4542ab651e_PlaylistManager.isSavingOrExpanding(this);
            if (!expanding) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view as a busy indicator; before the menu exists the
     * request is deferred through startRefreshWhenRefreshActionReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startRefreshWhenRefreshActionReady = false;
        } else {
            startRefreshWhenRefreshActionReady = true;
        }
    }

    /**
     * Also cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenRefreshActionReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending fetch item, the info dialog contents and scroll, the refresh flags and
     * the status text under the keys onCreate reads. The scroll is read only while the dialog
     * shows with a view; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if (content != null) {
                infoScrollY = content.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startRefreshWhenRefreshActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Colors the controls bar with the swatch color unless it is -1, then retints icons and text
     * with the secondary color, where -1 again means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }

    private int swatchColor;

    /**
     * Picks the tint: -1 uses the toolbar theme's text color, any other value is used directly;
     * secondaryColor is then derived from the theme and tint. Play, pause, stop, title and time
     * views get the tint.
     */
    private void applyToolbarColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int toolbarMap = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarMap != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarMap));
            }
        } else {
            primaryColor = secondaryColor;
        }
        this.secondaryColor = primaryColor;

        int toolbarMap = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarMap != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarMap), primaryColor);
        }
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
     * Pause and stop forward to the service. Previous and next go to the service when it holds
     * this playlist, otherwise they move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }
        int id = clickedView.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586610182_4542ab651e");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored preference.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeat = getRepeatModeDefault();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    /**
     * Updates the time text, and the seek bar when present, once a second while the service plays,
     * reposting itself on whichever view it used; it stops when playback stops. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Each tick flips the time text between visible and invisible; it runs while paused and is
     * stopped on Preparing, Playing and Stopped, which restore visibility.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the two managed dialogs. The info dialog's OK and cancel clear showingTrackInfo. The
     * progress dialog's cancel stops the fetch and removes the dialog so a later request starts
     * afresh. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_NOWPLAYING_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_NOWPLAYING_INFO_ID);
                        }
                    }
                });
                break;
        }

        if (dialog != null) {
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs whenever a managed dialog is shown, including after recreation. The info dialog shows
     * each section only when its text is non-empty. The progress dialog starts the fetch that ends
     * in showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackTitle;
                    String noTitle = getString(R.string.track_has_no_title);
                    // A null or empty title shows the track_has_no_title text.
                    if (title == null || title.length() <= 0) title = noTitle;
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it happens after the dialog lays out the text;
                        // only the description branch restores the scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            case DIALOG_NOWPLAYING_INFO_ID:
                final AudioItem item = trackInfoItem;
                // With no pending item, as when the dialog is restored after a fetch finished, the
                // dialog is removed once the current call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_NOWPLAYING_INFO_ID);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    boolean fetchMeta = differsFromLastBad(item.uri);

                    if (fetchMeta) {
                        trackInfoItem = item;

                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata result) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                showTrackInfoDialog(item, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfoDialog(item, metadata);
                    }
                    return;
                } else {
                    // Files use LocalInfoTask on the uri, assets use AssetInfoTask on an opened
                    // file descriptor; both report title, album, artist and year to the same
                    // listener.
                    trackInfoItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            showTrackInfoDialog(item, null, album, artist, year);
                        }
                    };
                    boolean isAsset = item.isAsset();
                    if (!isAsset) {
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    } else {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed to the asset path. For example,
                            // a folder of "audio" and a uri of "track1.mp3" open
                            // "audio/track1.mp3". A null or empty folder uses the uri as given.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending fetch and removes
                            // the progress dialog; no info dialog is shown.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_NOWPLAYING_INFO_ID);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a template playlist with path, shuffle and repeat settings as the manager's current
     * playlist, then asks the manager to expand the track arrays into it and save the result to
     * the playlist file. The result arrives as PLAYLIST_EXPANDED or ERROR; the spinner starts now.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1586610182_4542ab651e_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1586610182_4542ab651e/radio_playlist_52";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1586610182_4542ab651e_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1586610182_4542ab651e_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1586610182_4542ab651e_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1586610182_4542ab651e_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1586610182_4542ab651e_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586610182_4542ab651e_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * request, which names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1586610182_4542ab651e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586610182_4542ab651e_playlist.json");
        Shoutcastradio_1586610182_4542ab651e_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver starts an
     * expand on the latter.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1586610182_4542ab651e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586610182_4542ab651e_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. If the service holds another
        // object that is not the same logical playlist, the service is left alone. If it is the
        // same playlist, the current track carries over: the service's index if its item matches
        // the current item, else the item's position in the loaded list by identity, then by uri.
        // For example, index 3 whose item no longer matches, with the current item at 5 in the
        // loaded list, gives index 5.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied from the service whenever it had a playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // The service then takes the loaded playlist, including when it had none.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the service from the binder, refreshes the controls and blinks the time if this
     * playlist is paused. A non-empty service playlist that is the same as this one replaces the
     * local object so both share state; an empty or missing one receives this playlist. Pending
     * autoplay or play-first requests then run.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playingPlaylist != null && playingPlaylist.size() != 0;
                if (playlistsMatch) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;

        }
    };
    /**
     * On connect it selects the shared audio_cache.dat cache and merges this activity's own cache
     * file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1586610182_4542ab651e_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            cacheHolder = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reconciles cache entries for this playlist with the files on disk and, with a service, with
     * what is playing. Runs in the background, returns whether anything changed, and onPostExecute
     * redraws the list unless cancelled. It reaches the activity's fields through the activity
     * reference it is given.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Shoutcastradio_1586610182_4542ab651e activity;
        CacheSyncTask(Shoutcastradio_1586610182_4542ab651e _activity) {
            activity = _activity;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist == null) {

            } else if (activity.cacheService == null) {

            } else {
                // When storage is not mounted, every entry marked cached is unmarked and
                // every DOWNLOADED entry goes back to NONE, whether or not its file exists. When
                // it is mounted, an entry is kept only if its file is really on disk.
                boolean storageMounted = isExternalStorageMounted();
                // Network state matters only in the branch with a service, where QUEUED downloads
                // are started.
                boolean downloadFiles = NetworkState.isConnected();

                // Without a service only the on-disk state is checked.
                if (activity.audioService == null) {
                    int n = activity.playlist.size();
                    for (int index = 0; index < n && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {

                        } else {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached entry whose file is gone is marked not on device.
                                if (cacheItem.cached) {
                                    boolean keepFile;
                                    if (!storageMounted) {
                                        keepFile = false;
                                    } else {
                                        keepFile = activity.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (keepFile) {

                                    } else {
                                        activity.cacheService.setOnDevice(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile;
                                    if (!storageMounted) {
                                        keepFile = false;
                                    } else {
                                        keepFile = activity.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (keepFile) {
                                        activity.cacheService.setOnDevice(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // playingItem is the service's current item only when the service holds this
                    // playlist; otherwise AudioItem.empty() is compared.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int index = 0; index < n && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {

                        } else {
                            boolean isPlayingTrack = item.isSameAs(playingItem);
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean keepFile;
                                    if (!storageMounted) {
                                        keepFile = false;
                                    } else {
                                        keepFile = activity.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (keepFile) {

                                    } else {
                                        activity.cacheService.setOnDevice(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile;
                                    if (!storageMounted) {
                                        keepFile = false;
                                    } else {
                                        keepFile = activity.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (keepFile) {
                                        activity.cacheService.setOnDevice(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // QUEUED entries are downloaded when the network is connected and
                                // the item is downloadable and not a live stream. PLAYING or
                                // STREAMING entries that are not the current track get STOPPED.
                                CacheItem.CacheState cs = cacheItem.state;
                                if (downloadFiles && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isPlayingTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean cacheChanged = (Boolean)result;
            if (isCancelled()) {

            } else if (cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; any other name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    // Stopped looks up the seek bar if needed, resets progress, shows play, stops
                    // blinking and clears the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a title that is not already no_track
                // is blanked: for example, "Song" arriving after a stop clears the title instead
                // of showing "Song".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a missing message leaves it as is.
                String message = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Receives the results of playlist manager requests and installs the returned playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: the service counts as a target when
                // it has no playlist or holds the old local one.
                boolean shouldStartPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1586610182_4542ab651e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored repeat and shuffle preferences override those in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // After loading, the playlist is saved back to the same file.
                    savePlaylist();

                    boolean startPlaying = shouldStartPlaying;

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // As in onServiceConnected, a paused state restarts the blinking time text.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A failed load falls back to expanding the track arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED but without the extra save, since the expand request
                // asked the manager to save after expanding; the spinner stops whether or not a
                // playlist came back.
                boolean shouldStartPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Shoutcastradio_1586610182_4542ab651e_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    boolean startPlaying = shouldStartPlaying;

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.Shoutcastradio_1586610182_4542ab651e.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusValue = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant. valueOf
                    // throws IllegalArgumentException for anything else. Only ERROR_EXPANDING has
                    // visible handling: the refresh animation stops.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
}
