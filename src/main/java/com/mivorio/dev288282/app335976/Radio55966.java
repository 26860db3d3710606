/*
 * Shows a radio playlist and plays it through a bound AudioService; the playlist is either built
 * from resource arrays or loaded and expanded by Radio55966_PlaylistManager. onCreate builds or
 * requests the playlist, onStart binds the audio service and registers local broadcast receivers,
 * and onStop saves the playlist, unbinds the service and unregisters the receivers. The playlist
 * reaches the screen through refreshList and reaches the service through onServiceConnected or
 * updateServicePlaylist. Playback commands go to the service as intents, and its broadcasts update
 * the title, time, seek bar and play/pause buttons. Context-menu actions set sounds after
 * permission checks, share a track, manage the cache or fetch track info into managed dialogs.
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
import android.text.format.DateUtils;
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
 * Displays a music playlist defined in resources and allows the selected track to be played.
 */
public class Radio55966 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady, which paints it as the
     * background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Holds the text last given to setTrackTitle. It is kept in the saved-state bundle so the
     * title line survives recreation, and the receivers compare it with the no_track string before
     * blanking the title.
     */
    private String statusText;
    /**
     * Set by audioConnection from the binder and cleared in onDestroy. Nearly every playback path
     * checks it for null, so commands issued before binding completes do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set through cacheConnection. When it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved while the dialog shows,
     * reapplied after layout in onPrepareDialog, and reset to 0 for each newly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * These fields are filled by fillTrackInfo and shown by onPrepareDialog; a null or empty value
     * hides that row. All of them go into the bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; non-null means a lookup is
     * in progress. It is saved as a Parcelable so the lookup can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by hasNewHtml. A live stream whose URI equals it skips the network query and
     * shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the playlist manager. In that case the list is loaded or
     * expanded by that service, saved in onStop, and checked again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the playlist and the service are ready. onCreate resets
     * it to false, and it is cleared after use.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It stays null until the menu is created, and also when
     * refreshNeeded is false. startRefreshAnimation needs it to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it later. It is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; only the expandable-playlist paths
     * set it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is displayed; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. On connect it is replaced by the service's instance when
     * isSamePlaylist matches, and it is replaced by the manager's loaded playlist on load or
     * expand broadcasts.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoCache cacheObserver;
    /**
     * Looked up lazily in resetSeekBar and cleared in onStop. When it is null, progressUpdater and
     * the position broadcast update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set. onCreate fills it from AppTheme.getThemeId, and the share fallbacks
     * pass it to AppTheme.getAppName.
     */
    int accentColor = -1;
    /**
     * These two fields hold the sound request (one of the MY_PERMISSIONS_REQUEST_* codes) and the
     * row index across a permission prompt or the write-settings screen. A value of -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * A single toast is reused, so quick repeated mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the playback buttons and text. applyToolbarColors recomputes it and derives
     * controlColorAlt from it; both start at this value until then.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlColorAlt = 0xDFFFFFFF;
    /**
     * serviceBound is set by audioConnection. bindPending marks a bindService call that onStop has
     * not yet undone, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context-menu entries and the handlers for ringtone, notification
     * sound, alarm sound and sharing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Chooses whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created along with the activity on the main thread. Runnables posted from task callbacks
     * therefore run where dialogs may be shown or removed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is played once both the
     * playlist and the service are available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Keys for the saved-instance bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The first two keys live in the shared preferences from getPrefs (shuffle and repeat). The
     * other three live in the activity's own preferences (list row, player state and current
     * track).
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_CURRENT_PLAYLIST_POSITION = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Storage-permission request codes. Each one also selects which sound
     * setRingtoneWithPermission sets, and each equals the matching CONTEXT_MENU_SET_* group id.
     */
    private final static int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private final static int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Group ids for context-menu items. The item id carries the playlist row index, so
     * onContextItemSelected switches on the group and reads the row from the item id.
     */
    final static int CONTEXT_MENU_SET_RINGTONE = 1;
    final static int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    final static int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    final static int CONTEXT_MENU_SHARE = 4;
    final static int CONTEXT_MENU_TRACK_INFO = 6;
    final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    final static int CONTEXT_MENU_DOWNLOAD = 12;
    final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    final static int CONTEXT_MENU_PLAY = 14;
    final static int CONTEXT_MENU_STREAM = 15;
    final static int CONTEXT_MENU_PAUSE = 16;
    final static int CONTEXT_MENU_STOP = 17;
    final static int CONTEXT_MENU_RESET_CACHE = 18;
    final static int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private final static int CREATE_DIALOG_TRACK_INFO = 2;
    private final static int CREATE_DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 means there is no swatch, so the controls keep their background. The text
     * color is passed on either way; -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Tints the play, pause and stop images and colors the title and time text. With color -1 the
     * tint comes from the text color of the toolbar_theme attribute; if that attribute does not
     * resolve, controlColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // controlColorAlt starts equal to controlColor and becomes the theme's secondary color
        // only when the toolbar theme resolves.
        controlColorAlt = controlColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            controlColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), controlColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Wires the controls, restores saved state, then either asks the playlist manager to load an
     * expandable playlist or builds the fixed one from resources. The order matters: the
     * RecyclerView and its layout manager must exist before refreshList runs, and the restored
     * flags decide the max age used for the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcasts stay local to the app. Receivers are registered on this manager in onStart
        // and removed in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio55966_activity_title);

        // The stub is inflated with radio_controls. NO_ID keeps the id defined in the inflated
        // layout instead of overriding it, and the stub is hidden when inflate returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so views from the inflated layout
        // can be found. The null checks let a layout without a given button pass.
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTheme.getThemeId(this);
        }

        // restoredState ends up true when the track-info dialog was showing or a lookup was
        // pending. Either case makes the playlist load use a max age of 0.
        boolean restoredState;
        if (savedInstanceState != null) {
            restoredState = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredState;

            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);

            // A non-null pending item means a lookup was running when the state was saved.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoredState = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The title view is set only when text was saved, so a fresh start keeps the layout's
            // default text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_REFRESH_IN_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        } else {
            restoredState = false;
        }

        // Extras are read only on a fresh start. After recreation autoPlayTrack stays -1, so a
        // rotation does not replay the track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; refreshList and onServiceConnected read it.
        playFirstOnConnect = false;
        // When the manager is neither loading nor expanding for this activity, this call starts
        // the work. Otherwise a load or expand already running reports its result through
        // playlistReceiver.
        if (!Radio55966_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio55966_track_types, R.array.Radio55966_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: after a rotation with the info dialog open, maxAge is 0; on a plain
                // launch it is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. The value is sent
                // as the MAX_AGE_MILLISECS extra.
                loadPlaylist(showingTrackInfo | restoredState ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // shuffle from the saved preference and repeat OFF, and shown at once. addTracks
                // returns the expander that is then configured and built.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio55966/radio_playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio55966_track_files,
                        R.array.Radio55966_track_titles, R.array.Radio55966_track_descriptions,
                        R.array.Radio55966_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // PlaylistManager is already dealing with this activity

            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is computed again;
                // after recreation the value from the bundle is kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio55966_track_types, R.array.Radio55966_track_files);
            }

            // If expansion is already running, the spinner is requested; it waits for the menu if
            // the menu does not exist yet.
            if (Radio55966_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes the controls take the toolbar theme's text color until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Cancels any metadata task and drops the pending item and the service reference, so the
     * destroyed activity no longer holds them.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio55966_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object o = super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track-info state, refresh flags and status text so that onCreate can restore
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the dialog is up. Otherwise the key is absent,
        // and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_REFRESH_IN_PROGRESS, progressWhenReady);
        outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * The request code is the MY_PERMISSIONS_REQUEST_* value passed to requestPermissions, so it
     * selects the sound type. For example, code 2 with a grant sets the pending row as the
     * notification sound. A denial or an empty result array sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including other request codes passed
        // to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Requires WRITE_EXTERNAL_STORAGE before calling setRingtone. Without it, a rationale dialog
     * is shown when the system asks for one; otherwise the permission is requested directly.
     * Either way the result arrives in onRequestPermissionsResult with preferredType as the
     * request code, and the pending fields carry the row index across. When the permission is
     * already granted, the sound is set at once.
     */
    private void setRingtoneWithPermission(int preferredType, int index) {
        pendingRingtoneType = preferredType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the preferredType stored in
                                // pendingRingtoneType above.
                                ActivityCompat.requestPermissions(Radio55966.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, preferredType);
            return;
        }

        // Maps the request code to a RingtoneManager type. An unknown code sets nothing and only
        // clears the pending values.
        switch (preferredType) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen. The OK
     * path returns through onActivityResult with WRITE_SETTINGS_REQUEST; Cancel or a dismissal
     * clears the pending values.
     */
    private void requestWriteSettings(final int preferredType, final int index) {
        pendingRingtoneType = preferredType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app335976"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which switches on the button id. The back key or an
     * outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * After the write-settings screen, a grant retries the pending request through
     * setRingtoneWithPermission, which may still ask for the storage permission. A refusal clears
     * the pending values. Every request code also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // Write settings permission was granted
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts Radio55966_PlaylistManager with a LOAD action for Radio55966_playlist.json and the
     * given maxAge. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast to playlistReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.action.LOAD", null, this,
                Radio55966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55966_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist on later calls, then
     * restores the saved scroll row. With both a playlist and a service, it runs any pending
     * auto-play. The requested track plays only when the service is stopped, or paused on a
     * different playlist, so playback of this same list is not interrupted.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio55966));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both the playlist and the service; if the service connects later,
        // onServiceConnected does the same work.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                // Done the pending action
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so playFirstOnConnect is left untouched.
                return;
            }

            playFirstOnConnect = false;
        }
    }

    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Otherwise the row
     * plays and a Play analytics event is logged.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventPrefix = getEventPrefix();
        eventPrefix = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio55966");
    }

    /**
     * A private, named preferences file holding the shuffle and repeat choices. It is separate
     * from getPreferences, which holds this activity's scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app335976.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: saved preference, current playlist, service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant; setPlaylistMode writes mode.name(), which reads back cleanly.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String modeName = getPrefs().getString(PREFS_PLAYLIST_MODE, null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns the saved repeat preference, or OFF when none is saved. The same valueOf rule
     * applies to the stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String modeName = getPrefs().getString(PREFS_REPEAT_MODE, null);
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_CURRENT_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION). It
     * also stores the playlist's playback state and current index. commit writes synchronously, so
     * the values are persisted before the method returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREFS_CURRENT_PLAYLIST_POSITION, listIndex);
                    if (playlist != null) {
                        edit.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * On connect, this adopts the service, refreshes the controls and reconciles playlists. A
     * non-empty service list that isSamePlaylist matches replaces the activity's instance, so both
     * share one object. An absent or empty service list receives the activity's list, and a
     * different non-empty list is left in place. Pending auto-play then runs, with AutoPlayTrack
     * taking priority over playFirstOnConnect.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // If serviceRef.get returns null, audioService stays null and the checks below skip
            // the remaining work.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist starts the time blink straight away,
            // matching the handling of the Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // 3 is the player type this activity sets on the service and sends with
                        // every play intent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }
                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each run toggles the time text between visible and invisible; textBlinkVisible holds the
     * state to apply next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Stops the timer and forces the time text visible, so it is never left hidden mid-blink. Does
     * nothing when the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar if needed and returns both its progress and the time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the playlist cursor to index. If the adapter has an item there and the service is
     * connected, it hands the playlist to the service and starts the service's play action with
     * that index. trackTitleView is cleared so the next updatePlaybackUi looks the view up again
     * and writes the new now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // An index with no adapter item stops here, after the cursor has already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
            startService(audioIntent);

            trackTitleView = null;
            // If the connection was dropped, the service is bound again with the same intent;
            // otherwise the controls are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Routes the control buttons. Play resumes the playlist's current index, or 0 without a
     * playlist; pause and stop go to the service. Previous and next go to the service only when it
     * plays this playlist; otherwise they move the local cursor and redraw the list, or show a
     * toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventPrefix = getEventPrefix();
                eventPrefix = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio55966");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist has already checked audioService for null, so the service
            // calls in this branch run only with a connected service.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from the
            // playlist's mode, or from OFF when there is no playlist.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It then saves the mode by name and shows toastText when it is non-empty.
     * No command is sent to the service; only its playlist's field changes.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Tells the service, sets the activity's playlist, saves the mode name and shows toastText.
     * Each step is skipped when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Creates the single toast on first use and reuses it, so each call replaces the visible text.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * True only when external storage is mounted read-write; the read-only state counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Resolves remote as a file name inside the cache service's directory and checks that the file
     * exists. Returns false when the cache service is not connected or the name is null or empty.
     * The activity is passed explicitly; CacheSyncTask calls this with host from its background
     * thread.
     */
    static boolean isLocalFileAvailable(Radio55966 context, String remote) {
        if (context.audioCacheService == null || remote == null || remote.length() == 0) {
            return false;
        }
        String local = new File(context.audioCacheService.getCacheDirectory(), remote).getPath();
        return (new File(local).exists());
    }

    /**
     * Before Android M the permission is granted at install time, so this returns true. From M on,
     * the user grants it in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Checks, in order, that external storage is mounted, that the row exists, that it is not a
     * live stream, and that a phone ringtone is set only on a device with telephony. Each failure
     * shows a toast, most of them naming the sound type. On success, SetRingtoneService is started
     * with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app335976.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the row menu only for a valid index. Each entry gets its action as the group id and
     * the row index as the item id, which onContextItemSelected reads back. Track info appears
     * only when the row has an item, and the ringtone entry only on a telephony device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no row, so it goes to super. Each known group acts on the row and
     * returns true; an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for it.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_SET_RINGTONE:
                if (canSetRingtone) {
                    // Ringtone, notification sound and alarm sound all need the write-settings
                    // grant first, then the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // describeTrack always wraps its text in the listening_to string.
                            String trackName = describeTrack(selectedItem);

                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        AppTheme.getAppName(this,
                                                accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only downloadable items that are not live streams qualify. The play intent carries
            // the row index, the playlist id, the manager's action prefix and, when non-empty, the
            // title, plus a pending intent that loads Radio55966_playlist.json.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing one made for another download. PendingIntents whose intents
                        // differ only in extras are otherwise treated as the same.
                        int nRequestCode = IdGenerator.next();

                        Playlist audioPlaylist = playlist;
                        String itemTitle = selectedItem.title;
                        Intent libPlayIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.PLAY", null, this, AudioService.class);
                        libPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.TRACK_INDEX", index);
                        libPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            libPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        libPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_MANAGER_PREFIX", Radio55966_PlaylistManager.getActionPrefix());

                        // Set a title in the intent in case it has to create a playlist
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            libPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.TITLE", itemTitle);
                        }

                        Intent playlistIntent = Radio55966_PlaylistManager.createLoadIntent(this, "Radio55966_playlist.json");
                        // The playlist-load PendingIntent gets its own request code from
                        // IdGenerator for the same reason.
                        PendingIntent pendingPlaylistIntent = PendingIntent.getService(this,
                                IdGenerator.next(),
                                playlistIntent,
                                0);
                        libPlayIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

                        // Sent when the download completes
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                nRequestCode,
                                libPlayIntent,
                                0);
                        // A null PendingIntent is treated as a failure and reported with a toast.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the URI
                            // and the autoplay pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(cacheIntent);
                            }

                            String eventPrefix = getEventPrefix();
                            eventPrefix = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio55966");
                        }
                    }
                }
                break;
            // A plain download makes the same checks as above, but without autoplay.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                    selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.AUTOPLAY",
                                    false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            // Play and stream both go through playTrack and log the same Play event.
            case CONTEXT_MENU_STREAM:
                playTrack(index);
                String eventPrefix = getEventPrefix();
                eventPrefix = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio55966");
                break;
            // Pause and stop act only on the row that the service is currently playing from this
            // playlist.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // A reset needs a connected audio service even for rows that are not playing. The
            // adapter is redrawn only when a status was actually set.
            case CONTEXT_MENU_RESET_CACHE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // When the row is the player's current track, playback is stopped before
                    // its cache entry is reset to NONE.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setStatus(playlist.getUri(index), CacheItem.CacheState.NONE);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service, or falls back to starting the service with a
            // DELETE intent.
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI",
                                    selectedItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Looks up the time view on first use; does nothing if the layout has none.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * While the service is playing, shows its position every second. It reschedules itself through
     * the seek bar, or through the time view when there is no seek bar. A position of -1 shows
     * 0:00. It stops rescheduling once the service is not playing, and returns at once when there
     * is no service.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        };

    /**
     * Syncs the controls with the service, but only when the service plays this playlist. The
     * title is written only when trackTitleView is null, which playTrack and onStop arrange, so
     * titles set by broadcasts are not overwritten on every call. While playing, it schedules
     * progressUpdater one second ahead. Past the first check, the play/pause buttons are updated
     * in every case.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved with the
     * instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Hands the current playlist to the manager through its static setLoadedPlaylist slot before
     * starting the SAVE action, so the playlist is in place when the service handles the action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.action.SAVE", null, this,
                Radio55966_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55966_playlist.json");
        Radio55966_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Keeps the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist and services are read. It must be set before execute, because
         * doInBackground dereferences it; its fields are read from the worker thread without
         * locking.
         */
        Radio55966 host;

        /**
         * Walks every playlist row once, stopping early when cancelled, and returns whether any
         * cache status changed. It needs both a playlist and the cache service. With the audio
         * service it also corrects play states; without it only file presence is checked.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                // Reachability is read once before the loop and applies to every row.
                boolean connected = NetworkState.isConnected();

                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int total = host.playlist.size();
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // A cached entry counts as present only when storage is
                                    // mounted and the file exists. Without it every cached
                                    // entry is marked uncached.
                                    boolean onCard = storageMounted && isLocalFileAvailable(host, cacheItem.fileName);
                                    if (!onCard) {
                                        host.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet marked cached is marked
                                    // on-device if its file exists, or reset to NONE otherwise.
                                    // Both outcomes count as a change.
                                    boolean onCard = storageMounted && isLocalFileAvailable(host, cacheItem.fileName);
                                    if (onCard) {
                                        host.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state comes from the cacheItem read above, so statuses set
                                // earlier in this same row's pass are not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, startDownload is called for each
                                // queued entry that is downloadable and not a live stream.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentTrack) {
                                        // No longer playing
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row then gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its status unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file-presence checks run.
                    int total = host.playlist.size();
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean onCard = storageMounted && isLocalFileAvailable(host, cacheItem.fileName);
                                    if (!onCard) {
                                        host.audioCacheService.setOnDevice(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean onCard = storageMounted && isLocalFileAvailable(host, cacheItem.fileName);
                                    if (onCard) {
                                        host.audioCacheService.setOnDevice(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the list only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && host.trackList != null) {
                RecyclerView.Adapter adapter = host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the cache service from the binder, selects audio_cache.dat and then merges
     * Radio55966_cache.dat. The selection must come first so the merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio55966_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On disconnect, audioCacheService keeps its last value; only the flag and the
            // observer are cleared.
            cacheObserver = null;
        }
    };

    /**
     * Puts a bare playlist carrying the path, source, modes and owner into the manager's static
     * slot. It then starts the EXPAND action with the four resource array ids and the file name,
     * and asks for a save afterwards. The spinner starts at once and stops on PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio55966_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio55966/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio55966_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILES_RES_ID", R.array.Radio55966_track_files);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio55966_track_titles);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio55966_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio55966_track_types);
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.FILENAME", "Radio55966_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    // Hands the new playlist to the service, keeping the current track position when the list is the same
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service's list is not equal to
        // this activity's list and fails isSamePlaylist with the new one, the method returns and
        // the service keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // Both callers pass the activity's playlist as newPlaylist, so an equal service
                // list skips the index carry-over.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // Example: the old list's index is 3, but item 3 is not what the service
                    // plays. The playing item is looked up in the new list first by item, then by
                    // URI; if it is found at 5, the new list's cursor is set to 5. An invalid
                    // index leaves the cursor unchanged.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        // Find the playing item in the new list, first by item, then by URI
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes on the service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists, it
     * only records the request in progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            progressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Collapses the action view if there is one, and always clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and state saving, and both its OK button and a cancel clear
     * showingTrackInfo. Cancelling the progress dialog stops a running lookup and removes the
     * dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case CREATE_DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setIcon(android.support.v7.appcompat.R.drawable.abc_ic_menu_share_mtrl_alpha)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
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
            case CREATE_DIALOG_GETTING_TRACK_INFO:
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
                            pendingTrackInfoItem = null;
                            removeDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each row from the trackInfo fields, hiding the heading, divider
     * and text when a value is null or empty. For the progress dialog, starts the metadata lookup
     * that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case CREATE_DIALOG_TRACK_INFO:
                // Rows are filled only while showingTrackInfo is true.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String displayText;
                        // A missing title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            displayText = trackInfoTitle;
                        } else {
                            displayText = getString(R.string.track_has_no_title);
                        }

                        text.setText(displayText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a post, after the new text is laid
                            // out. ScrollView clamps scrollTo to its content height, so scrolling
                            // before layout could land short.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case CREATE_DIALOG_GETTING_TRACK_INFO:
                // Picks a lookup by item kind. Live streams query stream metadata unless the URI
                // equals lastBadHtml; assets are read through an asset file descriptor; anything
                // else is read by its URI. Each path stores its task in trackInfoTask and returns,
                // and the callbacks end in showTrackInfo.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Query the stream only if it did not fail last time
                        if (hasNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamMetadata content) {
                                    showTrackInfo(audioItem, content);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                            return;
                        }
                        // The last bad URI gets the dialog at once, with empty metadata.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                             // A file has no stream figures to show, only its tags.
                             showTrackInfo(audioItem, StreamMetadata.empty(), album, artist, year);
                        }
                    };

                    // Asset paths get the playlist folder as a prefix when it is set; for example,
                    // folder music and uri a.mp3 give music/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String path = audioItem.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup state. After the
                            // current call returns, the progress dialog is removed and an error
                            // toast is shown.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio55966.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }

                    LocalInfoTask task = new LocalInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(audioItem.uri);
                    return;
                }

                // With no pending item, the progress dialog is removed in a post, after this call
                // returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml.
     */
    private boolean hasNewHtml (String newUri) {
        return (newUri != null && !newUri.equals(lastBadHtml));
    }

    /**
     * The stream variant passes empty strings for album, artist and year.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata content) {
        showTrackInfo(audioItem, content, "", "", "");
    }

    // A file's tags give the album, artist and year.
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata content, final String album, final String artist, final String year) {
        // Clears the lookup state first, then posts the dialog switch to uiHandler, so it runs on
        // the main thread whichever thread calls back.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(CREATE_DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, content, album, artist, year);
                    // Each new dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(CREATE_DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Metadata other than the instance returned by StreamMetadata.empty(), compared by reference,
     * adds the song title to the title and builds a status block. Example: item title Radio One
     * with song Song A gives Radio One, two line separators, then Song A. A status of 0 reads
     * offline and any other value online; listener, peak, max and bitrate lines follow.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata content, String album, String artist, String year) {
        String shoutcast;
        if (content != null && content != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (content.getSongTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + content.getSongTitle() : audioItem.title;

            String status = (content.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcast = status + lineSeparator +
                    getString(R.string.metadata_current_listeners, content.currentListeners, content.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, content.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, content.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, content.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared for a stream, so onPrepareDialog hides those three
        // rows.
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = audioItem.description;
    }

    /**
     * For expandable playlists, checks the manager's saved status. EXPANDED starts another
     * expansion and SAVED reloads with a one-day max age; any other status does nothing. The ad
     * refresh also happens only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio55966_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, registers each of the three
     * local receivers at most once, then syncs the controls. The receivers are kept in fields so
     * onStop can unregister them and a later onStart registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The binding intent is the START action with player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent audioIntent = new Intent("com.mivorio.dev288282.app335976.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app335976.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * The share item is pinned to the toolbar or removed, according to showShareAction. The
     * refresh item is removed unless refreshNeeded is set; when it is kept, a deferred refresh
     * request starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        final int optionsMenuId = R.menu.radio_list_options_menu;
        inflater.inflate(optionsMenuId, menu);

        if (showShareAction) {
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

        if (!refreshNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The repeat items return true only when there is a playlist;
     * otherwise they fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The scroll row is saved before expanding, so the reloaded list can return to it.
            saveScrollPosition();
            expandPlaylist();
            String eventPrefix = getEventPrefix();
            eventPrefix = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio55966");
            return true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items show the same toast as the indicator button, and they fall through
            // to super.onOptionsItemSelected.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                return true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;
        } else if (id == R.id.share) {
            // The share text is the service's now-playing text, unless it is the no_track string,
            // with the URI appended for remote items. Otherwise the playlist's current row goes
            // through describeTrack. As a last resort, a listening-to line with the app name is
            // used.
            String trackName = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackName = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += currentItem.uri;
                }
            } else if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    trackName = describeTrack(playlist.getCurrentItem());
                }
            }

            if (trackName.length() == 0) {
                trackName = getString(R.string.listening_to,
                        AppTheme.getAppName(this,
                                accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                    trackName);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Formats the title with the non-empty album, artist and year in brackets, in that order. It
     * appends the URI for remote items and falls back to the URI when there is no title. Example:
     * title Song, artist Band, year 1999 and no album gives Song (Band, 1999). The result always
     * goes through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = item.album != null ? (item.album.length() > 0) : false;
                boolean hasArtist = item.artist != null ? (item.artist.length() > 0) : false;
                boolean hasYear = item.year != null ? (item.year.length() > 0) : false;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }

                    title += ")";
                }
                if (item.isRemote()) {
                    trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackInfo = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds the audio service, unregisters the receivers and drops the
     * view references so they are looked up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio55966_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // Clearing trackTitleView also makes the next updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row on every pause and ends the retainingConfig window.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED updates the
     * title, buttons, blink and seek bar according to the state, then redraws the list.
     * POSITION_CHANGED updates the progress, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title. TRACK_CHANGED matches no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev288282.app335976.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app335976.extra.PLAYER_TYPE", 0);

                // valueOf needs stateName to be a PlaybackState constant name; null or an unknown
                // name throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    // On stop, the title is blanked unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused keeps the title and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the adapter shows the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app335976.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev288282.app335976.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or null text becomes the no_track string. While the service is stopped,
                // any other text is blanked unless the current title already reads no_track.
                String trackName = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.NOW_PLAYING_TEXT");
                if (trackName != null && trackName.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    }
                } else {
                    trackName = getString(R.string.no_track);
                }

                setTrackTitle(trackName);
            } else if (!"com.mivorio.dev288282.app335976.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev288282.app335976.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist with the manager's loaded one,
     * put the saved repeat and shuffle preferences onto it, pass it to the service and redraw;
     * LOADED also saves it. PLAYLIST_NOT_LOADED falls back to expanding. An ERROR broadcast with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // changedPlaylist is decided against the old playlist. It is true only when the
                // service exists and has either no playlist or one matching the old list; for
                // example, a service playing an unrelated list gives false, and the service keeps
                // that list.
                boolean changedPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changedPlaylist = false;
                }

                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio55966_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the modes to what the user wants, and not what the loaded playlist has
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (changedPlaylist) {
                        // changedPlaylist can only be true when audioService is non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changedPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changedPlaylist = false;
                }

                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio55966_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();

                    if (changedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist was obtained.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev288282.app335976.Radio55966.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev288282.app335976.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs a valid PlaylistStatus name. Only ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Shows pause and hides play only when playing is true and the service plays this playlist;
     * otherwise it shows play and hides pause. The buttons are looked up again if their fields are
     * null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean actuallyPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
