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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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
 * Implements the control-button click listener and the adapter's row-click and context-menu
 * callbacks, so PlaylistAdapter rows send taps to onTrackClick and long-presses to
 * onCreateItemContextMenu.
 */
public class Radio91887 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group
     * to choose the action. The three CTX_SET values equal the REQUEST_WRITESTORAGE codes 1 to 3
     * below, because setAsMediaWithPermission passes the menu type through unchanged as the
     * permission request code.
     */
    private static final int CTX_SETRINGTONE   = 1;
    private static final int CTX_SETNOTIFICATION = 2;
    private static final int CTX_SETALARM      = 3;
    private static final int CTX_SHARE         = 4;
    private static final int CTX_INFO          = 6;
    private static final int CTX_DOWNLOAD_PLAY = 11;
    private static final int CTX_DOWNLOAD      = 12;
    private static final int CTX_CANCEL_DOWNLOAD = 13;
    private static final int CTX_PLAY          = 14;
    private static final int CTX_STREAM        = 15;
    private static final int CTX_PAUSE         = 16;
    private static final int CTX_STOP          = 17;
    private static final int CTX_REMOVE        = 18;
    private static final int CTX_DELETE        = 19;

    /**
     * Set from the binder in serviceConnection and cleared in onDestroy. The bind completes
     * asynchronously after onStart, so every playback path checks this field for null before using
     * it.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private int toolbarColor;
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Ids for the two managed dialogs. The progress dialog is shown first while metadata is
     * fetched, and the fetch's completion then shows the info dialog.
     */
    private static final int DIALOG_TRACKINFO  = 2;
    private static final int DIALOG_TRACKINFO_PROGRESS = 3;

    /**
     * Bundle key for lastBad7Html. isDifferentFromLastBad compares a stream uri against that
     * value, and a match makes the info dialog open with empty stream metadata instead of starting
     * a StreamInfoTask.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Values shown by the track-info dialog. The metadata callbacks fill them, onPrepareDialog
     * reads them, and they go through the instance bundle so the dialog comes back with the same
     * text and the same description scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Bundle key for pendingItem. A non-null saved value makes onCreate treat track info as still
     * in progress.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Track whose info the progress dialog is fetching. onPrepareDialog reads it, and it is
     * cleared when the fetch completes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so the main-thread read in isDifferentFromLastBad sees a write made on any thread.
     */
    volatile String lastBad7Html;
    private static final String SHOWING_TRACKINFO = "ShowingTrackInfo";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for progressPending and needRefresh. Together these decide in
     * onCreateOptionsMenu whether the refresh item is kept and whether its progress view is
     * expanded at once.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Request code for the system write-settings screen, which returns through onActivityResult.
     * The storage codes 1 to 3 below return through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_WRITESTORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITESTORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITESTORAGE_ALARM = 3;
    /**
     * The sound action (a CTX_SET value) and the row index waiting on a permission step, with -1
     * meaning none. They are set before any dialog opens, and they are reset to -1 on denial, on
     * cancel, or once setAsMedia has run.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;


    /**
     * playlistExpandable marks a playlist that the manager service must load or expand, rather
     * than one built directly from resource arrays. needRefresh keeps the refresh menu item.
     * progressPending records that the refresh spinner was asked for before the menu existed. When
     * pendingRefresh is true, refreshList or the service connection starts track 0.
     */
    private boolean playlistExpandable;
    private boolean progressPending;
    private boolean needRefresh;
    private boolean pendingRefresh;

    /**
     * One static checker serves every instance of this screen.
     */
    static private ParentChecker parentChecker = new ParentChecker();
    @Override protected boolean isParentReachable()
        {return parentChecker.isReachable(this, "material");}
    @Override protected boolean isDetailActivity() {return false;}
    @Override protected boolean isToolbarEnabled() {return true;}
    @Override protected boolean getHandleCustomWindowColor() {return false;}
    @Override protected String getActivityTypeForAnalytics() {return "Radio";}
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio91887_activity_title);
    }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it. It
     * is saved in the bundle so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Set when the instance is retained across a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it from AppTheme. The share fallbacks use it to look up the app
     * name.
     */
    int themeId = -1;
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService is called, and serviceBound once the connection
     * arrives. onStart checks both flags so a bind that is still in flight is not repeated, and
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TrackInfoCache trackInfoCache;
    /**
     * Which context-menu entries are offered. With these starting values only share and info
     * appear, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    /**
     * Flips on every tick of blinkTimer, so the elapsed-time view alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread. It is used to defer dialog changes until the current callback has returned.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio91887_activity_title);

        // Replaces the music_controls stub with the radio controls layout. NO_ID keeps the
        // inflated root's own id instead of overwriting it, and if inflation yields nothing the
        // stub is hidden.
        final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            final View inflated = musicControlsView.inflate();
            if (inflated == null) musicControlsView.setVisibility(View.GONE);
        }

        // Each lookup runs only while its field is still null, and a click listener is attached
        // only when the button exists in the inflated layout.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Fixed size tells RecyclerView that adapter changes do not change the list's own size, so
        // it can skip relayout of the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) themeId = AppTheme.getThemeId(this);
        boolean showingTrackInfoForRestore = false;
        // showingTrackInfoForRestore is true when the info dialog was open or its metadata was
        // still being fetched. Below, it only selects a maxAge of 0 for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = showingTrackInfoForRestore = savedInstanceState.getBoolean(SHOWING_TRACKINFO);
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            showingTrackInfoForRestore = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved status text back into the title view and statusText right away,
            // before the service reconnects and sends new text.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh start. After recreation autoPlayTrack stays -1, so
        // a rotation does not trigger autoplay again.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // When the playlist manager is idle, the list is set up here. When it is busy, this method
        // only prepares the refresh state, and the manager's broadcast later delivers the
        // playlist.
        if (!Radio91887_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio91887_track_types,
                    R.array.Radio91887_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is 0 when track info was showing or pending. Otherwise it is 86,400,000
                // ms, which is 24 × 60 × 60 × 1000.
                final long maxAge = (showingTrackInfo || showingTrackInfoForRestore)
                        ? 0 : 86400000; // 1 day
                requestPlaylistLoad(maxAge);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays, with shuffle taken from preferences and repeat fixed to OFF.
                // ownerClassName is assigned twice, and the later value, this class's name, is the
                // one kept.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.ownerClassName = PLAYLIST_ID;
                final Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio91887_track_files,
                        R.array.Radio91887_track_titles,
                        R.array.Radio91887_track_descriptions,
                        R.array.Radio91887_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy, playlistExpandable is recomputed only on a fresh start,
            // because after recreation the bundle has already restored it together with
            // needRefresh.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio91887_track_types,
                        R.array.Radio91887_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner. If the menu does not exist
            // yet, startRefresh records the request as pending.
            if (Radio91887_PlaylistManager.isExpanding(this)) startRefresh();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) displayRotation = d.getRotation();
        // -1 makes applyThemeColor resolve the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * When the base class signals a delayed ad load, the banner is loaded again into the same
     * container.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Lowercases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When showShareItem is set, the share item is forced into the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (showShareItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when needRefresh is set, so startRefresh and stopRefresh can
        // expand or collapse its action view. A spinner requested before the menu existed is
        // started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A value of -1 means "resolve from the toolbar theme", and any other value is used as given.
     * Opaque white, 0xFFFFFFFF, is also -1 as an int, so it takes the theme path. If the theme
     * attribute is missing, themeColor keeps its previous value.
     */
    private void applyThemeColor(final int aThemeColor) {
        if (aThemeColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context tcontext = ThemeUtils.getThemedContext(this,
                        toolbarTheme);
                themeColor = ThemeUtils.getTextColor(tcontext);
            }
        } else {
            themeColor = aThemeColor;
        }
        // accentColor starts equal to themeColor and is replaced by the themed secondary color
        // when the toolbar theme attribute resolves.
        accentColor = themeColor;
        final int toolbarTheme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context tcontext = ThemeUtils.getThemedContext(this,
                    toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(tcontext, themeColor);
        }
        // Tints the play, pause and stop icons and colors the title and time text with themeColor.
        // Views missing from the layout are skipped.
        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(themeColor);
        }
        final TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }
        final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only the mounted read-write state counts; read-only, removed or unmounted storage returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Negative positions are ignored, so -1 never reaches playTrack. Any valid tap starts that row
     * and logs a play event.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) return;
        playTrack(position);
        Analytics.logEvent("Radio", "Play", "Radio91887");
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action constant and its
     * item id is the row position, so onContextItemSelected can read both back; for row 5, Share
     * is added as group 4 with id 5. Nothing is added for an index outside the playlist, and the
     * info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CTX_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires a phone-capable device, the same check setAsMedia applies.
            if (ringtoneAllowed &&
                    isCellularDevice()) {
                menu.add(CTX_SETRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CTX_SETNOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CTX_SETALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CTX_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play first hands this activity's playlist to the service. It then sends the
            // playlist's current index, or 0 without a playlist, together with player type 3, the
            // same value assigned to playerType.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    Analytics.logEvent("Radio", "Play", "Radio91887");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next are sent to the service.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // getShuffleMode so a saved preference wins.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, starting from the mode getRepeatMode reports.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu, and the group id
     * carries the action. An id of -1 or an unknown group goes to the superclass. Known groups
     * return true even when their guard conditions skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem selectedItem;
            switch (item.getGroupId()) {
                // The sound actions check write-settings access first. Without it the user is sent
                // to the system screen and onActivityResult continues afterwards; with it the
                // storage permission step runs directly.
                case CTX_SETRINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsMediaWithPermission(CTX_SETRINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CTX_SETRINGTONE,
                                    trackIndex);
                        }
                    }
                    break;
                case CTX_SETNOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsMediaWithPermission(CTX_SETNOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CTX_SETNOTIFICATION,
                                    trackIndex);
                        }
                    }
                    break;
                case CTX_SETALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsMediaWithPermission(CTX_SETALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CTX_SETALARM,
                                    trackIndex);
                        }
                    }
                    break;
                // Shares describeItem's text for the row as a plain-text ACTION_SEND intent. A
                // missing item or a missing playlist shows an error toast instead, and nothing is
                // started.
                case CTX_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem track = playlist
                                    .getItem(trackIndex);
                            if (track != null) {
                                String currentTrack = describeItem(track);
                                if (currentTrack.length() == 0) {
                                    currentTrack = getString(
                                            R.string.listening_to,
                                            AppTheme.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        currentTrack);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the row as pendingItem and shows the progress dialog; onPrepareDialog
                // then starts the metadata task for it.
                case CTX_INFO:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    }
                    break;
                // Download-then-play applies only to downloadable tracks that are not live
                // streams. The play request is wrapped in a PendingIntent for the cache service to
                // fire when the file is ready. It carries the row index, player type 3, the
                // playlist id, the manager prefix, the title when non-empty, and a second
                // PendingIntent that loads PLAYLIST_JSON.
                case CTX_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        selectedItem = playlist
                                .getItem(trackIndex);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents whose intents match apart from extras and share a
                            // request code resolve to the same object, and with flags 0 the
                            // earlier one would come back with its old extras.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = selectedItem.title;
                            final Intent serviceIntent = new Intent(
                                    "com.mivorio.dev288282.app335976.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
                                    trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE",
                                    3);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio91887_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE",
                                        title);
                            }
                            final Intent loadIntent = Radio91887_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_JSON);
                            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent
                                    .getService(
                                            this,
                                            requestCode,
                                            serviceIntent,
                                            0);
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // service.
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .download(selectedItem.uri, false, true,
                                                    playIntent);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                            "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev288282.app335976.extra.FROM_URI",
                                                    selectedItem.uri);
                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev288282.app335976.extra.AUTOPLAY",
                                                    true);
                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT",
                                                    playIntent);
                                    startService(cacheIntent);
                                }
                                Analytics.logEvent("Radio", "Play", "Radio91887");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download uses the same eligibility test as download-and-play, but with
                // AUTOPLAY false and no play request.
                case CTX_DOWNLOAD:
                    if (playlist != null) {
                        selectedItem = playlist
                                .getItem(trackIndex);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev288282.app335976.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev288282.app335976.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService
                                        .startDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one, nothing happens.
                case CTX_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist
                                .getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService
                                    .cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Play and stream both go through playTrack, so which one the service uses is
                // decided there and not by this menu choice.
                case CTX_PLAY:
                case CTX_STREAM:
                    playTrack(trackIndex);
                    Analytics.logEvent("Radio", "Play", "Radio91887");
                    break;
                // Pause and stop act only when the long-pressed row is the current track of the
                // playlist the service holds. Autoplay is switched off before the control intent
                // is sent.
                case CTX_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent controlIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(controlIntent);
                    }
                    break;
                case CTX_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent controlIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                    break;
                // If the row is the service's current track, playback stops, and with a bound
                // cache service its cache state is reset to NONE. Any other row only gets the
                // reset. The list is redrawn only when one of these happened.
                case CTX_REMOVE:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setStatus(playlist.getUri(trackIndex), CacheItem.CacheState.NONE);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(trackIndex), CacheItem.CacheState.NONE);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the row's cached file, directly through a bound cache service or
                // otherwise through a DELETE intent.
                case CTX_DELETE:
                    if (playlist != null) {
                        selectedItem = playlist
                                .getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev288282.app335976.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService
                                        .delete(selectedItem.uri);
                            }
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
     * Builds share text from the title, then artist, album and year in parentheses, joined by
     * commas with empty parts skipped, then the uri after a space for remote items. For title
     * "Song", artist "Band" and year "1999" with no album, the text is "Song (Band, 1999)".
     * Without a title only the uri is used, and the result always passes through the listening_to
     * format string.
     */
    private String describeItem(AudioItem item) {
        String trackFullTitle = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            trackFullTitle = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                trackFullTitle += " (";
                if (hasArtist) {
                    trackFullTitle += artist;
                    if (hasAlbum) {
                        trackFullTitle += ", " + album;
                        if (hasYear) {
                            trackFullTitle += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackFullTitle += ", " + year;
                        }
                    }
                } else {
                    if (hasAlbum) {
                        trackFullTitle += album;
                        if (hasYear) {
                            trackFullTitle += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackFullTitle += year;
                        }
                    }
                }
                trackFullTitle += ")";
            }
            if (item.isRemote()) {
                if (trackFullTitle.length() > 0) {
                    trackFullTitle += " ";
                }
                trackFullTitle += item.uri;
            }
        } else {
            if (item != null) {
                final String uri = item.uri;
                if (uri != null &&
                        uri.length() > 0) {
                    trackFullTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackFullTitle);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and that file exists in
     * the cache directory.
     */
    private boolean cacheFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and bound services this pass reads and updates.
         */
        Radio91887 radio;

        /**
         * Runs off the main thread and returns a Boolean telling onPostExecute whether any cache
         * state changed. With the audio service bound, it also matches each track against the
         * service's current item; without it, only the on-device and downloaded checks run. The
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] unused) {
            boolean refresh = false;
            if (radio.playlist != null &&
                    radio.audioCacheService != null) {
                final boolean networkAvailable = NetworkState.isConnected();
                final boolean downloadAllowed = NetworkState.isConnected();
                if (radio.audioService != null) {
                    // currentPlaying is whether the service holds this playlist. When it does not,
                    // tracks are compared with AudioItem.empty() instead of the service's item.
                    final boolean currentPlaying = radio.playlist
                            .isSamePlaylist(radio.audioService.getPlaylist());
                    final AudioItem selectedItem = currentPlaying ? radio.audioService
                            .getCurrentItem() : AudioItem.empty();
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem current = radio.playlist.getItem(i);
                        if (current == null) continue;
                        final String path = current.uri;
                        final boolean selected = current
                                .isSameAs(selectedItem);
                        if (radio.audioCacheService.hasItem(path)) {
                            final CacheItem cache = radio.audioCacheService
                                    .getItem(path);
                            // A track marked as on the device loses that mark when the network
                            // check fails or its file is missing from the cache directory. A
                            // DOWNLOADED track not yet marked is marked when both checks pass, and
                            // is reset to NONE otherwise.
                            if (cache.cached) {
                                if (!(networkAvailable && radio.cacheFileExists(cache.fileName))) {
                                    radio.audioCacheService
                                            .setOnDevice(path, false);
                                    refresh = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAvailable && radio.cacheFileExists(cache.fileName)) {
                                    radio.audioCacheService.setOnDevice(path,
                                            true);
                                } else {
                                    radio.audioCacheService
                                            .setStatus(path, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                            final CacheItem.CacheState curState = cache.state;
                            // Queued tracks start downloading when downloads are allowed and the
                            // track is downloadable and not a live stream. A track still shown as
                            // PLAYING or STREAMING that is not the service's selected track is set
                            // to STOPPED.
                            if (downloadAllowed && curState == CacheItem.CacheState.QUEUED) {
                                if (current.isDownloadable() &&
                                        !current.type.isLiveStream()) {
                                    radio.audioCacheService
                                            .startDownload(current.uri);
                                }
                            } else if ((curState == CacheItem.CacheState.PLAYING ||
                                    curState == CacheItem.CacheState.STREAMING) &&
                                    (!currentPlaying || !selected)) {
                                radio.audioCacheService.setStatus(
                                        path,
                                        CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        // The service's selected track takes its state from the player: STREAMING
                        // or PLAYING while playing, and PAUSED while paused. In any other player
                        // state the loop moves on without flagging a refresh.
                        if (currentPlaying && selected) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(path,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(path,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService
                                        .setStatus(path, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            refresh = true;
                        }
                    }
                } else {
                    // Without the audio service, only the on-device reconciliation runs, and play
                    // states are left as they are.
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem current = radio.playlist
                                .getItem(i);
                        if (current == null) continue;
                        final String path = current.uri;
                        if (radio.audioCacheService.hasItem(path)) {
                            final CacheItem cache = radio.audioCacheService
                                    .getItem(path);
                            if (cache.cached) {
                                if (!(networkAvailable && radio.cacheFileExists(cache.fileName))) {
                                    radio.audioCacheService
                                            .setOnDevice(path, false);
                                    refresh = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAvailable && radio.cacheFileExists(cache.fileName)) {
                                    radio.audioCacheService.setOnDevice(path,
                                            true);
                                } else {
                                    radio.audioCacheService
                                            .setStatus(path,
                                                    CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                if (radio.audioCacheService != null) {

                }
            }
            return refresh;
        }

        /**
         * Redraws the list on the main thread when the pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh &&
                    radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog until removeDialog drops
     * them, so the work done on each show lives in onPrepareDialog. Cancelling the progress dialog
     * stops the running task and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                                }
                            }
                        });
                break;
            // The info dialog's content view is kept in trackInfoView. OK and cancel both clear
            // showingTrackInfo, so the dialog is not restored after recreation.
            case DIALOG_TRACKINFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section, hiding the heading,
     * divider and text together when the value is empty. For the progress dialog it starts the
     * metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO:
                // When showingTrackInfo is false, the fields are not touched and the dialog keeps
                // its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String trackTitleText = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(trackTitleText);
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has taken the new
                            // text. trackInfoScrollY is 0 for a new fetch and holds the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACKINFO_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless the uri matches
                    // lastBad7Html. In that case the dialog opens at once with empty stream
                    // metadata.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask.Listener result = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            final StreamInfoTask streamTask = new StreamInfoTask(result);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Listener for file-based tracks. It clears the task and the progress
                        // dialog, uses the item's own title when the tag title is empty, keeps
                        // album, artist and year as reported, and opens the info dialog with the
                        // item's description.
                        final TrackInfoTask.Listener result = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(String title, String album,
                                                 String artist, String year) {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_TRACKINFO_PROGRESS);
                                trackInfoTitle = (title != null && title.length() > 0)
                                        ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACKINFO);
                            }
                        };
                        // Assets are opened under the playlist folder: folder "radio" with uri
                        // "a.mp3" gives "radio/a.mp3", and with no folder or an empty one the uri
                        // itself is the path. Other tracks are read by LocalInfoTask from their
                        // uri.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(result);
                            infoTask = assetTask;
                            try {
                                final String fileName = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                final String asset = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets()
                                        .openFd(asset)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info dialog still appears
                                // through the handler, with empty metadata.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final LocalInfoTask localTask = new LocalInfoTask(result);
                            infoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With nothing pending, the progress dialog is removed in a posted runnable,
                    // after this prepare call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Clears the pending fetch at once, then on the main thread removes the progress dialog and
     * shows the info dialog. With real stream metadata the title becomes the item title, a blank
     * line and the current song title, and the status block is filled in; with null or empty
     * metadata only the item title is shown. Artist, album and year are blanked in every case.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final String lineSeparator = System
                            .getProperty("line.separator");
                    String shoutcastText = "";
                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                    // Compared by reference with StreamMetadata.empty(), so only that exact object
                    // counts as no metadata.
                    if (info != null && info != StreamMetadata
                            .empty()) {
                        trackInfoTitle = (info.getSongTitle()
                                .length() > 0)
                                ? item.title
                                + lineSeparator
                                + lineSeparator
                                + info.getSongTitle()
                                : item.title;
                        // This builds five lines: a nonzero status means online and zero means
                        // offline, then current/unique listeners, peak, max and bitrate, each
                        // separated by the platform line separator.
                        shoutcastText = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                +
                                lineSeparator +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                lineSeparator +
                                getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBad7Html, and true otherwise, including when
     * lastBad7Html is null.
     */
    private boolean isDifferentFromLastBad(String lastBad) {
        return lastBad != null && !lastBad.equals(lastBad7Html);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The go-to-current item always just shows the no_current_track toast.
            case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can restore it afterwards.
                saveScrollPosition();
                requestPlaylistExpand();
                Analytics.logEvent("Radio", "Refresh", "Radio91887");
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // and appends the uri when the current item is remote. Without a service track it
                // describes this playlist's current item, and with nothing to describe it shares
                // the app name.
                String currentTrack = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += trackItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    currentTrack = describeItem(playlist
                            .getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to,
                            AppTheme.getAppName(this, themeId));
                }
                final Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        currentTrack);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle items leave handled false, so the superclass still receives the
                // selection after the mode has changed.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything onCreate reads back, under the same keys. The info dialog's scroll
        // offset is captured only while that dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACKINFO, showingTrackInfo);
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
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * The playlist is not placed in the intent. The manager reads it from the static slot set just
     * before the start request and writes it to PLAYLIST_JSON.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.action.SAVE", null, this,
                Radio91887_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON);
        Radio91887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * PLAYLIST_JSON names the file used for loading, saving and expanding. PLAYLIST_ID is the
     * owner name first given to a new expander, before the class name replaces it.
     */
    static final String PLAYLIST_JSON = "Radio91887_playlist.json";
    static final String PLAYLIST_ID = "Radio91887/radio_playlist_23";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scrolls to the row index stored by saveScrollPosition, or to row 0 if none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, together with the
     * playlist's playback state name and current index, in this activity's own preferences. commit
     * writes them synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) topPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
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
     * Attaches a new adapter the first time and swaps the playlist in after that, then restores
     * the scroll position. With a service bound, a pending autoplay track, or track 0 when
     * pendingRefresh is set, starts only if the service is stopped, or is paused on a different
     * playlist. && binds tighter than ||, so a stopped service starts whatever playlist it holds.
     * The autoplay request is used up either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio91887));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist oldPlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist
                        .isSamePlaylist(oldPlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else {
                // With no autoplay request and no pendingRefresh, nothing more happens.
                if (!pendingRefresh) return;
                final Playlist oldPlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist
                        .isSamePlaylist(oldPlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles local broadcasts from the audio service. Every broadcast is ignored unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean currentPlaying = isCurrentPlaying();
            if (!currentPlaying) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // for null or unknown names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the
                    // blinking, and resets the seek bar and time text to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                    } break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    } break;

                    // Paused shows the play button and starts blinking the elapsed time. Stopped
                    // resets the position display and clears the title unless it already reads
                    // no_track.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    } break;

                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;

                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the service's new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar, when cached, and the time text both follow SEEK_POSITION, which
                // defaults to 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the service is stopped, incoming
                // text becomes an empty title whenever the current title is something other than
                // no_track.
                final String playingText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                String displayText = playingText;
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            displayText = "";
                        }
                    }
                }
                setTrackTitle(displayText);
            } else if ("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorText != null) setTrackTitle(errorText);
            }
        }
    }

    /**
     * Brings title, time and buttons in line with the service, but only when the service holds
     * this playlist. The title is written only while trackTitleView is null, which playTrack and
     * onStop arrange so that the next update rewrites it. While playing, seekRunnable is scheduled
     * one second later, and a position of -1 shows 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null &&
                isCurrentPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) timeCurrentView
                            .postDelayed(seekRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Before API 23 (M) write-settings access needs no runtime grant, so this returns true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets progressPending
     * so onCreateOptionsMenu expands it once the menu is built.
     */
    private void startRefresh() {
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Collapses the action view if there is one, and clears the pending flag in either case.
     */
    private void stopRefresh() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Seeds the manager's slot with an empty playlist carrying this screen's modes, then asks the
     * manager to fill it from the four resource arrays and to save it to PLAYLIST_JSON afterwards.
     * The outcome reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or as ERROR with status
     * ERROR_EXPANDING, and either one stops the spinner started here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio91887_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.ownerClassName = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio91887_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio91887_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio91887_track_titles);
        intent.putExtra(
                "com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio91887_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio91887_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Applies the mode to the service, to this playlist, and to the REPEAT_MODE preference key,
     * which getRepeatMode reads first. A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String optMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (optMessage != null && optMessage.length() > 0) {
            showToast(optMessage);
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist. In
     * every other case play is shown and pause is hidden.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean isCurrentPlaying = playing && isCurrentPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist's index, then asks the service to play that row, provided the adapter has
     * an item there and the service is set. The service gets this playlist first, and autoplay is
     * turned off. trackTitleView is cleared so the next UI update rewrites the title. If the
     * service is not bound, the same intent is used to bind, and the connection callback then
     * updates the UI.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent controlIntent = new Intent(audioService.getPlayAction(),
                    null, Radio91887.this, audioService.getClass());
            controlIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX",
                    position);
            startService(controlIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(controlIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * While the service plays, copies the position to the seek bar and time text every second and
     * posts itself again. Once playback has stopped it is not posted again, so the loop ends. A
     * position of -1 shows 0:00. It posts through the seek bar when one is cached, and through the
     * time view otherwise.
     */
    private final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position
                        ));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position
                        ));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Second permission step: writing the sound file needs WRITE_EXTERNAL_STORAGE. If it is
     * already granted the action runs now. Otherwise a rationale dialog or the system prompt asks
     * for it, using the menu type as the request code so that onRequestPermissionsResult maps
     * codes 1, 2 and 3 to setAsMedia types 1, 2 and 4.
     */
    private void setAsMediaWithPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio91887.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu types map to setAsMedia types 1, 2 and 4, the only values getMediaTypeName
            // accepts.
            switch (type) {
                case CTX_SETRINGTONE:
                    setAsMedia(trackIndex, 1);
                    break;
                case CTX_SETNOTIFICATION:
                    setAsMedia(trackIndex, 2);
                    break;
                case CTX_SETALARM:
                    setAsMedia(trackIndex, 4);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * An empty grantResults array counts as denied. The pending action is reset after every
     * result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITESTORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrack, 1);
                }
                break;
            case REQUEST_WRITESTORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrack, 2);
                }
                break;
            case REQUEST_WRITESTORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * On return from the write-settings screen, access is checked again instead of using
     * resultCode. If access was granted and a sound action is still pending, it moves on to the
     * storage step; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                final boolean canWriteSettings;
                if (canWriteSettings = canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        setAsMediaWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending action, then explains the need and opens the system write-settings page
     * for this package. The result comes back to onActivityResult as REQUEST_WRITE_SETTINGS. The
     * negative button, any other button, or a cancel drops the pending action.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    } break;

                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingTrack = -1;
                    } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Requires mounted external storage, a playlist and a valid row. Live streams are refused with
     * a message naming the sound type, and type 1 is also refused on devices without telephony.
     * Every other case starts SetRingtoneService with the item, the playlist folder and the type;
     * SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsMedia(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem selectedItem =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getMediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (isCellularDevice() ||
                            type != 1) {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM",
                                (Parcelable) selectedItem);
                        intent.putExtra(
                                "com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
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
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getMediaTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so callers
     * must pass setAsMedia types and not menu ids.
     */
    private String getMediaTypeName(final int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if (audioService != null &&
                loadedPlaylist != null) {
            Playlist oldPlaylist = audioService
                    .getPlaylist();
            // If the service has no playlist, the loaded one is handed over unchanged. If the
            // service's playlist is not equal to this.playlist and has a different identity from
            // the loaded one, the method returns without changing anything.
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The old current index is kept only if its item is still the service's
                    // current item. Otherwise the service's item is searched for in the loaded
                    // list, first as an item and then by uri. If the service plays a track that
                    // now sits at index 5, the loaded playlist's index becomes 5. An index that is
                    // invalid for the loaded list leaves that list's index as it was.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem selected = audioService
                                .getCurrentItem();
                        if (selected != null) {
                            oldIndex = loadedPlaylist
                                    .indexOf(selected);
                            if (oldIndex == -1) {
                                oldIndex = loadedPlaylist
                                        .indexOfUri(selected.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(oldIndex)) {
                        loadedPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The loaded playlist also takes over the service's playback state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // currentPlaying is computed before playlist is replaced, so it refers to the old
                // playlist. It is true when the service has no playlist or holds this one, and
                // false when there is no service.
                boolean currentPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap, so their fallbacks come from the old
                // playlist; they are then applied to the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio91887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Order matters here: the service gets the new playlist before the list is
                    // redrawn, and the playlist is then written back to PLAYLIST_JSON.
                    savePlaylist();
                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If this playlist is paused in the service, the elapsed time starts blinking
                    // again.
                    if (audioService != null &&
                            isCurrentPlaying() && audioService
                            .getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the playlist is rebuilt by expansion instead.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without saving here, because the expand
                // request asked the manager to save after expanding. The spinner stops whether or
                // not a playlist arrived.
                boolean currentPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio91887_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the UI, by stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist, to the service's playlist if there is one, and to the
     * preference key read by getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist currentService = null;
        if (audioService != null) currentService = audioService.getPlaylist();
        if (currentService != null) currentService.shuffleMode = shuffleMode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored key string differs from the constant's name; setShuffleMode and getShuffleMode
     * both go through this constant.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * A named preferences file, unlike getPreferences, which is tied to this activity's class and
     * holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved preference, then this playlist's mode, then the service's
     * mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        final String savedMode = prefs != null ? prefs.getString(SHUFFLE_MODE, null) : null;
        if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Order of precedence: the saved REPEAT_MODE, then this playlist's mode, then OFF. An unknown
     * saved name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        final String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (savedMode != null) return Playlist.RepeatMode.valueOf(savedMode);
        if (playlist != null) return playlist.repeatMode;
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces its text instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {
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

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds a reference to the service object, which is read through
            // serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null &&
                    isCurrentPlaying() && audioService
                    .getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            // If the service already has a non-empty playlist with this identity, the activity
            // takes over the service's instance so both share one index and state. A non-empty
            // playlist with another identity is left alone, and an empty or missing one is
            // replaced by this playlist.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested autoplay track, or track 0 when pendingRefresh is set, starts once
                // the service is connected, and each request is used up.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else {
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, selects the shared cache file and merges this screen's own cache file
            // into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio91887_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the bound flag and trackInfoCache, while audioCacheService
            // keeps its last value.
            cacheBound = false;
            trackInfoCache = null;
        }
    };

    private int autoPlayTrack = -1;

    /**
     * True only when the service is set and holds a playlist with the same identity as this one,
     * whether or not it is actually playing.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as cellular; otherwise any phone type except NONE counts.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here means it survives even if the activity is never stopped
        // or restarted.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * For expandable playlists, coming back from the background refreshes ads and syncs the list
     * again. An EXPANDED status triggers a new expansion, SAVED reloads the file with a maxAge of
     * 86,400,000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadState = Radio91887_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (loadState == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START action unless a bind is done or pending, then registers
     * the three local receivers. Each is registered only once, because onStop sets it to null
     * after unregistering. The final UI update covers a service that is still set from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE",
                    3);
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app335976.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache pass, unbinds, unregisters the receivers, and drops the cached title and
     * seek views so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio91887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption keeps the task's result callback from running after the
        // activity has gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private static boolean isLoadingPlaceholder() {
        return false;
    }

    // Toggles the elapsed-time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Starting from false, the first tick hides the time view and the next tick shows it
            // again.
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
     * Looks the view up once and caches it, and does nothing if the layout has no such view.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when there is no title view, so the saved bundle and the no_track
     * comparisons in AudioServiceReceiver always see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_JSON with the given maxAge in milliseconds; the
     * callers here pass 0 or 86,400,000. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev288282.app335976.Radio91887.PlaylistManager.action.LOAD",
                null,
                this, Radio91887_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        intent.putExtra(
                "com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // A swatch of -1 means there is no color, and the controls strip keeps its background; any
        // other value becomes the strip's background. The text color always goes to
        // applyThemeColor, where -1 again means the theme color is used.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }
}
